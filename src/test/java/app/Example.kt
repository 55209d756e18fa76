/*
 * Collects two camera id lists: the first before camera 2 is added and the second after. It then
 * opens camera 1 through the queue and runs the main looper so the open callback fires. Cameras 0
 * and 1 exist from the start, so the first list collected holds both.
 */
package app

import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import app.camera.*
import app.inject.*
import app.queue.*
import app.threads.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics.*

/** Follows the camera ids while camera "2" is added, then opens camera "1" through the queue. */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() = runBlocking {
    val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!
    listOf("0", "1").forEach { shadowOf(manager).addCamera(it, newCameraCharacteristics()) }
    val threads = Threads(Handler(Looper.getMainLooper()))
    val repository = CameraIdRepository(ValueProvider { manager }, threads)
    // Starting undispatched and then yielding lets the flow register its callback before camera 2
    // is added.
    val ids = async(start = CoroutineStart.UNDISPATCHED) { callbackFlow<Any?> { CameraCoroutine(repository, 2)(this) }.take(2).toList() }
    repeat(3) { yield() }
    shadowOf(manager).addCamera("2", newCameraCharacteristics())
    println("Camera ids: " + ids.await())
    val deviceManager = DeviceManager(manager, threads)
    CameraCoroutine(PruningProcessingQueue(CameraCoroutine(deviceManager, 3)), OpenDeviceRequest("1"))(null)
    // The open callback is posted to the main looper, so the device appears in the map only after
    // idle.
    shadowOf(Looper.getMainLooper()).idle()
    println("Open cameras: " + deviceManager.devices.keys)
  }
}
