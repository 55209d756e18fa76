/*
 * Switches the torch of one camera: only FLASH_MODE_TORCH turns it on. The returned Job is already
 * complete, because the call does not wait for anything.
 */
package app.torch

import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import kotlinx.coroutines.Job

class TorchController(val manager: CameraManager, val cameraId: String) {
  fun setTorchMode(mode: Int): Job {
    manager.setTorchMode(cameraId, mode == CaptureRequest.FLASH_MODE_TORCH)
    return Job().apply { complete() }
  }
}

class TorchFlowController(val torchController: TorchController)
