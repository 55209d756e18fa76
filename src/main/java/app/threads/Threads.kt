/*
 * Wraps a Handler: its executor posts each task to the handler's thread, and lazyExecutor yields
 * that same executor.
 */
package app.threads

import android.os.Handler
import java.util.concurrent.Executor

class Threads(private val handler: Handler) {
  val executor = Executor { handler.post(it) }
  val lazyExecutor = lazy { executor }

  fun handler() = handler
}
