/*
 * Hands the user off to an external app. onStart first checks the network and leaves the fragment
 * when there is none. exectBinding launches the app only if it is installed with the expected
 * channel meta-data and has a launch intent, passing an AES-encrypted, Base64-encoded "Channel=1"
 * extra. Otherwise it leaves the fragment and opens the app's store page.
 */
package com.calrenix.myfami.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrenix.myfami.R;
import com.calrenix.myfami.model.AppIniHelper;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import tw.com.belnonex.util.Util;

public class HitiLikodaFragment extends BasicFragment {

    private static final String TAG = "HitiLikodaFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.initView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        // Both branches leave this fragment: either it goes back at once, or exectBinding sends
        // the user home or back before starting another activity.
        if (!Util.hasNetwork()) {
            showAlertMsg(R.string.dialog_msg_noNetwork);
            myActivity.backView();
        } else {
            exectBinding();
        }
        super.onStart();
    }

    /**
     * The launch path returns early; every other case (not installed, wrong channel, or no launch
     * intent) falls through to the store page.
     */
    private void exectBinding() {
        if (checkAppExist(getActivity(), "com.hiti.likoda")) {
            Intent intent = Util.getAppStartIntent(myActivity, "com.hiti.likoda");
            if (intent != null) {
                myActivity.goToHome();
                // The key is read from config entry P0024 and its UTF-8 bytes are used directly as
                // the AES key, so their length must be one that AES accepts.
                String encryptKey = AppIniHelper.getValue("P0024", "KEY");
                intent.putExtra("data", encryptStr(encryptKey, "Channel=1"));
                // CLEAR_TOP and NEW_TASK start the other app in its own task after this app has
                // moved to home.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                myActivity.startActivity(intent);
                return ;
            }
        }
        myActivity.backView();
        Intent intent =new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.hiti.likoda"));
        myActivity.startActivity(intent);
    }

    /**
     * An app counts as present only if it is installed, has meta-data, and its meta_data_channel_1
     * value equals myfamiport; a missing package gives false.
     */
    public boolean checkAppExist(Context context, String appName) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(appName, PackageManager.GET_META_DATA);
            if (ai.metaData == null) {
                return false;
            }
            String phNumber = ai.metaData.getString("meta_data_channel_1");
            return phNumber != null && phNumber.equals("myfamiport");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the Base64 text of the ciphertext, or null if the charset is unsupported.
     */
    public static String encryptStr(String strKey, String strData) {
        byte[] raw;
        byte[] original;
        try {
            raw = strKey.getBytes("UTF-8");
            byte[] data = strData.getBytes("UTF-8");
            original = EncryptAES(raw, data, "AES");
            return Base64.encodeToString(original, Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses plain "AES" without a mode, so the provider's default mode and padding apply; any
     * failure, such as a wrong key length, returns null.
     */
    private static byte[] EncryptAES(byte[] raw, byte[] clear, String algorithm) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(clear);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * No internal steps, so back handling is always left to the caller.
     */
    @Override
    public boolean backStep() {
        return false;
    }
}
