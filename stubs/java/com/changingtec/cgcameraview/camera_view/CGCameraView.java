/*
 * Keeps the camera settings it is given and, once enableView has run, answers takePicture by
 * drawing the view itself over gray into a bitmap for the callback; before that, or after
 * disableView, it reports failure.
 */
package com.changingtec.cgcameraview.camera_view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.changingtec.cgcameraview.camera_implementation.BaseCamera;

/**
 * Stand-in for the ChangingTec camera view (a camera device is not rebuilt here): the "preview"
 * is what the view shows, and takePicture hands that frame to the callback; it fails while the
 * view is not enabled.
 */
public class CGCameraView extends FrameLayout {

    public interface TakePictureCallback {
        void onPictureTaken(Bitmap bitmap);

        void pictureTakenFail(Exception e);
    }

    private TakePictureCallback callback;
    private boolean enabled;
    private int cameraId;
    private BaseCamera.CGCameraOrientation rotation = BaseCamera.CGCameraOrientation.UP;

    public CGCameraView(Context context) {
        super(context);
    }

    public CGCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Activity activity) {
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public void setCameraRotation(BaseCamera.CGCameraOrientation rotation) {
        this.rotation = rotation;
    }

    public void setTakePictureCallback(TakePictureCallback callback) {
        this.callback = callback;
    }

    public int getPreviewWidth() {
        return 480;
    }

    public int getPreviewHeight() {
        return 640;
    }

    public void enableView() {
        enabled = true;
    }

    public void disableView() {
        enabled = false;
    }

    public void takePicture() {
        if (!enabled) {
            callback.pictureTakenFail(new IllegalStateException("camera not started"));
            return;
        }
        Bitmap frame = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.GRAY);
        draw(canvas);
        callback.onPictureTaken(frame);
    }
}
