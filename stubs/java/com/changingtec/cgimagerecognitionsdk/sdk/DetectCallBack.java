package com.changingtec.cgimagerecognitionsdk.sdk;

import com.changingtec.cgimagerecognitioncore.control.CGImage;

/**
 * Stand-in for the ChangingTec SDK's detection callback (the vendor SDK is not served).
 */
public interface DetectCallBack {
    void detectResult(CGImage[] images);

    void error(int code, String message);
}
