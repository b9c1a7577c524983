/*
 * Manages the push token and the per-type push on/off settings. register checks Play services on a
 * worker thread and fetches the Firebase token; saveToken then stores it with the app versionCode
 * and calls registerInBackground. That method posts the token to the push server, may prompt for
 * an app update, and rebuilds the disabled-type list from the reply, or from the saved database
 * setting when the reply is unusable. The static disablePushId list is shared. The synchronized
 * enableType, disableType and saveDisableSetting write it back as a comma-joined string after each
 * change. pushInfos holds the push types added through addPushInfoType, which getPushInfos filters
 * by date.
 */
package com.calrenix.myfami.gcm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.model.PushInfoBean;
import com.calrenix.myfami.util.Const;
import com.calrenix.myfami.util.OrderMap;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.Config;
import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

@SuppressLint("UseSparseArrays")
public class GCMHelper {

    private static final String TAG = "GCMUtil";

    /**
     * Keys in the default SharedPreferences; the token is stored together with the versionCode it
     * was saved under.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String SENDER_ID = "YOUR_SENDER_ID";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Database parameter name holding the disabled push type ids as one comma-separated string.
     */
    private static final String CONFIG_SAVE_NAME = "W0004_DISABLE";
    /**
     * Gives eight-digit day strings, which isEffective parses as longs so that date order matches
     * numeric order.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd");
    /**
     * Push types keyed by id, in insertion order; adding an id that is already present replaces
     * the bean and keeps its position.
     */
    static Map<String, PushInfoBean> pushInfos = new LinkedHashMap<String, PushInfoBean>();
    /**
     * Ids of disabled push types; a type counts as enabled when it is absent from this list.
     */
    static List disablePushId = new ArrayList();

