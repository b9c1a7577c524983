/*
 * Exposes native phone features to a web page running in a WebView. Each method marked
 * @JavascriptInterface can be called from the page's JavaScript, and most of them reply by naming
 * a JavaScript callback that the owning WebFragment's goJavaScript invokes with the result. Calls
 * arrive on the WebView's bridge thread, so work that changes pages or screen state is passed to
 * the UI thread through runOnUiThread or Handlers. Values are kept either in MyFamiDBHelper or in
 * a static map of temporary values keyed by Config.userId plus the page's key; setTmpParams and
 * getTmpParams flatten that map to and from one comma-joined string. The inner classes
 * DetectConfig, SDKConfig and PageConfig build the JSON settings string handed to the image
 * recognition SDK for capturing ID card images.
 */
package com.calrenix.myfami.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.changingtec.cgimagerecognitioncore.control.CGImage;
import com.changingtec.cgimagerecognitionsdk.sdk.CGImageRecognitionSDK;
import com.changingtec.cgimagerecognitionsdk.sdk.DetectCallBack;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.calrenix.myfami.MyFamiActivity;
import com.calrenix.myfami.TakeFaceActivity;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.util.ImageFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.belnonex.util.Config;
import tw.com.belnonex.util.LogFactory;
import tw.com.belnonex.util.Util;

public class WebNativePluginClass {
    private static final String TAG = "WebNativePluginClass";
    /**
     * The WebFragment this bridge serves. Replies go through its goJavaScript, and result handlers
     * and callback names (scanCallBack, getPhoneCallBackName, the take-face handler) are stored on
     * its fields.
     */
    private WebFragment fragment;
    /**
     * Static, so temporary values outlive this bridge and are shared by every instance in the
     * process. Keys are stored already prefixed with Config.userId, so one user's values are not
     * found under another user's id. Example: with userId u1, setTmpParam("amt", "5") stores
     * "u1amt" -> "5".
     */
    private static Map<String, String> tmpParams = new HashMap<>();

    /**
     * Only keeps the fragment. The two brightness Handlers below are field initializers, so they
     * bind to the looper of the thread that runs this constructor.
     */
    public WebNativePluginClass(WebFragment fragment) {
        this.fragment = fragment;

    }

