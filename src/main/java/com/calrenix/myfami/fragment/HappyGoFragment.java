/*
 * Runs a card point lookup as a short flow of sub-views tracked by step: an optional ad pager (1),
 * a card number and ID entry form (2), and a result page (3). onCreateView schedules queryAD,
 * which fetches the ad list on a background thread and hands the raw reply to a main-thread
 * Handler that chooses view 1 or view 2. On view 2 the input is checked, saved to history and sent
 * by queryPoint, whose reply fills view 3. backStep walks the steps backwards, and
 * onActivityResult writes a scanned code into the card number field.
 */
package com.calrenix.myfami.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.ui.FEditText;
import com.calrenix.myfami.ui.FImageButton;
import com.calrenix.myfami.util.ImageFactory;
import com.calrenix.myfami.util.OrderMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

public class HappyGoFragment extends BasicFragment {

    private static final String TAG = "HappyGoFragment";
    private static final String ACT_KEY = "ACT_QRY";
    private static final String POINT_KEY = "POINT_QRY";

    /**
     * Parses the 14-digit MODIFY_DATETIME value; the two output formats rebuild it as a year
     * number followed by "/MM/dd".
     */
    private static final SimpleDateFormat in_sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    private static final SimpleDateFormat year_out_sdf = new SimpleDateFormat("yyyy");
    private static final SimpleDateFormat date_out_sdf = new SimpleDateFormat("/MM/dd");

    private View rootView;
    /**
     * Current sub-view number (1 ads, 2 input, 3 result), read and decremented by backStep.
     */
    private int step;

    // 廣告
    private ViewPager pager;
    /**
     * Index of the ad page shown now; onPageSelected keeps it in step with the highlighted dot in
     * indexViews.
     */
    private int currentPage = 0;
    /**
     * One dot per ad page, filled only when there is more than one ad, in the same order as the
     * pager pages.
     */
    private List<ImageView> indexViews = new LinkedList<>();
    /**
     * Set by queryAD when the ad query returns status 0000; backStep uses it to decide whether
     * step 2 can go back to the ad view.
     */
    private boolean showAD = false;

