package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the uni-app SDK's module base (not served): the engine sets mWXSDKInstance before
 * it calls a module method, and forwards permission results.
 */
public class UniModule {

    public UniSDKInstance mWXSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
