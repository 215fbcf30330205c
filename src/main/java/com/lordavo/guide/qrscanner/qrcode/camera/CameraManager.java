/*
 * openDriver must run first. It opens the camera once, attaches the surface, picks
 * continuous-picture focus when the camera offers it, sets exposure, and records the preview size
 * that tags each frame. startPreview and stopPreview track mPreviewing, so repeated calls do
 * nothing, and requestPreviewFrame arms the one-shot callback only while previewing. The framing
 * size set by setManualFramingRect trims each frame in buildLuminanceSource. closeDriver releases
 * the camera so openDriver can open it again.
 */
package com.lordavo.guide.qrscanner.qrcode.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.lordavo.guide.qrscanner.qrcode.camera.exposure.DefaultExposureInterface;
import com.lordavo.guide.qrscanner.qrcode.camera.exposure.ExposureInterface;
import com.lordavo.guide.qrscanner.qrcode.camera.open.DefaultOpenCameraInterface;
import com.lordavo.guide.qrscanner.qrcode.camera.open.OpenCameraInterface;

import java.io.IOException;

/**
 * Owns the device camera: opens it, runs the preview and hands one preview frame at a time to a
 * handler, as a message whose arg1/arg2 are the frame's width/height and obj is the NV21 data.
 */
public class CameraManager {
	public Camera camera;
	private final OpenCameraInterface mOpenCameraInterface = new DefaultOpenCameraInterface();
	private final ExposureInterface mExposureInterface = new DefaultExposureInterface();
	private boolean mPreviewing;
	private int mPreviewWidth, mPreviewHeight;
	// 0 means the whole frame is decoded
	private int mFramingWidth, mFramingHeight;
	/**
	 * Target of the next frame; null when no frame has been asked for.
	 */
	private Handler mPreviewHandler;
	private int mPreviewMessage;

	private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera cam) {
			// One frame per request: the handler is dropped once it has been given a frame.
			if (mPreviewHandler != null) {
				mPreviewHandler.obtainMessage(mPreviewMessage, mPreviewWidth, mPreviewHeight, data).sendToTarget();
				mPreviewHandler = null;
			}
		}
	};

	public CameraManager(Context context) {
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		// An already open camera is reused; only the surface and parameters are applied again.
		if (camera == null) {
			camera = mOpenCameraInterface.open();
			if (camera == null) {
				throw new IOException("No camera");
			}
		}
		camera.setPreviewDisplay(holder);
		Camera.Parameters parameters = camera.getParameters();
		if (parameters.getSupportedFocusModes() != null
				&& parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		mExposureInterface.setExposure(parameters, false);
		camera.setParameters(parameters);
		// Read back after setParameters, so arg1 and arg2 of every frame message report the size
		// the camera holds.
		Camera.Size size = camera.getParameters().getPreviewSize();
		mPreviewWidth = size.width;
		mPreviewHeight = size.height;
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			// Resetting these lets startPreview run again after a reopen and forgets any pending
			// frame request.
			mPreviewing = false;
			mPreviewHandler = null;
		}
	}

	public void startPreview() {
		if (camera != null && !mPreviewing) {
			camera.startPreview();
			mPreviewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && mPreviewing) {
			camera.stopPreview();
			mPreviewing = false;
		}
		// Cleared even when no preview was running, so a callback from a cancelled request sends
		// nothing.
		mPreviewHandler = null;
	}

	/**
	 * The next preview frame goes to handler as message what.
	 */
	public void requestPreviewFrame(Handler handler, int what) {
		// When no preview is running, the request is ignored and no message will ever come for it.
		if (camera != null && mPreviewing) {
			mPreviewHandler = handler;
			mPreviewMessage = what;
			camera.setOneShotPreviewCallback(mPreviewCallback);
		}
	}

	/**
	 * Decodes only a centred width x height part of each frame.
	 */
	public void setManualFramingRect(int width, int height) {
		mFramingWidth = width;
		mFramingHeight = height;
	}

	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		// Example: a 640x480 frame with a 300x300 framing size gives w=300, h=300,
		// left=(640-300)/2=170, top=(480-300)/2=90. A framing width of 800 is clamped to 640,
		// which gives left 0.
		int w = mFramingWidth > 0 ? Math.min(mFramingWidth, width) : width;
		int h = mFramingHeight > 0 ? Math.min(mFramingHeight, height) : height;
		return new PlanarYUVLuminanceSource(data, width, height, (width - w) / 2, (height - h) / 2, w, h, false);
	}
}
