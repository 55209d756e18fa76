/*
 * Packs many small suspend bodies into one function object: a constructor records an id plus up to
 * two values, input and captured, and invoke casts them and its argument to whatever the chosen
 * branch expects. Several branches register a camera or tracker listener that sends into a
 * ProducerScope, then suspend in awaitClose, whose handler is built to undo that registration when
 * the channel closes. Others forward flows to collectors, drain a channel, wait on jobs or
 * deferreds, or copy deferred outcomes into CompletableDeferred destinations. The id given to a
 * constructor must match the kinds of input and captured, because each branch casts without
 * checking.
 */
package app.camera

import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.util.Log
import app.common.CommonUtils
import app.common.WorkLogger
import app.constraints.ConstraintsUnmet
import app.constraints.NetworkConstraintTags
import app.controllers.CameraListener
import app.controllers.ConstraintController
import app.controllers.ListenerRemoval
import app.coroutines.DeferredUtils
import app.counter.CounterBox
import app.flow.ChannelSourceFlow
import app.flow.OperatorFlow
import app.graph.GraphSession
import app.graph.StreamFormat
import app.holder.QueryContext
import app.holder.TaskGroup
import app.inject.ValueProvider
import app.integration.CaptureBatch
import app.integration.CaptureRequestRunner
import app.integration.ConnectionJob
import app.integration.FeatureCombinationRequest
import app.integration.RequestTracker
import app.queue.PruningProcessingQueue
import app.store.StoreApi
import app.store.StoreImpl
import app.store.StoreMessage
import app.store.StoreUpdate
import app.threads.Threads
import app.torch.TorchFlowController
import app.trackers.TrackerTags
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.joinAll

class CameraCoroutine : suspend (Any?) -> Any? {
  // Selects which coroutine body invoke runs.
  val id: Int
  /**
   * Left null by the (captured, id) constructor, so that constructor suits only branches that
   * never read input.
   */
  var input: Any? = null
  val captured: Any?

  constructor(input: Any?, captured: Any?, id: Int) {
    this.input = input
    this.captured = captured
    this.id = id
  }

  constructor(captured: Any?, id: Int) {
    this.captured = captured
    this.id = id
  }

  /**
   * Fixes id 5: invoke hands the item to the queue's processor.
   */
  constructor(queue: PruningProcessingQueue, item: Any?) {
    id = 5
    captured = queue
    input = item
  }

  /**
   * Fixes id 21: invoke runs block, expects a Deferred back and mirrors its outcome into
   * destination.
   */
  constructor(block: suspend () -> Any?, destination: CompletableDeferred<Any?>) {
    id = 21
    input = block
    captured = destination
  }

  /**
   * Fixes id 12: invoke calls block with the message's value and returns the block's result.
   */
  constructor(block: suspend (Any?) -> Any?, message: StoreMessage) {
    id = 12
    input = block
    captured = message
  }

  /**
   * Fixes id 18: invoke submits requests to the runner's processor and suspends until that
   * submission is awaited.
   */
  constructor(runner: CaptureRequestRunner, requests: List<*>) {
    id = 18
    input = runner
    captured = requests
  }

