/*
 * Two flow helpers. ChannelSourceFlow relays every channel element to a producer until the channel
 * closes. OperatorFlow applies a suspending operation to each upstream value and emits the results
 * in order.
 */
package app.flow

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChannelSourceFlow(val source: ReceiveChannel<Any?>) {
  suspend fun collectTo(scope: ProducerScope<Any?>) {
    for (element in source) {
      scope.send(element)
    }
  }
}

class OperatorFlow(val upstream: Flow<Any?>, val operation: suspend (Any?) -> Any?) {
  suspend fun flowCollect(collector: FlowCollector<Any?>) {
    upstream.collect { collector.emit(operation(it)) }
  }
}
