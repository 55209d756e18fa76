/*
 * Drives the camera, constraint, torch, store, capture and query code through CameraCoroutine and
 * checks what each produces. All tests share one Robolectric CameraManager, whose cameras are
 * added with add, and a Threads on the main looper. The helpers work as follows: collecting
 * gathers a fixed number of values from a callback flow, idle runs posted callbacks, and failure
 * returns whatever a block threw. Each test runs under a ten-second timeout, so a flow that never
 * sends fails instead of hanging.
 */
package app

import android.content.*
import android.hardware.camera2.CameraManager
import android.os.BatteryManager.EXTRA_PLUGGED
import android.os.Handler
import android.os.Looper
import app.camera.*
import app.constraints.*
import app.controllers.*
import app.counter.*
import app.flow.*
import app.graph.*
import app.holder.*
import app.inject.*
import app.integration.*
import app.queue.*
import app.state.*
import app.store.*
import app.threads.*
import app.torch.*
import app.trackers.*
import java.io.IOException
import java.util.concurrent.atomic.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.*
import kotlinx.coroutines.flow.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics.*

@RunWith(RobolectricTestRunner::class)
class JobsTest {
  private val context = RuntimeEnvironment.getApplication()
  private val manager = context.getSystemService(CameraManager::class.java)!!
  private val cameras = shadowOf(manager)
  private val threads = Threads(Handler(Looper.getMainLooper()))

  private fun add(vararg ids: String) = ids.forEach { cameras.addCamera(it, newCameraCharacteristics()) }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  // Starting undispatched and yielding three times lets the body register its callback before the
  // caller changes the cameras; take(count) ends the flow after count values.
  private suspend fun CoroutineScope.collecting(body: CameraCoroutine, count: Int) =
    async(start = CoroutineStart.UNDISPATCHED) { callbackFlow<Any?> { body(this) }.take(count).toList() }
      .also { repeat(3) { yield() } }

  private fun withinTimeout(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(10_000, block) }

  private suspend fun failure(block: suspend () -> Any?) = runCatching { block() }.exceptionOrNull()

  // A Deferred already failed with IOException, used to check that failures are passed on.
  private fun failed() = CompletableDeferred<Any?>().apply { completeExceptionally(IOException()) }

  @Test
  fun availabilityFlowsSendChangesUntilClosed() = withinTimeout {
    add("0")
    val provider = ValueProvider { manager }
    val repository = CameraIdRepository(provider, threads)
    // This flow is expected to send the changed camera id each time.
    val changed = collecting(CameraCoroutine(TaskGroup(provider, threads), 0), 2)
    val lists = collecting(CameraCoroutine(CameraDeviceSource(threads, manager), 1), 1)
    // The repository flow sends the current list first and then the list after each change, here
    // ["0"] and then ["0","1"].
    val ids = collecting(CameraCoroutine(repository, 2), 2)
    add("1")
    assertEquals(listOf(listOf("0", "1")), lists.await())
    assertEquals(listOf(listOf("0"), listOf("0", "1")), ids.await())
    cameras.removeCamera("1")
    // Adding and then removing camera 1 each send its id once, giving ["1","1"].
    assertEquals(listOf("1", "1"), changed.await())
    add("2")
    // The closed flow's callback is gone, so the ids cached before these changes are sent at once.
    assertEquals(listOf(listOf("0", "1")), collecting(CameraCoroutine(repository, 2), 1).await())
  }

  @Test
  fun deviceRequestsOpenAndCloseCameras() = withinTimeout {
    add("0", "1")
    val deviceManager = DeviceManager(manager, threads)
    val devices = deviceManager.devices
    val queue = PruningProcessingQueue(CameraCoroutine(deviceManager, 3))
    // Each request is handled and then the looper is run, so an open callback has fired before the
    // next request starts.
    suspend fun handle(vararg requests: Any) = requests.forEach { CameraCoroutine(queue, it)(null).also { idle() } }
    handle(OpenDeviceRequest("0"), OpenDeviceRequest("1"))
    val first = devices["0"]
    handle(OpenDeviceRequest("0"))
    assertEquals(setOf("0", "1"), devices.keys)
    // Opening an id that is already open keeps the first device object.
    assertSame(first, devices["0"])
    handle(CloseDeviceByIdRequest("0"), CloseDeviceRequest(devices["1"]!!))
    assertTrue(devices.isEmpty())
    // Every open has completed after idle, so closing all of them leaves the map empty.
    handle(OpenDeviceRequest("0"), OpenDeviceRequest("1"), CloseAllDevicesRequest)
    assertTrue(devices.isEmpty())
  }

