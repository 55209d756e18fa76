/*
 * Passes each emitted value on: with mode 1 it suspends on send to a SendChannel, and otherwise it
 * emits to another FlowCollector.
 */
package app.camera

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

class ForwardingCollector(val mode: Int, val target: Any?) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    if (mode == 1) (target as SendChannel<Any?>).send(value) else (target as FlowCollector<Any?>).emit(value)
  }
}
