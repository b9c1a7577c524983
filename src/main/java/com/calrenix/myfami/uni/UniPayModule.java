/*
 * Lets JavaScript open MyFamiActivity for a payment page, passing it the target URL and a body
 * built from the encrypted data.
 */
package com.calrenix.myfami.uni;

import android.content.Intent;
import android.util.Log;

import com.dorriza.unimini.JBUniModule;
import com.calrenix.myfami.MyFamiActivity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import java.net.URLEncoder;

import tw.com.belnonex.util.LogFactory;

public class UniPayModule extends JBUniModule {

    @UniJSMethod(uiThread = false)
    public void startPayWebView(String gateway,String encryptData,String url){
        Log.e("TAG", "startPayWebView: "+url );
        LogFactory.log("vue", "startPayWebView:" + url);
        LogFactory.log("vue", "encrypt_data:" + encryptData);
        Intent intent = new Intent(getContext(), MyFamiActivity.class);
        intent.putExtra("open_url",url);
        // The body is "s=" followed by the URL-encoded data, so "a b" becomes "s=a+b".
        intent.putExtra("open_body","s="+ URLEncoder.encode(encryptData));
        getActivity().startActivity(intent);
    }
}
