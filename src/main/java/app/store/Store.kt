/*
 * Serialises updates to one value. Each updateData call queues a StoreUpdate on an unlimited
 * channel and waits on its ack, while one loop applies the transforms in order. The counter of
 * pending updates decides which call launches that loop. handleUpdate stores each result and
 * completes the ack with it. When a transform throws, the ack fails with that error and the data
 * is left unchanged.
 */
package app.store

import app.camera.CameraCoroutine
import app.counter.CounterBox
import app.holder.TaskGroup
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

interface StoreApi {
  suspend fun updateData(transform: suspend (Any?) -> Any?): Any?
}

class StoreMessage(val value: Any?)

class StoreUpdate(val transform: suspend (Any?) -> Any?, val ack: CompletableDeferred<Any?>)

/** Holds [data] and applies its updates one at a time, in order, in a loop launched in [scope]. */
class StoreImpl(var data: Any?, private val scope: CoroutineScope) : StoreApi {
  private val channel = Channel<Any?>(Channel.UNLIMITED)
  private val counter = CounterBox(AtomicInteger(0))

  override suspend fun updateData(transform: suspend (Any?) -> Any?): Any? {
    val update = StoreUpdate(transform, CompletableDeferred())
    // An open unlimited channel never refuses an element, so trySend does not drop the update.
    channel.trySend(update)
    // The loop runs while updates are pending; the first pending update starts it.
    if (counter.count.getAndIncrement() == 0) {
      val loop = CameraCoroutine(TaskGroup(scope, CameraCoroutine(this, 13), channel, counter), 14)
      scope.launch { loop(null) }
    }
    return update.ack.await()
  }

  companion object {
    suspend fun handleUpdate(store: StoreImpl, update: StoreUpdate) {
      try {
        store.data = update.transform(store.data)
        update.ack.complete(store.data)
      } catch (e: Throwable) {
        update.ack.completeExceptionally(e)
      }
    }
  }
}
