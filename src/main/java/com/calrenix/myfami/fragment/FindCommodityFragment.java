/*
 * Lets the user look up commodities by barcode or keyword through three screens: a search form, a
 * paged result list and a detail view. The screen is tracked in step so that backStep can walk
 * back one screen at a time. The form checks a locally generated verification code and the input
 * lengths. query then posts a Base64-encoded JSON request on a worker thread and, on the UI
 * thread, appends the returned PLU records to commodities; the first successful page builds the
 * result list and later pages refresh it through the shared items list.
 */
package com.calrenix.myfami.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.AppIniHelper;
import com.jalvovo.pullrefresh.listener.OnLoadListener;
import com.jalvovo.pullrefresh.scroller.impl.RefreshListView;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.SecurityCodeUtil;
import tw.com.belnonex.util.Util;

public class FindCommodityFragment extends BasicFragment {

    private static final String TAG = "FindCommodityFragment";

    /**
     * Current screen: 1 is the search form, 2 the result list and 3 the detail view; each show
     * method sets it and backStep reads it.
     */
    private int step = 1;
    /**
     * Next result page to request; it is reset to 1 for each new search and incremented only after
     * a successful response.
     */
    private int page = 1;
    /**
     * Both criteria are captured when search is pressed and reused for every later page, so
     * loading more keeps the original search even if the fields are edited afterwards.
     */
    private String queryBarcode;
    private String queryWord;
    /**
     * Set when the scan button is pressed so onActivityResult knows which field receives the
     * scanned code.
     */
    private TextView barcodeView;
    /**
     * Null means the next successful query must build the result list; non-null means the list
     * exists and only needs its rows refreshed.
     */
    private RefreshListView refreshLayout;
    /**
     * All records loaded for the current search, in the order received; list positions index into
     * it when a row is clicked.
     */
    private List<JSONObject> commodities = new LinkedList();
    private static final SimpleDateFormat input = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat output = new SimpleDateFormat("MM/dd");
    /**
     * Rows backing the result adapter; changeShowDetail refills this same list in place because
     * the adapter was built on it.
     */
    List<Map<String, Object>> items = new ArrayList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.initView(inflater, container, savedInstanceState);
        int hasPermit = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);

        if (hasPermit == PackageManager.PERMISSION_GRANTED) {
            showScanView();
        } else {
            // Without camera permission the scan view is not built in this call; 208 is the
            // request code the permission result is reported with.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 208);
        }

        return root;
    }

    @Override
    public void onStart() {
        checkNetwork();
        super.onStart();
    }

    private void showScanView() {
        step = 1;
        View viewContent = createSubView(R.layout.fragment_search_commodity_scan, true);
        changeView(viewContent);
        ImageView ib = (ImageView) viewContent.findViewById(R.id.sc_ib_scan);
        ib.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                barcodeView = (TextView) showFrame.findViewById(R.id.sc_et_barcode);
                // Restricts the scanner to the listed barcode formats and shows the prompt text
                // over the camera view.
                scanQRCode("EAN_13,EAN,UPC", "請將全家商品條碼對準紅線");
            }
        });

        // Queued rather than run inline, so the verification image is drawn by the handler after
        // this method returns.
        changeCheckIVhandler.sendMessage(changeCheckIVhandler.obtainMessage());

        ImageView search = (ImageView) viewContent.findViewById(R.id.ec_iv_search);
        search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText checkET = (EditText) showFrame.findViewById(R.id.ec_et_check_code);
                String checkCode = checkET.getText().toString();

                if (checkCode.isEmpty()) {
                    showAlertMsg("請輸入驗證碼!!");
                } else if (!checkCode.equalsIgnoreCase(checkET.getTag().toString())) {
                    showAlertMsg("驗證碼錯誤!!");
                } else {
                    queryBarcode = ((EditText) showFrame.findViewById(R.id.sc_et_barcode)).getText().toString();
                    queryWord = ((EditText) showFrame.findViewById(R.id.sc_et_word)).getText().toString();
                    // Either field may be empty but not both; a barcode of one or two characters
                    // such as "12" is rejected while "123" passes, and a one-character keyword is
                    // rejected.
                    if (queryBarcode.isEmpty() && queryWord.isEmpty()) {
                        showAlertMsg("請輸入查詢條件!!");
                    } else if (queryBarcode.length() > 0 && queryBarcode.length() < 3) {
                        showAlertMsg("為避免符合資料過多，請輸入至少三碼數字!!");
                    } else if (queryWord.length() > 0 && queryWord.length() < 2) {
                        showAlertMsg("為避免符合資料過多，請輸入至少兩個字以上的關鍵字!!");
                    } else {
                        // Resetting page, commodities and refreshLayout makes query treat the next
                        // response as a fresh first page and build a new result list.
                        hideInputFrom();
                        page = 1;
                        commodities.clear();
                        refreshLayout = null;
                        query();
                    }
                }

            }
        });
    }

    private void showResultView() {
        step = 2;
        if (refreshLayout == null) {

            refreshLayout = new RefreshListView(myActivity);

            refreshLayout.setOnLoadListener(new OnLoadListener() {

                @Override
                public void onLoadMore() {
                    // The page is advanced only after a successful load, so a failed load retries
                    // the same page on the next attempt.
                    query();
                    refreshLayout.loadCompelte();
                }
            });
            // A new items list and adapter are made with each new result list, so row i always
            // shows commodities entry i.
            this.items = new ArrayList();
            for (int i = 0; i < commodities.size(); i++) {
                JSONObject jb = commodities.get(i);
                Map<String, Object> item = new HashMap();
                item.put("name", Util.getJSONValue(jb, "NM_PLU"));
                item.put("price", "$ " + Util.getJSONValue(jb, "AM_NOWSALE"));
                items.add(item);
            }
            SimpleAdapter adapter = new SimpleAdapter(myActivity, items, R.layout.commodity_list_item, new String[]{"name", "price"}, new int[]{R.id.sc_tv_name, R.id.sc_tv_price});
            refreshLayout.setAdapter(adapter);
            refreshLayout.getContentView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    // Uses the clicked position directly as an index into commodities, relying on
                    // rows being built in the same order.
                    JSONObject jb = commodities.get(position);
                    showDetailView(jb);
                }
            });
        }

        // When returning from the detail view refreshLayout is already set, so the existing list
        // is shown again without a new query.
        changeView(refreshLayout);

    }

    /**
     * Rebuilds every row from commodities rather than appending only the new page, then notifies
     * the adapter created in showResultView; refreshLayout must already be non-null.
     */
    private void changeShowDetail() {
        items.clear();
        for (int i = 0; i < commodities.size(); i++) {
            JSONObject jb = commodities.get(i);
            Map<String, Object> item = new HashMap();
            item.put("name", Util.getJSONValue(jb, "NM_PLU"));
            item.put("price", "$ " + Util.getJSONValue(jb, "AM_NOWSALE"));
            items.add(item);
        }
        ListView lv = refreshLayout.getContentView();
        ((SimpleAdapter) lv.getAdapter()).notifyDataSetChanged();
    }

    private void showDetailView(JSONObject jb) {
        step = 3;
        View root = createSubView(R.layout.fragment_search_commodity_detail);
        changeView(root);
        TextView brandTV = (TextView) root.findViewById(R.id.sc_tv_detail_brand);
        brandTV.setText(Util.getJSONValue(jb, "NM_BRAND"));
        TextView nameTV = (TextView) root.findViewById(R.id.sc_tv_detail_plu);
        nameTV.setText(Util.getJSONValue(jb, "NM_PLU"));
        TextView priceTV = (TextView) root.findViewById(R.id.sc_tv_detail_nowsale);
        priceTV.setText("$ " + Util.getJSONValue(jb, "AM_NOWSALE"));
        TextView specTV = (TextView) root.findViewById(R.id.sc_tv_detail_spec);
        specTV.setText(Util.getJSONValue(jb, "NM_SPEC"));
        TextView barcodeTV = (TextView) root.findViewById(R.id.sc_tv_detail_barcode);
        barcodeTV.setText("國際條碼：" + Util.getJSONValue(jb, "CD_BARCODE"));

        List<Map<String, Object>> listData = new ArrayList();

        try {
            // Each MM entry becomes one row pairing its message with its end date.
            JSONArray mmArray = jb.getJSONArray("MM");
            for (int i = 0; i < mmArray.length(); i++) {
                JSONObject mm = mmArray.getJSONObject(i);
                Map<String, Object> item = new HashMap();
                item.put("msg", Util.getJSONValue(mm, "NM_MSG"));
                // DT_END arrives as yyyyMMdd and is shown as MM/dd followed by the end marker. A
                // missing MM array ends the try block, so no message list is attached; an
                // unparsable date leaves that entry's end blank.
                try {
                    item.put("end", output.format(input.parse(Util.getJSONValue(mm, "DT_END"))) + " 止");
                } catch (Exception e) {
                    item.put("end", "");
                }
                listData.add(item);
            }
            SimpleAdapter sadapter = new SimpleAdapter(myActivity, listData, R.layout.commodity_msg_list_item, new String[]{"msg", "end"}, new int[]{R.id.sc_tv_detail_msg, R.id.sc_tv_detail_end});
            ListView lv = (ListView) root.findViewById(R.id.sc_lv_msgs);
            lv.setAdapter(sadapter);

        } catch (Exception ex) {
            //do nothing;
        }

    }

    // Regenerates the verification code image and clears the input
    Handler changeCheckIVhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ImageView image = (ImageView) showFrame.findViewById(R.id.ec_iv_check_code);
            // isShown is false when the image is not on screen, and then neither the image nor the
            // tag is changed.
            if (image.isShown()) {
                String code = SecurityCodeUtil.getInstance().createCode();
                // The bitmap is sized to the image view's current width and height.
                image.setImageBitmap(SecurityCodeUtil.getInstance().createCodeBitmap(code, image.getWidth(), image.getHeight()));

                EditText et = (EditText) showFrame.findViewById(R.id.ec_et_check_code);
                et.setText("");
                // The tag holds the expected code that the search button checks against.
                et.setTag(code);
            }
        }

    };

    /**
     * page, queryBarcode and queryWord are read on the worker thread when the request is built;
     * all changes to the list and its data are posted to the UI thread.
     */
    private void query() {
        showLoading();
        new Thread() {
            @Override
            public void run() {

                Map resqBean = new HashMap();
                resqBean.put("APP_ID", "M0017");
                resqBean.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
                resqBean.put("BARCODE", queryBarcode);
                resqBean.put("PLU_NAME", queryWord);
                resqBean.put("NM_PAGE", page);
                Map parameters = new HashMap();
                String POST_URL = AppIniHelper.getValue("M0017", "PLU_QUERY");

                try {
                    String jsonStr = Util.bean2JSONStr(resqBean);
                    // The JSON text is Base64-encoded and sent as json_info; if the conversion
                    // throws, json_info is left out and the request is still sent.
                    parameters.put("json_info", Util.string2Base64(jsonStr));
                } catch (JSONException ex) {
                    Log.e(TAG, "parse bean 2 jsonStr fail, exception => " + ex.toString());
                }

                ResponseBean bean = Util.getWebContent(2, POST_URL, parameters);
                try {
                    // A null response or any HTTP status other than 200 goes to showErrorMessage;
                    // a 200 whose STATUS_CODE is not 0000 shows STATUS_DESC instead.
                    if (bean != null && bean.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        String jsonStr = bean.getContent();

                        final JSONObject jo = new JSONObject(jsonStr);

                        if (!"0000".equals(Util.getJSONValue(jo, "STATUS_CODE"))) {
                            showAlertMsg(Util.getJSONValue(jo, "STATUS_DESC"));
                        } else {
                            myActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONArray datas = jo.getJSONArray("PLU");
                                        for (int i = 0; i < datas.length(); i++) {
                                            commodities.add(datas.getJSONObject(i));
                                        }
                                        page++;
                                        // An empty page means there are no more results, so the
                                        // load listener is removed and pull-to-load stops calling
                                        // query.
                                        if (datas.length() == 0 && refreshLayout != null) {
                                            refreshLayout.setOnLoadListener(null);
                                        }

                                        // Example: a first response of 20 records finds
                                        // refreshLayout null, so showResultView builds the list
                                        // and page becomes 2; a later response of 20 more goes
                                        // through changeShowDetail, which redraws all 40 rows.
                                        if (refreshLayout != null) {
                                            changeShowDetail();
                                        } else {
                                            showResultView();
                                        }

                                    } catch (JSONException e) {
                                        showAlertMsg("資料取得異常，請稍後再試");
                                    }

                                }
                            });

                        }
                    } else {
                        showErrorMessage(bean);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "sexchange fail, exception => " + ex.toString(), ex);
                }
                // Runs on the worker thread once the response is handled, so it can run before the
                // posted UI update.
                dismissLoading();
            }
        }.start();

    }

    @Override
    public boolean backStep() {
        // The switch sees the old value before the decrement: from the detail view step 3 selects
        // case 3, and showResultView then sets step to 2; from the search form case 1 leaves step
        // at 0 and goes home.
        switch (step--) {
            case 1:
                this.myActivity.goToHome();
                return Boolean.TRUE;
            case 2:
                this.showScanView();
                this.changeCheckIVhandler.sendMessage(changeCheckIVhandler.obtainMessage());
                return Boolean.TRUE;
            case 3:
                this.showResultView();
                return Boolean.TRUE;
            default:
                return Boolean.FALSE;
        }

    }

    @Override
    public void onPause() {
        this.restoreBrightness();
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those are passed to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() != null) {
                String scanResult = result.getContents();
                // A cancelled or blank scan leaves the barcode field unchanged.
                if (!Util.isBlank(scanResult)) {
                    this.barcodeView.setText(scanResult);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

}
