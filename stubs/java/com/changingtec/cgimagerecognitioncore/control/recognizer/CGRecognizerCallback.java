package com.changingtec.cgimagerecognitioncore.control.recognizer;

/**
 * Stand-in for the ChangingTec SDK's recognizer callback (the vendor SDK is not served).
 */
public interface CGRecognizerCallback {
    void success(String result);

    void error(int code, String result);
}
