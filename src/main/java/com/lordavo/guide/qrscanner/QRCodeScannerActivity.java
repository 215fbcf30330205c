/*
 * Runs a full-screen camera scanner for QR codes and hands the decoded text back to the activity
 * that started it. The lifecycle drives the camera: onResume opens it at once if a preview surface
 * exists, or else from surfaceCreated, and onPause stops the QRHandler and closes the driver. The
 * CameraManager and QRHandler are created lazily through getCameraManager and getQRHandler, and
 * QRHandler reports each decode to onDecodeSuccess. When the starting intent asks for it, web
 * links open in a preview dialog instead, and scanning restarts once that dialog closes.
 */
package com.lordavo.guide.qrscanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.lordavo.guide.Configure;
import com.lordavo.guide.R;
import com.lordavo.guide.Utility;
import com.lordavo.guide.base.BaseActivity;
import com.lordavo.guide.dialog.PreviewWebDialog;
import com.lordavo.guide.qrscanner.qrcode.DecodeFormatManager;
import com.lordavo.guide.qrscanner.qrcode.QRHandler;
import com.lordavo.guide.qrscanner.qrcode.camera.CameraManager;

import java.util.Vector;

public class QRCodeScannerActivity extends BaseActivity implements QRHandler.OnQRCodeScanListener, SurfaceHolder.Callback {

    /**
     * Boolean intent extra; when true, scanned http or https links open in the preview dialog
     * instead of being returned.
     */
    public static final String SHOW_PREVIEW_IN_QRCODE_ACTIITY = "show_preview_in_qrcode_activity";

    /**
     * Pause before scanning resumes after a failure in result handling or after the preview dialog
     * closes.
     */
    private static final long BULK_MODE_SCAN_DELAY_MS = 1000L;

    private static final String TAG = "QRCodeScannerActivity";

    protected QRHandler mQRHandler;

