/*
 * Strategy for adjusting camera exposure parameters by whether the light is on.
 */
package com.lordavo.guide.qrscanner.qrcode.camera.exposure;

import android.hardware.Camera;

public interface ExposureInterface {

  void setExposure(Camera.Parameters parameters, boolean lightOn);

}
