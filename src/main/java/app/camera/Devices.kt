/*
 * Opens and closes camera devices and keeps the open ones in a concurrent map keyed by camera id.
 * Each operation has its own request object. A device enters the map only when its open callback
 * runs on the Threads handler. It leaves the map on close, disconnect or error.
 */
package app.camera

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import app.threads.Threads
import java.util.concurrent.ConcurrentHashMap

sealed class DeviceRequest

class OpenDeviceRequest(val cameraId: String) : DeviceRequest()

class CloseDeviceRequest(val device: CameraDevice) : DeviceRequest()

class CloseDeviceByIdRequest(val cameraId: String) : DeviceRequest()

object CloseAllDevicesRequest : DeviceRequest()

class DeviceManager(val manager: CameraManager, val threads: Threads) {
  val devices = ConcurrentHashMap<String, CameraDevice>()

  fun open(request: OpenDeviceRequest) {
    // An id already in the map is not opened again, but an id whose open is still pending is not
    // in the map yet.
    if (devices.containsKey(request.cameraId)) return
    val callback = object : CameraDevice.StateCallback() {
      override fun onOpened(device: CameraDevice) {
        devices[device.id] = device
      }

      override fun onDisconnected(device: CameraDevice) = close(CloseDeviceRequest(device))

      override fun onError(device: CameraDevice, error: Int) = close(CloseDeviceRequest(device))
    }
    manager.openCamera(request.cameraId, callback, threads.handler())
  }

  fun close(request: CloseDeviceRequest) {
    // The two-argument remove drops the entry only while it still maps to this device, so closing
    // a stale device leaves a newer one in place.
    devices.remove(request.device.id, request.device)
    request.device.close()
  }

  fun closeById(request: CloseDeviceByIdRequest) {
    devices.remove(request.cameraId)?.close()
  }

  fun closeAll(request: CloseAllDevicesRequest) {
    devices.keys.forEach { devices.remove(it)?.close() }
  }
}
