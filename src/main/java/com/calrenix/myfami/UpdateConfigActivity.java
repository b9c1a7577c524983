/*
 * Splash screen that refreshes the downloaded configuration files and then opens MyFamiActivity.
 * showProcess applies the launch extras, shows the version and builds the listing URL from
 * Const.VERSION_HOST_PATH. It then starts UpdateTask at once, or in test mode hands the start over
 * to a version dialog. In the background, UpdateTask fetches the JSON list of configs and
 * downloads in parallel every one whose checksum changed or whose file is missing. Each download
 * is stored encrypted, and its checksum is kept in the default SharedPreferences. The task then
 * loads config 00000 into AppIniHelper, may fetch a W0014 status for a stored token, and switches
 * screens, passing the original extras on.
 */
package com.calrenix.myfami;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.fragment.WebNativePluginClass;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.model.ConfigDownloadBean;
import com.calrenix.myfami.util.ClauseHelper;
import com.calrenix.myfami.util.Const;
import com.calrenix.myfami.util.OrderMap;

import es.dmoral.toasty.Toasty;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.Config;
import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.Util;

public class UpdateConfigActivity extends Activity {

    /**
     * Written by showProcess and read by UpdateTask; static, so it holds the most recently built
     * URL.
     */
    private static String updatePath;

    /**
     * Launch extras, later forwarded to MyFamiActivity; they stay null when the launch had no
     * extras.
     */
    private Bundle bundle;

    private ProgressBar progressBar;

