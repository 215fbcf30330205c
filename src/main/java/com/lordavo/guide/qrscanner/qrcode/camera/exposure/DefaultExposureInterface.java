/*
 * Exposure strategy that leaves the camera parameters unchanged, whether or not the light is on.
 */
package com.lordavo.guide.qrscanner.qrcode.camera.exposure;

import android.hardware.Camera;

public final class DefaultExposureInterface implements ExposureInterface {

  @Override
  public void setExposure(Camera.Parameters parameters, boolean lightOn) {
    // do nothing
  }

}
