/*
 * Types for capture submission, connection tracking and feature-combination requests. CaptureBatch
 * submits each request on its own and returns one Deferred per request, in request order. The
 * session config types describe output groups and their streams.
 */
package app.integration

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

/** The camera's capture path, handed in by the caller: completes with the result of [requests]. */
fun interface CaptureProcessor {
  fun submit(requests: List<*>): Deferred<Any?>
}

class CaptureRequestRunner(val processor: CaptureProcessor)

class CaptureBatch(val processor: CaptureProcessor, val requests: List<*>) {
  fun submit(): List<Deferred<Any?>> = requests.map { processor.submit(listOf(it)) }
}

class ConnectionJob(val job: Job)

class RequestTracker {
  val requests = mutableSetOf<ConnectionJob>()
}

class FeatureCombinationRequest(val config: SessionConfig)

class SessionConfig(val groups: List<OutputGroup>, val params: Map<*, *>)

class OutputGroup(val outputs: List<OutputStream>)

class OutputStream(val width: Int, val format: Int, val profile: Long)
