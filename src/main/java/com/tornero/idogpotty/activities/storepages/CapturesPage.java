/*
 * Scans a QR code from the live camera preview and hands the decoded text back to the caller as
 * the activity result. The camera opens only once two conditions hold: a ready preview surface and
 * the camera permission. These can arrive in either order, so surfaceCreated and the permission
 * result each call openCamera, which returns early until both are met. Every preview frame then
 * goes through onPreviewFrame. The first frame that decodes, or any failure to open the camera,
 * ends the page through finishWith, which releases the camera before setting the result.
 */
package com.tornero.idogpotty.activities.storepages;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tornero.idogpotty.R;

/**
 * QR scanner: decodes the camera preview with zxing. Returns "result_type" 1 with the text in
 * "result_string", or "result_type" 2 when no code could be decoded (no camera or no permission).
 * It is a plain AppCompatActivity, so the page that started it stays the receiver of device events.
 */
public class CapturesPage extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * One reader serves every frame, and it is reset after each decode attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * Set while the preview surface exists and null otherwise; openCamera will not start without
     * it.
     */
    private SurfaceHolder holder;
    /**
     * Non-null only while the camera is open, which also stops openCamera from opening it a second
     * time.
     */
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_captures);
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // When the permission is already granted no request is made, and the camera opens from
            // surfaceCreated alone.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result is taken as the answer to the single camera request; an empty grantResults
        // array, as when the request is interrupted, counts as a denial and returns type 2.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            finishWith(2, null);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
        releaseCamera();
    }

    private void openCamera() {
        if (camera != null || holder == null || ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Camera.open returns null when there is no back-facing camera, so the next call
            // throws and the catch below ends the page with type 2.
            camera = Camera.open();
            // Rotates only the on-screen preview; the frame data given to onPreviewFrame keeps the
            // sensor orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            finishWith(2, null);
        }
    }

    /** Each preview frame's luminance (the Y plane of NV21) is searched for a QR code. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // Only the first width*height bytes, the luminance plane, are read, so no colour
            // conversion is needed; for a 640x480 preview that is the first 307200 bytes.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false))));
            finishWith(1, result.getText());
        } catch (ReaderException | IllegalArgumentException e) {
            // no code in this frame: wait for the next one
        } finally {
            // Clears the reader's state so the next frame starts fresh, whether or not this one
            // decoded.
            reader.reset();
        }
    }

    private void finishWith(int type, String text) {
        // Makes repeated calls no-ops, for example when another frame decodes before finish takes
        // effect.
        if (isFinishing()) {
            return;
        }
        releaseCamera();
        setResult(RESULT_OK, new Intent().putExtra("result_type", type).putExtra("result_string", text));
        finish();
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so that no frame reaches a released camera; setting
            // camera to null lets openCamera open it again if the surface comes back.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Does nothing when finishWith or surfaceDestroyed has already freed the camera.
        releaseCamera();
        super.onDestroy();
    }
}
