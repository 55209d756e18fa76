/*
 * Logging helpers, plus applyAll, which runs each store action against the same StoreApi in list
 * order and waits for each one before the next.
 */
package app.common

import android.util.Log
import app.store.StoreApi

object CommonUtils {
  fun isDebugLoggable(tag: String) = Log.isLoggable(tag, Log.DEBUG)

  suspend fun applyAll(actions: List<*>, api: StoreApi) {
    actions.forEach { (it as suspend (StoreApi) -> Any?).invoke(api) }
  }
}

object WorkLogger {
  fun instance(): WorkLogger = this

  fun debug(tag: String, message: String) = Log.d(tag, message)
}
