package com.changingtec.loggercore;

import android.util.Log;

/**
 * Stand-in for the ChangingTec SDK's logger (the vendor SDK is not served): writes to logcat.
 */
public class CGLogger {

    private static final String TAG = "CGLogger";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