    /**
     * Builds the base view, then posts queryAD to showFrame with a 500 ms delay, so the query
     * starts on the main thread after the view is returned.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.initView(inflater, container, savedInstanceState);
        // 查詢廣告
        showFrame.postDelayed(new Thread() {
            @Override
            public void run() {
                queryAD();
            }
        }, 500);

        return rootView;
    }

    /**
     * Enters step 1, hooks the next button to step 2 and fills the pager with one image view per
     * ad URL.
     */
    private View initView1(List<String> adUrls) {
        step = 1;
        final View view = createSubView(R.layout.fragment_happygo_1);
        changeView(createSubView(R.layout.fragment_happygo_1));

        FImageButton nextBtn = view.findViewById(R.id.hg_ib_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeView(initView2());
            }
        });
        showAD(getADViews(adUrls));
        return view;
    }

    /**
     * Enters step 2; the card number history uses key 14 and the ID history uses key 18, and the
     * same keys are used when the next button saves the values.
     */
    private View initView2() {
        step = 2;
        final View view = createSubView(R.layout.fragment_happygo_2);

        setHistoryData(view.findViewById(R.id.hg_et_cardno), 14);
        setHistoryData(view.findViewById(R.id.hg_et_id), 18);
        // 選擇記錄
        FImageButton cardnoHistoryBtn = view.findViewById(R.id.hg_ib_carno_history);
        cardnoHistoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistoryView((EditText) view.findViewById(R.id.hg_et_cardno),
                        MyFamiDBHelper.getInstance().getHistories(14));
            }
        });
        FImageButton idNoHistoryBtn = view.findViewById(R.id.hg_ib_id_history);
        idNoHistoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistoryView((EditText) view.findViewById(R.id.hg_et_id),
                        MyFamiDBHelper.getInstance().getHistories(18));
            }
        });
        FImageButton nextBtn = view.findViewById(R.id.hg_ib_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are read from showFrame, the frame that holds the view on screen;
                // the ID is upper-cased before it is checked, so lower-case letters are accepted.
                String cardNo = ((TextView) showFrame.findViewById(R.id.hg_et_cardno))
                        .getText().toString();
                String idNo = ((FEditText) showFrame.findViewById(R.id.hg_et_id))
                        .getText().toString().toUpperCase();
                // History is saved and the query sent only when both inputs pass the check;
                // otherwise view2InputCheck has already shown an alert.
                if (view2InputCheck(cardNo, idNo)) {
                    saveHistoryData(14, cardNo);
                    saveHistoryData(18, idNo);
                    queryPoint(cardNo, idNo);
                }
            }
        });
        FImageButton scanBtn = view.findViewById(R.id.hg_ib_scan);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanQRCode();
            }
        });
        return view;
    }

    /**
     * Returns false and shows an alert at the first failing rule: the card number must be
     * non-blank, at least 13 characters and pass checkCardNo; the ID must be exactly 10
     * characters.
     */
    private boolean view2InputCheck(String cardNo, String idNo) {
        if (Util.isBlank(cardNo) || cardNo.length() < 13 || !checkCardNo(cardNo)) {
            showAlertMsg("您輸入的卡號錯誤");
            return false;
        }
        // 檢核身份證字號
        if (Util.isBlank(idNo) || idNo.length() != 10) {
            showAlertMsg("輸入身分證字號/居留證號錯誤");
            return false;
        }
        // The three accepted ID shapes are one letter and nine digits, two letters and eight
        // digits, or eight digits and two letters, for example A123456789.
        if (!idNo.matches("[A-Z]{1}[\\d]{9}") && !idNo.matches("[A-Z]{2}[\\d]{8}")
                && !idNo.matches("[\\d]{8}[A-Z]{2}")) {
            showAlertMsg("輸入身分證字號/居留證號格式錯誤");
            return false;
        }
        return true;
    }

    /**
     * Check-digit test: every digit except the last is weighted 1 or 3 in turn, each product is
     * reduced mod 10, and the sum gives the expected final digit. Any non-digit throws inside the
     * try and yields false.
     */
    private boolean checkCardNo(String cardNo) {
        int result = 0;
        try {
            for (int i = 0; i < cardNo.length() - 1; i++) {
                result += i % 2 == 0
                        ? (Integer.parseInt(cardNo.substring(i, i + 1)) * 1) % 10
                        : (Integer.parseInt(cardNo.substring(i, i + 1)) * 3) % 10;
            }
            // For 123456789012x the weighted terms sum to 52, so the expected digit is (10 - 2) %
            // 10 = 8, and 1234567890128 passes.
            result = (10 - result % 10) % 10;
            if (Integer.parseInt(cardNo.substring(cardNo.length() - 1)) == result)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Enters step 3 and fills the result page from the DETAIL object of the point reply.
     */
    private View initView3(final String cardNo, JSONObject obj) {
        step = 3;
        View view = createSubView(R.layout.fragment_happygo_3);
        String name = Util.getJSONValue(obj, "NAME");
        String point = Util.getJSONValue(obj, "BALANCE_AMOUT");
        String time = Util.getJSONValue(obj, "MODIFY_DATETIME");
        try {
            // On a successful parse, 1911 is subtracted from the year to give the Minguo calendar
            // year; if parsing fails, the raw MODIFY_DATETIME text is shown instead.
            Date date = in_sdf.parse(time);
            time = (Integer.parseInt(year_out_sdf.format(date)) - 1911)
                    + date_out_sdf.format(date);
        } catch (ParseException e) {
            // do nothing
        }
        ((TextView) view.findViewById(R.id.hg_tv_cardno)).setText(cardNo);
        ((TextView) view.findViewById(R.id.hg_tv_name)).setText(name);
        ((TextView) view.findViewById(R.id.hg_tv_point)).setText(point);
        ((TextView) view.findViewById(R.id.hg_tv_time)).setText(time);
        return view;
    }

    /**
     * The Handler is created on the calling thread, which is the main thread here, so
     * handleMessage can change views. The worker thread only does the network call.
     */
    private void queryAD() {
        showLoading();
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String content = (String) msg.obj;
                try {
                    JSONObject obj = new JSONObject(content);
                    // 判斷STATUS_CODE代碼==0000就是有查到資料
                    if ("0000".equals(Util.getJSONValue(obj, "STATUS_CODE"))) {
                        // Ads are shown only when the status is 0000 and at least one entry is in
                        // its date range; any other reply, or a JSON error, falls through to the
                        // no-ad path.
                        showAD = true;
                        List<String> adUrls = getEffectiveUrl(obj.getJSONArray("DETAIL"));
                        if (adUrls.size() > 0) {
                            changeView(initView1(adUrls));
                            return;
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "parse ad fail, exception => " + e.toString());
                }
                showAD = false;
                // 沒廣告直接進入掃描或輸入頁
                boolean hasPer = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED;
                // With no ads, view 2 opens directly if the camera permission is already granted;
                // otherwise only the permission request (code 204) is made here.
                if (hasPer) {
                    changeView(initView2());
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA},
                            204);
                }
                super.handleMessage(msg);
            }
        };
        // The outer thread starts the request thread and joins it, so the loading indicator is
        // dismissed only after the reply has been added to datas.
        new Thread() {
            @Override
            public void run() {
                final List<String> datas = new ArrayList<>();
                Thread adThread = new Thread() {
                    @Override
                    public void run() {
                        Map<String, String> adParam = new HashMap<>();
                        adParam.put("APP_ID", getAppid());
                        adParam.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
                        Map<String, String> param = new HashMap<>();
                        String adUrl = AppIniHelper.getValue(getAppid(), ACT_KEY);
                        try {
                            param.put("json_info", Util.string2Base64(Util.bean2JSONStr(adParam)));
                        } catch (JSONException e) {
                            Log.e(TAG, "parse bean 2 jsonStr fail, exception => " + e.toString());
                        }
                        // Request parameters are the app id and token, turned into a JSON string,
                        // Base64-encoded and sent as json_info; the ad endpoint comes from the app
                        // config under ACT_KEY.
                        datas.add(Util.getWebContent(2, adUrl, param).getContent());
                    }
                };
                adThread.start();
                try {
                    adThread.join();
                } catch (InterruptedException e) {
                    // do nothing
                }
                dismissLoading();
                // Only the reply body string is passed on; handleMessage parses it as JSON.
                handler.sendMessage(handler.obtainMessage(0, datas.get(0)));
            }
        }.start();
    }

    /**
     * 取出目前有效的廣告圖片URL，依DISPLAY_SORT排序<br>
     *
     * @param adUrls 廣告資料列表
     * @return 有效的圖片URL列表
     */
    public static List<String> getEffectiveUrl(JSONArray adUrls) {
        // Entries are kept in an OrderMap keyed by DISPLAY_SORT, and the URLs are returned in that
        // map's key iteration order. A malformed entry is logged and skipped.
        List<String> returnUrls = new LinkedList<>();
        OrderMap urlsCache = new OrderMap<>();
        for (int i = 0; i < adUrls.length(); i++) {
            try {
                JSONObject mapData = adUrls.getJSONObject(i);
                String startTime = Util.getJSONValue(mapData, "HG_ACT_BDT");
                String endTime = Util.getJSONValue(mapData, "HG_ACT_EDT");
                // Today is taken as a yyyyMMdd number so it can be compared with the entry's begin
                // and end values.
                String nowTime = Util.getTime("yyyyMMdd");
                if (isEffective(startTime, endTime, nowTime)) {
                    urlsCache.put(Util.getJSONValue(mapData, "DISPLAY_SORT"),
                            Util.getJSONValue(mapData, "ICON_URL"));
                }
            } catch (JSONException e) {
                Log.e(TAG, "exec fail, exception => " + e.toString());
            }
        }
        for (Object pos : urlsCache.keySet()) {
            returnUrls.add((String) urlsCache.get(pos));
        }
        return returnUrls;
    }

    /**
     * Compares yyyyMMdd values as longs, with both ends inclusive. If both bounds are blank the
     * entry is always valid. A missing start acts as 0 and a missing end acts as Long.MAX_VALUE.
     */
    public static boolean isEffective(String startTime, String endTime,
                                      String nowTime) {
        try {
            long startTimeNum = 0L;

            long endTimeNum = Long.MAX_VALUE;

            long nowTimeNum = Long.parseLong(nowTime);
            if (!(Util.isBlank(startTime) && Util.isBlank(endTime))) {// start或end有時間限制
                if (!Util.isBlank(startTime)) {// 有設定開始時間
                    startTimeNum = Long.parseLong(startTime);
                }
                if (!Util.isBlank(endTime)) {// 有設定結束時間
                    endTimeNum = Long.parseLong(endTime);
                }
                // For example, with start 20240101 and end blank, any today at or after the start
                // is valid.
                if (nowTimeNum > endTimeNum || nowTimeNum < startTimeNum) {
                    return false;
                }
            }
        } catch (Exception e) {
            // A value that cannot be parsed is only logged, and the method then falls through to
            // return true.
            Logger.log(Log.ERROR, TAG, "menu effective check error, ", "exception => ", e.toString());
        }
        return true;
    }

    /**
     * Adds dot indicators only for two or more ads, so with a single page indexViews stays empty.
     * onPageSelected then never indexes it, because position and currentPage are both 0.
     */
    private void showAD(List<View> adViews) {
        // 广告栏
        pager = rootView.findViewById(R.id.vPager);
        pager.setAdapter(new PageControlAdapter(adViews));
        pager.setCurrentItem(0);
        pager.setOnPageChangeListener(new MyOnPageChangeListener());
        // 指标
        LinearLayout lm = rootView.findViewById(R.id.hg_ll_indexs);
        if (adViews.size() > 1) {
            for (int i = 0; i < adViews.size(); i++) {
                ImageView img = new ImageView(myActivity);
                img.setImageResource(i == 0 ? R.drawable.menu_index_on : R.drawable.menu_index_off);
                lm.addView(img);
                indexViews.add(img);
            }
        }
    }

    /**
     * Each ImageView is created and returned at once, in URL order; its bitmap is set later, when
     * ImageFactory sends the loaded picture to the per-view Handler.
     */
    private List<View> getADViews(List<String> adUrls) {
        List<View> adViews = new LinkedList<>();
        for (String url : adUrls) {
            final ImageView adIV = new ImageView(myActivity);
            ImageFactory.getInstance().loadUrlPic(url, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        adIV.setImageBitmap((Bitmap) msg.obj);
                        adIV.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                        adIV.invalidate();
                    } catch (Exception e) {
                        Logger.log(Log.ERROR, TAG, "load pic fail, exception => ", e.toString());
                    }
                }
            });
            adViews.add(adIV);
        }
        return adViews;
    }

    /**
     * Stops with an alert when there is no network; otherwise it follows the same worker, join and
     * main-thread Handler pattern as queryAD, passing the whole ResponseBean.
     */
    private void queryPoint(final String cardNo, final String idNo) {
        if (!Util.hasNetwork()) {
            showAlertMsg(R.string.dialog_msg_noNetwork);
            return;
        }
        showLoading();

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ResponseBean resBean = (ResponseBean) msg.obj;
                // Status 200 means the request itself succeeded; 9999 and 9998 show failure and
                // timeout alerts, and any other code shows nothing.
                if (200 == resBean.getStatusCode()) {// 连线成功
                    try {
                        JSONObject obj = new JSONObject(resBean.getContent());
                        // A business STATUS of S moves to the result view; any other status shows
                        // the server's STATUS_DESC text.
                        if ("S".equals(Util.getJSONValue(obj, "STATUS"))) {
                            changeView(initView3(cardNo, obj.getJSONObject("DETAIL")));
                        } else {
                            showMsg(Util.getJSONValue(obj, "STATUS_DESC"));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "parse ad fail, exception => " + e.toString());
                        showAlertMsg("查詢失敗，請稍候重試");
                    }
                } else if (9999 == resBean.getStatusCode()) {// 通讯失败
                    showAlertMsg("查詢失敗，請稍候重試");
                } else if (9998 == resBean.getStatusCode()) {// 通讯逾時
                    showAlertMsg("通訊逾時");
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                final List<ResponseBean> datas = new ArrayList<>();
                Thread thread = new Thread() {
                    public void run() {
                        Map<String, String> param = new HashMap<>();
                        param.put("APP_ID", getAppid());
                        param.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
                        param.put("CARD_NO", cardNo);
                        // The card number and upper-cased ID are added to the same app id and
                        // token payload, and the endpoint is read from config under POINT_KEY.
                        param.put("ID_NO", idNo);
                        Map<String, String> webParam = new HashMap<>();
                        String url = AppIniHelper.getValue(getAppid(), POINT_KEY);
                        try {
                            webParam.put("json_info", Util.string2Base64(Util.bean2JSONStr(param)));
                        } catch (JSONException e) {
                            Log.e(TAG, "parse bean 2 jsonStr fail, exception => " + e.toString());
                        }
                        datas.add(Util.getWebContent(2, url, webParam));
                    }
                };
                thread.start();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                }
                dismissLoading();
                handler.sendMessage(handler.obtainMessage(0, datas.get(0)));
            }
        }.start();
    }

    @Override
    public boolean backStep() {
        // The switch tests the old step, and step is then decremented in every case. From step 3
        // it returns to the input view; from step 2 it returns to the ad view only when ads were
        // shown, and otherwise returns false.
        switch (step--) {
            case 2:
                if (showAD) {
                    changeView(views.get(R.layout.fragment_happygo_1));
                    return true;
                }
                return false;
            case 3:
                changeView(views.get(R.layout.fragment_happygo_2));
                return true;
            default:
                return false;
        }
    }

    /**
     * 广告自动运行
     */
    private void autoRun() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                pager.post(new Thread() {
                    @Override
                    public void run() {
                        // Moves to the next page every 2000 ms and wraps to page 0 after the last
                        // dot's index.
                        if (currentPage == indexViews.size() - 1) {
                            pager.setCurrentItem(0);
                        } else {
                            pager.setCurrentItem(currentPage + 1);
                        }
                    }
                });
                sendMessageDelayed(new Handler().obtainMessage(), 2000);
            }
        };
        handler.sendMessageDelayed(handler.obtainMessage(), 2000);
    }

    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageSelected(int position) {
            // Moves the highlight from the old dot to the new one; reselecting the same page
            // changes nothing.
            if (currentPage != position) {
                indexViews.get(currentPage).setImageResource(R.drawable.menu_index_off);
                indexViews.get(position).setImageResource(R.drawable.menu_index_on);
                currentPage = position;
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result that is not from the scanner parses to null and goes to the superclass; a
        // scanner result with non-blank contents replaces the card number field.
        IntentResult result = IntentIntegrator.parseActivityResult(
                requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() != null) {
                String contents = result.getContents();
                if (!Util.isBlank(contents)) {
                    ((FEditText) showFrame.findViewById(R.id.hg_et_cardno))
                            .setText(contents);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

}
