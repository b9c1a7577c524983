package com.calrenix.myfami.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.MenuBean;
import com.calrenix.myfami.ui.MyWebChomeClient;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import tw.com.belnonex.util.Util;

/**
 * A web page inside the app. The flag says how it opens: W and U load the page as it is, S hands
 * the page the member's token (posted when post is set, else in the query), C and D open it in
 * the device's browser (D with the token). The page talks to the app through the bridge
 * registered as NativeCodeFactory.
 */
public class WebFragment extends BasicFragment implements MyWebChomeClient.OpenFileChooserCallBack {

    static final String JS_INTERFACE = "NativeCodeFactory";
    static final int REQUEST_CONTACT_PHONE = 4;
    static final int REQUEST_CONTACT_NAME_PHONE = 6;
    static final int REQUEST_TAKE_FACE = 5235;
    static final int REQUEST_FILE = 5236;

    String srcUrl;
    String srcType;
    private boolean post;
    private String query = "";
    private byte[] postBody;

    /** sent when the page closes, or on back when the page has no history, before the page before it shows */
    protected Handler closeCallBack;
    /** the request code of the permissions this page asks for */
    int permissionCode = 999;
    /** when the page can't be reached: true goes home, false shows the time-out message */
    boolean timeoutBack2Home = true;
    /** gets the scanned code as obj */
    Handler scanCallBack;
    String getPhoneCallBackName;
    private Handler takeFaceHandler;
    private String loginCallbackMethod;
    private boolean backEnable = true;
    private WebView webView;
    private WebNativePluginClass bridge;
    private View webLayout;
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessages;

