/*
 * Opens a uni-app mini program through JBUniMini once the user is signed in. onCreateView sets the
 * app id to P0088 and passes the EVN_TYPE setting to JBUniMini as a custom parameter. onStart
 * either leaves the page when there is no network, or hands loginCheck two handlers: one returns
 * to the login screen and one opens the mini program. The opening path depends on whether
 * setOrderNumber stored an order number before onStart, and on actionUrl, which the one-argument
 * constructor replaces.
 */
package com.calrenix.myfami.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorriza.unimini.JBUniMini;
import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.AppIniHelper;

import datetime.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.LogFactory;
import tw.com.belnonex.util.Util;

/**
 * <p>
 *     跳转到第三方子应用，使用uni-app mini
 * </p>
 *
 */
public class P0088Fragment extends BasicFragment {
    private static final String TAG = "P0088Fragment";
    /**
     * Default target; while actionUrl still equals this id, the login path opens the mini
     * program's start page instead of routing to a page path.
     */
    private String actionUrl = "__UNI__D9B2868";
    private String orderNumber;


    public P0088Fragment() {
    }

    public P0088Fragment(String actionUrl) {
        LogFactory.log("vue","set action url:" + actionUrl);
        this.actionUrl = actionUrl;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setAppid("P0088");
        View view = super.initView(inflater, container, savedInstanceState);
        LogFactory.log("vue","EVN_TYPE:" + AppIniHelper.getValue(getAppid(), "EVN_TYPE"));
        // Read after initView, so getAppid already returns the P0088 set just above.
        JBUniMini.setCustomParam("EVN_TYPE",AppIniHelper.getValue(getAppid(), "EVN_TYPE"));
        return view;
    }


    @Override
    @SuppressLint("HandlerLeak")
    public void onStart() {
        if (!Util.hasNetwork()) {
            showAlertMsg(R.string.dialog_msg_noNetwork);
            myActivity.backView();
        } else {
            // Failure path: backView pops this page before the login screen is pushed.
            @SuppressLint("HandlerLeak") Handler backHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    myActivity.backView();
                    LoginFragment loginFragment = new LoginFragment();
                    myActivity.changeFragment(loginFragment, 0);
                }
            };

            Handler nextHandler;
            // A null or blank order number takes the login-and-route path; any other value takes
            // the order path, which does not call JBUniMini.login.
            if (!StringUtil.isBlank(orderNumber)) {
                nextHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // 检查是否有等待支付
                        JSONObject extraData = new JSONObject();
                        // 要支付的订单号
                        try {
                            extraData.put("order_number", orderNumber);
                        } catch (JSONException ignored) {

                        }

                        // A true result opens the app's existing window; on false the app opens at
                        // its home page with the order appended, e.g. order A123 gives
                        // /pages/project/home/home-page?order_number=A123.
                        boolean ret = JBUniMini.sendEvent("__UNI__D9B2868", "CheckPayEvent", extraData);
                        LogFactory.log("vue","CheckPayEvent result:" + ret);
                        if (ret) {
                            LogFactory.log("vue","showUniMP");
                            // 有待支付的，显示Uni悬浮窗
                            JBUniMini.getUniApp("__UNI__D9B2868").showUniMP();
                        } else {
                            LogFactory.log("vue","toUniPage:/pages/project/home/home-page?order_number=" + orderNumber);
                            JBUniMini.toUniPage(myActivity, "__UNI__D9B2868","/pages/project/home/home-page?order_number=" + orderNumber);
                        }
                    }
                };
            } else {
                // The login id passed to JBUniMini.login is the token's characters at indexes 1 to
                // 10, so a token shorter than 11 characters throws
                // StringIndexOutOfBoundsException.
                nextHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // 先登录js层，再打开目标页面
                        JBUniMini.login(MyFamiDBHelper.getInstance().getToken().substring(1,11), (code, msg1) -> {
                            // The callback ignores code and msg1. Any other actionUrl is treated
                            // as a page path: it is sent to the app as a router event, and the app
                            // is opened at that path only if sendEvent returns false.
                            if (actionUrl.equals("__UNI__D9B2868")) {
                                LogFactory.log("vue","start sdk:__UNI__D9B2868");
                                JBUniMini.toUniPage(myActivity, "__UNI__D9B2868");
                            } else {
                                LogFactory.log("vue","start targetPath:" + actionUrl);
                                JSONObject extraData = new JSONObject();
                                try {
                                    extraData.put("targetPath", actionUrl);

                                } catch (JSONException ignored) {

                                }
                                boolean ret = JBUniMini.sendEvent("__UNI__D9B2868", "router", extraData);
                                if (!ret) {
                                    JBUniMini.toUniPage(myActivity, "__UNI__D9B2868",actionUrl);
                                }
                            }

                        // Runs after either branch, still inside the login callback.
                        myActivity.goToHome();
                        });
                    }
                };
            }
            LogFactory.log("vue","login check");
            loginCheck(nextHandler, backHandler);
        }
        // Called on both branches, including the no-network exit.
        super.onStart();
    }
    /**
     * Uses getImei on API 26 and later and getDeviceId below that; any exception, such as a
     * missing permission, is printed and the empty string is returned.
     */
    public static String getIMEI(Context context) {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = tm.getImei();
            } else {
                imei = tm.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imei;

    }

    /**
     * Only takes effect if called before onStart, which chooses the handler.
     */
    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    /**
     * Returning false leaves the back press to the caller, as PincodeFragment does on its input
     * step.
     */
    @Override
    public boolean backStep() {
        return false;
    }
}