  @Test
  fun constraintFlowsFollowTheTrackerAndTimeOut() = withinTimeout {
    val battery = Intent(Intent.ACTION_BATTERY_CHANGED)
    // The sticky battery intent starts unplugged, so the tracker first reads unmet.
    context.sendStickyBroadcast(battery.putExtra(EXTRA_PLUGGED, 0))
    // The state is true when the plugged extra is non-zero; a null intent also reads as true,
    // because null != 0.
    val tracker = ConstraintTracker(context, IntentFilter(battery.action)) { it?.getIntExtra(EXTRA_PLUGGED, 0) != 0 }
    fun registered() = shadowOf(context).registeredReceivers.count { it.broadcastReceiver === tracker }
    val controller = ConstraintController(tracker, 5)
    val first = collecting(CameraCoroutine(controller, 7), 2)
    assertEquals(listOf(ConstraintsUnmet(5)), collecting(CameraCoroutine(controller, 7), 1).await())
    // After the second flow ends, the receiver is still registered once, for the first flow.
    assertEquals(1, registered())
    context.sendStickyBroadcast(battery.putExtra(EXTRA_PLUGGED, 1))
    idle()
    // The plugged broadcast gives the first flow its second value, ConstraintsMet. The flow then
    // closes, which unregisters the tracker and empties its listeners.
    assertEquals(listOf(ConstraintsUnmet(5), ConstraintsMet), first.await())
    assertEquals(0, registered() + tracker.listeners.size)
    val start = System.nanoTime()
    // ConstraintsUnmet(7) is expected only after at least one second, which the next assertion
    // measures.
    assertEquals(ConstraintsUnmet(7), callbackFlow<Any?> { CameraCoroutine(this, 6)(null); awaitClose() }.first())
    assertTrue(System.nanoTime() - start >= 1_000_000_000L)
  }

  @Test
  fun torchAndTrackerWaitForTheirJobs() = withinTimeout {
    add("0")
    // The torch starts off, so turning it on can be seen later.
    manager.setTorchMode("0", false)
    val pending = Job()
    val connection = ConnectionJob(pending)
    val tracker = RequestTracker()
    tracker.requests += listOf(connection, ConnectionJob(Job()))
    val torch = TorchFlowController(TorchController(manager, "0"))
    val runs = listOf(
      launch { CameraCoroutine(listOf(Job().apply { complete() }, pending), torch, 16)(null) },
      launch { CameraCoroutine(connection, tracker, 17)(null) },
    )
    // Both runs must wait on the pending job: until it completes, the torch stays off and the
    // tracker keeps both connections.
    yield()
    assertFalse(cameras.getTorchMode("0"))
    assertEquals(2, tracker.requests.size)
    pending.complete()
    runs.joinAll()
    assertTrue(cameras.getTorchMode("0"))
    // After the job completes, its connection is gone from the tracker's set, while the torch is
    // on.
    assertFalse(connection in tracker.requests)
  }