    private static final String TAG = "UpdateConfigActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wait_config_update_dialog);
        showProcess();
    }

    private void showProcess() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            bundle = getIntent().getExtras();
            if (bundle.containsKey("ToastMsg")) {
                Toast.makeText(this, bundle.getString("ToastMsg"), Toast.LENGTH_LONG).show();
            }
            if (bundle.containsKey("passClause")) {
                ClauseHelper.setPassAppIds(bundle.getString("passClause"));
            }
            if (bundle.containsKey("passWebClause")) {
                WebNativePluginClass.setTmpParams(bundle.getString("passWebClause"));
            }
        }

        TextView version = (TextView) findViewById(R.id.version);
        PackageManager pm = getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(
                    getPackageName(), 0);
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            // The build date shown in the test-mode dialog is the timestamp of the classes.dex
            // entry inside the installed APK file. If any step in this try throws, the error is
            // only logged and no UpdateTask starts.
            ZipFile zf = new ZipFile(info.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();
            zf.close();
            String buildDate = SimpleDateFormat.getInstance().format(new java.util.Date(time));

            // Resetting from Const on every call keeps the filename append below from piling up
            // when showProcess runs again after a permission grant.
            updatePath = Const.VERSION_HOST_PATH;

            Config.versionName = pi.versionName;
            version.setText(Config.versionName);
            Log.d(TAG, "UpdateTask start");
            // Any message sent to this handler starts a new UpdateTask. Test mode passes the
            // handler to the dialog; otherwise it receives a message right away.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    new UpdateTask(progressBar).execute("");
                }
            };
            // In test mode no filename is appended, so the deep-link URL itself must point at the
            // listing file.
            if (Const.TEST_FLAG) {
                Util.showDialog(this, "版本資訊", "版號：" + pi.versionName + "(" + buildDate + "), download path:[" + UpdateConfigActivity.updatePath + "]", "確定", handler);
            } else {
                // For example, a host path of "<host>/" and version 23070101 give
                // "<host>/APP_DOWNLOAD_A_23070101.txt".
                UpdateConfigActivity.updatePath += "APP_DOWNLOAD_A_" + Config.versionName + ".txt";
                handler.sendEmptyMessage(0);
            }
            Config.imei = Const.ANDROID_ID;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "loading setting fail", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 112 is handled. It needs at least two results, with both of the first
        // two granted, to rerun showProcess; otherwise it shows an error toast and finishes.
        switch (requestCode) {
            case 112:
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    showProcess();
                } else {
                    Toasty.error(UpdateConfigActivity.this, "需提供必要權限才可執行", Toast.LENGTH_SHORT, true).show();
                    finish();
                }
                break;
        }
    }

    /**
     * Puts the system parameters (config 00000) into AppIniHelper.
     */
    static void loadAppIni(String appIniString) throws JSONException {
        JSONObject appJson = new JSONObject(appIniString);
        Iterator<String> keys = appJson.keys();
        // AppIniHelper.init runs only after the string parses as JSON, so malformed input throws
        // before the helper is touched. Each top-level key holding an object or array is stored
        // under that key, and scalar values are logged and skipped.
        AppIniHelper.init();
        while (keys.hasNext()) {
            String key = String.valueOf(keys.next());
            Object value = appJson.get(key);
            if (value instanceof JSONObject) {
                AppIniHelper.setValues(key, (JSONObject) value);
            } else if (value instanceof JSONArray) {
                AppIniHelper.setValues(key, (JSONArray) value);
            } else {
                Logger.log(Log.INFO, TAG, "pass appid - " + key);
            }
        }
    }

    /**
     * Runs the download, load and navigation steps in that order on a background thread. The flow
     * ends inside doInBackground, so onPostExecute has nothing to do.
     */
    private class UpdateTask extends AsyncTask<Object, Integer, String> {
        int downloadCount = 0;
        ProgressBar pb;

        public UpdateTask(ProgressBar pb) {
            this.pb = pb;
        }

        protected String doInBackground(Object... params) {
            // Without a network connection the download is skipped, and the files saved by earlier
            // runs are used.
            if (Util.hasNetwork()) {
                String jsonString = Util.getWebContent(UpdateConfigActivity.updatePath).getContent();
                try {
                    JSONArray jsArray = new JSONArray(jsonString);
                    downloadConfig(jsArray);
                } catch (JSONException e) {
                    Log.e(TAG, "parse update config error, exception => " + e.toString());
                }
            }

            try {
                // If config 00000 fails to load, its file is deleted so that the existence check
                // in downloadConfig forces a fresh download on the next run.
                String appIniString = getConfig("00000");
                Logger.log(Log.INFO, TAG, "appini parse start");
                loadAppIni(appIniString);
                Logger.log(Log.INFO, TAG, "appini parse end");
            } catch (Exception e) {
                Logger.log(Log.ERROR, TAG, "appini parse fail, exception => ", e.toString(), ", delete file");
                Util.delFile("00000");
            }

            if (MyFamiDBHelper.getInstance().hasToken()) {
                try {
                    Map<String, String> paramsMap = new HashMap<String, String>();
                    paramsMap.put("json_info", Util.string2Base64("{\"TOKEN\":\"" + MyFamiDBHelper.getInstance().getToken() + "\",\"FROM_TYPE\":\"MFP\",\"APP_ID\":\"W0014\"}"));
                    // This URL comes from the SYS00 values loaded from 00000 above, so this step
                    // depends on loadAppIni having run first. Any failure in this block is
                    // ignored, and navigation still happens.
                    String wcContent = Util.getWebContent(2, AppIniHelper.getValue("SYS00", "W0014_200"), paramsMap).getContent();
                    JSONObject jsonObject = new JSONObject(wcContent);
                    // The W0014 parameter is stored only when STATUS_CODE is exactly "0000".
                    if ("0000".equals(jsonObject.getString("STATUS_CODE"))) {
                        MyFamiDBHelper.getInstance().addParam("W0014", "{\"APP_ID\": \"W0014\", \"PLUS_TYPE\": \"" + jsonObject.getString("STATUS") + "\"}");
                    }
                } catch (Exception e) {
                }
            }

            final UpdateConfigActivity currentAct = UpdateConfigActivity.this;
            final Bundle data = bundle == null ? new Bundle() : bundle;
            Util.changeViewNoBack(currentAct, MyFamiActivity.class, data);
            return "";
        }

        private void downloadConfig(final JSONArray jsArray) {
            // A cached pool lets every config entry download on its own thread at the same time.
            ExecutorService exec = Executors.newCachedThreadPool();
            final int length = jsArray.length();
            for (int i = 0; i < jsArray.length(); i++) {
                final int index = i;
                exec.execute(new Runnable() {
                    public void run() {
                        try {
                            ConfigDownloadBean config = new ConfigDownloadBean((JSONObject) jsArray.get(index));
                            SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(UpdateConfigActivity.this);
                            String checkStr = Util.getWebContent(config.checksumUrl).getContent();
                            // Downloads only when the remote checksum differs from the stored one
                            // or the local file is missing. A matching checksum with an existing
                            // file means no work is done.
                            if (!(checkStr.equals(spf.getString(config.getChecksumKey(), "")) && Util.fileExsit(config.id))) {
                                Logger.log(Log.DEBUG, TAG, "config ", config.id, " download start, url : ", config.url);
                                String contentString = Util.downloadFile(config.url).getContent();
                                // Config 00002 is rebuilt as a list ordered by the OrderMap's
                                // SHOP_LAT keys, and entries that lack SHOP_LAT are keyed as 0.
                                if ("00002".equals(config.id)) {
                                    // 依 SHOP_LAT 排列後儲存
                                    OrderMap<JSONObject> orderMappedBL = new OrderMap<JSONObject>();
                                    JSONArray btnlistJArray = new JSONArray(contentString);
                                    for (int btnlistJIndex = 0; btnlistJIndex < btnlistJArray.length(); btnlistJIndex++) {
                                        try {
                                            JSONObject btnlistJO = (JSONObject) btnlistJArray.get(btnlistJIndex);
                                            orderMappedBL.put(btnlistJO.optDouble("SHOP_LAT", 0), btnlistJO);
                                        } catch (JSONException je) {
                                        }
                                    }
                                    Iterator<Double> isIT = orderMappedBL.keySet().iterator();
                                    List<JSONObject> orderMappedBLList = new LinkedList<JSONObject>();
                                    while (isIT.hasNext()) {
                                        orderMappedBLList.add(orderMappedBL.get(isIT.next()));
                                    }
                                    contentString = (new JSONArray(orderMappedBLList)).toString();
                                }
                                if (!Util.isBlank(contentString)) {
                                    try {
                                        // The first 32 characters of the remote checksum go into
                                        // the cipher. getConfig reads them back from the stored
                                        // checksum, so the checksum saved below must be this same
                                        // string. A checksum shorter than 32 characters throws
                                        // here, and the file is not saved.
                                        ByteArrayInputStream bais = new ByteArrayInputStream(Util.encryptAES("AES_KEY_16_BYTES".getBytes(), checkStr.substring(0, 32).getBytes(), contentString.getBytes("utf-8")));
                                        // The checksum is recorded only after a successful save,
                                        // so a failed save keeps the old checksum and the next run
                                        // tries again.
                                        if (Util.saveFile(config.id, bais) != null) {
                                            spf.edit().putString(config.getChecksumKey(), checkStr).commit();
                                        }
                                        Logger.log(Log.DEBUG, TAG, "config ", config.id, " download finish");
                                        try {
                                            TimeUnit.MILLISECONDS.sleep(200);
                                        } catch (InterruptedException ie) {

                                        }
                                    } catch (Exception e) {
                                        Logger.log(Log.ERROR, TAG, "config ", config.id, " save fail, exception => " + e.toString());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.i(TAG, "parse config error, exception => " + e.toString());
                        }
                    }
                });
            }


            try {
                // shutdown accepts no new tasks, awaitTermination waits up to 20 seconds, and
                // shutdownNow in finally interrupts any download still running. doInBackground
                // then carries on with whatever files were saved.
                exec.shutdown();
                Log.i(TAG, "wait thread pool finish");
                exec.awaitTermination(20, TimeUnit.SECONDS);
                Log.i(TAG, "thread pool finish");
            } catch (InterruptedException e) {
                Log.e(TAG, "wait thread pool timeout");
            } finally {
                exec.shutdownNow();
            }
        }

        /**
         * Reads the plain file text first, then replaces it with the decrypted contents keyed by
         * the id's stored checksum. If no checksum is stored, the empty default makes substring
         * throw, and the plain text is returned.
         */
        public String getConfig(String id) throws Exception {
            SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(UpdateConfigActivity.this);
            String config = Util.getFileText(id);
            try {
                config = new String(Util.decryptAES("AES_KEY_16_BYTES".getBytes(), spf.getString(id + "_CHECKSUM", "").substring(0, 32).getBytes(), Util.getFile(id)));
            } catch (Exception e) {
                // 如果解密失敗，讀取同目錄未解密版本
            }
            return config;
        }

        @Override
        protected void onPostExecute(String result)/**執行之後，背景動作之後*/ {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }
    /**
     * Consuming every key, including Back, keeps the user on this screen until the update task
     * switches away.
     */
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        return true;
    }

}
