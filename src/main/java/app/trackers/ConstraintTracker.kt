/*
 * Tracks a boolean read from a sticky broadcast and tells listeners when it changes. read gets the
 * sticky intent without registering a receiver. start and stop register and unregister this
 * receiver for live broadcasts.
 */
package app.trackers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.controllers.CameraListener

object TrackerTags {
  const val TAG = "ConstraintTracker"
}

/** Follows the state that [state] reads from a sticky broadcast, and tells each listener its changes. */
class ConstraintTracker(val context: Context, val filter: IntentFilter, val state: (Intent?) -> Boolean) :
  BroadcastReceiver() {
  val lock = Any()
  val listeners = LinkedHashSet<CameraListener>()
  /**
   * Starts false, so a first broadcast that also reads false is not reported.
   */
  var current = false

  fun read() = state(context.registerReceiver(null, filter))

  fun start() {
    context.registerReceiver(this, filter)
  }

  fun stop() {
    context.unregisterReceiver(this)
  }

  override fun onReceive(context: Context, intent: Intent) {
    val value = state(intent)
    val targets = synchronized(lock) {
      // Values equal to the last one are ignored. The listener set is copied under the lock, so
      // onState runs outside it and a listener may be removed meanwhile.
      if (value == current) return
      current = value
      listeners.toList()
    }
    targets.forEach { it.onState(value) }
  }
}
