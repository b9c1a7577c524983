/*
 * Pays by a 14-character pin code across two screens that share the step field. After the network
 * and login checks, onStart asks for camera permission, then shows the terms view or step 1, where
 * the code is typed or scanned as a Code 39 barcode. Searching starts initStep2. It posts the code
 * to the FAMI_ORDER URL on a background thread and, when the status is S, lists the first DETAIL
 * entry on step 2. The continue button and backStep rebuild step 1, and the bill button leaves for
 * the bill page.
 */
package com.calrenix.myfami.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.util.ClauseHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

/**
 * <p>
 *     Pin碼繳費 Fragment
 * </p>
 *
 */
public class PincodeFragment extends BasicFragment {
    private static final String TAG = "PincodeFragment";
    /**
     * 1 while the input screen is shown and 2 once a search starts. It is set to 2 before the
     * request, so a back press during loading or after a failed request also rebuilds step 1.
     */
    private int step = 1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.initView(inflater, container, savedInstanceState);
        // testFlag, held by BasicFragment, is true only when the VER setting is exactly "1".
        testFlag = "1".equals(AppIniHelper.getValue(getAppid(), "VER"));
        return view;

    }

    /**
     * 初始化第一层画面
     */
    private View initStep1() {
        View subView = this.createSubView(R.layout.fragment_pincode_1);
        subView.findViewById(R.id.pincode_ib_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time. Spaces count toward the 14 characters, and a valid code is
                // upper-cased, so "ab12cd34ef56gh" is sent as "AB12CD34EF56GH".
                String pincode = ((EditText) subView.findViewById(R.id.pincode_et_code)).getText().toString();
                if (pincode.isEmpty()) {
                    showAlertMsg("[代碼繳費序號]尚未填寫!!");
                } else if (pincode.length() != 14) {
                    showAlertMsg("輸入代碼繳費序號錯誤!!");
                } else {
                    initStep2(pincode.toUpperCase());
                }
            }
        });
        subView.findViewById(R.id.pincode_ib_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan result comes back through onActivityResult, which writes it into
                // pincode_et_code without the length check done here.
                scanQRCode("CODE_39", "");
            }
        });

        return subView;
    }

    /**
     * 初始化第二层画面
     * @param pinCode 条码编号
     */
    private void initStep2(final String pinCode) {
        // Keyboard, step and loading indicator are all set on the UI thread before the network
        // thread starts.
        this.hideInputFrom();
        this.step = 2;
        this.showLoading();

        @SuppressLint("HandlerLeak") Handler sucessHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The worker thread calls handleMessage directly instead of posting the message,
                // so this body runs off the UI thread. Only the final changeView is moved to the
                // UI thread.
                final View subView = createSubView(R.layout.fragment_pincode_2);
                subView.findViewById(R.id.pincode_ib_bill).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myActivity.goToBill();
                    }
                });
                subView.findViewById(R.id.pincode_ib_continue).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        step = 1;
                        changeView(initStep1());
                    }
                });
                try {
                    // The response text is parsed again here; a missing DETAIL array or field
                    // throws, and the catch below shows a generic message.
                    JSONObject ret = new JSONObject(msg.obj.toString());
                    List<Map<String, String>> detailArray = new LinkedList<Map<String, String>>();
                    JSONArray array = ret.getJSONArray("DETAIL");
                    List<Map<String, String>> list = new LinkedList<Map<String, String>>();
                    // Only the first DETAIL entry is shown. An empty array leaves the list empty,
                    // so step 2 shows no rows.
                    if (array.length() > 0) {
                        JSONObject pay = array.getJSONObject(0);
                        // Each row is a map with the label under value1 and the response field
                        // under value2. getString throws if a key is absent.
                        list.add(new HashMap<String, String>() {{
                            put("value1", "繳費廠商");
                            put("value2", pay.getString("PAY_COMP"));
                        }});
                        list.add(new HashMap<String, String>() {{
                            put("value1", "繳費類別");
                            put("value2", pay.getString("PAY_TYPE"));
                        }});
                        list.add(new HashMap<String, String>() {{
                            put("value1", "訂單編號");
                            put("value2", pay.getString("ORDER_NO"));
                        }});
                        list.add(new HashMap<String, String>() {{
                            put("value1", "商品名稱");
                            put("value2", pay.getString("PRD_DESC"));
                        }});
                        list.add(new HashMap<String, String>() {{
                            put("value1", "繳費金額");
                            put("value2", pay.getString("ACCOUNT"));
                        }});
                        list.add(new HashMap<String, String>() {{
                            put("value1", "手續費");
                            put("value2", pay.getString("FEE"));
                        }});

                        // DESC1 is always kept, and DESC2 to DESC4 are added on new lines only
                        // when non-empty, e.g. "A", "", "B", "" gives "A\nB".
                        StringBuilder sb = new StringBuilder(pay.getString("DESC1"));
                        String desc = pay.getString("DESC2");
                        if (!desc.isEmpty()) {
                            sb.append("\n").append(desc);
                        }
                        desc = pay.getString("DESC3");
                        if (!desc.isEmpty()) {
                            sb.append("\n").append(desc);
                        }
                        desc = pay.getString("DESC4");
                        if (!desc.isEmpty()) {
                            sb.append("\n").append(desc);
                        }
                        list.add(new HashMap<String, String>() {{
                            put("value1", "備註說明");
                            put("value2", sb.toString());
                        }});
                    }
                    // SimpleAdapter binds value1 and value2 to the value_1 and value_2 views of
                    // each row.
                    SimpleAdapter adapter = new SimpleAdapter(myActivity, list, R.layout.two_string_list_item,
                            new String[]{"value1", "value2"},
                            new int[]{R.id.value_1, R.id.value_2});
                    ListView lv = subView.findViewById(R.id.pincode_lv_detail);
                    Util.addListViewSwingRightInAnim(lv, adapter);
                    // The Thread is used only as a Runnable and is never started; its run executes
                    // on the UI thread.
                    myActivity.runOnUiThread(new Thread() {
                        @Override
                        public void run() {
                            changeView(subView);
                        }
                    });
                } catch (Exception e) {
                    showAlertMsg("執行異常，請稍候重試");
                }
            }
        };

        new Thread() {
            @Override
            public void run() {
                // Request body with fixed APP_ID P0041 and MMK_ID KK1, plus the token and the pin
                // code. It is serialized to JSON, Base64-encoded and sent as json_info.
                Map<String, Object> tmpMap = new HashMap<>();
                tmpMap.put("APP_ID", "P0041");
                tmpMap.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
                tmpMap.put("MMK_ID", "KK1");
                tmpMap.put("KEY1", pinCode);

                String url = AppIniHelper.getValue(getAppid(), "FAMI_ORDER");
                Map<String, String> params = new HashMap<>();
                try {
                    // If serialization fails, json_info is missing but the request is still sent.
                    params.put("json_info", Util.string2Base64(Util.bean2JSONStr(tmpMap)));
                } catch (JSONException e) {
                    Log.e(TAG, "parse bean 2 jsonStr fail, exception => " + e.toString());
                }
                ResponseBean responseBean = Util.getWebContent(2, url, params);
                // Dismissed before the result is checked, so the indicator closes on every outcome
                // that reaches this line.
                dismissLoading();
                try {
                    // Non-200 goes to showErrorMessage. A 200 with status S reaches the handler,
                    // any other status shows STATUS_DESC, and an unparsable body shows the generic
                    // message.
                    if (responseBean.getStatusCode() == 200) {
                        JSONObject ret = new JSONObject(responseBean.getContent());
                        if ("S".equals(ret.getString("STATUS"))) {
                            sucessHandler.handleMessage(sucessHandler.obtainMessage(0, responseBean.getContent()));
                        } else { // 操作失败
                            showAlertMsg(ret.getString("STATUS_DESC"));
                        }
                    } else { // 网络错误
                        showErrorMessage(responseBean);
                    }
                } catch (Exception e) {
                    showAlertMsg("執行異常，請重新操作！");
                }
            }
        }.start();

    }

    @Override
    @SuppressLint("HandlerLeak")
    public void onStart() {
        if (checkNetwork()) {
            // goLoginHandler, held by BasicFragment, is passed as the login failure handler.
            loginCheck(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // 检查相机权限
                    boolean isOpenPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                    if (!isOpenPermission) { // 未授予相机权限时请求权限
                        // Request code 213. This branch changes no view, so the page stays as it
                        // was.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 213);
                    } else {
                        @SuppressLint("HandlerLeak") Handler openHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                changeView(initStep1());
                                super.handleMessage(msg);
                            }
                        };
                        // checkPass decides whether the terms screen is skipped. Otherwise
                        // openHandler moves to step 1 when the clause view calls it.
                        boolean f = ClauseHelper.checkPass(getAppid());
                         changeView(f ? initStep1() : getClauseView("P0041_clause", openHandler, R.layout.fragment_clause_2));
                    }

                }
            }
                    , goLoginHandler);
        }
        // Called whether or not the network check passed.
        super.onStart();

    }

    @Override
    public boolean backStep() {
        // From the result screen, back returns to the input screen; from the input screen the
        // page is left.
        if (this.step == 2) {
            this.step = 1;
            // initStep1 builds the input view again and registers its search and scan listeners
            // anew.
            this.changeView(initStep1());
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 判断是否为扫描回调
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // parseActivityResult gives null for results that are not scans, and those go to super. A
        // cancelled scan has null contents and changes nothing.
        if (result != null) {
            // 处理扫描
            if (result.getContents() != null) {
                String codeContent = result.getContents(); //条码内容
                if (!Util.isBlank(codeContent)) {
                    // The lookup returns null when the step 1 input is not in the current view,
                    // such as on step 2, and the scanned code is then dropped.
                    View v = getView().findViewById(R.id.pincode_et_code);
                    if (v != null) {
                        ((EditText) v).setText(codeContent);
                    }
                }
            }
        } else{
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


}
