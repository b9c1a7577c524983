package com.dorriza.unimini;

import android.app.Activity;
import android.content.Context;

import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Stand-in for the mini-program wrapper's module base (the wrapper SDK is not served).
 */
public class JBUniModule extends UniModule {

    public Context getContext() {
        return mWXSDKInstance.getContext();
    }

    public Activity getActivity() {
        return (Activity) mWXSDKInstance.getContext();
    }
}
