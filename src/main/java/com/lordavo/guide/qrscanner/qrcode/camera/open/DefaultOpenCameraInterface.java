/*
 * Opens the first back-facing camera via Camera.open, which returns null if none exists.
 */
package com.lordavo.guide.qrscanner.qrcode.camera.open;

import android.hardware.Camera;

public final class DefaultOpenCameraInterface implements OpenCameraInterface {

  @Override
  public Camera open() {
    return Camera.open();
  }

}