  @Test
  fun valuesPassThroughFlowsAndTheStore() = withinTimeout {
    val channel = Channel<Any?>(Channel.UNLIMITED)
    CameraCoroutine(flowOf(1, 2), channel, 4)(null)
    // The flow values are in the channel; closing it lets the channel source flow end after 1 and
    // 2.
    channel.close()
    assertEquals(listOf(1, 2), channelFlow<Any?> { CameraCoroutine(ChannelSourceFlow(channel), 8)(this) }.toList())
    val collected = mutableListOf<Any?>()
    val collector = FlowCollector<Any?> { collected += it }
    CameraCoroutine(flowOf(3, 4), collector, 15)(null)
    // This CameraCoroutine is called with each value in turn and passes it to the collector, after
    // 3 and 4.
    CameraCoroutine(collector, 10).let { it(5); it(6) }
    assertEquals(listOf(3, 4, 5, 6), collected)
    val operator = OperatorFlow(flowOf(1, 2)) { (it as Int) * 10 }
    assertEquals(listOf(10, 20), flow<Any?> { CameraCoroutine(operator, 9)(this) }.toList())
    val store = StoreImpl("", this)
    // Three concurrent updates apply in launch order, so each result holds the letters before it:
    // a, ab, abc.
    val results = listOf("a", "b", "c").map { letter -> async { store.updateData { "$it$letter" } } }
    assertEquals(listOf("a", "ab", "abc"), results.map { it.await() })
    // A throwing transform fails only its own call and leaves the data as abc, which the next
    // updates build on.
    assertTrue(failure { store.updateData { throw IOException() } } is IOException)
    val actions = listOf<suspend (StoreApi) -> Any?>({ it.updateData { "${it}d" } }, { it.updateData { "${it}e" } })
    CameraCoroutine(actions, 11)(store)
    assertEquals("abcde", store.data)
    // The lambda appends an exclamation mark to each value, the current data and f, giving abcde!
    // and f!.
    assertEquals(listOf("abcde!", "f!"), listOf(store.data, "f").map { CameraCoroutine({ "$it!" }, StoreMessage(it))(null) })
    val drained = TaskGroup(this, CameraCoroutine(store, 13), Channel<Any?>(), CounterBox(AtomicInteger(0)))
    // A TaskGroup with a fresh channel and a zero counter is expected to fail with
    // IllegalStateException.
    assertTrue(failure { CameraCoroutine(drained, 14)(null) } is IllegalStateException)
  }

  @Test
  fun capturesAndDeferredsPassOnTheirResults() = withinTimeout {
    val processor = CaptureProcessor { CompletableDeferred<Any?>(it.joinToString("+")) }
    // Both requests go to the processor in one submission, so the result is a+b.
    assertEquals("a+b", CameraCoroutine(CaptureRequestRunner(processor), listOf("a", "b"))(null))
    val destinations = arrayListOf(CompletableDeferred<Any?>(), CompletableDeferred<Any?>())
    // Each request's result lands in the destination at the same index; three requests for two
    // destinations throw IndexOutOfBoundsException.
    CameraCoroutine(CaptureBatch(processor, listOf("a", "b")), destinations, 22)(null)
    assertEquals(listOf("a", "b"), destinations.awaitAll())
    val tooMany = CameraCoroutine(CaptureBatch(processor, listOf("a", "b", "c")), destinations, 22)
    assertTrue(failure { tooMany(null) } is IndexOutOfBoundsException)
    // Awaits every destination in order, and one failed Deferred among them makes the call throw
    // its IOException.
    assertEquals(listOf("a", "b"), CameraCoroutine(destinations, "control", 20)(null))
    assertTrue(failure { CameraCoroutine(destinations + failed(), "control", 20)(null) } is IOException)
    val sources = listOf(CompletableDeferred<Any?>(), failed())
    // Each outcome follows its source: the first stays pending until its source completes with 3,
    // and the second fails with IOException.
    val outcomes = sources.map { source -> CompletableDeferred<Any?>().also { CameraCoroutine({ source }, it)(null) } }
    assertFalse(outcomes[0].isCompleted)
    sources[0].complete(3)
    assertEquals(3, outcomes[0].await())
    assertTrue(failure { outcomes[1].await() } is IOException)
  }

  @Test
  fun featureQueryIsTrueOnlyForStatusOne() = withinTimeout {
    // The status is the group count, so only one group gives status 1: counts 1 to 3 give true,
    // false, false.
    val querier = FeatureCombinationQuerier { FeatureCombinationQueryResultCompat(it.groups.size) }
    val session = GraphSession(Graph(AtomicReference(GraphSnapshot(querier))))
    suspend fun query(session: GraphSession, groups: Int) =
      CameraCoroutine(QueryContext(session), FeatureCombinationRequest(SessionConfig(List(groups) { OutputGroup(listOf()) }, mapOf<Any, Any>())), 19)(null)
    assertEquals(listOf(true, false, false), (1..3).map { query(session, it) })
    // A snapshot without a querier and a closed session both make the query throw
    // IllegalStateException.
    assertTrue(failure { query(GraphSession(Graph(AtomicReference(GraphSnapshot(null)))), 1) } is IllegalStateException)
    session.closed = true
    assertTrue(failure { query(session, 1) } is IllegalStateException)
  }
}