    /** logs in, then comes back to this page and hands the token to the page's callback */
    Handler keepViewLoginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            myActivity.changeFragment(new LoginFragment(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    myActivity.changeFragment(WebFragment.this);
                    goJavaScript(loginCallbackMethod, MyFamiDBHelper.getInstance().getToken());
                }
            }));
        }
    };

    public WebFragment() {
    }

    public WebFragment(String url, String type, String appId) {
        this(url, type, appId, null);
    }

    public WebFragment(String url, String type, String appId, Handler back) {
        this(url, type, appId, back, false);
    }

    public WebFragment(String url, String type, String appId, Handler back, boolean post) {
        this(url, type, appId, back, post, "", null);
    }

    public WebFragment(String url, String type, String appId, Handler back, boolean post, String query, byte[] postBody) {
        this.srcUrl = url;
        this.srcType = type;
        this.closeCallBack = back;
        this.post = post;
        this.query = query == null ? "" : query;
        this.postBody = postBody;
        setAppid(appId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.initView(inflater, container, savedInstanceState);
        if (MenuBean.FLAG_NEW_WEB.equals(srcType) || MenuBean.FLAG_NEW_SEC.equals(srcType)) {
            openInBrowser();
            return view;
        }
        // coming back to the page keeps it as it was
        boolean first = webLayout == null;
        View web = getWebView();
        if (web.getParent() != null) {
            ((ViewGroup) web.getParent()).removeView(web);
        }
        changeView(web);
        if (first) {
            loadPage();
        }
        return view;
    }

    /**
     * The page's view (it holds R.id.webView), made once with the bridge registered.
     */
    View getWebView() {
        if (webLayout == null) {
            webLayout = createSubView(R.layout.fragment_web);
            webView = (WebView) webLayout.findViewById(R.id.webView);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            bridge = new WebNativePluginClass(this);
            webView.addJavascriptInterface(bridge, JS_INTERFACE);
            webView.setWebChromeClient(new MyWebChomeClient(this, null));
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (request.isForMainFrame()) {
                        if (timeoutBack2Home) {
                            myActivity.goToHome();
                        } else {
                            showTimeoutMessage();
                        }
                    }
                }
            });
        }
        return webLayout;
    }

    String tokenParams() {
        try {
            return "TOKEN=" + URLEncoder.encode(MyFamiDBHelper.getInstance().getToken(), "UTF-8") + "&APP_ID=" + getAppid();
        } catch (Exception e) {
            return "";
        }
    }

    private String pageUrl() {
        String url = srcUrl + query;
        if (MenuBean.FLAG_NEW_SEC.equals(srcType) || (MenuBean.FLAG_SEC.equals(srcType) && !post)) {
            url += (url.contains("?") ? "&" : "?") + tokenParams();
        }
        return url;
    }

    private void loadPage() {
        if (Util.isBlank(srcUrl)) {
            showAlertMsg(R.string.dialog_msg_noPage);
            return;
        }
        if (post) {
            byte[] body = postBody != null ? postBody : tokenParams().getBytes(StandardCharsets.UTF_8);
            webView.postUrl(srcUrl + query, body);
        } else {
            webView.loadUrl(pageUrl());
        }
    }

    private void openInBrowser() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl())));
        // the shell is still adding this page: leave it once that is done
        new Handler().post(new Runnable() {
            public void run() {
                myActivity.backView();
            }
        });
    }

    /**
     * Calls the page's JavaScript function with the text arguments.
     */
    public void goJavaScript(String function, String... args) {
        if (Util.isBlank(function) || webView == null) {
            return;
        }
        StringBuilder js = new StringBuilder("javascript:").append(function).append('(');
        for (int i = 0; i < args.length; i++) {
            js.append(i > 0 ? "," : "").append(JSONObject.quote(args[i] == null ? "" : args[i]));
        }
        final String script = js.append(')').toString();
        myActivity.runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl(script);
            }
        });
    }

    /**
     * Reads the URL and hands its content to the page's callback.
     */
    public void loadUrl(final String url, final String callback) {
        new Thread() {
            public void run() {
                goJavaScript(callback, Util.getWebContent(url).getContent());
            }
        }.start();
    }

    /**
     * The value the page stored with SET_TMP_PARAM.
     */
    String getTempValue(String key) {
        // the page's own bridge: made on the UI thread, so callers on any thread may read it
        return (bridge != null ? bridge : new WebNativePluginClass(this)).getTmpParamValue(key);
    }

    public void close() {
        // the caller's handler is told, then the page before this one shows
        if (closeCallBack != null) {
            closeCallBack.sendEmptyMessage(0);
        }
        myActivity.backView();
    }

    void setBackEnable(boolean backEnable) {
        this.backEnable = backEnable;
    }

    void setloginCallbackMethod(String method) {
        this.loginCallbackMethod = method;
    }

    void setTakeFaceHandler(Handler handler) {
        this.takeFaceHandler = handler;
    }

    /**
     * Asks for a fingerprint: the handler gets what 0 when it matches, 1 when the device has no
     * fingerprint to check, 2 when it fails.
     */
    void goFingerprintScan(boolean show, final Handler handler) {
        FingerprintManager fm = (FingerprintManager) myActivity.getSystemService(Activity.FINGERPRINT_SERVICE);
        if (fm == null || !fm.isHardwareDetected() || !fm.hasEnrolledFingerprints()) {
            handler.sendEmptyMessage(1);
            return;
        }
        fm.authenticate(null, new CancellationSignal(), 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                handler.sendEmptyMessage(2);
            }
        }, null);
    }

    /**
     * Back: ignored while the page disabled it, else the page's own history, else the back
     * handler; false leaves it to the activity.
     */
    @Override
    public boolean backStep() {
        if (!backEnable) {
            return true;
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        if (closeCallBack != null) {
            close();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            String code = result != null ? result.getContents() : null;
            if (code == null && data != null) {
                code = data.getStringExtra("SCAN_RESULT");
            }
            if (code != null && scanCallBack != null) {
                scanCallBack.sendMessage(scanCallBack.obtainMessage(0, code));
            }
        } else if (requestCode == REQUEST_CONTACT_PHONE || requestCode == REQUEST_CONTACT_NAME_PHONE) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                goJavaScript(getPhoneCallBackName, readContact(data.getData(), requestCode == REQUEST_CONTACT_NAME_PHONE));
            }
        } else if (requestCode == REQUEST_TAKE_FACE) {
            if (data != null && data.getIntExtra("code", 1) == 0 && takeFaceHandler != null) {
                takeFaceHandler.sendMessage(takeFaceHandler.obtainMessage(0, data));
            }
        } else if (requestCode == REQUEST_FILE) {
            Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
            if (uploadMessages != null) {
                uploadMessages.onReceiveValue(uri == null ? null : new Uri[]{uri});
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(uri);
            }
            uploadMessage = null;
            uploadMessages = null;
        }
    }

    /**
     * The chosen contact's phone number, "name,phone" when withName is set.
     */
    private String readContact(Uri contact, boolean withName) {
        String name = "";
        String phone = "";
        Cursor c = myActivity.getContentResolver().query(contact, new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String id = c.getString(0);
                name = c.getString(1);
                Cursor p = myActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null);
                if (p != null) {
                    if (p.moveToFirst()) {
                        phone = p.getString(0).replaceAll("[^0-9+]", "");
                    }
                    p.close();
                }
            }
            c.close();
        }
        return withName ? name + "," + phone : phone;
    }

    private void chooseFile(String acceptType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(Util.isBlank(acceptType) ? "*/*" : acceptType);
        startActivityForResult(intent, REQUEST_FILE);
    }

    @Override
    public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
        uploadMessage = uploadMsg;
        chooseFile(acceptType);
    }

    @Override
    public boolean openFileChooserCallBackAndroid5(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                                   WebChromeClient.FileChooserParams fileChooserParams) {
        uploadMessages = filePathCallback;
        String[] types = fileChooserParams.getAcceptTypes();
        chooseFile(types.length > 0 ? types[0] : "");
        return true;
    }
}