    private Vector<BarcodeFormat> decodeFormats;
    private SurfaceView mSurfaceView;
    private CameraManager mCameraManager;
    /**
     * True between surfaceCreated and surfaceDestroyed, so resumeCamera can open the camera
     * directly instead of waiting for the callback.
     */
    private boolean hasSurface;
    ImageView ivBack;
    PreviewWebDialog mPreviewWebDialog;
    boolean show_qrcode_result;
    ImageView ivScannerGreenLine;
    TranslateAnimation anim;
    private static final long DELAY_SCAN_MS = 2000L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show_qrcode_result = false;
        if (getIntent().getExtras() != null) {
            show_qrcode_result = getIntent().getBooleanExtra(SHOW_PREVIEW_IN_QRCODE_ACTIITY, false);
        }
        // The green line sweeps down by the full screen height every 3500 ms, without end.
        // ivScannerGreenLine must already be bound by connectViews when super.onCreate returns, or
        // startAnimation throws.
        anim = new TranslateAnimation(0f, 0f, 0f, Configure.SCREEN_HEIGHT);
        anim.setDuration(3500);
        anim.setRepeatCount(Animation.INFINITE);
        ivScannerGreenLine.startAnimation(anim);
        getArgs();
    }

    /**
     * Hook for subclasses, run last in onCreate after the extras are read.
     */
    protected void getArgs() {
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.Log(TAG, "onResume");
        resumeCamera();
        try {
            // On the first resume the surface is not ready, so no handler exists yet and nothing
            // is scheduled; a resume with a live surface rebuilds the handler and restarts it
            // after 2 s.
            restartPreviewAfterDelay(DELAY_SCAN_MS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPause() {
        pauseCamera();
        Utility.Log(TAG, "onPauses");
        super.onPause();
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2,
                               int arg3) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated creation callback from opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }


    @Override
    public void onDecodeSuccess(Result rawResult, Bitmap barcode) {
        try {
            String content = rawResult.toString();
            Utility.Log("onDecodeSuccess content: " + content);
            if (content != null && show_qrcode_result && (content.startsWith("http://") || content.startsWith("https://"))) {
                previewUsingInAppBrowser(content);
            } else {
                handleResult(content);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while routing the result resumes scanning after 1 s instead of leaving the
            // scanner stopped.
            restartPreviewAfterDelay(BULK_MODE_SCAN_DELAY_MS);
        }
    }

    /**
     * Returns the text under the extra key bundle_qrcode_result with RESULT_OK and closes the
     * scanner.
     */
    private void handleResult(String result) {
        Intent i = new Intent();
        i.putExtra("bundle_qrcode_result", result);
        setResult(RESULT_OK, i);
        finish();
    }

    private CameraManager getCameraManager() {
        if (mCameraManager == null) {
            mCameraManager = new CameraManager(this);

            // The intent is never sent; it only carries QR_CODE_MODE, so DecodeFormatManager
            // yields the QR-only format list kept in decodeFormats.
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            decodeFormats = DecodeFormatManager.parseDecodeFormats(intent);

            if (intent.hasExtra("SCAN_WIDTH") && intent.hasExtra("SCAN_HEIGHT")) {
                int width = intent.getIntExtra("SCAN_WIDTH", 0);
                int height = intent.getIntExtra("SCAN_HEIGHT", 0);
                if (width > 0 && height > 0) {
                    mCameraManager.setManualFramingRect(width, height);
                }
            }
        }
        return mCameraManager;
    }

    private QRHandler getQRHandler() {
        if (mQRHandler == null) {
            // Arguments are evaluated left to right, so getCameraManager fills decodeFormats
            // before that field is read here.
            mQRHandler = new QRHandler(this, getCameraManager(), decodeFormats, null, null, this);
        }
        return mQRHandler;
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            // The handler is built only after the driver opens; if opening throws, no handler
            // exists and later restart requests are dropped.
            getCameraManager().openDriver(surfaceHolder);
            // Rotates the preview output 90 degrees clockwise.
            getCameraManager().camera.setDisplayOrientation(90);
            getQRHandler();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resumeCamera() {
        if (mSurfaceView != null) {
            SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
            // A surface that survived the pause is used right away; otherwise the camera opens in
            // surfaceCreated.
            if (hasSurface) {
                initCamera(surfaceHolder);
            } else {
                surfaceHolder.addCallback(this);
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
        }
    }

    private void pauseCamera() {
        if (mQRHandler != null) {
            // Clearing the handler makes the next initCamera build a fresh one for the reopened
            // camera.
            mQRHandler.quitSynchronously();
            mQRHandler = null;
        }
        if (mCameraManager != null) {
            getCameraManager().closeDriver();
        }
    }

    private void restartPreviewAfterDelay(long delayMS) {
        if (mQRHandler != null) {
            // With no handler the request is simply dropped.
            mQRHandler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_qrcode_scanner;
    }

    @Override
    protected void connectViews() {
        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceview_qrcode);
        ivScannerGreenLine = (ImageView) findViewById(R.id.iv_scanner_green_line);
        ivScannerGreenLine.setVisibility(View.VISIBLE);

        ivBack = (ImageView) findViewById(R.id.iv_header_left);
        // Back finishes without setResult, so the caller gets RESULT_CANCELED and no data.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void setTextLang() {
    }

    private void previewUsingInAppBrowser(String link) {
        // Only one preview dialog stays open; a newer scan replaces the older dialog.
        if (mPreviewWebDialog != null) {
            mPreviewWebDialog.cancel();
        }
        mPreviewWebDialog = new PreviewWebDialog(this);
        mPreviewWebDialog.show();
        mPreviewWebDialog.loadUrl(link);
        // Closing the dialog resumes scanning after 1 s.
        mPreviewWebDialog.setListener(new PreviewWebDialog.DismissListener() {
            @Override
            public void onDismiss() {
                restartPreviewAfterDelay(BULK_MODE_SCAN_DELAY_MS);
            }
        });
    }
}
