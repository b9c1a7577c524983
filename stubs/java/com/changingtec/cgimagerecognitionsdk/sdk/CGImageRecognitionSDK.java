package com.changingtec.cgimagerecognitionsdk.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.changingtec.cgimagerecognitioncore.control.CGImage;
import com.changingtec.cgimagerecognitioncore.control.recognizer.CGRecognizerCallback;

import core_d.IdCardRecognizer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ChangingTec document-capture SDK (a camera and native engine, not served): a
 * detection captures what the activity's screen shows as the camera frame, as JPEG, in the page
 * mode of the config read last. With the client core (config DetectCore 1) the SDK's ID-card
 * recognizer plug-in (core_d.IdCardRecognizer, which the app ships) reads the capture first; its
 * error goes to the callback's error, its success hands the capture over.
 */
public class CGImageRecognitionSDK {

    private static CGImageRecognitionSDK instance;
    private int mode;
    private int core;

    public static synchronized CGImageRecognitionSDK getInstance() {
        if (instance == null) {
            instance = new CGImageRecognitionSDK();
        }
        return instance;
    }

    public void readConfig(String config) {
        try {
            JSONObject json = new JSONObject(config);
            core = json.optInt("DetectCore", 0);
            mode = json.getJSONArray("Pages").getJSONObject(0).optInt("Mode", 0);
        } catch (Exception e) {
            mode = 0;
        }
    }

    public void startDetect(Activity activity, final DetectCallBack callback) {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        final CGImage[] images = {new CGImage(out.toByteArray(), mode)};
        if (core != 1) {
            callback.detectResult(images);
            return;
        }
        IdCardRecognizer recognizer = new IdCardRecognizer(images[0]);
        Map<String, Object> params = new HashMap<>();
        params.put("activity", activity);
        recognizer.init(params);
        recognizer.execute(new CGRecognizerCallback() {
            @Override
            public void success(String result) {
                callback.detectResult(images);
            }

            @Override
            public void error(int code, String result) {
                callback.error(code, result);
            }
        });
    }
}
