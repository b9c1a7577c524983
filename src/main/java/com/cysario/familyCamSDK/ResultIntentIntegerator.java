/*
 * Extends the ZXing IntentIntegrator so that a scan starts from an activity, a framework fragment
 * or an AndroidX fragment, and lets the caller replace the capture activity. The two static
 * factories build an instance on the fragment's host activity and record the fragment. The
 * overridden launch methods then send the intent through that fragment when one is set, so the
 * result returns to it, and through the activity otherwise.
 */
package com.cysario.familyCamSDK;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;

import com.google.zxing.integration.android.IntentIntegrator;

public class ResultIntentIntegerator extends IntentIntegrator {

    private final Activity activity;
    private android.app.Fragment fragment;
    private androidx.fragment.app.Fragment supportFragment;
    /**
     * Capture activity to launch. It stays null until setCaptureActivity is called or
     * getCaptureActivity fills in the default.
     */
    private Class<?> ResultActivity;

    protected Class<?> getDefaultResultActivity() {
        return ResultActivity.class;
    }

    public ResultIntentIntegerator(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Class<?> getCaptureActivity() {
        // The default is used only when nothing has been set, so an explicit setCaptureActivity
        // call always wins.
        if(ResultActivity == null) {
            ResultActivity = getDefaultResultActivity();
        }
        return ResultActivity;
    }

    @Override
    public IntentIntegrator setCaptureActivity(Class<?> captureActivity) {
        this.ResultActivity = captureActivity;
        return this;
    }

    @Override
    protected void startActivityForResult(Intent intent, int code) {
        // The framework fragment is checked first, then the support fragment, then the activity.
        // Each factory sets only one fragment.
        if(this.fragment != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.fragment.startActivityForResult(intent, code);
            }
        } else if(this.supportFragment != null) {
            this.supportFragment.startActivityForResult(intent, code);
        } else {
            this.activity.startActivityForResult(intent, code);
        }

    }

    @Override
    protected void startActivity(Intent intent) {
        if(this.fragment != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.fragment.startActivity(intent);
            }
        } else if(this.supportFragment != null) {
            this.supportFragment.startActivity(intent);
        } else {
            this.activity.startActivity(intent);
        }
    }

    public static IntentIntegrator forSupportFragment(androidx.fragment.app.Fragment fragment) {
        // The host activity is passed to the constructor and is used as the launcher whenever no
        // fragment is set.
        ResultIntentIntegerator integrator = new ResultIntentIntegerator(fragment.getActivity());
        integrator.supportFragment = fragment;
        return integrator;
    }

    public static IntentIntegrator forFragment(android.app.Fragment fragment) {
        ResultIntentIntegerator integrator = new ResultIntentIntegerator(fragment.getActivity());
        integrator.fragment = fragment;
        return integrator;
    }
}
