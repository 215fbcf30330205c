package com.lordavo.guide.qrscanner.qrcode.camera.open;

import android.hardware.Camera;

/**
 * Lets callers swap how the Camera handle is obtained.
 */
public interface OpenCameraInterface {

  /**
   * See {@link Camera#open()}.
   *
   * @return handle to {@link Camera} that was opened
   */
  Camera open();

}
