/*
 * Links a ConstraintTracker to one flow. CameraListener turns each tracker state into
 * ConstraintsMet or ConstraintsUnmet with the controller's reason. ListenerRemoval detaches a
 * listener.
 */
package app.controllers

import app.constraints.ConstraintsMet
import app.constraints.ConstraintsUnmet
import app.trackers.ConstraintTracker
import kotlinx.coroutines.channels.ProducerScope

class ConstraintController(val tracker: ConstraintTracker, val reason: Int)

class CameraListener(val controller: ConstraintController, val scope: ProducerScope<Any?>) {
  fun onState(met: Boolean) {
    scope.trySend(if (met) ConstraintsMet else ConstraintsUnmet(controller.reason))
  }
}

class ListenerRemoval(val id: Int, val controller: ConstraintController, val listener: CameraListener) : () -> Unit {
  override fun invoke() {
    val tracker = controller.tracker
    synchronized(tracker.lock) {
      // The tracker stops only when this call removed the listener and left none, so a repeated
      // removal does not stop it again.
      if (tracker.listeners.remove(listener) && tracker.listeners.isEmpty()) {
        tracker.stop()
      }
    }
  }
}
