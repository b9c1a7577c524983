package com.changingtec.cgcameraview.camera_implementation;

/**
 * Stand-in for the ChangingTec camera SDK's camera base (the vendor SDK is not served).
 */
public class BaseCamera {

    public enum CGCameraOrientation {
        UP, DOWN, LEFT, RIGHT
    }
}
