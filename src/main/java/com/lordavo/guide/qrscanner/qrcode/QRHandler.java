/*
 * Two threads share the work. This handler runs on the main looper and owns mScanning, while
 * mDecodeHandler runs on a private HandlerThread and only decodes. Each frame request names
 * mDecodeHandler as its target. A decode posts decode_succeeded or decode_failed back here, and a
 * failure triggers the next request, so at most one frame is in flight. The constructor starts the
 * loop at once, so the camera driver must already be open; otherwise startPreview and
 * requestPreviewFrame do nothing and no frame ever arrives.
 */
package com.lordavo.guide.qrscanner.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.lordavo.guide.R;
import com.lordavo.guide.qrscanner.qrcode.camera.CameraManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the scan on the UI thread's side: asks the camera for one frame at a time, decodes it on a
 * background thread, and asks again until a code is found. A found code goes to the listener and
 * scanning pauses until R.id.restart_preview arrives.
 */
public final class QRHandler extends Handler {

	public interface OnQRCodeScanListener {
		void onDecodeSuccess(Result rawResult, Bitmap barcode);
	}

	private final CameraManager mCameraManager;
	private final OnQRCodeScanListener mListener;
	private final MultiFormatReader mReader = new MultiFormatReader();
	private final HandlerThread mDecodeThread = new HandlerThread("decode");
	private final Handler mDecodeHandler;
	private boolean mScanning;

	public QRHandler(Context context, CameraManager cameraManager, Vector<BarcodeFormat> decodeFormats,
			String characterSet, ResultPointCallback resultPointCallback, OnQRCodeScanListener listener) {
		super(context.getMainLooper());
		mCameraManager = cameraManager;
		mListener = listener;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// A null or empty format list puts no POSSIBLE_FORMATS hint, so the reader tries every
		// format it supports.
		if (decodeFormats != null && !decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		mReader.setHints(hints);
		// The thread is started before getLooper, which returns null for a thread that has not
		// started.
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (message.what == R.id.decode) {
					// arg1 and arg2 carry the frame's width and height as CameraManager sends
					// them.
					decode((byte[]) message.obj, message.arg1, message.arg2);
				}
			}
		};
		mScanning = true;
		mCameraManager.startPreview();
		mCameraManager.requestPreviewFrame(mDecodeHandler, R.id.decode);
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.restart_preview) {
			// Restarting only while paused keeps a repeated restart from arming a second frame
			// request.
			if (!mScanning) {
				mScanning = true;
				mCameraManager.startPreview();
				mCameraManager.requestPreviewFrame(mDecodeHandler, R.id.decode);
			}
		} else if (message.what == R.id.decode_succeeded) {
			// Results that arrive after a success or after quitSynchronously are dropped here.
			if (mScanning) {
				mScanning = false;
				// No bitmap of the code is made, so the listener always receives null as the
				// second argument.
				mListener.onDecodeSuccess((Result) message.obj, null);
			}
		} else if (message.what == R.id.decode_failed) {
			if (mScanning) {
				// A failed frame asks for the next one, which keeps the scan looping until a code
				// is found or scanning stops.
				mCameraManager.requestPreviewFrame(mDecodeHandler, R.id.decode);
			}
		}
	}

	/**
	 * Runs on the decode thread. Only the frame's Y plane is read.
	 */
	private void decode(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = mCameraManager.buildLuminanceSource(data, width, height);
		Result result = null;
		try {
			// The hints set once in the constructor apply to every frame.
			result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// no code in this frame
		} finally {
			// Reset in finally, so reader state from this frame is cleared even when no code is
			// found.
			mReader.reset();
		}
		if (result == null) {
			// Posted to this main-looper handler, so the result crosses back from the decode
			// thread.
			sendEmptyMessage(R.id.decode_failed);
			return;
		}
		obtainMessage(R.id.decode_succeeded, result).sendToTarget();
	}

	/**
	 * Stops scanning and waits for the decode thread to end, so no result arrives afterwards.
	 */
	public void quitSynchronously() {
		mScanning = false;
		mCameraManager.stopPreview();
		mDecodeThread.quit();
		try {
			// The wait is bounded to 500 ms, so a slow frame cannot block the caller for longer.
			mDecodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}
		// Clears any result the decode thread posted before it stopped.
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
		removeMessages(R.id.restart_preview);
	}
}
