/*
 * Turns camera availability callbacks from a CameraManager into values sent on a ProducerScope,
 * and removes those callbacks again. A callback either sends the changed camera id, or re-reads
 * the whole id list, from the manager or through CameraIdRepository. The repository also keeps the
 * last list it read, under its lock. UnregisterCallback holds what is needed to remove a callback
 * later, and its id decides where the manager comes from.
 */
package app.camera

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraManager.AvailabilityCallback
import app.inject.ValueProvider
import app.threads.Threads
import java.util.concurrent.Executor
import kotlinx.coroutines.channels.ProducerScope

object Api28Compat {
  /**
   * Uses the overload that takes an Executor, so callbacks run on that executor rather than on a
   * Handler's thread.
   */
  fun registerAvailabilityCallback(manager: CameraManager, executor: Executor, callback: AvailabilityCallback) =
    manager.registerAvailabilityCallback(executor, callback)
}

class CameraAvailabilityCallback(private val scope: ProducerScope<Any?>) : AvailabilityCallback() {
  override fun onCameraAvailable(cameraId: String) {
    // trySend never suspends, so a full or closed channel drops the id instead of blocking the
    // callback thread.
    scope.trySend(cameraId)
  }

  override fun onCameraUnavailable(cameraId: String) {
    scope.trySend(cameraId)
  }
}

class CameraDeviceSource(val threads: Threads, val manager: CameraManager)

class CameraAvailabilityListener private constructor(private val changed: () -> Unit) : AvailabilityCallback() {
  constructor(scope: ProducerScope<Any?>, source: CameraDeviceSource) :
    this({ scope.trySend(source.manager.cameraIdList.toList()) })

  constructor(repository: CameraIdRepository, scope: ProducerScope<Any?>) :
    this({ repository.readCameraIds()?.let { CameraIdRepository.emitIds(scope, it) } })

  override fun onCameraAvailable(cameraId: String) = changed()

  override fun onCameraUnavailable(cameraId: String) = changed()
}

class CameraIdRepository(val managerProvider: ValueProvider<*>, val threads: Threads) {
  val lock = Any()
  var cachedIds: List<String>? = null

  fun readCameraIds(): List<String>? =
    try {
      val ids = (managerProvider.get() as CameraManager).cameraIdList.toList()
      // The cache is written only after a successful read, so a failed read keeps the previous
      // list.
      synchronized(lock) { cachedIds = ids }
      ids
    } catch (e: CameraAccessException) {
      null
    }

  companion object {
    fun emitIds(scope: ProducerScope<Any?>, ids: List<String>) {
      scope.trySend(ids)
    }
  }
}

class UnregisterCallback(val id: Int, val target: Any?, val callback: AvailabilityCallback) : () -> Unit {
  override fun invoke() {
    // With id 2 the target must be a CameraDeviceSource and its manager is used; any other id
    // needs a CameraManager, or the cast throws.
    val manager = if (id == 2) (target as CameraDeviceSource).manager else target as CameraManager
    manager.unregisterAvailabilityCallback(callback)
  }
}
