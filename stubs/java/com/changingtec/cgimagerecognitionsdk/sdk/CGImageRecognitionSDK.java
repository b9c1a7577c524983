package com.changingtec.cgimagerecognitionsdk.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.changingtec.cgimagerecognitioncore.control.CGImage;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the ChangingTec document-capture SDK (a camera and native engine, not served): a
 * detection captures what the activity's screen shows as the camera frame, as JPEG, in the page
 * mode of the config read last.
 */
public class CGImageRecognitionSDK {

    private static CGImageRecognitionSDK instance;
    private int mode;

    public static synchronized CGImageRecognitionSDK getInstance() {
        if (instance == null) {
            instance = new CGImageRecognitionSDK();
        }
        return instance;
    }

    public void readConfig(String config) {
        try {
            mode = new JSONObject(config).getJSONArray("Pages").getJSONObject(0).optInt("Mode", 0);
        } catch (Exception e) {
            mode = 0;
        }
    }

    public void startDetect(Activity activity, DetectCallBack callback) {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        callback.detectResult(new CGImage[]{new CGImage(out.toByteArray(), mode)});
    }
}
