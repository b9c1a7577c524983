package com.calrenix.myfami;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calrenix.myfami.util.Const;

import tw.com.belnonex.util.Util;

public class ChangeTestUrlActivity extends Activity {

    private static final String TAG = "ChangeTestUrlActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        Uri uri = intent.getData();
        String url = uri != null ? uri.toString() : null;
        // The length check and both prefix tests run only after the null check, so a launch
        // without data skips this branch.
        if (url != null && url.length() > 0 && (url.startsWith("myfami://P") || url.startsWith("myfami://Z"))) {
            bundle.putString("open_id", url.replaceAll("myfami://", ""));
            Util.changeViewNoBack(this, UpdateConfigActivity.class, bundle);
            return;
        }
        if (uri != null) {
            Const.TEST_FLAG = true;
            Const.VERSION_HOST_PATH = "http" + uri.toString().substring(intent.getScheme().length());
        }
        Util.changeViewNoBack(this, UpdateConfigActivity.class, bundle);
    }

}
