/*
 * Chrome client for a web view that hands file chooser requests to a callback supplied by the
 * caller. Once a page reports full progress, it injects script helpers and closes a loading
 * dialog. The three openFileChooser overloads cover the older signatures and all funnel into the
 * two-argument one, while onShowFileChooser handles the newer API with a list of file results.
 */
package com.calrenix.myfami.ui;

import android.app.ProgressDialog;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class MyWebChomeClient extends WebChromeClient {
    private OpenFileChooserCallBack mOpenFileChooserCallBack = null;
    private ProgressDialog loadingDialog;

    public MyWebChomeClient(OpenFileChooserCallBack mOpenFileChooserCallBack, ProgressDialog loadingDialog) {
        this.mOpenFileChooserCallBack = mOpenFileChooserCallBack;
        this.loadingDialog = loadingDialog;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        mOpenFileChooserCallBack.openFileChooserCallBack(uploadMsg, acceptType);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // No accept type is given here, so an empty string is passed on.
        openFileChooser(uploadMsg, "");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        openFileChooser(uploadMsg, acceptType);
    }

    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // The callback's return value goes back to WebView, where true means the callback will
        // deliver the chosen files.
        return mOpenFileChooserCallBack.openFileChooserCallBackAndroid5(webView, filePathCallback, fileChooserParams);
    }



    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (100 == newProgress) {
            // Each global function only forwards its arguments to a method of
            // window.NativeCodeFactory, so page script can call the uppercase names instead.
            view.loadUrl("javascript:function SET_TOKEN(token, code) {window.NativeCodeFactory.setToken(token, code);}" +
                    "function GET_TOKEN(methodName){window.NativeCodeFactory.getToken(methodName); }" +
                    "function CLOSE_WINDOW(){window.NativeCodeFactory.closeWindow();}" +
                    "function SET_PARAM(key, value){window.NativeCodeFactory.setParam(key, value);}" +
                    "function GET_PARAM(key, methodName){window.NativeCodeFactory.getParam(key, methodName);}" +
                    "function SET_TMP_PARAM(key, value){window.NativeCodeFactory.setTmpParam(key, value);}" +
                    "function GET_TMP_PARAM(key, methodName){window.NativeCodeFactory.getTmpParam(key, methodName);}" +
                    "function GET_BARCODE(barcodeType, methodName){window.NativeCodeFactory.getBarcode(barcodeType, methodName);}");
            // The dialog is optional; with null, no dialog is touched.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    public interface OpenFileChooserCallBack {
        void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);

        boolean openFileChooserCallBackAndroid5(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
    }
}
