package com.changingtec.cgimagerecognitioncore.control;

/**
 * Stand-in for the ChangingTec SDK's captured image (the vendor SDK is not served): JPEG bytes and
 * the page mode (0 front, 1 back).
 */
public class CGImage {

    private final byte[] bytes;
    private final int mode;

    public CGImage(byte[] bytes, int mode) {
        this.bytes = bytes;
        this.mode = mode;
    }

    public byte[] getByteArray() {
        return bytes;
    }

    public int getMode() {
        return mode;
    }
}