    /**
     * Moves the brightness change off the bridge thread. screenOn only posts a message, and this
     * handler runs fragment.setHighBrightness on the looper it was bound to at construction. The
     * message content is ignored.
     */
    Handler setHighBrightnessHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            fragment.setHighBrightness();
        }
    };

    /**
     * Same pattern as the handler above, for screenReset: any message restores the fragment's
     * brightness on the construction-time looper.
     */
    Handler screenResetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            fragment.restoreBrightness();
        }
    };

    /**
     * Stores the login token from the page, and stores the code unless the page sent the literal
     * text undefined. It then closes this web page through closeWindow, so no callback is made.
     */
    @JavascriptInterface
    public void setToken(String token, String code) {
        LogFactory.log("web_debug", "set token");
        MyFamiDBHelper.getInstance().setToken(token);
        // A JavaScript undefined argument arrives as the string "undefined". Trim and lower-case
        // make " Undefined " match too, and in that case the stored code is left as it was.
        if(!"undefined".equals(code.trim().toLowerCase())){
            MyFamiDBHelper.getInstance().setCode(code);
        }
        // Reached only after both values are written, so they are saved before the close is queued
        // on the UI thread.
        closeWindow();
    }

    /**
     * Answers the named callback with the token last saved by setToken, read back from
     * MyFamiDBHelper.
     */
    @JavascriptInterface
    public void getToken(String callBackName) {
        fragment.goJavaScript(callBackName, MyFamiDBHelper.getInstance().getToken());
    }

    /**
     * Called by the page directly and by setToken. It only schedules the close and returns at
     * once.
     */
    @JavascriptInterface
    public void closeWindow() {
        // the page closing changes pages: on the UI thread, not the bridge's
        fragment.myActivity.runOnUiThread(() -> fragment.close());
    }

    /**
     * Saves a persistent key/value through MyFamiDBHelper. The key W0014 additionally calls the
     * activity's showPlusPay.
     */
    @JavascriptInterface
    public void setParam(String key, String value) {
        MyFamiDBHelper.getInstance().addParam(key, value);
        if("W0014".equals(key)){
            fragment.myActivity.showPlusPay();
        }
    }

    /**
     * Reads a value saved by setParam and passes it to the named callback.
     */
    @JavascriptInterface
    public void getParam(String key, String callbackName) {
        fragment.goJavaScript(callbackName, MyFamiDBHelper.getInstance().getParamValue(key));
    }

    /**
     * Saves a temporary in-memory value under Config.userId plus key. An empty key is ignored, a
     * repeated key overwrites the old value, and nothing is written to MyFamiDBHelper.
     */
    @JavascriptInterface
    public void setTmpParam(String key, String value) {
        if (!key.isEmpty()) {
            tmpParams.put(Config.userId + key, value);
        }
    }

    /**
     * Answers the callback with the current user's temporary value, or with an empty string when
     * the key was never set.
     */
    @JavascriptInterface
    public void getTmpParam(String key, String callbackName) {
        String jsParameter = "";
        if (tmpParams.containsKey(Config.userId + key)) {
            jsParameter = tmpParams.get(Config.userId + key);
        }
        fragment.goJavaScript(callbackName, jsParameter);
    }

    /**
     * Flattens the whole temporary map, entries of all users included, into key=value pairs joined
     * by commas; keys keep their user-id prefix. Example: {"u1a"->"x", "u1b"->"y,z"} gives
     * "u1a=x,u1b=y,z", with pairs in HashMap order. setTmpParams reads this format back.
     */
    @JavascriptInterface
    public static String getTmpParams() {
        List<String> tmpStr = new ArrayList<>();
        for (String key : tmpParams.keySet()) {
            tmpStr.add(key + "=" + tmpParams.get(key));
        }
        // An empty map gives an empty string, which setTmpParams turns back into an empty map.
        return TextUtils.join(",", tmpStr);
    }

    /**
     * Replaces the whole temporary map from a string in getTmpParams' format. The map is cleared
     * even when params is blank, so a blank string empties it.
     */
    @JavascriptInterface
    public static void setTmpParams(String params) {
        List<String> tmpParamsList = new ArrayList<>();
        if (!Util.isBlank(params)) {
            // TextUtils.split breaks at every comma, so a value that itself held commas comes back
            // as several pieces. The loop below joins those pieces again.
            Collections.addAll(tmpParamsList, TextUtils.split(params, ","));
        }
        tmpParams.clear();
        // Holds the key of the last piece that had an '='. Pieces that come before any such piece
        // have nowhere to go and are dropped.
        String lastKey = null;
        for (String tmpParam : tmpParamsList) {
            if (tmpParam.indexOf("=") < 0) {
                // a stored value that held a comma: rejoin it to the previous value
                if (lastKey != null) {
                    // Example: "u1a=x,y,u1b=z" splits into "u1a=x", "y" and "u1b=z". "y" has no
                    // '=', so u1a becomes "x,y", and then u1b is set to "z".
                    tmpParams.put(lastKey, tmpParams.get(lastKey) + "," + tmpParam);
                }
                continue;
            }
            // Splits at the first '=', so a value may itself contain '=': "u1k=a=b" stores key
            // "u1k" with value "a=b". The key is stored as written, already carrying its user-id
            // prefix.
            String key = tmpParam.substring(0, tmpParam.indexOf("="));
            String value = tmpParam.substring(tmpParam.indexOf("=") + 1);
            tmpParams.put(key, value);
            lastKey = key;
        }
    }

    /**
     * Writes the page's HTML to the Android log at info level and returns nothing to the page.
     */
    @JavascriptInterface
    public void readHTML(String html) {
        Log.i(TAG, "HTML => " + html);
    }


    /**
     * Starts a barcode scan in the format chosen by scanFormat and sends the scanned text to the
     * named callback.
     */
    @JavascriptInterface
    public void getBarcode(String scanFormat, final String methodName) {
        // The result handler is installed on the main looper before the scan starts; it turns
        // msg.obj into text and passes it to methodName. Each call replaces any earlier handler,
        // so only the latest caller's callback receives a result.
        fragment.scanCallBack = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                fragment.goJavaScript(methodName, msg.obj.toString());
                super.handleMessage(msg);
            }
        };
        // CODE_128 is the default whenever scanFormat is not 1, 2 or 3. Examples: "1" gives
        // QR_CODE and "3" gives CODE_39. "0" keeps CODE_128, and "abc" or null makes parseInt
        // throw, which is logged below and also keeps CODE_128.
        String format = "CODE_128";
        try {
            switch (Integer.parseInt(scanFormat)) {
                case 1:
                    format = "QR_CODE";
                    break;
                case 2:
                    format = "EAN_13";
                    break;
                case 3:
                    format = "CODE_39";
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "parse format fail, exception => " + e.toString());
        }
        fragment.scanQRCode(format, "");
    }

    /**
     * Returns at once; the brightness change runs later on the handler's looper.
     */
    @JavascriptInterface
    public void screenOn() {
        setHighBrightnessHandler.sendEmptyMessage(0);
    }

    /**
     * Undoes screenOn through the reset handler, again without waiting for it.
     */
    @JavascriptInterface
    public void screenReset() {
        screenResetHandler.sendEmptyMessage(0);
    }

    /**
     * Answers with the device's Android release string, such as "13". If reading it throws, the
     * catch leaves the answer empty.
     */
    @JavascriptInterface
    public void getSDKVersion(String methodName) {
        String version = "";
        try {
            version = Build.VERSION.RELEASE;
        } catch (Exception e) {

        }
        fragment.goJavaScript(methodName, version);
    }

    /**
     * Only the parameter P0032_ACT is handled; other names do nothing. Value 1 retries and value 2
     * restarts the flow check with flowType 1, both only when this page is a FamiPayFragment.
     * Value 3 goes home. Values 4 and 5 open a new FamiPayFragment for appid P0032, built with 9
     * and 8 respectively, and 5 also sets passSend113. Any other value does nothing.
     */
    @JavascriptInterface
    public void mfpSetAction(String param, String value) {
        // pages are made and changed on the UI thread, not the bridge's
        if ("P0032_ACT".equals(param)) fragment.myActivity.runOnUiThread(() -> {
            // 1 and 2 act on the wallet page itself
            if ("1".equals(value) && fragment instanceof FamiPayFragment) {
                ((FamiPayFragment) fragment).tsbRetry();
            } else if ("2".equals(value) && fragment instanceof FamiPayFragment) {
                ((FamiPayFragment) fragment).flowType = 1;
                ((FamiPayFragment) fragment).flowCheck();
            } else if ("3".equals(value)) {
                ((MyFamiActivity) fragment.getActivity()).goToHome();
            } else if ("4".equals(value)) {
                // This local variable shadows the fragment field, which is why the next lines
                // reach the activity through this.fragment.
                FamiPayFragment fragment = new FamiPayFragment(9);
                fragment.setAppid("P0032");
                ((MyFamiActivity) this.fragment.getActivity()).changeFragment(fragment);
            } else if ("5".equals(value)) {
                FamiPayFragment fragment = new FamiPayFragment(8);
                fragment.setAppid("P0032");
                fragment.setPassSend113(true);
                ((MyFamiActivity) this.fragment.getActivity()).changeFragment(fragment);
            }
        });
    }

    /**
     * Java-side twin of getTmpParam. It returns the current user's temporary value directly, or an
     * empty string when unset. It lacks the annotation, so the page cannot call it.
     */
    public String getTmpParamValue(String key) {
        String jsParameter = "";
        if (tmpParams.containsKey(Config.userId + key)) {
            jsParameter = tmpParams.get(Config.userId + key);
        }
        return jsParameter;
    }


    /**
     * Opens the system contact picker with request code 4 and stores methodName on the fragment
     * for the reply. Without READ_CONTACTS it only asks for that permission with request code 999,
     * and this call sends no answer to the page.
     */
    @JavascriptInterface
    public void getPhone(String methodName) {
        boolean hasPermissionContactPhone = ContextCompat.checkSelfPermission(fragment.getActivity(), android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermissionContactPhone) {
            ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{android.Manifest.permission.READ_CONTACTS}, 999);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            fragment.getActivity().startActivityForResult(intent, 4);
            fragment.getPhoneCallBackName = methodName;
        }
    }

    /**
     * Same flow as getPhone, but the picker starts with request code 6 instead of 4. It writes the
     * same getPhoneCallBackName field, so whichever of the two calls came later decides where the
     * reply goes.
     */
    @JavascriptInterface
    public void getNamePhone(String methodName) {
        boolean hasPermissionContactPhone = ContextCompat.checkSelfPermission(fragment.getActivity(), android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermissionContactPhone) {
            ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{android.Manifest.permission.READ_CONTACTS}, 999);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            fragment.getActivity().startActivityForResult(intent, 6);
            fragment.getPhoneCallBackName = methodName;
        }
    }

    /**
     * 確認是否可以掃描指紋
     */
    @JavascriptInterface
    public void checkFingerprint(final String methodName) {
        // On Android 6.0 (API 23) and later, the fragment runs its fingerprint check, and the
        // handler passes the message's what code, as text, to the callback. Older versions have no
        // fingerprint API and answer "1" at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            fragment.goFingerprintScan(true, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message m) {
                    fragment.goJavaScript(methodName, m.what + "");
                }
            });
        } else {
            fragment.goJavaScript(methodName, "1");
        }
    }

    /**
     * Gets one fresh network-provider fix and sends it to the callback as "latitude,longitude",
     * for example "25.033,121.565". Without fine or coarse location permission it calls
     * requestCameraPermission, which asks for camera and fine location, and returns with no answer
     * to the page.
     */
    @JavascriptInterface
    public void getGPS(final String methodName) {
        LocationManager mgr = (LocationManager) fragment.getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Either location permission is enough. The empty branch simply falls through to the
        // request below.
        if (ActivityCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

        } else {
            requestCameraPermission();
            return;
        }
        // requestSingleUpdate calls onLocationChanged once, delivered on the activity's main
        // looper rather than on the bridge thread. The other three callbacks are required by the
        // interface and do nothing.
        mgr.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                StringBuffer sbu = new StringBuffer();
                sbu.append(location.getLatitude());
                sbu.append(",");
                sbu.append(location.getLongitude());
                fragment.goJavaScript(methodName, sbu.toString());

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        }, fragment.getActivity().getMainLooper());
    }


    /**
     * android 獲取定位
     */
    @JavascriptInterface
    public void getCurrentPosition(final String methodName) {
        // Unlike getGPS, this answers at once from the last known network-provider location and
        // passes latitude and longitude as two separate arguments. Both arguments are the text
        // null when permission is missing or when anything throws. That includes a device with no
        // last known location, where getLastKnownLocation returns null and reading its latitude
        // throws into the catch.
        LogFactory.log(WebFragment.class.getName(), "取GPS定位");
        try {
            LocationManager mgr = (LocationManager) fragment.getActivity().getSystemService(Context.LOCATION_SERVICE);

            if (ActivityCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location location = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                fragment.goJavaScript(methodName, location.getLatitude() + "", location.getLongitude() + "");

            } else {
                //無法取得GPS時，直接給null給前端處理
                fragment.goJavaScript(methodName, "null", "null");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            fragment.goJavaScript(methodName, "null", "null");
        }
    }

    /**
     * Calls LogFactory.startLog for the html tag, then logs the page source under the same tag.
     * Nothing is sent back to the page.
     */
    @JavascriptInterface
    public void showSource(String html) {
        LogFactory.startLog("html");
        LogFactory.log("html", html);
    }

    /**
     * Passes the page's flag straight to the fragment's setBackEnable; it does not navigate
     * anywhere itself.
     */
    @JavascriptInterface
    public void goBack(boolean backEnable) {
        fragment.setBackEnable(backEnable);

    }

    /**
     * Only the appid coupon is handled, which opens function Z0004 on the UI thread. Any other
     * appid is ignored.
     */
    @JavascriptInterface
    public void goFunction(String appid) {
        if ("coupon".equals(appid)) {
            fragment.myActivity.runOnUiThread(() -> fragment.myActivity.openFunction("Z0004"));
        }
    }

    /**
     * Switches to home on the UI thread; the cast requires the fragment's activity to be a
     * MyFamiActivity.
     */
    @JavascriptInterface
    public void goHome() {
        fragment.myActivity.runOnUiThread(() -> ((MyFamiActivity) fragment.getActivity()).goToHome());
    }

    /**
     * Reloads by replacing the page with a new WebFragment built from the current one's source
     * URL, source type and appid, rather than reloading the WebView in place.
     */
    @JavascriptInterface
    public void reloadFunction() {
        fragment.myActivity.runOnUiThread(() -> {
            WebFragment aFragment = new WebFragment(fragment.srcUrl, fragment.srcType, fragment.getAppid());
            ((MyFamiActivity) fragment.getActivity()).changeFragment(aFragment);
        });
    }

    /**
     * Records the callback on the fragment, then sends an empty message to the fragment's
     * keepViewLoginHandler. loginAppid is not read.
     */
    @JavascriptInterface
    public void goLogin(String loginAppid, String callback) {
        fragment.setloginCallbackMethod(callback);
        fragment.keepViewLoginHandler.sendEmptyMessage(0);
    }


    /**
     * Asks for whichever of camera and fine location is missing, or sends the user to the app's
     * settings page. Below Android 6.0 permissions are granted at install, so it returns at once.
     * It also returns when both permissions are already granted.
     */
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // request missing permission
        List<String> permissionsNeeded = new ArrayList<>();
        if (fragment.getActivity().checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add("android.permission.CAMERA");
        }
        if (fragment.getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add("android.permission.ACCESS_FINE_LOCATION");
        }

        if (permissionsNeeded.size() < 1) {
            return;
        }
        // The rationale is false before the first ask as well, so only an ask made before goes to the settings.
        MyFamiDBHelper dbHelper = MyFamiDBHelper.getInstance();
        // Example: on the very first call the count is 0, so the system dialog appears and
        // PERMISSION_ASKED is recorded. After a later denial with do-not-ask-again, the rationale
        // is false and the count is no longer 0, so the settings page opens instead. Only the
        // first missing permission is tested for the rationale.
        if (dbHelper.getParamCount("PERMISSION_ASKED") == 0 || fragment.getActivity().shouldShowRequestPermissionRationale(permissionsNeeded.get(0))) {
            dbHelper.addParam("PERMISSION_ASKED", "Y");
            // Both missing permissions go in a single request, with request code 0.
            fragment.getActivity().requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 0);
        } else {
            goToAppSetting();
        }

    }

    /**
     * Opens this app's details screen in system settings, identified by a package: URI, with
     * request code 0. There the user can grant what the dialog can no longer ask for.
     */
    private void goToAppSetting() {
        Uri localUri = Uri.fromParts("package", fragment.getActivity().getPackageName(), null);
        Intent appSettingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, localUri);
        fragment.getActivity().startActivityForResult(appSettingIntent, 0);
    }

    /**
     * Scans a gift barcode and sends the text to the callback. Without camera permission it only
     * requests it with code 999 and sends no answer. Otherwise it installs a main-looper result
     * handler, as getBarcode does, before starting the scan.
     */
    @JavascriptInterface
    public void getGiftBarcode(final String methodName) {
        if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{android.Manifest.permission.CAMERA}, 999);
        } else {
            fragment.scanCallBack = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    fragment.goJavaScript(methodName, msg.obj.toString());
                    super.handleMessage(msg);
                }
            };
            fragment.scanGiftBarCode();
        }

    }


    /**
     * Delegates entirely to the fragment's loadUrl with the URL and the callback name.
     */
    @JavascriptInterface
    public void GET_FAMILYMARK(String url, String callback) {
        fragment.loadUrl(url, callback);
    }

    /**
     * Captures an ID image or a face photo and replies to callback with the JSON {"token": ...,
     * "image": ...}. Without camera permission it only asks for it (code 999) and sends no answer.
     * A type other than id, idback or face also sends no answer.
     */
    @JavascriptInterface
    public void P0062_PARAM(final String type, String param, final String callback) {
        boolean hasPermissionCamera = ContextCompat.checkSelfPermission(fragment.getActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermissionCamera) {
            ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{android.Manifest.permission.CAMERA}, 999);
        } else {
            Gson gson = new Gson();
            // param must be a JSON object. Gson reads it into a Map, and its token entry is echoed
            // back unchanged together with the image.
            Map<String, String> params = gson.fromJson(param, Map.class);
            final String token = params.get("token");
            if ("id".equals(type) || "idback".equals(type)) {
                ArrayList<PageConfig> pages = new ArrayList<>();
                PageConfig pageConfig = new PageConfig();
                pageConfig.setIndex(0);
                // One page only: id uses mode 0 and idback uses mode 1, and DetectPageSize 1 below
                // matches this single page. Example: type idback gives Pages [{Index 0, Mode 1,
                // ...}], with every other page field left at its -999 or null placeholder.
                pageConfig.setMode("id".equals(type) ? 0 : 1);
                pageConfig.setNextStepButtonText("完成");
                pages.add(pageConfig);
                // readConfig receives the finished JSON string, and it is set before startDetect
                // so the capture uses this page setup.
                CGImageRecognitionSDK.getInstance().readConfig(new DetectConfig().setDetectType(1).setDetectCore(1)
                        .setOrientation(1)
                        .setDetectPageSize(1)
                        .setPages(pages).build());
                // startDetect opens the SDK's capture screen, so it runs on the UI thread rather
                // than on the bridge thread.
                fragment.myActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startDetect(token, callback);
                    }
                });
            } else if ("face".equals(type)) {
                // Face capture runs in TakeFaceActivity with request code 5235. The handler set
                // below reads the result as an Intent from msg.obj.
                Intent intent = new Intent(fragment.getActivity(), TakeFaceActivity.class);
                fragment.getActivity().startActivityForResult(intent, 5235);
                fragment.setTakeFaceHandler(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        Intent data = (Intent) msg.obj;
                        Map<String, String> result = new HashMap<>();
                        result.put("token", token);
                        // The Intent carries only a dataId; the image itself is taken out of
                        // TakeFaceActivity.takeResult by that id. remove drops it from that map,
                        // so each capture can be read once. The image is then resized through
                        // zipPic.
                        result.put("image", zipPic(TakeFaceActivity.takeResult.remove(data.getExtras().getLong("dataId"))));
                        // The reply is a JSON object string that Gson builds from the two-entry
                        // map.
                        fragment.goJavaScript(callback, new Gson().toJson(result));
                    }
                });

            }
        }
    }

    /**
     * Passes the image string to ImageFactory's getResizedBase64 with 1080 as the size argument
     * and returns the result. Only the face image goes through this; ID images are sent as
     * captured.
     */
    private String zipPic(String image) {
        return ImageFactory.getInstance().getResizedBase64(image, 1080);
    }

    /**
     * Opens a P0088Fragment on the UI thread in place of the current page. For type C0088, param
     * becomes its order number; any other type opens it without one.
     */
    @JavascriptInterface
    public void P0088_PARAM(String type, String param) {
        fragment.myActivity.runOnUiThread(() -> {
        P0088Fragment aFragment;
        if ("C0088".equals(type)) {
            aFragment = new P0088Fragment();
            aFragment.setOrderNumber(param);
            ((MyFamiActivity) fragment.getActivity()).changeFragment(aFragment);
        } else {
            aFragment = new P0088Fragment();
            ((MyFamiActivity) fragment.getActivity()).changeFragment(aFragment);
        }
        });
    }

    /**
     * Starts the SDK capture and answers the callback once the SDK reports back. detectResult
     * sends the first captured image as Base64, and error sends an empty image; both echo the
     * token.
     */
    private void startDetect(final String token, final String callback) {
        CGImageRecognitionSDK.getInstance().startDetect(fragment.getActivity(), new DetectCallBack() {
            @Override
            public void detectResult(CGImage[] cgImages) {
                // Only the first image is used. NO_WRAP keeps the Base64 free of line breaks
                // inside the JSON string.
                String image = Base64.encodeToString(cgImages[0].getByteArray(), Base64.NO_WRAP);
                Map<String, String> result = new HashMap<>();
                result.put("token", token);
                result.put("image", image);
                fragment.goJavaScript(callback, new Gson().toJson(result));
            }

            // The SDK's error code and message are not forwarded; the page sees only the empty
            // image.
            @Override
            public void error(int i, String s) {
                Map<String, String> result = new HashMap<>();
                result.put("token", token);
                result.put("image", "");
                fragment.goJavaScript(callback, new Gson().toJson(result));
            }
        });
    }

    /**
     * Builds the same one-page front configuration as the id branch of P0062_PARAM, differing only
     * in the next-step button text. It returns the JSON string instead of passing it to
     * readConfig.
     */
    private String createIDCardServerConfig() {
        ArrayList<PageConfig> pages = new ArrayList<>();
        PageConfig pageConfig = new PageConfig();
        pageConfig.setIndex(0);
        pageConfig.setMode(0);
        pageConfig.setNextStepButtonText("拍反面");
        pages.add(pageConfig);
        return new DetectConfig().setDetectType(1).setDetectCore(1).setOrientation(1)
                .setDetectPageSize(1)
                .setPages(pages).build();
    }

    /**
     * Builder for the SDK's JSON settings. It parses the template below into an SDKConfig, each
     * setter changes one field and returns this for chaining, and build serializes the result.
     * Each instance starts from a fresh parse of the template, so settings never carry over
     * between builds.
     */
    class DetectConfig {

        private Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
        private String config = "{\n" +
                "  \"AutoDetectThreshold\": 85,\n" +
                "  \"AutoDetectingHint\": \"尋找證件中\",\n" +
                "  \"AutoDetectTimeoutHint\": \"請對齊偵測框\",\n" +
                "  \"AlertMessageVerifyFail\": \"影像非本證件項目之正/背面影像，請確認拍照證件正反面、清晰度、影像是否切齊證件邊框\",\n" +
                "  \"AutoTakeText\": \"自動拍\",\n" +
                "  \"BlackScreenTransparency\": 60,\n" +
                "  \"CountDown\": 3,\n" +
                "  \"DetectBorderColor\": \"#82d900\",\n" +
                "  \"DetectBorderWidth\": 8,\n" +
                "  \"DetectCore\": 1,\n" +
                "  \"DetectGuideHint\": \"請將證件對準方框\",\n" +
                "  \"DetectGuideHintShadowMessage\": \"偵測到陰影無法辨識證件\",\n" +
                "  \"DetectGuideHintBlurryMessage\": \"過於模糊無法辨識證件\",\n" +
                "  \"DetectGuideHintReflectiveLightMessage\": \"反光範圍過大無法辨識證件\",\n" +
                "  \"DetectGuideHintVerifyFailMessage\": \"這似乎不是正確的證件類型\",\n" +
                "  \"DetectGuideMessageTimeout\": 2,\n" +
                "  \"DetectGuideTitle\": \"\",\n" +
                "  \"DetectHintDisplayTimeout\": 5,\n" +
                "  \"DetectMode\": 1,\n" +
                "  \"DetectPageSize\": 2,\n" +
                "  \"DetectPreviewGuideHint\": \"請確認四個端點有對準證件四個角，如沒有對準可手動調整\",\n" +
                "  \"DetectType\": 1,\n" +
                "  \"EditBorderColor\": \"#ffffff00\",\n" +
                "  \"EditBorderPointColor\": \"#8800ff00\",\n" +
                "  \"EditBorderPointCoreColor\": \"#ffffffff\",\n" +
                "  \"EditBorderPointRadius\": 13,\n" +
                "  \"EditBorderPointCoreRadius\": 6,\n" +
                "  \"EditBorderWidth\": 8,\n" +
                "  \"EditPageFinishText\": \"完成\",\n" +
                "  \"EditPageGuideTitle\": \"\",\n" +
                "  \"EditPageRetakeText\": \"重拍\",\n" +
                "  \"EnableQualityCheck\": true,\n" +
                "  \"ManualTakeText\": \"手動拍\",\n" +
                "  \"Mode\": 0,\n" +
                "  \"NextStepButtonText\": \"拍下一張\",\n" +
                "  \"Orientation\": 1,\n" +
                "  \"OrientationGuideEnable\": true,\n" +
                "  \"OrientationGuideTimeout\": 0,\n" +
                "  \"Pages\": [],\n" +
                "  \"PassportInsideBackgroundColor\": \"#00000000\",\n" +
                "  \"PassportMRZHint\": \"請對準MRZ區域\",\n" +
                "  \"PassportMRZInsideBackgroundColor\": \"#73B94FFF\",\n" +
                "  \"PreviewPageBackText\": \"重拍\",\n" +
                "  \"ScreenOrientation180Hint\": \"請將手機轉180度拍照\",\n" +
                "  \"ScreenOrientationHint\": \"請將手機轉至橫式拍照\",\n" +
                "  \"SecondaryCertificateAmendHint\": \"若辨識錯誤\\n請選擇正確證件類型\",\n" +
                "  \"SecondaryCertificateKeystoneCorrection\": true,\n" +
                "  \"SecondaryCertificates\": [],\n" +
                "  \"StayPreviewIfVerifyFail\": true,\n" +
                "  \"WatermarkColor\": \"#26000000\"\n" +
                "}";
        /**
         * Parsed once per DetectConfig as a field initializer. Fields initialize in declaration
         * order, so this must stay below gson and config, or both would still be null when it
         * runs.
         */
        private SDKConfig sdkConfig = gson.fromJson(config, SDKConfig.class);

        public DetectConfig() {
        }

        /**
         * Serializes the current SDKConfig with the same Gson settings; calling it again after
         * more setter calls reflects those calls.
         */
        public String build() {
            return gson.toJson(sdkConfig);
        }

        /**
         * Each setter from here on writes one SDKConfig field and returns this, so calls chain as
         * in new DetectConfig().setDetectType(1).setDetectCore(1)...build(). Only some SDKConfig
         * fields have a setter here; the rest keep their template values.
         */
        public DetectConfig setDetectMode(int detectMode) {
            sdkConfig.setDetectMode(detectMode);
            return this;
        }

        public DetectConfig setAutoDetectThreshold(int autoDetectThreshold) {
            sdkConfig.setAutoDetectThreshold(autoDetectThreshold);
            return this;
        }

        public DetectConfig setAutoDetectingHint(String autoDetectingHint) {
            sdkConfig.setAutoDetectingHint(autoDetectingHint);
            return this;
        }

        public DetectConfig setBlackScreenTransparency(int blackScreenTransparency) {
            sdkConfig.setBlackScreenTransparency(blackScreenTransparency);
            return this;
        }


        public DetectConfig setDetectBorderColor(String detectBorderColor) {
            sdkConfig.setDetectBorderColor(detectBorderColor);
            return this;
        }

        public DetectConfig setDetectType(int detectType) {
            sdkConfig.setDetectType(detectType);
            return this;
        }

        public DetectConfig setDetectCore(int detectCore) {
            sdkConfig.setDetectCore(detectCore);
            return this;
        }

        public DetectConfig setOrientationGuideTimeout(int orientationGuideTimeout) {
            sdkConfig.setOrientationGuideTimeout(orientationGuideTimeout);
            return this;
        }

        public DetectConfig setDetectGuideTitle(String detectGuideTitle) {
            sdkConfig.setDetectGuideTitle(detectGuideTitle);
            return this;
        }

        public DetectConfig setDetectGuideHint(String detectGuideHint) {
            sdkConfig.setDetectGuideHint(detectGuideHint);
            return this;
        }

        public DetectConfig setDetectHintDisplayTimeout(int detectHintDisplayTimeout) {
            sdkConfig.setDetectHintDisplayTimeout(detectHintDisplayTimeout);
            return this;
        }

        /**
         * P0062_PARAM and createIDCardServerConfig set this to 1 to match their single PageConfig.
         */
        public DetectConfig setDetectPageSize(int detectPageSize) {
            sdkConfig.setDetectPageSize(detectPageSize);
            return this;
        }

        public DetectConfig setDetectPreviewGuideHint(String detectPreviewGuideHint) {
            sdkConfig.setDetectPreviewGuideHint(detectPreviewGuideHint);
            return this;
        }

        public DetectConfig setOrientation(int orientation) {
            sdkConfig.setOrientation(orientation);
            return this;
        }

        public DetectConfig setMode(int mode) {
            sdkConfig.setMode(mode);
            return this;
        }

        public DetectConfig setNextStepButtonText(String nextStepButtonText) {
            sdkConfig.setNextStepButtonText(nextStepButtonText);
            return this;
        }

        public DetectConfig setCountDown(int countDown) {
            sdkConfig.setCountDown(countDown);
            return this;
        }

        public DetectConfig setAutoTakeText(String autoTakeText) {
            sdkConfig.setAutoTakeText(autoTakeText);
            return this;
        }

        public DetectConfig setManualTakeText(String manualTakeText) {
            sdkConfig.setManualTakeText(manualTakeText);
            return this;
        }

        /**
         * Replaces the template's empty Pages list with the given list object itself, so later
         * changes to that list show up in a later build.
         */
        public DetectConfig setPages(ArrayList<PageConfig> pages) {
            sdkConfig.setPages(pages);
            return this;
        }

        public DetectConfig setScreenOrientation180Hint(String screenOrientation180Hint) {
            sdkConfig.setScreenOrientation180Hint(screenOrientation180Hint);
            return this;
        }

        public DetectConfig setScreenOrientationHint(String screenOrientationHint) {
            sdkConfig.setScreenOrientationHint(screenOrientationHint);
            return this;
        }

        public DetectConfig setDetectBorderWidth(int detectBorderWidth) {
            sdkConfig.setDetectBorderWidth(detectBorderWidth);
            return this;
        }

        public DetectConfig setEditBorderColor(String editBorderColor) {
            sdkConfig.setEditBorderColor(editBorderColor);
            return this;
        }

        public DetectConfig setEditBorderWidth(int editBorderWidth) {
            sdkConfig.setEditBorderWidth(editBorderWidth);
            return this;
        }

        public DetectConfig setEditBorderPointColor(String editBorderPointColor) {
            sdkConfig.setEditBorderPointColor(editBorderPointColor);
            return this;
        }

        public DetectConfig setEditBorderPointCoreColor(String editBorderPointCoreColor) {
            sdkConfig.setEditBorderPointCoreColor(editBorderPointCoreColor);
            return this;
        }

        public DetectConfig setEditPageRetakeText(String editPageRetakeText) {
            sdkConfig.setEditPageRetakeText(editPageRetakeText);
            return this;
        }

        public DetectConfig setEditPageFinishText(String editPageFinishText) {
            sdkConfig.setEditPageFinishText(editPageFinishText);
            return this;
        }

        public DetectConfig setOrientationGuideEnable(boolean orientationGuideEnable) {
            sdkConfig.setOrientationGuideEnable(orientationGuideEnable);
            return this;
        }

        public DetectConfig setPassportInsideBackgroundColor(String passportInsideBackgroundColor) {
            sdkConfig.setPassportInsideBackgroundColor(passportInsideBackgroundColor);
            return this;
        }

        public DetectConfig setPassportMRZInsideBackgroundColor(String passportMRZInsideBackgroundColor) {
            sdkConfig.setPassportMRZInsideBackgroundColor(passportMRZInsideBackgroundColor);
            return this;
        }

        public DetectConfig setPassportMRZHint(String passportMRZHint) {
            sdkConfig.setPassportMRZHint(passportMRZHint);
            return this;
        }

        public DetectConfig setPreviewPageBackText(String previewPageBackText) {
            sdkConfig.setPreviewPageBackText(previewPageBackText);
            return this;
        }

        /**
         * Replaces the template's empty SecondaryCertificates list. Passing null would serialize
         * as null because of serializeNulls.
         */
        public DetectConfig setSecondaryCertificates(ArrayList<Integer> secondaryCertificates) {
            sdkConfig.setSecondaryCertificates(secondaryCertificates);
            return this;
        }

        public DetectConfig setSecondaryCertificateKeystoneCorrection(boolean secondaryCertificateKeystoneCorrection) {
            sdkConfig.setSecondaryCertificateKeystoneCorrection(secondaryCertificateKeystoneCorrection);
            return this;
        }

        public DetectConfig setSecondaryCertificateAmendHint(String secondaryCertificateAmendHint) {
            sdkConfig.setSecondaryCertificateAmendHint(secondaryCertificateAmendHint);
            return this;
        }
    }


    /**
     * Plain data holder whose field names are the JSON keys of the SDK settings. Gson reads and
     * writes the fields directly, so the getters and setters matter only to Java callers. Some
     * fields, such as the four DetectGuideHint messages, DetectGuideMessageTimeout, the two
     * EditBorderPoint radii and WatermarkColor, have no accessor and change only through the
     * template.
     */
    class SDKConfig {
        /**
         * 自動辨識拍摄功能按鈕文字
         */
        private String AutoTakeText = "自動拍";

        /**
         * 自動拍照靈敏度
         */
        private int AutoDetectThreshold = 85;

        /**
         * 自動辨識拍攝階段 界面顯示於上方的文字
         */
        private String AutoDetectingHint = "尋找證件中";

        /**
         * 自動偵測系統逾時偵測到影像非證件時的操作提示訊息
         */
        private String AutoDetectTimeoutHint = "請對齊偵測框";

        /**
         * 辨識提示訊息
         * 當系統辨識影像並非本專案欲拍攝文件項目時，所提供的提示訊息
         */
        private String AlertMessageVerifyFail = "影像非本證件項目之正/背面影像，請確認拍照證件正反面、清晰度、影像是否切齊證件邊框";

        /**
         * 拍照介面界面明暗度(黑屏透明度)
         */
        private int BlackScreenTransparency = 60;
        /**
         * 界面倒數秒數
         */
        private int CountDown = 3;
        /**
         * 拍照模式
         */
        private int DetectMode = 1;

        /**
         * 手動拍攝界面邊框顏色
         */
        private String DetectBorderColor = "#ff82d900";
        /**
         * 拍攝文件種類
         */
        private int DetectType = 0;
        /**
         * 拍攝文件核心
         */
        private int DetectCore = 1;

        /**
         * 拍攝影像框線條寬度
         */
        private int DetectBorderWidth = 8;
        /**
         * 自動偵測拍攝階段所提供的階段標題
         */
        private String DetectGuideTitle = "";
        /**
         * 手動拍攝界面及確認倒數階段界面所提供之提示文字
         */
        private String DetectGuideHint = "請將證件對準方框";


        /**
         * 影像無法辨識時的各類提示訊息
         */
        private String DetectGuideHintShadowMessage = "偵測到陰影無法辨識證件";
        private String DetectGuideHintBlurryMessage = "過於模糊無法辨識證件";
        private String DetectGuideHintReflectiveLightMessage = "反光範圍過大無法辨識證件";
        private String DetectGuideHintVerifyFailMessage = "這似乎不是正確的證件類型";

        /**
         * Has no getter or setter, so its value comes only from the template.
         */
        private int DetectGuideMessageTimeout = 2;
        /**
         * 手動確認拍攝界面提示訊息自動顯示拍攝成功資訊(白框)秒數
         */
        private int DetectHintDisplayTimeout = 5;
        /**
         * 總頁數
         */
        private int DetectPageSize = 0;

        /**
         * 辨切線提示黑界面文字
         */
        private String DetectPreviewGuideHint = "請確認四個端點有對準證件四個角，如沒有對準可手動調整";


        /**
         * 設定範圍選定框框線顏色
         */
        private String EditBorderColor = "#ffffff00";

        /**
         * 調整範圍框線條寬度
         */
        private int EditBorderWidth = 8;

        /**
         * 定義調整範圍頂點顏色
         */
        private String EditBorderPointColor = "#8800ff00";
        /**
         * 定義調整範圍頂點中心顏色
         */
        private String EditBorderPointCoreColor = "#00000000";
        /**
         * 定義調整範圍頂點提示半徑
         */
        private int EditBorderPointRadius = 13;
        /**
         * 定義調整範圍頂點半徑
         */
        private int EditBorderPointCoreRadius = 6;

        private String EditPageGuideTitle = "";

        /**
         * 重新拍攝功能按鈕文字
         */
        private String EditPageRetakeText = "重拍";
        /**
         * 完成功能按鈕文字
         */
        private String EditPageFinishText = "完成";

        /**
         * 開啟影像品質鑑定功能
         */
        private boolean EnableQualityCheck = true;

        /**
         * 拍照模式
         */
        private int Mode = 0;
        /**
         * 手動上傳功能按鈕文字
         */
        private String ManualTakeText = "手動拍";

        /**
         * Default text for the whole capture. The pages built in this class set their own
         * NextStepButtonText on the PageConfig.
         */
        private String NextStepButtonText = "拍下一張";

        /**
         * 強制方向轉置導引時間
         */
        private int OrientationGuideTimeout = 0;

        /**
         * 拍攝方向
         */
        private int Orientation = 1;
        /**
         * 開啟提示手機轉導引頁
         */
        private boolean OrientationGuideEnable = true;

        /**
         * 護照內嵌框線底色
         */
        private String PassportInsideBackgroundColor = "#00000000";
        /**
         * 護照MRZ內嵌框線底色
         */
        private String PassportMRZInsideBackgroundColor = "#73B94FFF";
        /**
         * 護照MRZ界面提示文字
         */
        private String PassportMRZHint = "請對準MRZ區域";
        /**
         * 重新拍攝功能按鈕文字
         */
        private String PreviewPageBackText = "重拍";

        /**
         * Has no initializer. The template's empty array fills it, and DetectConfig.setPages
         * replaces it with the pages to show.
         */
        private ArrayList<PageConfig> Pages;

        /**
         * 次要證件類型清單
         */
        private ArrayList<Integer> SecondaryCertificates;

        /**
         * 開啟校正影像功能
         */
        private boolean SecondaryCertificateKeystoneCorrection = false;


        /**
         * 辨識錯誤時的訊息提示
         */
        private String SecondaryCertificateAmendHint = "若辨識錯誤\n請選擇正確證件類型";

        private String ScreenOrientationHint = "請將手機轉至橫式拍照";

        private String ScreenOrientation180Hint = "請將手機轉180度拍照";

        /**
         * 當系統辨識影像並非本專案欲拍攝文件項目時，停留在影像預覽畫面
         */
        private boolean StayPreviewIfVerifyFail = true;

        private String WatermarkColor = "#ff0000";

        public SDKConfig() {
        }

        public String getAutoTakeText() {
            return AutoTakeText;
        }

        public void setAutoTakeText(String autoTakeText) {
            AutoTakeText = autoTakeText;
        }

        public int getAutoDetectThreshold() {
            return AutoDetectThreshold;
        }

        public void setAutoDetectThreshold(int autoDetectThreshold) {
            AutoDetectThreshold = autoDetectThreshold;
        }

        public String getAutoDetectingHint() {
            return AutoDetectingHint;
        }

        public void setAutoDetectingHint(String autoDetectingHint) {
            AutoDetectingHint = autoDetectingHint;
        }

        public int getBlackScreenTransparency() {
            return BlackScreenTransparency;
        }

        public void setBlackScreenTransparency(int blackScreenTransparency) {
            BlackScreenTransparency = blackScreenTransparency;
        }

        public int getCountDown() {
            return CountDown;
        }

        public void setCountDown(int countDown) {
            CountDown = countDown;
        }

        public int getDetectMode() {
            return DetectMode;
        }

        public void setDetectMode(int detectMode) {
            DetectMode = detectMode;
        }

        public String getDetectBorderColor() {
            return DetectBorderColor;
        }

        public void setDetectBorderColor(String detectBorderColor) {
            DetectBorderColor = detectBorderColor;
        }

        public int getDetectType() {
            return DetectType;
        }

        public void setDetectType(int detectType) {
            DetectType = detectType;
        }

        public int getDetectCore() {
            return DetectCore;
        }

        public void setDetectCore(int detectCore) {
            DetectCore = detectCore;
        }

        public String getDetectGuideTitle() {
            return DetectGuideTitle;
        }

        public void setDetectGuideTitle(String detectGuideTitle) {
            DetectGuideTitle = detectGuideTitle;
        }

        public String getDetectGuideHint() {
            return DetectGuideHint;
        }

        public void setDetectGuideHint(String detectGuideHint) {
            DetectGuideHint = detectGuideHint;
        }

        public int getDetectHintDisplayTimeout() {
            return DetectHintDisplayTimeout;
        }

        public void setDetectHintDisplayTimeout(int detectHintDisplayTimeout) {
            DetectHintDisplayTimeout = detectHintDisplayTimeout;
        }

        public int getDetectPageSize() {
            return DetectPageSize;
        }

        /**
         * The template sets 2; both builds in this class set 1.
         */
        public void setDetectPageSize(int detectPageSize) {
            DetectPageSize = detectPageSize;
        }

        public String getDetectPreviewGuideHint() {
            return DetectPreviewGuideHint;
        }

        public void setDetectPreviewGuideHint(String detectPreviewGuideHint) {
            DetectPreviewGuideHint = detectPreviewGuideHint;
        }

        public int getMode() {
            return Mode;
        }

        public void setMode(int mode) {
            Mode = mode;
        }

        public String getManualTakeText() {
            return ManualTakeText;
        }

        public void setManualTakeText(String manualTakeText) {
            ManualTakeText = manualTakeText;
        }

        public String getNextStepButtonText() {
            return NextStepButtonText;
        }

        public void setNextStepButtonText(String nextStepButtonText) {
            NextStepButtonText = nextStepButtonText;
        }

        public int getOrientationGuideTimeout() {
            return OrientationGuideTimeout;
        }

        public void setOrientationGuideTimeout(int orientationGuideTimeout) {
            OrientationGuideTimeout = orientationGuideTimeout;
        }

        public int getOrientation() {
            return Orientation;
        }

        public void setOrientation(int orientation) {
            Orientation = orientation;
        }

        /**
         * Returns the stored list itself, not a copy, so changes made through it affect the next
         * build.
         */
        public ArrayList<PageConfig> getPages() {
            return Pages;
        }

        public void setPages(ArrayList<PageConfig> pages) {
            Pages = pages;
        }

        public ArrayList<Integer> getSecondaryCertificates() {
            return SecondaryCertificates;
        }

        public void setSecondaryCertificates(ArrayList<Integer> secondaryCertificates) {
            SecondaryCertificates = secondaryCertificates;
        }

        public boolean isSecondaryCertificateKeystoneCorrection() {
            return SecondaryCertificateKeystoneCorrection;
        }

        public void setSecondaryCertificateKeystoneCorrection(boolean secondaryCertificateKeystoneCorrection) {
            SecondaryCertificateKeystoneCorrection = secondaryCertificateKeystoneCorrection;
        }

        public String getSecondaryCertificateAmendHint() {
            return SecondaryCertificateAmendHint;
        }

        public void setSecondaryCertificateAmendHint(String secondaryCertificateAmendHint) {
            SecondaryCertificateAmendHint = secondaryCertificateAmendHint;
        }

        public String getScreenOrientationHint() {
            return ScreenOrientationHint;
        }

        public void setScreenOrientationHint(String screenOrientationHint) {
            ScreenOrientationHint = screenOrientationHint;
        }

        public String getScreenOrientation180Hint() {
            return ScreenOrientation180Hint;
        }

        public void setScreenOrientation180Hint(String screenOrientation180Hint) {
            ScreenOrientation180Hint = screenOrientation180Hint;
        }

        public int getDetectBorderWidth() {
            return DetectBorderWidth;
        }

        public void setDetectBorderWidth(int detectBorderWidth) {
            DetectBorderWidth = detectBorderWidth;
        }

        public String getEditBorderColor() {
            return EditBorderColor;
        }

        public void setEditBorderColor(String editBorderColor) {
            EditBorderColor = editBorderColor;
        }

        public int getEditBorderWidth() {
            return EditBorderWidth;
        }

        public void setEditBorderWidth(int editBorderWidth) {
            EditBorderWidth = editBorderWidth;
        }

        public String getEditBorderPointColor() {
            return EditBorderPointColor;
        }

        public void setEditBorderPointColor(String editBorderPointColor) {
            EditBorderPointColor = editBorderPointColor;
        }

        public String getEditBorderPointCoreColor() {
            return EditBorderPointCoreColor;
        }

        public void setEditBorderPointCoreColor(String editBorderPointCoreColor) {
            EditBorderPointCoreColor = editBorderPointCoreColor;
        }

        public String getEditPageRetakeText() {
            return EditPageRetakeText;
        }

        public void setEditPageRetakeText(String editPageRetakeText) {
            EditPageRetakeText = editPageRetakeText;
        }

        public String getEditPageFinishText() {
            return EditPageFinishText;
        }

        public void setEditPageFinishText(String editPageFinishText) {
            EditPageFinishText = editPageFinishText;
        }

        public boolean isOrientationGuideEnable() {
            return OrientationGuideEnable;
        }

        public void setOrientationGuideEnable(boolean orientationGuideEnable) {
            OrientationGuideEnable = orientationGuideEnable;
        }

        public String getPassportInsideBackgroundColor() {
            return PassportInsideBackgroundColor;
        }

        public void setPassportInsideBackgroundColor(String passportInsideBackgroundColor) {
            PassportInsideBackgroundColor = passportInsideBackgroundColor;
        }

        public String getPassportMRZInsideBackgroundColor() {
            return PassportMRZInsideBackgroundColor;
        }

        public void setPassportMRZInsideBackgroundColor(String passportMRZInsideBackgroundColor) {
            PassportMRZInsideBackgroundColor = passportMRZInsideBackgroundColor;
        }

        public String getPassportMRZHint() {
            return PassportMRZHint;
        }

        public void setPassportMRZHint(String passportMRZHint) {
            PassportMRZHint = passportMRZHint;
        }

        public String getPreviewPageBackText() {
            return PreviewPageBackText;
        }

        public void setPreviewPageBackText(String previewPageBackText) {
            PreviewPageBackText = previewPageBackText;
        }

        public String getEditPageGuideTitle() {
            return EditPageGuideTitle;
        }

        public void setEditPageGuideTitle(String editPageGuideTitle) {
            EditPageGuideTitle = editPageGuideTitle;
        }

        public String getAlertMessageVerifyFail() {
            return AlertMessageVerifyFail;
        }

        public void setAlertMessageVerifyFail(String alertMessageVerifyFail) {
            AlertMessageVerifyFail = alertMessageVerifyFail;
        }

        public boolean isStayPreviewIfVerifyFail() {
            return StayPreviewIfVerifyFail;
        }

        public void setStayPreviewIfVerifyFail(boolean stayPreviewIfVerifyFail) {
            StayPreviewIfVerifyFail = stayPreviewIfVerifyFail;
        }

        public String getAutoDetectTimeoutHint() {
            return AutoDetectTimeoutHint;
        }

        public void setAutoDetectTimeoutHint(String autoDetectTimeoutHint) {
            AutoDetectTimeoutHint = autoDetectTimeoutHint;
        }

        public boolean isEnableQualityCheck() {
            return EnableQualityCheck;
        }

        public void setEnableQualityCheck(boolean enableQualityCheck) {
            EnableQualityCheck = enableQualityCheck;
        }

        /**
         * Lists every field, including those without accessors, for logging. Gson does not use
         * this method when building the JSON.
         */
        @Override
        public String toString() {
            return "SDKConfig{" +
                    "AutoTakeText='" + AutoTakeText + '\'' +
                    ", AutoDetectThreshold=" + AutoDetectThreshold +
                    ", AutoDetectingHint='" + AutoDetectingHint + '\'' +
                    ", AutoDetectTimeoutHint='" + AutoDetectTimeoutHint + '\'' +
                    ", AlertMessageVerifyFail='" + AlertMessageVerifyFail + '\'' +
                    ", BlackScreenTransparency=" + BlackScreenTransparency +
                    ", CountDown=" + CountDown +
                    ", DetectMode=" + DetectMode +
                    ", DetectBorderColor='" + DetectBorderColor + '\'' +
                    ", DetectType=" + DetectType +
                    ", DetectCore=" + DetectCore +
                    ", DetectBorderWidth=" + DetectBorderWidth +
                    ", DetectGuideTitle='" + DetectGuideTitle + '\'' +
                    ", DetectGuideHint='" + DetectGuideHint + '\'' +
                    ", DetectGuideHintShadowMessage='" + DetectGuideHintShadowMessage + '\'' +
                    ", DetectGuideHintBlurryMessage='" + DetectGuideHintBlurryMessage + '\'' +
                    ", DetectGuideHintReflectiveLightMessage='" + DetectGuideHintReflectiveLightMessage + '\'' +
                    ", DetectGuideHintVerifyFailMessage='" + DetectGuideHintVerifyFailMessage + '\'' +
                    ", DetectGuideMessageTimeout=" + DetectGuideMessageTimeout +
                    ", DetectHintDisplayTimeout=" + DetectHintDisplayTimeout +
                    ", DetectPageSize=" + DetectPageSize +
                    ", DetectPreviewGuideHint='" + DetectPreviewGuideHint + '\'' +
                    ", EditBorderColor='" + EditBorderColor + '\'' +
                    ", EditBorderWidth=" + EditBorderWidth +
                    ", EditBorderPointColor='" + EditBorderPointColor + '\'' +
                    ", EditBorderPointCoreColor='" + EditBorderPointCoreColor + '\'' +
                    ", EditPageGuideTitle='" + EditPageGuideTitle + '\'' +
                    ", EditPageRetakeText='" + EditPageRetakeText + '\'' +
                    ", EditPageFinishText='" + EditPageFinishText + '\'' +
                    ", EnableQualityCheck=" + EnableQualityCheck +
                    ", Mode=" + Mode +
                    ", ManualTakeText='" + ManualTakeText + '\'' +
                    ", NextStepButtonText='" + NextStepButtonText + '\'' +
                    ", OrientationGuideTimeout=" + OrientationGuideTimeout +
                    ", Orientation=" + Orientation +
                    ", OrientationGuideEnable=" + OrientationGuideEnable +
                    ", PassportInsideBackgroundColor='" + PassportInsideBackgroundColor + '\'' +
                    ", PassportMRZInsideBackgroundColor='" + PassportMRZInsideBackgroundColor + '\'' +
                    ", PassportMRZHint='" + PassportMRZHint + '\'' +
                    ", PreviewPageBackText='" + PreviewPageBackText + '\'' +
                    ", Pages=" + Pages +
                    ", SecondaryCertificates=" + SecondaryCertificates +
                    ", SecondaryCertificateKeystoneCorrection=" + SecondaryCertificateKeystoneCorrection +
                    ", SecondaryCertificateAmendHint='" + SecondaryCertificateAmendHint + '\'' +
                    ", ScreenOrientationHint='" + ScreenOrientationHint + '\'' +
                    ", ScreenOrientation180Hint='" + ScreenOrientation180Hint + '\'' +
                    ", StayPreviewIfVerifyFail=" + StayPreviewIfVerifyFail +
                    ", WatermarkColor='" + WatermarkColor + '\'' +
                    '}';
        }
    }

    /**
     * One entry of the Pages array. Its -999 numbers and null strings are placeholders for page
     * settings not given. Because DetectConfig's Gson keeps nulls, an unset page still writes
     * every key, with -999 or null. The pages built in this class set only Index, Mode and
     * NextStepButtonText.
     */
    class PageConfig {
        /**
         * 頁面索引
         */
        private int Index = -999;

        /**
         * 自動拍照靈敏度
         */
        private int AutoDetectThreshold = -999;

        /**
         * 自動辨識拍攝階段 界面顯示於上方的文字
         */
        private String AutoDetectingHint = null;

        /**
         * 拍照介面界面明暗度(黑屏透明度)
         */
        private int BlackScreenTransparency = -999;

        /**
         * 手動拍攝界面邊框顏色
         */
        private String DetectBorderColor = null;


        /**
         * 手動拍攝界面及確認倒數階段界面所提供之提示文字
         */
        private String DetectGuideHint = null;


        /**
         * 自動偵測拍攝階段所提供的階段標題
         */
        private String DetectGuideTitle = null;

        /**
         * 手動確認拍攝界面提示訊息自動顯示拍攝成功資訊(白框)秒數
         */
        private int DetectHintDisplayTimeout = -999;
        /**
         * 總頁數
         */
        private int DetectPageSize = -999;

        /**
         * 辨切線提示黑界面文字
         */
        private String DetectPreviewGuideHint = null;


        private String EditPageGuideTitle = null;

        /**
         * 拍攝方向
         */
        private int Orientation = -999;

        /**
         * 拍照模式
         */
        private int Mode = -999;

        /**
         * The only string field the builds in this class fill in, set per page by P0062_PARAM and
         * createIDCardServerConfig.
         */
        private String NextStepButtonText = null;

        private String ScreenOrientationHint = null;

        private String ScreenOrientation180Hint = null;

        public PageConfig() {
        }

        /**
         * The single page built in this class uses index 0.
         */
        public int getIndex() {
            return Index;
        }

        public void setIndex(int index) {
            Index = index;
        }

        public int getAutoDetectThreshold() {
            return AutoDetectThreshold;
        }

        public void setAutoDetectThreshold(int autoDetectThreshold) {
            AutoDetectThreshold = autoDetectThreshold;
        }

        public String getAutoDetectingHint() {
            return AutoDetectingHint;
        }

        public void setAutoDetectingHint(String autoDetectingHint) {
            AutoDetectingHint = autoDetectingHint;
        }

        public int getBlackScreenTransparency() {
            return BlackScreenTransparency;
        }

        public void setBlackScreenTransparency(int blackScreenTransparency) {
            BlackScreenTransparency = blackScreenTransparency;
        }

        public String getDetectBorderColor() {
            return DetectBorderColor;
        }

        public void setDetectBorderColor(String detectBorderColor) {
            DetectBorderColor = detectBorderColor;
        }

        public String getDetectGuideHint() {
            return DetectGuideHint;
        }

        public void setDetectGuideHint(String detectGuideHint) {
            DetectGuideHint = detectGuideHint;
        }

        public int getDetectHintDisplayTimeout() {
            return DetectHintDisplayTimeout;
        }

        public void setDetectHintDisplayTimeout(int detectHintDisplayTimeout) {
            DetectHintDisplayTimeout = detectHintDisplayTimeout;
        }

        public int getDetectPageSize() {
            return DetectPageSize;
        }

        public void setDetectPageSize(int detectPageSize) {
            DetectPageSize = detectPageSize;
        }

        public String getDetectPreviewGuideHint() {
            return DetectPreviewGuideHint;
        }

        public void setDetectPreviewGuideHint(String detectPreviewGuideHint) {
            DetectPreviewGuideHint = detectPreviewGuideHint;
        }

        public int getOrientation() {
            return Orientation;
        }

        public void setOrientation(int orientation) {
            Orientation = orientation;
        }

        public int getMode() {
            return Mode;
        }

        /**
         * P0062_PARAM sets 0 for type id and 1 for idback; createIDCardServerConfig uses 0.
         */
        public void setMode(int mode) {
            Mode = mode;
        }

        public String getNextStepButtonText() {
            return NextStepButtonText;
        }

        public void setNextStepButtonText(String nextStepButtonText) {
            NextStepButtonText = nextStepButtonText;
        }

        public String getScreenOrientationHint() {
            return ScreenOrientationHint;
        }

        public void setScreenOrientationHint(String screenOrientationHint) {
            ScreenOrientationHint = screenOrientationHint;
        }

        public String getScreenOrientation180Hint() {
            return ScreenOrientation180Hint;
        }

        public void setScreenOrientation180Hint(String screenOrientation180Hint) {
            ScreenOrientation180Hint = screenOrientation180Hint;
        }

        public String getDetectGuideTitle() {
            return DetectGuideTitle;
        }

        public void setDetectGuideTitle(String detectGuideTitle) {
            DetectGuideTitle = detectGuideTitle;
        }

        public String getEditPageGuideTitle() {
            return EditPageGuideTitle;
        }

        public void setEditPageGuideTitle(String editPageGuideTitle) {
            EditPageGuideTitle = editPageGuideTitle;
        }

        /**
         * Lists all sixteen fields for logging. The JSON sent to the SDK comes from Gson, not from
         * this method.
         */
        @Override
        public String toString() {
            return "PageConfig{" +
                    "Index=" + Index +
                    ", AutoDetectThreshold=" + AutoDetectThreshold +
                    ", AutoDetectingHint='" + AutoDetectingHint + '\'' +
                    ", BlackScreenTransparency=" + BlackScreenTransparency +
                    ", DetectBorderColor='" + DetectBorderColor + '\'' +
                    ", DetectGuideHint='" + DetectGuideHint + '\'' +
                    ", DetectGuideTitle='" + DetectGuideTitle + '\'' +
                    ", DetectHintDisplayTimeout=" + DetectHintDisplayTimeout +
                    ", DetectPageSize=" + DetectPageSize +
                    ", DetectPreviewGuideHint='" + DetectPreviewGuideHint + '\'' +
                    ", EditPageGuideTitle='" + EditPageGuideTitle + '\'' +
                    ", Orientation=" + Orientation +
                    ", Mode=" + Mode +
                    ", NextStepButtonText='" + NextStepButtonText + '\'' +
                    ", ScreenOrientationHint='" + ScreenOrientationHint + '\'' +
                    ", ScreenOrientation180Hint='" + ScreenOrientation180Hint + '\'' +
                    '}';
        }
    }
}
