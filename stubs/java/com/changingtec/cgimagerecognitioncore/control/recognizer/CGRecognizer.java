package com.changingtec.cgimagerecognitioncore.control.recognizer;

import com.changingtec.cgimagerecognitioncore.control.CGImage;

import java.util.Map;

/**
 * Stand-in for the ChangingTec SDK's recognizer plug-in base (the vendor SDK is not served).
 */
public abstract class CGRecognizer {

    protected CGImage image;
    protected int errorCode;

    public abstract int init(Map<String, Object> params);

    public abstract void execute(CGRecognizerCallback callback);
}