  /**
   * The meaning of value depends on id: a ProducerScope for 0, 1, 2, 7 and 8, a FlowCollector for
   * 9, a DeviceRequest for 3, the element to emit for 10, a StoreApi for 11, a StoreUpdate for 13,
   * and unused otherwise. The result is Unit except for 12 and 18 (forwarded results), 19 (a
   * Boolean) and 20 (a list).
   */
  override suspend fun invoke(value: Any?): Any? {
    when (id) {
      0 -> {
        val group = captured as TaskGroup
        val threads = group.second as Threads
        val scope = value as ProducerScope<Any?>
        val callback = CameraAvailabilityCallback(scope)
        val manager = (group.first as ValueProvider<*>).get() as CameraManager
        // From API 28 the callback is delivered on an executor; older releases take a Handler
        // instead, both taken from the same Threads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          Api28Compat.registerAvailabilityCallback(manager, threads.lazyExecutor.value, callback)
        } else {
          manager.registerAvailabilityCallback(callback, threads.handler())
        }
        // awaitClose suspends until the channel is closed or cancelled, then runs the
        // UnregisterCallback built from the manager and the callback registered above.
        scope.awaitClose(UnregisterCallback(1, manager, callback))
        return Unit
      }
      1 -> {
        val source = captured as CameraDeviceSource
        val threads = source.threads
        val manager = source.manager
        val scope = value as ProducerScope<Any?>
        // Same pattern as branch 0, but the manager and executor come from the CameraDeviceSource,
        // and the close handler receives the source rather than the manager.
        val callback = CameraAvailabilityListener(scope, source)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          Api28Compat.registerAvailabilityCallback(manager, threads.executor, callback)
        } else {
          manager.registerAvailabilityCallback(callback, threads.handler())
        }
        scope.awaitClose(UnregisterCallback(2, source, callback))
        return Unit
      }
      2 -> {
        val repository = captured as CameraIdRepository
        val scope = value as ProducerScope<Any?>
        val callback = CameraAvailabilityListener(repository, scope)
        val manager = repository.managerProvider.get() as CameraManager
        // The callback is registered before the current ids are read, so a collector gets an
        // initial value without waiting for a change; cached ids are read under repository.lock,
        // and when none are cached a null from readCameraIds emits nothing.
        manager.registerAvailabilityCallback(callback, repository.threads.handler())
        val cached = synchronized(repository.lock) { repository.cachedIds }
        if (cached != null) {
          CameraIdRepository.emitIds(scope, cached)
        } else {
          val ids = repository.readCameraIds()
          if (ids != null) {
            CameraIdRepository.emitIds(scope, ids)
          }
        }
        scope.awaitClose(UnregisterCallback(3, manager, callback))
        return Unit
      }
      3 -> {
        val manager = captured as DeviceManager
        // Any DeviceRequest subtype not listed here falls through and does nothing.
        when (val request = value as DeviceRequest) {
          is OpenDeviceRequest -> manager.open(request)
          is CloseDeviceRequest -> manager.close(request)
          is CloseDeviceByIdRequest -> manager.closeById(request)
          is CloseAllDevicesRequest -> manager.closeAll(request)
        }
        return Unit
      }
      4 -> {
        (input as Flow<Any?>).collect(ForwardingCollector(1, captured))
        return Unit
      }
      5 -> {
        val item = input
        Log.d("CXCP", "PruningProcessingQueue: Processing $item")
        // The processor must itself be a CameraCoroutine; the item runs inline, so this call
        // returns only after processing ends.
        val processor = (captured as PruningProcessingQueue).processor as CameraCoroutine
        processor.invoke(item)
        return Unit
      }
      6 -> {
        // Fallback for a missing network callback: after 1000 ms it sends ConstraintsUnmet through
        // trySend, which fails instead of suspending if the channel is closed or full.
        delay(1000L)
        WorkLogger.instance()
          .debug(
            NetworkConstraintTags.TAG,
            "NetworkRequestConstraintController didn't receive neither onCapabilitiesChanged/onLost callback, sending `ConstraintsNotMet` after 1000 ms"
          )
        (captured as ProducerScope<Any?>).trySend(ConstraintsUnmet(7))
        return Unit
      }
      7 -> {
        val scope = value as ProducerScope<Any?>
        val controller = captured as ConstraintController
        val listener = CameraListener(controller, scope)
        val tracker = controller.tracker
        // Adding and starting under tracker.lock keeps two collectors from both seeing size 1; for
        // example the first collector reads the state, starts the tracker and gets that state,
        // while a second only gets tracker.current. If add returns false because the listener is
        // already present, nothing is sent.
        synchronized(tracker.lock) {
          if (tracker.listeners.add(listener)) {
            if (tracker.listeners.size == 1) {
              // Only the first listener reads the state and starts the tracker; later listeners
              // reuse tracker.current.
              tracker.current = tracker.read()
              WorkLogger.instance().debug(TrackerTags.TAG, tracker.javaClass.simpleName + ": initial state = " + tracker.current)
              tracker.start()
            }
            listener.onState(tracker.current)
          }
        }
        scope.awaitClose(ListenerRemoval(0, controller, listener))
        return Unit
      }
      8 -> {
        (captured as ChannelSourceFlow).collectTo(value as ProducerScope<Any?>)
        return Unit
      }
      9 -> {
        (captured as OperatorFlow).flowCollect(value as FlowCollector<Any?>)
        return Unit
      }
      10 -> {
        (captured as FlowCollector<Any?>).emit(value)
        return Unit
      }
      11 -> {
        // Applies every element of the captured list to the given StoreApi through
        // CommonUtils.applyAll.
        CommonUtils.applyAll(captured as List<*>, value as StoreApi)
        return Unit
      }
      12 -> {
        return (input as suspend (Any?) -> Any?).invoke((captured as StoreMessage).value)
      }
      13 -> {
        StoreImpl.handleUpdate(captured as StoreImpl, value as StoreUpdate)
        return Unit
      }
      14 -> {
        val group = captured as TaskGroup
        // Precondition: at least one message is pending, or check throws IllegalStateException.
        // With a count of 3, three elements are received and the count goes 2, 1, 0 before the
        // loop stops.
        check((group.fourth as CounterBox).count.get() > 0)
        // Consume one queued message per pending count until none remain.
        do {
          (group.first as CoroutineScope).coroutineContext.ensureActive()
          val consumer = group.second as CameraCoroutine
          val element = (group.third as Channel<Any?>).receive()
          consumer.invoke(element)
        } while ((group.fourth as CounterBox).count.decrementAndGet() != 0)
        return Unit
      }
      15 -> {
        (input as Flow<Any?>).collect(ForwardingCollector(3, captured))
        return Unit
      }
      16 -> {
        val torch = (captured as TorchFlowController).torchController
        (input as List<Job>).joinAll()
        if (CommonUtils.isDebugLoggable("CXCP")) {
          Log.d("CXCP", "Re-enable Torch to correct the Torch state")
        }
        // Turning the torch off and then on again, each awaited, re-applies its state.
        torch.setTorchMode(CaptureRequest.FLASH_MODE_OFF).join()
        torch.setTorchMode(CaptureRequest.FLASH_MODE_TORCH).join()
        if (CommonUtils.isDebugLoggable("CXCP")) {
          Log.d("CXCP", "Re-enable Torch to correct the Torch state, done")
        }
        return Unit
      }
      17 -> {
        val connection = input as ConnectionJob
        // The connection leaves the tracker's requests only after its job completes, whether
        // normally or by cancellation.
        connection.job.join()
        (captured as RequestTracker).requests.remove(connection)
        return Unit
      }
      18 -> {
        return (input as CaptureRequestRunner).processor.submit(captured as List<*>).await()
      }
      19 -> {
        val session = (input as QueryContext).owner as GraphSession
        val request = captured as FeatureCombinationRequest
        val config = request.config
        // The querier is fetched under session.lock after checking that the session is not closed,
        // while the query itself runs outside the lock; checkNotNull throws when the graph state
        // has no featureQuery.
        val querier = synchronized(session.lock) {
          check(!session.closed)
          session.graph.state.get().featureQuery
        }
        checkNotNull(querier)
        val result = querier.query(config)
        val status = result.status
        if (CommonUtils.isDebugLoggable("CXCP")) {
          val streams = config.groups.map { group ->
            group.outputs.map { output ->
              "size=" + output.width + ", format=" + StreamFormat.nameOf(output.format) + ", dynamicRangeProfile" + output.profile
            }
          }
          Log.d(
            "CXCP",
            "FeatureCombinationQueryImpl#isSupported: result = " +
              (if (status == 1) "SUPPORTED" else if (status == 2) "UNSUPPORTED" else "UNKNOWN") +
              " for sessionParameters = " + config.params + " and streams = " + streams
          )
        }
        // Only status 1 yields true; unsupported and unknown statuses both return false.
        return status == 1
      }
      20 -> {
        val control = captured
        if (CommonUtils.isDebugLoggable("CXCP")) {
          Log.d("CXCP", "StillCaptureRequestControl: Waiting for deferred list from $control")
        }
        // awaitAll returns results in list order and fails as soon as any deferred fails.
        val results = (input as List<Deferred<Any?>>).awaitAll()
        if (CommonUtils.isDebugLoggable("CXCP")) {
          Log.d("CXCP", "StillCaptureRequestControl: Waiting for deferred list from $control done")
        }
        return results
      }
      21 -> {
        // The block must return a Deferred; its completion is passed on to the captured
        // destination.
        val deferred = (input as suspend () -> Any?).invoke() as Deferred<Any?>
        DeferredUtils.propagateTo(deferred, captured as CompletableDeferred<Any?>)
        return Unit
      }
      else -> {
        // Handles every id not matched above. Results pair with destinations by index, so three
        // results need destinations at indices 0 to 2.
        val results = (input as CaptureBatch).submit()
        val destinations = captured as ArrayList<*>
        results.forEachIndexed { index, deferred ->
          DeferredUtils.propagateTo(deferred, destinations[index] as CompletableDeferred<Any?>)
        }
        return Unit
      }
    }
  }
}
