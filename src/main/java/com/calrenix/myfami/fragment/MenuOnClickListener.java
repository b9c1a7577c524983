/*
 * Handles a click on a menu icon or ad. It logs the event, then switches on the bean's flag letter
 * to open a web page, an EC activity page, a submenu, an external app, or a native fragment found
 * by reflection. Unknown flags do nothing. The static helpers getAction and openApk can also be
 * called without a listener instance.
 */
package com.calrenix.myfami.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.calrenix.myfami.MyFamiActivity;
import com.calrenix.myfami.R;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.model.MenuBean;

import java.lang.reflect.Field;

import tw.com.belnonex.InitApplication;
import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.Util;


public class MenuOnClickListener implements View.OnClickListener {

    private static final String TAG =  MenuOnClickListener.class.getSimpleName();
    private MyFamiActivity myActivity;
    private MenuBean mb;

    public MenuOnClickListener(MyFamiActivity myActivity, MenuBean mb){
        this.myActivity = myActivity;
        this.mb = mb;
    }

    @Override
    public void onClick(View view) {
        myActivity.logEvent("首頁","點擊各功能ICON", mb.name);
        // A switch on a String calls equals on it, so a null flag throws NullPointerException.
        switch (mb.flag){
            case "W" :
            case "U" :
            case "S" :
            case "D" :
            case "C" :
                //顯示web page
                myActivity.changeFragment(new WebFragment(mb.linkUrl, mb.flag, mb.appId), 0, true);
                break;
            case "E" :
                //顯示EC活動頁
                ECActivityFragment ec = new ECActivityFragment(mb.actId);
                ec.setAppid(mb.appId);
                myActivity.changeFragment(ec, 0, true);
                break;
            case "M" :
                //顯示次功能選單
                myActivity.changeFragment(new MenuFragment(mb.nodeId), 0);
                break;
            case "A" :
                //開啟APK
                openApk(this.myActivity, mb.name, mb.linkUrl);
                break;
            case "P" :
                //開啟原生功能
                BasicFragment fragment = getAction(mb.appId, mb.name);
                if(fragment != null){
                    myActivity.changeFragment(fragment, 0, true);
                } else {
                    Util.showAlertDialog(myActivity, myActivity.getResources().getString(R.string.dialog_alert_title), myActivity.getResources().getString(R.string.dialog_msg_versionUpgrade).replaceAll("\\^", "\n"), myActivity.getResources().getString(R.string.dialog_msg_bt_ok));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Finds the R.string field whose name equals appId. That string resource holds a fully
     * qualified class name, which is loaded and instantiated through its no-argument constructor.
     * Any failure is logged and the scan goes on. The method returns null when nothing matches or
     * every attempt fails.
     */
    public static BasicFragment getAction(String appId, String appName){
        Field[] array = R.string.class.getDeclaredFields();
        for(Field field:array) {
            Log.d(TAG, "field.getName()" + field.getName());
            if(field.getName().equals(appId)) {
                String className = "";
                try {
                    Class myClass = null;
                    // The field is static, so getInt ignores its argument and returns the resource
                    // id, which is then resolved to its text.
                    className = InitApplication.getInstance().getString(field.getInt(field));
                    myClass = Class.forName(className);
                    BasicFragment fragment = (BasicFragment) myClass.newInstance();
                    fragment.setAppid(appId);
                    fragment.setAppName(appName);
                    return fragment;
                } catch (Exception e) {
                    Logger.log(Log.ERROR, TAG, "start app fail, appId:[", appId, "], className:[", className, "], exception=> " + e.toString());
                }
            }
        }
        return null;
    }
    
    /**
     * packageName is the item's linkUrl. If a launch intent exists, the app starts only after the
     * user confirms a declaration dialog. If the DECLARATION setting is missing, the method
     * returns without showing anything.
     */
    public static void openApk(final Activity myActivity, final String appName, final String packageName){
        final Intent startIntent = Util.getAppStartIntent(myActivity, packageName);
        if (startIntent != null) {
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    myActivity.startActivity(startIntent);
                }
            };
            String declaration = AppIniHelper.getValue("00000", "DECLARATION");
            if (declaration == null){
                return ;
            }
            // Every {app_name} placeholder in the declaration text is replaced with the item's
            // name before it is shown.
            declaration = declaration.replaceAll("\\{app_name\\}", appName);
            new AlertDialog.Builder(myActivity)
                    .setTitle(myActivity.getResources().getString(R.string.dialog_conf_title))
                    .setMessage(declaration)
                    .setNegativeButton(myActivity.getResources().getString(R.string.dialog_msg_bt_yes), listener)
                    .setPositiveButton(myActivity.getResources().getString(R.string.dialog_msg_bt_no), null)
                    .show();
        } else {
            // The Handler is created inside runOnUiThread, so it binds to the main looper. When
            // showConfirmDialog sends it a message, it opens the store page for packageName.
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                            myActivity.startActivity(intent);
                        }
                    };
                    Util.showConfirmDialog(myActivity, R.string.dialog_conf_title, R.string.dialog_msg_fun_pro_no_install, R.string.dialog_msg_bt_yes, handler, R.string.dialog_msg_bt_no, null);
                }
            });
        }
        return ;
    }
    
}
