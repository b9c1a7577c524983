package com.calrenix.myfami;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's web view keeps no POST: this one keeps its URL as the last loaded and its body.
 */
@Implements(WebView.class)
public class PostedWebView extends ShadowWebView {

    public byte[] postData;

    @Implementation
    protected void postUrl(String url, byte[] data) {
        postData = data;
        loadUrl(url);
    }
}
