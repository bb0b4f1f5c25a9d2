// Stands in for the phone's back camera: a Robolectric shadow of android.hardware.Camera whose preview shows a QR code.
package com.zenvedex.stubs;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvedex.regomii.jh.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Use with {@code @Config(shadows = CameraStandIn.class)}. {@link #show} brings up the scanner's
 * preview surface, as the window would, and feeds the camera the scanner opened an NV21 preview
 * frame of a QR code holding the given text.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    private static Camera opened;

    @Implementation
    protected static Camera open() {
        opened = ShadowCamera.open();
        return opened;
    }

    @Resetter
    public static void reset() {
        opened = null;
    }

    /** Returns false when the activity has no open camera to show the code to. */
    public static boolean show(Activity scanner, String text) {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) scanner.findViewById(R.id.widget_capture_preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        ShadowCamera camera = opened == null ? null : shadowOf(opened);
        if (camera == null || camera.isReleased() || !camera.isPreviewing()) {
            return false;
        }
        Camera.Size size = opened.getParameters().getPreviewSize();
        camera.invokePreviewCallback(frame(text, size.width, size.height));
        return true;
    }

    /** A grey-scale NV21 frame: the code drawn dark on light in the luminance plane, neutral chroma. */
    private static byte[] frame(String text, int width, int height) {
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code;
        try {
            code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 0xE0);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 0x80);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    nv21[(top + y) * width + left + x] = 0x10;
                }
            }
        }
        return nv21;
    }
}
