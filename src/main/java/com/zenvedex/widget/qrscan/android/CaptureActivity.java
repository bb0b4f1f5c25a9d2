/*
 * The camera follows two lifecycles at once. It opens when the activity is resumed and the preview
 * surface exists, whichever comes second, and it closes when either one ends. Each preview frame
 * goes to onPreviewFrame, which decodes the luminance plane with one reused reader and parses the
 * text as URL parameters. On a match it closes the camera before returning the result. Both
 * openCamera and closeCamera check the camera field, so repeated calls do nothing.
 */
package com.zenvedex.widget.qrscan.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenvedex.regomii.jh.R;
import com.zenvedex.utils.LogUtil;
import com.zenvedex.utils.URLUtil;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * Scans a panel's QR code from the camera preview. The code holds
 * "devicename=...&devicemac=...&checkcode=..."; once all three are read they are returned as
 * extras of the same names with RESULT_OK. Any other code keeps the scan going; Back or cancel
 * returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";

    /**
     * Reused for every frame and reset after each decode attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private TextView tvHint;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    /**
     * Read once when the camera opens and used to size every frame.
     */
    private int previewWidth, previewHeight;
    /**
     * Tracks onResume/onPause so that surfaceCreated knows whether it may open the camera.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_capture);
        tvHint = findViewById(R.id.widget_capture_hint);
        ((SurfaceView) findViewById(R.id.widget_capture_preview)).getHolder().addCallback(this);
        findViewById(R.id.widget_capture_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set, so the caller gets RESULT_CANCELED.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (surfaceHolder != null) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before closing, so a surfaceCreated that arrives while paused does not reopen
        // the camera.
        resumed = false;
        closeCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (resumed) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Nulled so a later onResume does not try to bind the camera to a destroyed surface.
        surfaceHolder = null;
        closeCamera();
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            // Camera.open() without an id opens the first back-facing camera, or returns null when
            // there is none. The null is turned into an exception so one catch handles every
            // failure.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no back-facing camera");
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            // This rotates only what is drawn on the screen, not the frame bytes, so decoding
            // still gets the sensor's unrotated frames.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                camera.setDisplayOrientation(90);
            }
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            LogUtil.e(TAG, e);
            closeCamera();
            tvHint.setText(R.string.widget_capture_no_camera);
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is removed before stopping, so no frame is delivered for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Frames come in the default NV21 format, whose first width * height bytes are the
     * luminance plane.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame shorter than the luminance plane is skipped, e.g. one under 640 * 480 = 307200
        // bytes for a 640x480 preview.
        if (data == null || data.length < previewWidth * previewHeight) {
            return;
        }
        // The crop is the whole frame, and false means no horizontal flip.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight,
                0, 0, previewWidth, previewHeight, false);
        String text;
        try {
            text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return;
        } finally {
            reader.reset();
        }
        LogUtil.d(TAG, "QR code: " + text);
        Map<String, String> parameters = URLUtil.parseUrlParameters(text);
        // parseUrlParameters may return null, in which case each key counts as missing.
        String devicename = parameters == null ? null : parameters.get("devicename");
        String checkcode = parameters == null ? null : parameters.get("checkcode");
        String devicemac = parameters == null ? null : parameters.get("devicemac");
        if (devicename == null || checkcode == null || devicemac == null) {
            // The camera keeps running, so the next frame can be another code.
            tvHint.setText(R.string.widget_capture_unknown_code);
            return;
        }
        // Closed first so no more frames are decoded after a result is chosen.
        closeCamera();
        Intent result = new Intent();
        result.putExtra("devicename", devicename);
        result.putExtra("checkcode", checkcode);
        // Bluetooth addresses are compared in Android's upper-case form.
        result.putExtra("devicemac", devicemac.toUpperCase(Locale.US));
        setResult(RESULT_OK, result);
        finish();
    }
}
