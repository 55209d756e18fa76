/*
 * Links one Deferred's outcome to a CompletableDeferred without suspending the caller.
 */
package app.coroutines

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi

object DeferredUtils {
  /** Completes [destination] with the outcome of [source] once it completes; does not suspend. */
  @OptIn(ExperimentalCoroutinesApi::class)
  fun propagateTo(source: Deferred<Any?>, destination: CompletableDeferred<Any?>) {
    source.invokeOnCompletion { cause ->
      if (cause == null) destination.complete(source.getCompleted()) else destination.completeExceptionally(cause)
    }
  }
}
