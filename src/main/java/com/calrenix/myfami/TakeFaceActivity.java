/*
 * Full-screen camera screen that returns one captured photo to the activity that started it.
 * onCreate hides the system bars, wires the shutter button, then calls init to set up the
 * CGCameraView and size it to the screen. On success the bitmap becomes Base64 PNG text stored in
 * the static takeResult map under a millisecond timestamp, and only that timestamp is returned as
 * the dataId extra, so the caller must look up the image in the map. The preview is enabled in
 * onResume and disabled in onPause and onDestroy.
 */
package com.calrenix.myfami;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.changingtec.cgcameraview.camera_implementation.BaseCamera;
import com.changingtec.cgcameraview.camera_view.CGCameraView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class TakeFaceActivity extends AppCompatActivity {

    /**
     * These match the literal 0 and 1 that the callbacks put in the "code" result extra.
     */
    public static final int SUCCESS = 0;
    public static final int FAIL = 1;

    /**
     * Shared by every instance and keyed by capture time in milliseconds; this class only adds
     * entries, and a second capture in the same millisecond would replace the first.
     */
    public static final Map<Long, String> takeResult = new HashMap<>();

    private CGCameraView cameraView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_main);
        hideBottomUIMenu();
        ImageButton button = findViewById(R.id.button);
        // The lambda reads cameraView when clicked, so it works even though init assigns the field
        // after this line.
        button.setOnClickListener((view) -> cameraView.takePicture());

        init();
    }

    private void init() {
        cameraView = findViewById(R.id.camera_view);
        cameraView.setVisibility(View.VISIBLE);
        initCamera();
        resize();
    }

    private void resize() {
        // Posting defers the sizing until the view is attached and laid out, when the preview
        // dimensions and layout params are available.
        cameraView.post(() -> {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenHeight = dm.heightPixels;
            // Scales the preview to fill the screen height while keeping its aspect ratio, for
            // example a 1920-pixel screen with a 640x480 preview gives 1920 / 480 * 640 = 2560
            // pixels of width.
            float width = (float) screenHeight / cameraView.getPreviewHeight() * cameraView.getPreviewWidth();
            ViewGroup.LayoutParams layoutParams = cameraView.getLayoutParams();
            layoutParams.width = (int) (width);
            layoutParams.height = screenHeight;
            // The overlay image and the camera view share one LayoutParams object, so both always
            // get the same size.
            findViewById(R.id.filter_imageView).setLayoutParams(layoutParams);
            cameraView.setLayoutParams(layoutParams);
        });
    }

    public void initCamera() {
        cameraView.init(this);
        cameraView.setCameraId(1);
        cameraView.setCameraRotation(BaseCamera.CGCameraOrientation.UP);
        cameraView.setTakePictureCallback(new CGCameraView.TakePictureCallback() {
            @Override
            public void onPictureTaken(Bitmap bitmap) { // return captured image
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect, and NO_WRAP keeps
                // the Base64 text on a single line.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                String image = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
                Intent intent = new Intent();
                intent.putExtra("code", 0);
                long code = System.currentTimeMillis();
                takeResult.put(code, image);
                intent.putExtra("dataId", code);
                setResult(RESULT_OK, intent);
                TakeFaceActivity.this.finish();
            }

            @Override
            public void pictureTakenFail(Exception e) {
                Intent intent = new Intent();
                intent.putExtra("code", 1);
                intent.putExtra("error", e.getMessage());
                // Failure also returns RESULT_OK, so the caller must check code 1 and read the
                // error extra instead of relying on the result code.
                setResult(RESULT_OK, intent);
                TakeFaceActivity.this.finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null checks cover lifecycle callbacks that could run before init has assigned the
        // view.
        if (cameraView != null) {
            cameraView.enableView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cameraView != null) {
            cameraView.disableView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraView != null) {
            cameraView.disableView();
        }
    }

    public void hideBottomUIMenu() {
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener
                (visibility -> {
                    // Whenever the system bars reappear (the FULLSCREEN bit is cleared), the
                    // listener hides them again, which keeps the screen immersive after the user
                    // swipes.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                });
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
