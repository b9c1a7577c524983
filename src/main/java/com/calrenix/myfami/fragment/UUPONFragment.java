/*
 * Runs a points-redemption flow in stages tracked by step. The stages are a login check, a
 * category list (1), a clause page (2), a web login page (3), and a product list with the member's
 * point balance (4), followed by an exchange. Network calls run on background threads, and their
 * results reach Handlers that build views and call changeView. The category click stores detail,
 * and goStep4Page derives activeCode and total from it. ProdAdapter fills prodDatas, and each
 * product object carries a "size" TextView whose Integer tag is the chosen quantity. The exchange
 * must run in order: stock check, document number, deduction, then order, because deduction stamps
 * NowSent_dataSDF and NowSent_timeSDF and send2FamiServer reuses them.
 */
package com.calrenix.myfami.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.util.ImageFactory;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

public class UUPONFragment extends WebFragment {
    private static final String TAG = "UUPONFragment";

    /**
     * Current stage of the flow. onStart acts only on 1, and backStep sends stages 2, 3 and 4 back
     * to 1.
     */
    private int step = 1;
    /**
     * Product array set by the ProdAdapter constructor. Each item later gains a "size" entry
     * holding its quantity TextView, which the exchange click, exchange and send2FamiServer read.
     */
    private JSONArray prodDatas;
    /**
     * Category object chosen in CatgoryAdapter's click. goStep4Page reads ACTIVITE_CODE from it,
     * so it must be set before step 4 loads.
     */
    private JSONObject detail;
    /**
     * Taken from detail in goStep4Page and sent again by getStock and send2FamiServer, so every
     * call in one exchange carries the same code.
     */
    private String activeCode;
    /**
     * Cleared in the ProdAdapter constructor and given each quantity TextView as item views are
     * built.
     */
    private List<TextView> values = new ArrayList<>();
    /**
     * Point balance from the UUPON_POINT reply, the sum of ZNDK and KIKAN_ZNDK. It is copied into
     * actExgTV's tag, and that tag is what changeTitle checks against.
     */
    private int total;
    /**
     * Used with timeSDF only in deduction to stamp the transaction date and time sent with it.
     */
    private SimpleDateFormat dataSDF = new SimpleDateFormat("yyyyMMdd");
    private SimpleDateFormat timeSDF = new SimpleDateFormat("HHmmss");
    /**
     * Set by deduction and reused by send2FamiServer, so the order reports the same timestamp as
     * the deduction it follows.
     */
    private String NowSent_dataSDF;
    private String NowSent_timeSDF;
    /**
     * actExgTV's tag holds the available points, pinExgTV's tag holds the points selected so far,
     * and surplusTV shows the remainder. changeTitle updates pinExgTV and surplusTV together.
     */
    private TextView actExgTV, pinExgTV, surplusTV;
    private String ticketPromotionSn;
    /**
     * Set true by goStep4Page and reset by onResume. While true, a category click skips the clause
     * and web login pages and goes straight to step 4.
     */
    private boolean isLogined = false;
    /**
     * Groups thousands for the confirm text, e.g. 12345 becomes "12,345".
     */
    private DecimalFormat numFormatter=new DecimalFormat("#,###,###");


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        permissionCode = 211;
        View view = super.initView(inflater, container, savedInstanceState);
        dismissLoading();
        // True only when the VER setting equals "1"; a null or any other value gives false.
        testFlag = "1".equals(AppIniHelper.getValue(getAppid(), "VER"));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        switch(step){
            case 1:
                //check login, then do step 1 flow;
                if(checkNetwork())
                    loginCheck(new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            // A Handler built without a Looper binds to the current thread's
                            // looper, so goStep1Page runs as a separate message on that thread.
                            new Handler(){
                                @Override
                                public void handleMessage(Message msg) {
                                    goStep1Page();
                                }
                            }.sendEmptyMessage(0);
                        }
                    }, new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            myActivity.goToHome();
                            LoginFragment loginFragment = new LoginFragment();
                            myActivity.changeFragment(loginFragment, 0);
                        }
                    });
                break;
        }
    }

    /**
     * Shows the loading view and fetches categories from CATE_QRY on a background thread. On HTTP
     * 200 with STATUS_CODE "0000", the raw reply goes to successHandler, which builds the category
     * list. Any failure shows a message and calls backView.
     */
    private void goStep1Page() {
        // Bound to the looper of the thread calling goStep1Page, so the list view is built there
        // and not on the worker thread.
        final Handler successHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                View view = createSubView(R.layout.fragment_uupon_1);
                ListView lv_category = (ListView) view.findViewById(R.id.uupon_lv_category);
                try {
                    // If the reply lacks DETAIL, the list is left without an adapter but the page
                    // is still shown.
                    JSONArray categories = new JSONObject(msg.obj.toString()).getJSONArray("DETAIL");
                    Util.addListViewSwingRightInAnim(lv_category, new CatgoryAdapter(categories));
                } catch (JSONException e) { }
                changeView(view);
            }
        };
        // The Thread is used only as a Runnable: its run executes on the UI thread and it is never
        // started.
        myActivity.runOnUiThread(new Thread(){
            @Override
            public void run() {
                showLoading();
            }
        });
        new Thread(){
            @Override
            public void run() {
                String url = AppIniHelper.getValue(getAppid(), "CATE_QRY");
                // Requests carry one form field, json_info, holding Base64 of a JSON object with
                // APP_ID and TOKEN. A JSONException leaves params empty, but the request is still
                // sent.
                Map<String, String> params = new HashMap();
                try {
                    Map parameters = new HashMap();
                    parameters.put("APP_ID", getAppid());
                    parameters.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
                    params.put("json_info", Util.string2Base64(Util.bean2JSONStr(parameters)));
                } catch (JSONException e) {
                }
                ResponseBean webContent = Util.getWebContent(2, url, params);

                // Loading is hidden before the result is checked, so it is gone on every path
                // below.
                dismissLoading();

                // Success needs both HTTP 200 and a JSON STATUS_CODE of "0000". A reply that is
                // not valid JSON falls to the catch with the generic network alert.
                if (200 != webContent.getStatusCode()) {
                    showErrorMessage(webContent);
                    myActivity.backView();
                } else {
                    try {
                        JSONObject object = new JSONObject(webContent.getContent());
                        if (!"0000".equals(object.getString("STATUS_CODE"))) {
                            showAlertMsg(object.getString("STATUS_DESC"));
                            myActivity.backView();
                        } else {
                            successHandler.sendMessage(successHandler.obtainMessage(0, webContent.getContent()));
                        }
                    } catch (JSONException e) {
                        showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
                        myActivity.backView();
                    }
                }
            }
        }.start();
    }

    /**
     * Moves to stage 3 and loads the UUPON_LOGIN page in the web view, with "{1}" replaced by the
     * token. close() later chooses between step 4 and going back.
     */
    private void goStep3Page() {
        step = 3;
        // Only spaces are encoded, e.g. a token "ab cd" is inserted as "ab%20cd"; other characters
        // are passed as they are.
        String urlStr = AppIniHelper.getValue(getAppid(), "UUPON_LOGIN").replace("{1}",
                MyFamiDBHelper.getInstance().getToken().replaceAll(" ", "%20"));
        timeoutBack2Home = false;
        View uuponWV = getWebView();
        final WebView webView = (WebView) uuponWV.findViewById(R.id.webView);
        webView.loadUrl(urlStr);
        changeView(uuponWV);

    }

    /**
     * Moves to stage 4. A worker first queries PROD_QRY for the activity's products, then
     * UUPON_POINT for the member's balance; both must succeed. The products and total then go to
     * loadHandler, which builds the product page. Any failure dismisses loading, alerts and calls
     * backStep, which returns to the category page.
     */
    private void goStep4Page() {
        step = 4;
        isLogined = true;
        // Bound to the calling thread's looper. goStep4Page is entered from a click, from close()
        // and from the success dialog, so changeView is still posted explicitly to the UI thread
        // below.
        final Handler loadHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                final View followFrg = createSubView(R.layout.fragment_uupon_2, true);
                actExgTV = (TextView) followFrg.findViewById(R.id.uupon_tv_act_exg);
                // The display is capped, e.g. a total of 1234567 shows "999999", while the tag
                // keeps 1234567 so changeTitle limits by the real balance.
                actExgTV.setText((total > 999999 ? "999999" : total + "") + "");
                actExgTV.setTag(total);
                pinExgTV = (TextView) followFrg.findViewById(R.id.uupon_tv_pin_exg);
                // No points are selected when the page opens; changeTitle adds to or subtracts
                // from this tag.
                pinExgTV.setTag(0);
                surplusTV = (TextView) followFrg.findViewById(R.id.uupon_tv_surplus);
                surplusTV.setText((total <= 999999? total  : "999999") + "");
                surplusTV.setTag(total);

                final ListView lv_list = (ListView) followFrg.findViewById(R.id.uupon_lv_list);
                Util.addListViewSwingRightInAnim(lv_list, new ProdAdapter((JSONArray) msg.obj));
                ImageView iv_exchang = (ImageView) followFrg.findViewById(R.id.uupon_iv_exchang);
                iv_exchang.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Counts the selected quantity across all products. Items whose row was
                        // never built have no "size" entry, so their get throws and the catch
                        // skips them.
                        int tempTotal = 0;
                        for (int i = 0; i < prodDatas.length(); i++) {
                            try {
                                JSONObject jsonObject = (JSONObject) prodDatas.get(i);
                                tempTotal += (Integer) ((TextView) jsonObject.get("size")).getTag();
                            } catch (Exception e) { }
                        }
                        // The limit applies to the total count, e.g. 5 of one item plus 5 of
                        // another gives 10 and is refused, although each item alone is within its
                        // limit of 5.
                        if (tempTotal == 0) {
                            showAlertMsg("請選擇商品!!");
                        } else if (tempTotal > 9) {
                            showAlertMsg("最多只可兌換九項商品!!");
                        } else {
                            exchange();
                        }
                    }
                });

                myActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        changeView(followFrg);
                    }
                });
            }
        };

        showLoading();
        new Thread(){
            @Override
            public void run() {
                String url = AppIniHelper.getValue(getAppid(), "PROD_QRY");
                Map<String, String> params = new HashMap<>();

                try {
                    // If detail has no ACTIVITE_CODE, the JSONException skips building the
                    // parameters and the query is sent with no json_info; activeCode keeps its
                    // previous value.
                    activeCode = detail.getString("ACTIVITE_CODE");

                    Map parameters = new HashMap();
                    parameters.put("APP_ID", getAppid());
                    parameters.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
                    parameters.put("ACTIVE_CODE", activeCode);
                    params.put("json_info", Util.string2Base64(Util.bean2JSONStr(parameters)));
                } catch (JSONException e) {
                }
                ResponseBean webContent = Util.getWebContent(2, url, params);

                if (200 != webContent.getStatusCode()) {
                    dismissLoading();
                    showErrorMessage(webContent);
                    backStep();
                } else {
                    try {
                        JSONObject object = new JSONObject(webContent.getContent());
                        if (!"0000".equals(object.getString("STATUS_CODE"))) {
                            dismissLoading();
                            showAlertMsg(object.getString("STATUS_DESC"));
                            backStep();
                        } else {
                            Map<String, String> params1 = new HashMap();
                            // The balance query is sent as plain form fields rather than
                            // json_info. KAIIN_NO comes from the UUPON_MEMBERNO temp value and
                            // KMT_ID from the NO_STORE setting.
                            params1.put("KAIIN_NO", getTempValue("UUPON_MEMBERNO"));
                            params1.put("TUKA_ID", "01");
                            params1.put("KMT3G_ID", "23060248");
                            params1.put("KMT2G_ID", "23060248");
                            params1.put("KMTG_ID", "23060248");
                            params1.put("KMT_ID", AppIniHelper.getValue(getAppid(), "NO_STORE"));
                            webContent = Util.getWebContent(2, AppIniHelper.getValue(getAppid(), "UUPON_POINT"), params1);
                            if (200 != webContent.getStatusCode()) {
                                dismissLoading();
                                showErrorMessage(webContent);
                                backStep();
                            } else {
                                String resp = webContent.getContent();
                                // This service reports success in the XML field SYORI_STS as
                                // "000", unlike the "0000" STATUS_CODE of the JSON services.
                                if (!"000".equals(Util.getXMLValue(resp, "SYORI_STS"))) {
                                    dismissLoading();
                                    showAlertMsg("點數查詢失敗");
                                    backStep();
                                } else {
                                    // Reset before summing, e.g. ZNDK 120 and KIKAN_ZNDK 30 give
                                    // 150. Both parses share one try, so if ZNDK fails to parse,
                                    // total stays 0; if only KIKAN_ZNDK fails, total is 120.
                                    total = 0;
                                    try {
                                        total += Integer.parseInt(Util.getXMLValue(resp, "ZNDK"));
                                        total += Integer.parseInt(Util.getXMLValue(resp, "KIKAN_ZNDK"));
                                    } catch (Exception e) {
                                    }

                                    JSONArray ticketGroups = object.getJSONArray("DETAIL");
                                    dismissLoading();
                                    // The DETAIL array from the first (product) reply, not the
                                    // points reply, becomes the adapter's data.
                                    loadHandler.sendMessage(loadHandler.obtainMessage(0, ticketGroups));
                                }
                            }
                        }
                    } catch (Exception e) {
                        dismissLoading();
                        showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
                        backStep();
                    }
                }
            }
        }.start();
    }

    /**
     * A worker prices the selection and collects the items needing a stock check, then the UI
     * thread asks for confirmation. On confirmation another worker checks stock (only if needed)
     * and requests a document number. The document number's handler starts a thread that deducts
     * points and then sends the order. A success dialog offers the bill or another exchange.
     */
    private void exchange() {
        showLoading();
        new Thread() {
            @Override
            public void run() {
                final JSONArray querySns = new JSONArray();
                final Map names = new HashMap();
                final Map sizes = new HashMap();
                int tempPoint = 0;
                JSONObject jsonObject;
                for (int i = 0; i < prodDatas.length(); i++) {
                    try {
                        jsonObject = (JSONObject) prodDatas.get(i);
                        // Items without a "size" entry, meaning their row was never built, count
                        // as quantity 0.
                        int tmp = jsonObject.has("size") ? (Integer) ((TextView) jsonObject.get("size")).getTag() : 0;
                        if (tmp > 0) {
                            //if qty for query and size to check is ok, else skip.
                            if("1".equals(jsonObject.getString("IS_SHOWQTY"))){
                                JSONObject temp = new JSONObject();
                                temp.put("TICKET_BONUS_SN", jsonObject.getString("TICKET_BONUS_SN"));
                                querySns.put(temp);
                                names.put(jsonObject.getString("TICKET_BONUS_SN"),jsonObject.getString("NAME"));
                                sizes.put(jsonObject.getString("TICKET_BONUS_SN"),tmp);
                            }
                            // Every chosen item counts toward the price, stock-checked or not,
                            // e.g. 2 at 300 points plus 1 at 150 gives 750.
                            tempPoint += tmp * jsonObject.getInt("POINT");
                        }
                    } catch (Exception e) {
                        // A failure on any item aborts the whole exchange before the confirm
                        // dialog appears.
                        dismissLoading();
                        showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
                        return;
                    }
                }
                final int deductionPoint = tempPoint;

                myActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        // Runs only when the confirm button is pressed; the cancel button is given
                        // no handler.
                        Handler counfirmHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {

                                showLoading();
                                //stock check only when some items need a quantity check.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // With no stock-checked items, the stock query is skipped
                                        // and the flow goes straight to the document number.
                                        if(querySns.length()>0) {
                                            StringBuilder tempMsg = new StringBuilder("");
                                            ResponseBean bean = getStock(activeCode, querySns);

                                            if(bean.getStatusCode() != 200){
                                                dismissLoading();
                                                showErrorMessage(bean);
                                                return;
                                            }
                                            try {
                                                JSONObject object = new JSONObject(bean.getContent());

                                                if(!"0000".equals(object.getString("STATUS_CODE"))){
                                                    dismissLoading();
                                                    showAlertMsg(object.getString("STATUS_DESC"));
                                                    return;
                                                }

                                                JSONArray results = object.getJSONArray("DETAIL");
                                                for (int i = 0; i < results.length(); i++) {
                                                    JSONObject object1 = results.getJSONObject(i);

                                                    // Available stock is QUANTITY minus SURPLUS, e.g. 10
                                                    // - 8 = 2, so a request for 3 fails. A returned SN
                                                    // missing from sizes makes the unboxing throw and
                                                    // lands in the generic error catch.
                                                    if(object1.getInt("QUANTITY") - object1.getInt("SURPLUS")
                                                            < (Integer)sizes.get(object1.getString("TICKET_BONUS_SN"))){
                                                        tempMsg.append("商品名稱:");
                                                        tempMsg.append((String)names.get(object1.getString("TICKET_BONUS_SN")));
                                                        tempMsg.append(",商品庫存不足!!");
                                                        // Stops at the first short item, so only that item
                                                        // is named in the alert.
                                                        break;
                                                    }
                                                }
                                                if(tempMsg.length()>0){
                                                    dismissLoading();
                                                    showAlertMsg(tempMsg.toString());
                                                    return;
                                                }
                                            }catch (Exception e){
                                                dismissLoading();
                                                showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
                                                return;
                                            }
                                        }

                                        // Bound to the main looper, so the document number arrives
                                        // on the UI thread, and the network work then moves to its
                                        // own thread.
                                        genDenpyoNo(new Handler(Looper.getMainLooper()){
                                            @Override
                                            public void handleMessage(Message msg) {
                                                String denpyoNo = msg.obj.toString();
                                                // the deduction and the order go to the network, off the UI thread
                                                new Thread(() -> {
                                                // Must run before send2FamiServer because it sets
                                                // the timestamps the order reuses.
                                                ResponseBean bean = deduction(denpyoNo, deductionPoint);
                                                if(bean.getStatusCode() != 200){
                                                    showErrorMessage(bean);
                                                    dismissLoading();
                                                    return;
                                                }
                                                String result = bean.getContent();
                                                if(!"000".equals(Util.getXMLValue(result,"SYORI_STS"))) {
                                                    showAlertMsg("兌點操作異常，請重新操作");
                                                    dismissLoading();
                                                    return;
                                                }
                                                // The order is built from the deduction's XML reply,
                                                // so its fields reflect what the points service
                                                // reported.
                                                bean = send2FamiServer(activeCode, denpyoNo, result);
                                                // Loading is hidden once both calls have returned,
                                                // before the order's result is examined.
                                                dismissLoading();

                                                if(bean.getStatusCode() != 200){
                                                    showErrorMessage(bean);
                                                    return;
                                                }
                                                try {
                                                    JSONObject object = new JSONObject(bean.getContent());
                                                    if("0000".equals(Util.getJSONValue(object,"STATUS_CODE"))){
                                                        myActivity.runOnUiThread(new Thread(){
                                                            @Override
                                                            public void run() {
                                                                // The first button opens the bill. The second reruns
                                                                // goStep4Page, which reloads products and the new
                                                                // balance and starts every quantity at 0 again.
                                                                Util.showConfirmDialog(myActivity, "注意", "兌換成功!", "查看便利帳單",
                                                                        new Handler(){
                                                                            @Override
                                                                            public void handleMessage(Message msg) {
                                                                                myActivity.goToBill();

                                                                            }
                                                                        }, "繼續兌換", new Handler(){
                                                                            @Override
                                                                            public void handleMessage(Message msg) {
                                                                                goStep4Page();
                                                                            }
                                                                        });
                                                            }
                                                        });
                                                    } else {
                                                        showAlertMsg(Util.getJSONValue(object,"STATUS_DESC")
                                                                +"("+Util.getJSONValue(object,"STATUS_CODE")+")");
                                                    }
                                                }catch (Exception e){
                                                    showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
                                                }
                                                }).start();
                                            }
                                        });

                                    }
                                }.start();
                            }
                        };
                        // Shows the points to deduct with thousands grouped, e.g. 1500 appears as
                        // "1,500".
                        Util.showConfirmDialog(myActivity, "注意",
                                "將進行"+numFormatter.format(deductionPoint)+"點的扣點，是否確認?", "確定", counfirmHandler,
                                "取消", null);
                    }
                });
            }
        }.start();
    }

    /**
     * Builds the order and returns the raw response without checking it. DETAIL lists each chosen
     * item with its EAN13, TICKET_BONUS_SN, TICKET_SN, PRICE and QTY. The other fields are copied
     * from the deduction's XML reply or are fixed codes, and the transaction date and time come
     * from deduction.
     */
    private ResponseBean send2FamiServer(String activeCode, String denpyoNo, String result) {

        String url = AppIniHelper.getValue(getAppid(), "FAMI_ORDER");
        Map<String, String> params = new HashMap<>();
        try {
            JSONArray pady = new JSONArray();
            JSONObject jsonObject;
            for (int i = 0; i < prodDatas.length(); i++) {
                try {
                    jsonObject = (JSONObject) prodDatas.get(i);
                    // Items whose row was never built have no "size", and the resulting exception
                    // is swallowed, so they are left out. An item missing any of the copied keys
                    // is skipped the same way.
                    if (jsonObject.get("size") == null) {
                        continue;
                    }
                    int tmp = (Integer) ((TextView) jsonObject.get("size")).getTag();
                    if (tmp > 0) {
                        JSONObject temp = new JSONObject();
                        temp.put("EAN13", jsonObject.getString("EAN13"));
                        temp.put("TICKET_BONUS_SN", jsonObject.getString("TICKET_BONUS_SN"));
                        temp.put("TICKET_SN", jsonObject.getString("TICKET_SN"));
                        temp.put("PRICE", jsonObject.getString("PRICE"));
                        temp.put("QTY", tmp);
                        pady.put(temp);
                    }
                } catch (Exception e) {
                }
            }

            Map parameters = new HashMap();
            parameters.put("APP_ID", getAppid());
            parameters.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
            parameters.put("ACTIVE_CODE", activeCode);
            parameters.put("DENPYO_NO", denpyoNo);
            // This is the sum of ZNDK and KIKAN_ZNDK from the deduction reply. A value that cannot
            // be parsed is left out of the sum.
            int zndk = 0;
            try {
                zndk += Integer.parseInt(Util.getXMLValue(result, "ZNDK"));
            } catch (NumberFormatException e) {
            }
            try {
                zndk += Integer.parseInt(Util.getXMLValue(result, "KIKAN_ZNDK"));
            } catch (NumberFormatException e) {
            }
            parameters.put("ZNDK", zndk);
            parameters.put("KMT_ID", AppIniHelper.getValue(getAppid(), "NO_STORE"));
            parameters.put("URIAGE_NO", Util.getXMLValue(result, "URIAGE_NO"));
            parameters.put("JIYU_CD", "10");
            parameters.put("JIYU_DET_CD", "9999");
            parameters.put("SYOSAI_CD", Util.getXMLValue(result, "SYOSAI_CD"));
            parameters.put("CARD_SBT", Util.getXMLValue(result, "CARD_SBT"));
            parameters.put("RIYO_PT", Util.getXMLValue(result, "RIYO_PT"));
            parameters.put("KIKAN_RIYO_PT", Util.getXMLValue(result, "KIKAN_RIYO_PT"));
            parameters.put("ERR_KOMOKU_MEI", Util.getXMLValue(result, "ERR_KOMOKU_MEI"));
            parameters.put("KAIIN_NO", getTempValue("UUPON_MEMBERNO"));
            parameters.put("CARD_NO", Util.getXMLValue(result, "CARD_NO"));
            parameters.put("SYORI_STS", Util.getXMLValue(result, "SYORI_STS"));
            parameters.put("DETAIL", pady);
            parameters.put("TORIHIKI_BI", NowSent_dataSDF);
            parameters.put("TORIHIKI_TIME", NowSent_timeSDF);
            // A JSONException while building leaves params empty, and the request is still sent.
            params.put("json_info", Util.string2Base64(Util.bean2JSONStr(parameters)));
        } catch (JSONException e) {
        }

        ResponseBean webContent = Util.getWebContent(2, url, params);
        return webContent;

    }

    /**
     * Sends the list of {TICKET_BONUS_SN} objects with STOCK_FLAG 1 and returns the raw reply. The
     * caller checks the HTTP status, STATUS_CODE and each item's QUANTITY and SURPLUS.
     */
    private ResponseBean getStock(String activeCode, JSONArray jsonArray) {
        String url = AppIniHelper.getValue(getAppid(), "PROD_STOCK");
        Map<String, String> params = new HashMap<>();
        try {
            Map parameters = new HashMap();
            parameters.put("APP_ID", getAppid());
            parameters.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
            parameters.put("ACTIVE_CODE", activeCode);
            parameters.put("STOCK_FLAG", 1);
            parameters.put("DETAIL", jsonArray);
            params.put("json_info", Util.string2Base64(Util.bean2JSONStr(parameters)));
        } catch (JSONException e) {
        }
        ResponseBean webContent = Util.getWebContent(2, url, params);
        return webContent;
    }

    /**
     * Deducts tempTotal points from the member via UUPON_EXCH, sent as plain form fields, and
     * returns the raw XML reply; the caller checks SYORI_STS. It stores the transaction date and
     * time in the NowSent fields first.
     */
    private ResponseBean deduction(String denpyoNo, int tempTotal) {
        // Date and time are formatted from two separate Date objects and kept in fields, so
        // send2FamiServer can report the same values.
        NowSent_dataSDF = dataSDF.format(new Date());
        NowSent_timeSDF = timeSDF.format(new Date());
        Map<String, String> params = new HashMap();
        params.put("KAIIN_NO", getTempValue("UUPON_MEMBERNO"));
        params.put("TUKA_ID", "01");
        params.put("KMT3G_ID", "23060248");
        params.put("KMT2G_ID", "23060248");
        params.put("KMTG_ID", "23060248");
        params.put("KMT_ID", AppIniHelper.getValue(getAppid(), "NO_STORE"));
        params.put("CARD_SBT", "01");
        params.put("TERM_NO", "31");
        params.put("DENPYO_NO", denpyoNo);
        params.put("TORIHIKI_BI", NowSent_dataSDF);
        params.put("TORIHIKI_TIME", NowSent_timeSDF);
        // Points are sent as a decimal string, e.g. 750 becomes "750".
        params.put("RIYO_PT", tempTotal + "");
        params.put("JIYU_CD", "10");
        params.put("JIYU_DET_CD", "0010");

        ResponseBean webContent = Util.getWebContent(2, AppIniHelper.getValue(getAppid(), "UUPON_EXCH"), params);

        return webContent;
    }



    /**
     * Requests a document number from FAMI_GETNO and passes its DENPYO_NO string to
     * successHandler. On any failure it dismisses loading and alerts without calling the handler,
     * so the exchange stops there.
     */
    private void genDenpyoNo(final Handler successHandler) {
        showLoading();
        new Thread(){
            @Override
            public void run() {
                try {
                    String url = AppIniHelper.getValue(getAppid(), "FAMI_GETNO");
                    Map<String, String> params = new HashMap();
                    Map parameters = new HashMap();
                    parameters.put("APP_ID", getAppid());
                    parameters.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
                    params.put("json_info", Util.string2Base64(Util.bean2JSONStr(parameters)));
                    ResponseBean webContent = Util.getWebContent(2, url, params);
                    if(webContent.getStatusCode()!=200){
                        dismissLoading();
                        showErrorMessage(webContent);
                        return;
                    }
                    JSONObject object = new JSONObject(webContent.getContent());

                    if (!"0000".equals(object.getString("STATUS_CODE"))) {
                        dismissLoading();
                        showAlertMsg(object.getString("STATUS_DESC"));
                    } else {
                        successHandler.sendMessage(successHandler.obtainMessage(0, object.getString("DENPYO_NO")));
                    }
                } catch (Exception e) {
                    dismissLoading();
                    showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
                    return;
                }
            }
        }.start();
    }


    @Override
    public boolean backStep() {
        // step-- is a post-decrement, so the switch sees the stage before the decrement. From
        // stages 2, 3 and 4 the step is then set back to 1; from 1 it is left at 0 as the fragment
        // is left.
        switch (step--) {
            case 3:
            case 2:
            case 4:
                step=1;
                myActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the category page stored under its layout id in the inherited
                        // views collection, rather than reloading it.
                        changeView(views.get(R.layout.fragment_uupon_1));
                    }
                });
                break;
            case 1:
                // At stage 1, or any other value, backing out leaves the fragment through the
                // activity.
                myActivity.backView();
                break;

            default:
                myActivity.backView();
                break;

        }
        // Always reports the back press as handled.
        return true;
    }


    @Override
    public void close() {
        String tempMsg = getTempValue("UUPON_ERR_MSG");
        if(tempMsg!=null&&!tempMsg.isEmpty()){
            showAlertMsg(tempMsg);
            backStep();
        }else {
            goStep4Page();
        }
    }

    /**
     * Lays out three categories per row, using the three image, title and container ids in order
     * for cells 0 to 2.
     */
    class CatgoryAdapter extends BaseAdapter {
        JSONArray categories;
        private int[] images = {R.id.prepaid_iv_type01, R.id.prepaid_iv_type02, R.id.prepaid_iv_type03};
        private int[] titles = {R.id.prepaid_tv_type01, R.id.prepaid_tv_type02, R.id.prepaid_tv_type03};
        private int[] items = {R.id.prepaid_ll_type01, R.id.prepaid_ll_type02, R.id.prepaid_ll_type03};

        public CatgoryAdapter(JSONArray categories) {
            this.categories = categories;
        }

        @Override
        public int getCount() {
            // Rounds up to whole rows, e.g. 7 categories give 2 + 1 = 3 rows, 6 give 2, and 0 give
            // 0.
            int count = categories.length() / 3;
            return categories.length() % 3 > 0 ? count + 1 : count;
        }

        @Override
        public Object getItem(int i) { return null; }

        @Override
        public long getItemId(int i) { return i; }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call; the recycled view passed in is not reused.
            View convertView = LayoutInflater.from(myActivity).inflate(R.layout.prepaid_list_type_item
                    , null);
            for (int i = 0; i < 3; i++) {

                // Row 2, cell 1 maps to category 7. The loop stops past the last category, so the
                // last row may have empty cells.
                int index = position * 3 + i;
                if(index >= categories.length())break;
                try {
                    final JSONObject jsonObj = (JSONObject) categories.get(index);
                    final TextView title = (TextView) convertView.findViewById(titles[i]);
                    final ImageView image = (ImageView) convertView.findViewById(images[i]);
                    LinearLayout item = (LinearLayout) convertView.findViewById(items[i]);

                    // The title is set only when the image load message arrives, so a category
                    // whose picture never loads shows no title.
                    ImageFactory.getInstance().loadUrlPic(jsonObj.getString("ACTIVITE_PIC"), new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                title.setText(jsonObj.getString("ACTIVITE_NAME"));

                                image.setVisibility(View.VISIBLE);
                                image.setImageBitmap((Bitmap) msg.obj);
                                image.invalidate();
                            } catch (Exception e) {
                                Logger.log(Log.ERROR, TAG, "load pic fail, exception => ", e.toString());
                            }
                        }
                    });

                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A category inside a blocked period only shows effectiveCheck's
                            // message. Otherwise it is stored in detail. Before login the clause
                            // page is shown and its success runs goStep3Page; after login the
                            // product page opens directly.
                            if (effectiveCheck(jsonObj)) {
                                detail = jsonObj;
                                Handler successHandler = new Handler(){
                                    @Override
                                    public void handleMessage(Message msg) {
                                        goStep3Page();
                                    }
                                };
                                if(!isLogined) {
                                    step = 2;
                                    //show clause and check terms.
                                    View uuponWV = getClauseViewByUrl(AppIniHelper.getValue(getAppid(), "UUPON_RULE"), successHandler);
                                    changeView(uuponWV);
                                }else{
                                    goStep4Page();
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, "catch exception => " + e.toString());
                }
            }
            return convertView;
        }
    }

    /**
     * Returns false, after showing the activity's message, when the current time falls in a
     * blocked window; otherwise returns true. Any exception in either check, such as a missing
     * field or a bad number, skips that check, so incomplete data allows entry.
     */
    private boolean effectiveCheck(JSONObject detail) {
        //活動期間
        try {
            // Dashes are removed from the date and the time section is appended, forming a
            // yyyyMMddHHmm number that compares in order with the current time.
            long beg = Long.parseLong(detail.getString("D_BEG_DATE").replaceAll("-", "") + detail.getString("D_BEG_SECT"));
            long end = Long.parseLong(detail.getString("D_END_DATE").replaceAll("-", "") + detail.getString("D_END_SECT"));
            long now = Long.parseLong(Util.getTime("yyyyMMddHHmm"));
            if (now >= beg && now <= end) {
                showAlertMsg(detail.getString("D_MSG"));
                return false;
            }
        }catch (Exception e){}
        //活動時段
        try {
            long beg = Long.parseLong(detail.getString("BEG_DATE").replaceAll("-", ""));
            long end = Long.parseLong(detail.getString("END_DATE").replaceAll("-", ""));
            boolean flag=false;
            if("Y".equals(detail.getString("BEG_SECT_FLAG"))){
                // This moves the end date one calendar day later, so the date range runs one day
                // longer and covers the part of the last window that falls after midnight.
                SimpleDateFormat endSDF = new SimpleDateFormat("yyyyMMdd");
                Calendar endCal = Calendar.getInstance();
                endCal.setTime(endSDF.parse(String.valueOf(end)));
                endCal.add(Calendar.DATE, 1);
                end = Long.parseLong(endSDF.format(endCal.getTime()));
                flag=true;//跨日
            }
            // The time-of-day window is tested only on days inside the date range. Outside it,
            // entry is allowed.
            long now = Long.parseLong(Util.getTime("yyyyMMdd"));
            if (now >= beg && now <= end) {//特定日期範圍內,特定時間區間才檢查, otherwise return true.
                int nowMin = Integer.parseInt(Util.getTime("HHmm"));
                int begMin = Integer.parseInt(detail.getString("BEG_SECT"));
                int endMin = Integer.parseInt(detail.getString("END_SECT"));
                // Without the flag, the window is inclusive on both ends, e.g. 1000 to 1400 blocks
                // 1200. With the flag it wraps midnight, e.g. 2200 to 0600 blocks 2330 and 0500
                // but allows 1200.
                if((!flag&&nowMin >= begMin && nowMin <= endMin)||(flag&&(nowMin >= begMin||nowMin <=endMin))){
                    showAlertMsg(detail.getString("MSG"));
                    return false;
                }
            }
        }catch (Exception e){}
        return true;
    }

    /**
     * Its constructor replaces the fragment's prodDatas and clears values, so building a new
     * adapter resets the whole selection.
     */
    class ProdAdapter extends BaseAdapter {
        /**
         * Row views in the order they were first built; getView returns a stored one when the
         * index is already within the list.
         */
        private List<View> views = new LinkedList<>();

        public ProdAdapter(JSONArray array) {
            prodDatas = array;
            values.clear();
        }

        @Override
        public int getCount() {
            try {
                return prodDatas.length();
            } catch (Exception e) {
                Log.e(TAG, "get detail fail, exception => " + e.toString());
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {return null;}

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View itemLayout, final ViewGroup viewGroup) {
            if (views.size() > i)//reuse item views already created.
                return views.get(i);

            itemLayout = LayoutInflater.from(myActivity).inflate(R.layout.uupon_list_item, null);
            views.add(itemLayout);
            try {
                final JSONObject jsonObject = prodDatas.getJSONObject(i);
                final ImageView image = (ImageView) itemLayout.findViewById(R.id.uupon_iv_image);
                ImageFactory.getInstance().loadUrlPic(jsonObject.getString("PROD_PIC"), new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            image.setVisibility(View.VISIBLE);
                            image.setImageBitmap((Bitmap) msg.obj);
                            image.invalidate();
                        } catch (Exception e) {
                            Logger.log(Log.ERROR, TAG, "load pic fail, exception => ", e.toString());
                        }
                    }
                });

                ((TextView) itemLayout.findViewById(R.id.uupon_tv_detail_1)).setText(jsonObject.getString("NAME"));
                ((TextView) itemLayout.findViewById(R.id.uupon_tv_detail_2)).setText(jsonObject.getString("POINT") + "點");

                if("2".equals(jsonObject.getString("BONUS_FLAG"))){
                    TextView price = (TextView) itemLayout.findViewById(R.id.uupon_tv_detail_3);
                    price.setText("可折抵："+jsonObject.getString("PAY_PRICE")+"元");
                    price.setVisibility(View.VISIBLE);
                }
                // The remaining stock may come out negative; it is shown as 0, but the raw number
                // is the limit for the plus button.
                final int stockSize = jsonObject.getInt("QUANTITY") - jsonObject.getInt("SURPLUS");
                final boolean showQty = "1".equals(jsonObject.getString("IS_SHOWQTY"));
                // The quantity line is filled and shown only for items with IS_SHOWQTY "1".
                if(showQty)
                try{
                    TextView qtyTV = (TextView) itemLayout.findViewById(R.id.uupon_tv_detail_4);
                    qtyTV.setText("存量："+(stockSize>0?stockSize:0)+"個");
                    qtyTV.setVisibility(View.VISIBLE);
                    qtyTV.setTag(stockSize);
                } catch (Exception e) { }

                final TextView sizeTV = (TextView) itemLayout.findViewById(R.id.uupon_tv_size);
                // The quantity TextView is stored inside the product's JSON object. This is how
                // the exchange click, exchange and send2FamiServer find the chosen quantity later.
                jsonObject.put("size", sizeTV);
                values.add(sizeTV);
                // Every item starts at quantity 0.
                sizeTV.setTag(0);
                ImageView dropBtn = (ImageView) itemLayout.findViewById(R.id.uupon_iv_minus);
                dropBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        myActivity.runOnUiThread(new Thread(){
                            @Override
                            public void run() {
                                //for drop
                                int tmp = (Integer) sizeTV.getTag();
                                --tmp;
                                // A quantity already at 0 is left alone. Otherwise the item's
                                // POINT is subtracted from the selected points, and the tag drops
                                // even if changeTitle refuses.
                                if (tmp >= 0) {
                                    sizeTV.setTag(tmp);
                                    sizeTV.setText(tmp + "");
                                    changeTitle(Integer.parseInt(Util.getJSONValue(jsonObject,"POINT"))*-1);
                                }
                            }
                        });
                    }

                });
                ImageView addBtn = (ImageView) itemLayout.findViewById(R.id.uupon_iv_plus);
                addBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        myActivity.runOnUiThread(new Thread(){
                            @Override
                            public void run() {
                                //for add
                                int tmp = (Integer) sizeTV.getTag();
                                ++tmp;
                                // Checks run in order: at most 5 per item, then the remaining
                                // stock for stock-checked items, then the point balance. The
                                // quantity is raised only when changeTitle accepts the extra
                                // points.
                                if (tmp > 5) {
                                    showAlertMsg("最多只可兌換五項商品!!");
                                } else if(showQty&&tmp>stockSize){
                                    showAlertMsg("商品庫存不足!!");
                                }else if (changeTitle(Integer.parseInt(Util.getJSONValue(jsonObject, "POINT")))) {
                                    sizeTV.setTag(tmp);
                                    sizeTV.setText(tmp + "");
                                } else {
                                    showAlertMsg("超過可兌換點數!!");
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "get prod data fail, exception => " + e.toString());
            }
            return itemLayout;
        }
    }

    /**
     * Adds value to the selected points and accepts it only when the result stays between 0 and
     * the available points in actExgTV's tag (the local total, not the field). It updates the
     * selected and remaining displays, capped at "999999". For example, with 1000 available and
     * 600 selected, +300 gives 900 with 100 left, while +500 is refused.
     */
    private boolean changeTitle(int value) {

        int tmp;
        int total = (Integer) actExgTV.getTag();
        tmp = (Integer) pinExgTV.getTag() + value;

        //selected points must stay between 0 and the available points.
        if (total < tmp || tmp < 0) return false;

        pinExgTV.setTag(tmp);
        pinExgTV.setText((tmp > 999999 ? "999999" : tmp + "") + "");
        int surplus = total - tmp;
        surplusTV.setText((surplus <= 999999 ? surplus : "999999") + "");

        return true;
    }

    @Override
    public void onResume() {
        // Cleared before the superclass resumes, so after any resume a category click goes through
        // the clause and web login pages again.
        isLogined = false;
        super.onResume();
    }
}