    /**
     * The outer thread runs the Play services check. The Task completion listener runs on the main
     * thread, so saveToken, which does network and database work, is started on another new
     * thread.
     */
    public static void register(final Activity activity) {
        new Thread(){
            public void run() {
                if(checkPlayServices(activity)) {
                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                @Override
                                public void onComplete(Task<InstanceIdResult> task) {
                                    if (!task.isSuccessful()) {
                                        Log.w("Firebase", "getInstanceId failed", task.getException());
                                        return;
                                    }
                                    // Get new Instance ID token
                                    final String newToken = task.getResult().getToken();
                                    new Thread() {
                                        public void run() {
                                            saveToken(activity, newToken);
                                        }
                                    }.start();
                                }
                            });
                }else{
                    Log.i(TAG, "No valid Google Play Services APK found.");
                }
            }
        }.start();
    }

    /**
     * Must run off the main thread because registerInBackground does a blocking web request. The
     * token is stored when it is non-empty and sent to the server when Util.isBlank rejects it as
     * blank.
     */
    public static void saveToken(final Activity activity, String newToken) {
        if (!newToken.isEmpty()) {
            //file save
            storeRegistrationId(activity, newToken);
        }
        if (!Util.isBlank(newToken))
            registerInBackground(activity,newToken);
    }

    /**
     * True only for SUCCESS; no resolution dialog is shown for other result codes.
     */
    private static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS)
            return true;
        else
            return false;
    }

    /**
     * Returns "" when no token is stored or when it was stored under another versionCode. For
     * example, a token saved under 12 with the app now at 13 gives "".
     */
    public static String getRegistrationId(Activity activity) {
        SharedPreferences prefs = getGCMPreferences(activity);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // A registration ID stored by another app version is treated as missing.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(activity);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Reads versionCode from the installed package; the package's own name is expected to be
     * found, so the checked exception is rethrown unchecked.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the token with the push server, checks for app updates and loads
     * the disabled push types, falling back to the locally saved setting.
     */
    private static void registerInBackground(final Activity activity,final String token) {
        // The request carries one json_info field holding the Base64 form of the info map as JSON.
        Map<String, String> params = new HashMap<String, String>();
        Map<String, Object> info = new HashMap<String, Object>();

        info.put("APP_ID", "W0004");
        info.put("OS_TYPE", "A");
        info.put("PUSH_ID", token);
        // The token fills both PUSH_ID and DEVICE_ID, while IMEI carries Const.ANDROID_ID.
        info.put("DEVICE_ID", token);
        info.put("IMEI", Const.ANDROID_ID);
        info.put("PUSH_TYPE", "F");

        try {
            // If serialising fails, params stays without json_info, but the request below is still
            // sent.
            params.put("json_info", Util.string2Base64(Util.bean2JSONStr(info)));
        } catch (JSONException e) {
            Log.e(TAG, "parse bean 2 jsonStr fail, exception => " + e.toString());
        }

        // The endpoint URL comes from the app ini values under W0004 / PUSH_REG.
        ResponseBean responseBean = Util.getWebContent(2, AppIniHelper.getValue("W0004", "PUSH_REG"), params);

        // A non-200 status, a parse error, or a STATUS_CODE other than "0001" all fall through to
        // loading the local setting at the end.
        if (HttpURLConnection.HTTP_OK == responseBean.getStatusCode()) {
            try {
                Log.d(TAG, "GCM DATA:"+responseBean.getContent());
                JSONObject jObj = new JSONObject(responseBean.getContent());

                // The versions are kept in global Config fields for other code to read.
                Config.lastestVersion = Util.getJSONValue(jObj, "A_VER");
                Config.limitVersion = Util.getJSONValue(jObj, "LIMIT_VER");
                try {
                    // Versions are compared as integers parsed from versionName. For example,
                    // versionName "105" with LIMIT_VER "110" forces the update dialog. A
                    // non-numeric value throws; the catch below skips the version check and the
                    // status handling continues.
                    if (Config.limitVersion != null && !Config.limitVersion.isEmpty() && Integer.parseInt(Config.versionName) < Integer.parseInt(Config.limitVersion)) {
                        // The Thread is only used as a Runnable here; runOnUiThread runs its run()
                        // on the UI thread and the thread itself is not started.
                        activity.runOnUiThread(new Thread(){
                            public void run(){
                                NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity)
                                        .withTitle("注意").withTitleColor("#000000")
                                        .withDividerColor("#FF000000")
                                        .withMessage("\n已有更新版本，是否更新？\r\n").withMessageColor("#FF000000")
                                        .withDialogColor("#FFFFFFFF")
                                        .isCancelableOnTouchOutside(false)
                                        .withDuration(500)
                                        .withEffect(Effectstype.Flipv)
                                        .withButton1Text("確定");
                                dialogBuilder.setButton1Click(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.calrenix.myfami"));
                                        activity.startActivity(updateIntent);
                                        // Opens the store page and then closes the activity, so
                                        // the user cannot continue on this version.
                                        activity.finish();
                                    }
                                });
                                dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Any dismissal of the forced-update dialog also finishes
                                        // the activity.
                                        activity.finish();
                                    }
                                });
                                dialogBuilder.show();
                            }
                        });
                        // A forced update skips the rest, including the server and local
                        // disabled-type setup.
                        return;
                    } else if (Config.lastestVersion != null && !Config.lastestVersion.isEmpty() && Integer.parseInt(Config.versionName) < Integer.parseInt(Config.lastestVersion)) {
                        activity.runOnUiThread(new Thread(){
                            public void run(){
                                // Passed to showConfirmDialog next to the OK label; on
                                // handleMessage it opens the store page without finishing the
                                // activity.
                                Handler handler = new Handler() {
                                    public void handleMessage(Message msg) {
                                        Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.calrenix.myfami"));
                                        activity.startActivity(updateIntent);
                                    }
                                };
                                Util.showConfirmDialog(activity, R.string.dialog_alert_title, R.string.dialog_msg_new_version, R.string.dialog_msg_bt_ok, handler, R.string.dialog_msg_bt_cancel, null);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "check version fail, exception => " + e.toString());
                }
                String statusCode = Util.getJSONValue(jObj, "STATUS_CODE");
                // The list is cleared, saved empty, and rebuilt from DETAIL; each disableType call
                // rewrites the saved setting.
                if ("0001".equals(statusCode)) {
                    disablePushId.clear();
                    saveDisableSetting();
                    // If DETAIL is not an array, the list stays cleared and is saved empty. If
                    // DETAIL is missing, get throws and the local fallback below runs on the
                    // already cleared list.
                    if (jObj.get("DETAIL") instanceof JSONArray) {
                        JSONArray pushInfoArr = jObj.getJSONArray("DETAIL");
                        JSONObject pushInfoObj;

                        for (int i = 0; i < pushInfoArr.length(); i++) {
                            pushInfoObj = pushInfoArr.getJSONObject(i);
                            // Each entry's PUSH_TYPE_ID is added through disableType, which saves
                            // the whole list again each time.
                            disableType(Util.getJSONValue(pushInfoObj, "PUSH_TYPE_ID"));
                        }
                    }
                    // Returning here keeps the local fallback from adding the saved types on top
                    // of the server's list.
                    return;
                }
            } catch (JSONException e) {
                Log.e(TAG, "parse push info fail", e);
            }
        }
        Log.d(TAG, "load local gcm setting");
        // Fallback: the saved comma string is split into ids and each id is disabled again, one
        // save per id.
        String disableSetting = MyFamiDBHelper.getInstance().getParamValue(CONFIG_SAVE_NAME);
        List<String> disable = new LinkedList<String>();
        // The blank check stops an empty or missing setting from reaching split.
        if (!Util.isBlank(disableSetting)) {
            Collections.addAll(disable, TextUtils.split(disableSetting, ","));
        }
        for (String typeId : disable) {
            disableType(typeId);
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    public static void storeRegistrationId(Context context, String regId) {
        // commit writes synchronously, so the token and versionCode are on disk before this
        // returns; its boolean result is not checked.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    public static void init() {
        // Clears the registered push types so that a new set can be added through addPushInfoType.
        pushInfos.clear();
    }

    public static void addPushInfoType(PushInfoBean behavior) {
        pushInfos.put(behavior.id, behavior);
    }

    /**
     * Keeps only the types effective today, keyed by their sort value in an OrderMap; the list
     * follows the OrderMap's key order. A bean whose put throws is silently left out.
     */
    public static List<PushInfoBean> getPushInfos() {
        List<PushInfoBean> infoList = new LinkedList<PushInfoBean>();

        String now = SDF.format(new Date());
        OrderMap<PushInfoBean> orderMap = new OrderMap<PushInfoBean>();

        for (PushInfoBean pib : pushInfos.values()) {
            if (isEffective(pib, now)) {
                try {
                    orderMap.put(pib.sort, pib);
                } catch (Exception e) {
                }
            }
        }

        for (Object key : orderMap.keySet()) {
            infoList.add(orderMap.get(key));
        }
        return infoList;
    }

    /**
     * Both bounds are inclusive and a blank bound is open. With now 100, bDT 50 and eDT 100 the
     * result is true; with now 101 it is false. A parse error is logged and the result is true.
     */
    public static boolean isEffective(PushInfoBean pib, String now) {
        try {
            long dt = Long.parseLong(now);
            if ((!Util.isBlank(pib.bDT)) || (!Util.isBlank(pib.eDT))) {
                long st = 0;
                long et = Long.MAX_VALUE;
                if (!Util.isBlank(pib.bDT)) {
                    st = Long.parseLong(pib.bDT);
                }
                if (!Util.isBlank(pib.eDT)) {
                    et = Long.parseLong(pib.eDT);
                }
                if ((dt > et) || (dt < st)) {
                    return false;
                }
            }
        } catch (Exception e) {
            Logger.log(Log.ERROR, TAG, "pushInfo effective check error, ", "exception => ", e.toString());
        }
        return true;
    }

    public static boolean isEnable(String typeId) {
        return disablePushId.indexOf(typeId) < 0;
    }

    /**
     * Acts only when the requested state differs from the current one. The local list is updated
     * and saved first; the server call then runs on a new thread, and a failed response is only
     * logged, so the local change stays.
     */
    public static void sendEnableSwitch(final String token,final String typeId, final boolean enable) {
        if (isEnable(typeId) != enable) {
            if (enable) {
                enableType(typeId);
            } else {
                disableType(typeId);
            }

            new Thread() {
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    Map<String, Object> info = new HashMap<String, Object>();
                    info.put("APP_ID", "W0004");
                    info.put("PUSH_ID", token);
                    info.put("DEVICE_ID", token);
                    info.put("PUSH_TYPE_ID", typeId);
                    // The server receives 1 to enable and 0 to disable the type.
                    info.put("PUSH_SET", enable ? 1 : 0);

                    try {
                        params.put("json_info", Util.string2Base64(Util.bean2JSONStr(info)));
                    } catch (JSONException e) {
                        Log.e(TAG, "parse bean 2 jsonStr fail, exception => " + e.toString());
                    }

                    ResponseBean responseBean = Util.getWebContent(2, AppIniHelper.getValue("W0004", "PUSH_SET"), params);
                    if (HttpURLConnection.HTTP_OK == responseBean.getStatusCode()) {
                        Log.i(TAG, "change push success");
                    } else {
                        Log.i(TAG, "change push fail");
                    }
                }
            }.start();
        }
    }

    /**
     * Static synchronized methods lock on the class, so changes to the list and its saved copy do
     * not interleave; remove drops only the first matching id.
     */
    private synchronized static void enableType(String typeId) {
        disablePushId.remove(typeId);

        saveDisableSetting();
    }

    private synchronized static void disableType(String typeId) {
        disablePushId.add(typeId);

        saveDisableSetting();
    }

    private synchronized static void saveDisableSetting() {

        // An empty list joins to "", which the fallback load treats as having no disabled types.
        String typeIds = TextUtils.join(",", disablePushId);
        MyFamiDBHelper.getInstance().updateParam(CONFIG_SAVE_NAME, typeIds);

    }

}
