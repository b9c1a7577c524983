/*
 * Runs a laundry ordering flow inside one fragment by swapping sub-views. The steps are a service
 * choice (2), a pickup date or month picker (3, 4), a per-item quantity list (5), a sender and
 * pickup-store form (6) and a result page (7), with a store search and map in between (9). The
 * field step records which view is showing so backStep can map the back key to the previous view,
 * and step2Onclick records the chosen service, which later shapes the order's remarks and
 * OrderControl. Product lists and the order are fetched on worker threads that report back through
 * Handler messages. dataBean carries quantities, contact data, the voucher amount and the order
 * number from step 5 to the result page, and shopInfo holds the pickup store, with null meaning
 * pickup at the sending store.
 */
package com.calrenix.myfami.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.exception.InputCheckException;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.model.HistoryBean;
import com.calrenix.myfami.model.HistoryUserBean;
import com.calrenix.myfami.model.ShopInfoBean;
import com.calrenix.myfami.ui.DataPicker;
import com.calrenix.myfami.ui.FEditText;
import com.calrenix.myfami.ui.FImageButton;
import com.calrenix.myfami.ui.HistoryUserAdapter;
import com.calrenix.myfami.ui.numberpicker.ArrayWheelAdapter;
import com.calrenix.myfami.util.ClauseHelper;
import com.calrenix.myfami.util.InfoAdapter;
import com.calrenix.myfami.util.ShopHelper;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.Config;
import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

/**
 * Implements OnMapReadyCallback so confirmStore can pass this fragment to MapView.getMapAsync and
 * get onMapReady once the map is loaded.
 */
public class LaundryFragment extends BasicFragment implements OnMapReadyCallback {

    private static final String TAG = "LaundryFragment";

    private static final int CONNECTION_TIMEOUT = 30 * 1000; // 單位：毫秒

    private Bundle mBundle;

    /**
     * Number of the step currently shown: 1 to 7, or 9 for the store search. Each initStep and
     * searchStore sets it, and backStep reads it to choose the previous view.
     */
    private int step = 1;

    /**
     * Label format for the date picker in step 3. Each label is paired with an isoDateFormat key
     * that holds the real value.
     */
    private SimpleDateFormat dayLabelFormat = new SimpleDateFormat("MM月dd日");

    /**
     * Label format for the month picker in step 4. getRemarks parses tmpMonth back with the same
     * pattern, so the two must stay in step.
     */
    private SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy年MM月");

    /**
     * Format of every date string sent to the server (ship date, order date) and of the keys
     * behind the step-3 picker.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Used only by getRemarks to rewrite the ship date in the remark without leading zeros, for
     * example month 03, day 05 becomes 3月5日.
     */
    private SimpleDateFormat remarkDayFormat = new SimpleDateFormat("M月d日");

    /**
     * Used only by getRemarks to cut a chosen month label down to the month alone, without leading
     * zero.
     */
    private SimpleDateFormat remarkMonthFormat = new SimpleDateFormat("M月");

    /**
     * Month label chosen in step 4, stored when OK is pressed. getRemarks reads it only when
     * step2Onclick is 3.
     */
    private String tmpMonth;

    /**
     * Replaced by a new instance every time initStep5 runs, so quantities and contact data never
     * carry over from one product load to the next.
     */
    private DataBean dataBean;

    /**
     * Pickup store for the order. Null means pickup at the sending store. It is filled from
     * history, from a search pick or from a map marker click, and it is cleared when the
     * sending-store option is chosen.
     */
    public ShopInfoBean shopInfo;

    /**
     * Service chosen in step 2: 1 for the first image, 2 for the date picker, 3 for the month
     * picker. It decides backStep's target from step 5, the remark text and the OrderControl flag.
     */
    private int step2Onclick = 1;

    /**
     * Set by onMapReady. moveMap adds markers through this field.
     */
    private GoogleMap mGoogleMap;

    /**
     * Last MapView shown, kept so confirmStore can release it before a new one and onDestroy can
     * release it on exit.
     */
    private MapView mMapView;

    /**
     * Area picked in the search spinner. It is passed to ShopHelper.getCounties and getShops.
     */
    private String area;

    /**
     * County picked in the search spinner, stored as an empty string when "不分區" or nothing is
     * selected, and passed to ShopHelper.getShops.
     */
    private String selectCounties;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initView from the base class builds the fragment's frame. Each step's layout is later
        // put into it through changeView, and the frame itself is what this method returns.
        View view = super.initView(inflater, container, savedInstanceState);
        // Kept because confirmStore must forward a Bundle to MapView.onCreate long after this
        // callback has returned.
        mBundle = savedInstanceState;

        // Sets the inherited testFlag to true only when the app setting "VER" is exactly "1".
        testFlag = "1".equals(AppIniHelper.getValue(this.getAppid(), "VER"));

        // Both fine and coarse location must already be granted. If either is missing, the
        // permissions are requested with request code 212 and no step view is placed in the frame
        // here.
        boolean check = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!check) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 212);
        } else {
            // Created on the UI thread, so the clause view's message to this handler opens step 2
            // on that thread once the clause is accepted.
            Handler checkPassHandler = new Handler() {
                public void handleMessage(Message msg) {
                    changeView(initStep2());
                    super.handleMessage(msg);
                }
            };

            // When ClauseHelper reports the clause as already passed, the clause view is skipped
            // and the flow starts at step 2.
            if (ClauseHelper.checkPass(this.getAppid())) {
                changeView(initStep2());
            } else {
                changeView(getClauseView("laundry_clause", checkPassHandler));
            }
        }

        return view;
    }

    @Override
    public void onStart() {
        // The login check runs only when a network is available. goLoginHandler comes from the
        // base class.
        if (this.checkNetwork()) {
            this.loginCheck(null, goLoginHandler);
        }
        super.onStart();
    }

    /**
     * Builds the service choice view. The first image fetches products and jumps straight to step
     * 5, while the other two open the date or month picker before fetching.
     */
    private View initStep2() {

        // Set before the view is built, so backStep from here leaves the fragment through
        // backView.
        step = 2;

        View view = this.createSubView(R.layout.fragment_laundry_2);

        ImageView img_1 = (ImageView) view.findViewById(R.id.laundry_iv_menu01);
        ImageView img_2 = (ImageView) view.findViewById(R.id.laundry_iv_menu02);
        ImageView img_3 = (ImageView) view.findViewById(R.id.laundry_iv_menu03);

        img_1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs on the UI thread when the product list arrives. The ship date is today plus
                // four days in yyyy-MM-dd. step2Onclick is set to 1 only here, so a fetch that
                // fails leaves it unchanged.
                Handler handler = new Handler() {
                    public void handleMessage(Message msg) {
                        step2Onclick = 1;
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DATE, 4);
                        initStep5(1, (JSONArray)msg.obj, isoDateFormat.format(calendar.getTime()));
                    };
                };
                // The loading indicator goes up on the UI thread, and sendP0005_002 takes it down
                // on the worker thread as soon as the response is in.
                showLoading();
                // Network access runs off the UI thread. Results come back only through the
                // handler, and only on success.
                new Thread() {
                    public void run() {
                        sendP0005_002(handler);
                    };
                }.start();
            }
        });
        img_2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                initStep3();
            }
        });
        img_3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                initStep4();
            }
        });

        return view;
    }

    /**
     * Shows a wheel of six consecutive dates, from today plus five days to today plus ten. The
     * labels and the yyyy-MM-dd keys are built in two parallel lists, so the picker's selected
     * index also indexes the key list.
     */
    private void initStep3() {
        // Set as soon as the picker opens, before any product fetch, so backStep from step 5
        // returns to this picker.
        this.step2Onclick = 2;
        step = 3;
        View view = this.createSubView(R.layout.fragment_laundry_3);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 5);
        List<String> values = new LinkedList<String>();
        List<String> keys = new LinkedList<String>();
        // The first entry is today plus five days, and each loop pass adds one more day. For
        // example, the sixth entry is today plus ten.
        values.add(dayLabelFormat.format(calendar.getTime()));
        keys.add(isoDateFormat.format(calendar.getTime()));
        for (int i = 0; i < 5; i++) {
            calendar.add(Calendar.DATE, 1);
            values.add(dayLabelFormat.format(calendar.getTime()));
            keys.add(isoDateFormat.format(calendar.getTime()));
        }

        ArrayWheelAdapter adapter = new ArrayWheelAdapter(values);
        DataPicker mDataPicker = (DataPicker) view.findViewById(R.id.laundry_data_picker);
        mDataPicker.setAdapter(adapter);

        ((FImageButton) view.findViewById(R.id.laundry_iv_okBT)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Handler handler = new Handler() {
                    public void handleMessage(Message msg) {
                        // The selected wheel index is read when the products arrive, not when OK
                        // is pressed. Its key becomes the ship date passed to step 5.
                        initStep5(2, (JSONArray)msg.obj, keys.get(mDataPicker.getSelect()));
                    };
                };
                showLoading();
                new Thread() {
                    public void run() {
                        sendP0005_002(handler);
                    };
                }.start();
            }
        });

        this.changeView(view);
    }

    /**
     * Shows a wheel of the next six months. The calendar moves forward one month before each label
     * is formatted, so the current month is never offered and the last entry is six months ahead.
     */
    private void initStep4() {
        this.step2Onclick = 3;
        step = 4;
        Calendar calendar = Calendar.getInstance();
        List<String> values = new LinkedList<String>();
        for (int i = 0; i < 6; i++) {
            calendar.add(Calendar.MONTH, 1);
            values.add(monthFormat.format(calendar.getTime()));
        }

        ArrayWheelAdapter adapter = new ArrayWheelAdapter(values);
        View view = this.createSubView(R.layout.fragment_laundry_4);
        DataPicker mDataPicker = (DataPicker) view.findViewById(R.id.laundry_data_picker);

        mDataPicker.setAdapter(adapter);
        ((FImageButton) view.findViewById(R.id.laundry_iv_okBT)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The month is captured on the click, before the fetch, because getRemarks reads
                // tmpMonth later when the order is built.
                tmpMonth = mDataPicker.getSelectValue();
                Handler handler = new Handler() {
                    public void handleMessage(Message msg) {
                        // For this service the ship date is today. The chosen month reaches the
                        // server only through the remark text from getRemarks.
                        initStep5(3, (JSONArray)msg.obj, isoDateFormat.format(new Date()));
                    };
                };
                showLoading();
                new Thread() {
                    public void run() {
                        sendP0005_002(handler);
                    };
                }.start();
            }
        });

        this.changeView(view);
    }

    /**
     * type is sent later as Washway (1, 2 or 3), and shipDate becomes the order's ShipDate. Each
     * entry of products turns into a Category, and the list is shown with a counter row for each
     * one.
     */
    private void initStep5(int type, JSONArray products, String shipDate) {

        final View subView = this.createSubView(R.layout.fragment_laundry_5);
        this.dataBean = new DataBean();
        dataBean.setType(type);
        dataBean.setShipDate(shipDate);
        dataBean.setItemLimit(9);                       //一種類別限制
        dataBean.setMinAmt(Integer.parseInt(AppIniHelper.getValue(this.getAppid(), "LIMIT_L")));       //最低金額
        List<Category> categories = new LinkedList<Category>();

        // A product entry missing ProductId, ProductName or Cost makes the Category constructor
        // throw. That entry is skipped here, so the list can be shorter than the response array.
        for (int i = 0; i < products.length(); i++) {
            try {
                categories.add(new Category(products.getJSONObject(i)));
            } catch (Exception ex) {
                ;
            }

        }
        dataBean.setCategories(categories);
        // The adapter holds the same list object as dataBean, so the counters it changes are the
        // ones getCount, getAmt and the order builders read.
        LaundryAdapter adapter = new LaundryAdapter(dataBean.getCategories());
        ListView listView = (ListView) subView.findViewById(R.id.laundry_lv_list);
        Util.addListViewSwingRightInAnim(listView, adapter);
        ((FImageButton) subView.findViewById(R.id.laundry_iv_reselect)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reselect zeroes every quantity and installs a new adapter. That is needed
                // because LaundryAdapter keeps the row views it has built and would otherwise go
                // on showing the old counts. The total label is reset to 0 as well.
                myActivity.runOnUiThread(new Thread() {
                    @Override
                    public void run() {
                        myActivity.runOnUiThread(new Thread() {
                            @Override
                            public void run() {

                                dataBean.resetValue();
                                LaundryAdapter adapter = new LaundryAdapter(dataBean.getCategories());
                                ListView listView = (ListView) subView.findViewById(R.id.laundry_lv_list);
                                Util.addListViewSwingRightInAnim(listView, adapter);
                                ((TextView)showFrame.findViewById(R.id.laundry_tv_count)).setText("0");
                            }
                        });
                    }
                });
            }
        });

        ((FImageButton) subView.findViewById(R.id.laundry_iv_ok)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                myActivity.runOnUiThread(new Thread() {
                    @Override
                    public void run() {
                        // No order goes forward with zero items. When the total is below the
                        // minimum, the user must confirm being charged the minimum. For example,
                        // with LIMIT_L at 300 and two items at 100 each, getAmt is 200 and the
                        // dialog names 300. Choosing "取消" has a null handler and stays on step 5.
                        if (dataBean.getCount() == 0) {
                            showAlertMsg("請先選取欲送洗衣物數量");
                            return;

                        } else if (dataBean.getAmt() < dataBean.getMinAmt()) {
                            Util.showConfirmDialog(myActivity, "注意", "未達最低金額\n此筆訂單將以"
                                    + dataBean.getMinAmt() + "元計算\n繼續操作請按確定", "確定", new Handler() {

                                public void handleMessage(Message msg) {
                                    changeView(initStep6());
                                }
                            }, "取消", null);
                        } else {
                            changeView(initStep6());
                        }
                    }
                });
            }
        });
        // step is set only after the view is fully built. The total label is looked up through
        // showFrame rather than subView, which is why it is reset after changeView has shown the
        // view.
        this.step = 5;
        this.changeView(subView);
        ((TextView)showFrame.findViewById(R.id.laundry_tv_count)).setText("0");
    }

    /**
     * Builds the sender form: name, phone, optional VAT number, optional voucher and pickup store.
     * Each field can be filled from local history of a given type: 2 for name and phone pairs, 5
     * for VAT numbers and 26 for stores. Next validates the form, saves history and starts
     * sendOrder.
     */
    private View initStep6() {

        step = 6;
        final View subView = this.createSubView(R.layout.fragment_laundry_6);

        final FEditText et_name = (FEditText) subView.findViewById(R.id.laundry_et_name);
        FEditText et_phone = (FEditText) subView.findViewById(R.id.laundry_et_phone);

        // Type 2 is the same history type that Next saves with addHistoryUser. Entry 0 fills the
        // form, so whatever the helper lists first appears as the default.
        List<HistoryUserBean> historyBeanList = MyFamiDBHelper.getInstance().getHistoryUsers(2);

        if (historyBeanList.size() > 0) {
            et_name.setText(historyBeanList.get(0).value1);
            et_phone.setText(historyBeanList.get(0).value2);
        }

        ((ImageView) subView.findViewById(R.id.laundry_iv_userHistory)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideInputFrom();
                EditText user = (EditText) subView.findViewById(R.id.laundry_et_name);
                EditText phone = (EditText) subView.findViewById(R.id.laundry_et_phone);

                List<HistoryUserBean> vats = MyFamiDBHelper.getInstance().getHistoryUsers(2);
                showHistoryView(user, phone, vats);
            }
        });

        FEditText et_vatNumber = (FEditText) subView.findViewById(R.id.laundry_et_id);
        this.setHistoryData(et_vatNumber, 5);

        ((ImageView) subView.findViewById(R.id.laundry_iv_idHistory)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideInputFrom();
                EditText etShow = (EditText) subView.findViewById(R.id.laundry_et_id);
                List<HistoryBean> searchs = MyFamiDBHelper.getInstance().getHistories(5);
                showHistoryView(etShow, searchs);
            }
        });

        final TextView et_store = (TextView) subView.findViewById(R.id.laundry_et_store);
        this.setHistoryData(et_store, 26);

        // The store is restored from the first type-26 history entry. text1 holds the name and
        // text2 the id, matching how Next saves them, so shopInfo starts out as a real store
        // rather than null.
        List<HistoryBean> shopHistorys = MyFamiDBHelper.getInstance().getHistories(26);
        if (shopHistorys.size() > 0) {
            shopInfo = new ShopInfoBean();
            shopInfo.id = shopHistorys.get(0).text2;
            shopInfo.name = shopHistorys.get(0).text1;
            et_store.setText(shopInfo.name);
        }

        // The store field opens a three-way choice. Index 0 sets the field to the sending-store
        // text and clears shopInfo. Index 1 opens the store search (step 9). Index 2 only closes
        // the dialog.
        et_store.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(Html.fromHtml("<font color='blue'>" + "請選擇取貨方式" + "</font>"))
                        .setItems(new String[]{"寄件店取貨", "他店取貨", "取消"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case 0:
                                        et_store.setText("寄件店取貨");
                                        shopInfo = null;
                                        break;
                                    case 1:
                                        changeView(searchStore());
                                        break;
                                    case 2:
                                        dialogInterface.cancel();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                AlertDialog s = builder.create();
                s.show();
            }
        });

        ((ImageView) subView.findViewById(R.id.laundry_iv_storeHistory)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputFrom();
                List<HistoryBean> shopHistorys = MyFamiDBHelper.getInstance().getHistories(26);
                showHistoryView(et_store, shopHistorys);
            }
        });

        ((FImageButton) subView.findViewById(R.id.laundry_iv_next)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                myActivity.runOnUiThread(new Thread() {
                    @Override
                    public void run() {
                        // Runs on the UI thread. Name and phone must pass FEditText.inputCheck,
                        // and an empty store field stops the order with a prompt. The VAT number
                        // and voucher are not checked here.
                        HistoryUserBean bean = new HistoryUserBean();
                        FEditText user = (FEditText) subView.findViewById(R.id.laundry_et_name);
                        FEditText phone = (FEditText) subView.findViewById(R.id.laundry_et_phone);
                        try {
                            user.inputCheck();
                            phone.inputCheck();
                        } catch (InputCheckException ex) {
                            showAlertMsg(ex.toString());
                            return;
                        }

                        if (et_store.getText().toString().isEmpty()) {
                            showAlertMsg("請選擇取貨店舖");
                            return;
                        }

                        // The contact pair is written to history before any network call, so it
                        // stays saved even if the order later fails.
                        bean.type = 2;
                        bean.value1 = user.getText().toString();
                        bean.value2 = phone.getText().toString();
                        MyFamiDBHelper.getInstance().addHistoryUser(bean);

                        String vatNO = ((EditText) subView.findViewById(R.id.laundry_et_id)).getText().toString();

                        // Only a non-empty VAT number is added to history, so blank entries never
                        // appear in the type-5 list.
                        if (!vatNO.isEmpty()) {
                            saveHistoryData(5, vatNO);
                        }

                        // The store text can differ from shopInfo, e.g. when filled from
                        // history, also after "寄件店取貨" left shopInfo null. It is then resolved
                        // by name and the first match is used. With no match shopInfo stays.
                        String store = et_store.getText().toString();
                        if (shopInfo == null ? !"寄件店取貨".equals(store) : !shopInfo.name.equals(store)) {
                            Map<String, ShopInfoBean> list = ShopHelper.getShopsByName(store, Util.getAfterDay("yyyyMMdd", 2));

                            if (list.size() > 0) {
                                shopInfo = list.values().iterator().next();
                            }
                        }

                        // The store is remembered only when shopInfo is set, so a sending-store
                        // pickup never lands in store history.
                        if (shopInfo != null) {
                            HistoryBean historyBean = new HistoryBean();
                            historyBean.type = 26;
                            historyBean.text1 = shopInfo.name;
                            historyBean.text2 = shopInfo.id;
                            MyFamiDBHelper.getInstance().addHistory(historyBean);
                        }

                        // Everything sendOrder needs is copied into dataBean here on the UI
                        // thread, before the worker thread reads it.
                        dataBean.setName(bean.value1);
                        dataBean.setPhone(bean.value2);
                        dataBean.setvATNumber(((FEditText) subView.findViewById(R.id.laundry_et_id)).getText().toString());
                        dataBean.setVoucherNumber(((FEditText) subView.findViewById(R.id.laundry_et_voucherNumber)).getText().toString());

                        // sendOrder sends this handler a message only after every request has
                        // succeeded, so step 7 is reached only for a placed order.
                        Handler handler = new Handler(){
                            public void handleMessage(Message msg) {
                                myActivity.runOnUiThread(new Thread()      {
                                    @Override
                                    public void run() {
                                        changeView(initStep7());
                                    }
                                });
                            }
                        };
                        sendOrder(handler);
                    }
                });
            }
        });
        return subView;
    }

    /**
     * Builds the result page from dataBean. Placeholders in the string resource are replaced with
     * the sender, order number and phone. The VAT and voucher lines are added only when those
     * fields are non-empty.
     */
    private View initStep7() {
        step = 7;
        View view = this.createSubView(R.layout.fragment_laundry_7);

        String tmpMsg = getResources().getString(R.string.laundry_result_msg_1)
                .replace("{from_name}", dataBean.getName())
                .replace("{order_number}", dataBean.getOrderNumber())
                .replace("{phone_number}", dataBean.getPhone())
                .replace("{VATNumber}", dataBean.getvATNumber().isEmpty() ? "" : "<br>統一編號：" + dataBean.getvATNumber())
                .replace("{voucherNumber}", dataBean.getVoucherNumber().isEmpty() ? "" : "<br>活動序號：" + dataBean.getVoucherNumber());

       ((TextView) view.findViewById(R.id.laundry_tv_resultMsg_1)).setText(Html.fromHtml(tmpMsg));

        // Shows the voucher amount (Newmoney, set only by sendP0005_005) when there is one, else
        // the order's amount, at least the minimum.
        int amount = dataBean.getNewmoney() > 0 ? dataBean.getNewmoney() : dataBean.getAmt();
        // The amount shown is the larger of amount and the minimum. For example, with no voucher,
        // amt 250 and minAmt 300, it shows 300. With Newmoney 400 it shows 400.
        tmpMsg = "送洗衣物金額(清洗後付費)： <font color='red'>$" + (amount > dataBean.getMinAmt() ? amount : dataBean.getMinAmt()) + "元</font><br><font size='10'>送洗衣物內容：</font><font color='red' size='10'>"
                + dataBean.getDetail() + "</font>";
        ((TextView) view.findViewById(R.id.laundry_tv_resultMsg_2)).setText(Html.fromHtml(tmpMsg));

        ((TextView) view.findViewById(R.id.laundry_tv_resultMsg_3)).setText(Html.fromHtml(getResources().getString(R.string.laundry_result_msg_3)));

        ((FImageButton) view.findViewById(R.id.laundry_iv_save)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                myActivity.runOnUiThread(new Thread() {
                    @Override
                    public void run() {
                        // goToBill belongs to the hosting activity and is used as it stands.
                        myActivity.goToBill();
                    }
                });
            }
        });

        ((FImageButton) view.findViewById(R.id.laundry_iv_saveNext)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                myActivity.runOnUiThread(new Thread() {
                    @Override
                    public void run() {

                        // Clearing the cached views before rebuilding step 2 starts a fresh order.
                        // Back from the new flow can then no longer reach the finished order's
                        // views.
                        views.clear();
                        changeView(initStep2());
                    }
                });
            }
        });

        return view;
    }

    /**
     * An empty list shows a not-found message and no dialog. A new dialog is built only when none
     * is showing, so repeated taps while one is open do nothing.
     */
    private void showHistoryView(TextView user, TextView phone, List<HistoryUserBean> list) {

        if (list.size() == 0) {
            showAlertMsg("資料不存在");
            return;
        }

        final HistoryUserAdapter adapter = new HistoryUserAdapter(this, list, user, phone);

        // showDialog is shared with showShopSelectView, so a store dialog that is still open also
        // blocks this one.
        if (showDialog == null || !showDialog.isShowing()) {
            View view = this.inflater.inflate(R.layout.history_user_dialog, null);
            ListView listView = (ListView) view.findViewById(R.id.history_lv_user);
            Util.addListViewSwingRightInAnim(listView, adapter);

            showDialog = new AlertDialog.Builder(myActivity).setView(view).show();

            ((TextView) view.findViewById(R.id.history_tv_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialog.dismiss();
                }
            });

            ((TextView) view.findViewById(R.id.history_tv_delete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The delete link only switches the adapter into its delete mode. Removing
                    // entries is left to HistoryUserAdapter.
                    adapter.changeDeleteMode();
                }
            });
        }
    }

    /**
     * Runs on a worker thread. It fetches the product list from the "SHIPDATE" address and hides
     * the loading indicator before parsing. The handler gets the Product array only when the HTTP
     * status is 200 and ErrorCode is "000". Every other outcome shows a message and leaves the
     * current view in place.
     */
    private void sendP0005_002(Handler handler) {

        ResponseBean response = Util.getWebContent( AppIniHelper.getValue(this.getAppid(), "SHIPDATE"), CONNECTION_TIMEOUT);
        this.dismissLoading();

        if (200 != response.getStatusCode()) {
            this.showErrorMessage(response);
        } else {
            try {
                // The reply must be JSON with a Doc object. A missing key or a body that is not
                // JSON is caught below and shows the retry message.
                JSONObject responseObj = new JSONObject(response.getContent()).getJSONObject("Doc");

                if ("000".equals(responseObj.get("ErrorCode"))){
                    JSONArray products = responseObj.getJSONObject("Products").getJSONArray("Product");
                    handler.sendMessage(handler.obtainMessage(0, products));

                } else {
                    this.showAlertMsg("查詢失敗-" + (String) responseObj.get("ErrorMessage"));
                }
            } catch (Exception ex) {
                this.showAlertMsg(R.string.dialog_msg_waitretry);
            }

        }
    }

    /**
     * Sends the order in three calls on one worker thread: a voucher check, done only when a
     * voucher was entered, then the fee calculation, then the order itself. A false result at any
     * stage stops the chain. The loading indicator is hidden on every path, including an exception
     * from sendP0005_003, which is caught before the last dismissLoading.
     */
    private void sendOrder(Handler handler){
        showLoading();
        new Thread() {
            public void run() {
                if (!dataBean.getVoucherNumber().isEmpty() && !sendP0005_005()) {  // 檢查序號
                    dismissLoading();
                    return;
                }

                if (!sendP0005_006()) {     // 洗衣費用計算
                    dismissLoading();
                    return;
                }

                try {
                    if (sendP0005_003()) {      // 送出訂單
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismissLoading();
            };
        }.start();
    }

    /**
     * Posts the voucher, HTML-escaped inside XML, as the form field xml_info. It returns true only
     * when ErrorCode is "000" and Verification is "Y", and then stores Newmoney for the result
     * page. With "000" but another Verification it returns false without a message.
     */
    private boolean sendP0005_005() {           //檢查序號
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<Doc>");
        xml.append("<voucherNumber>");
        xml.append(TextUtils.htmlEncode(dataBean.getVoucherNumber()));
        xml.append("</voucherNumber>");
        xml.append("</Doc>");

        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("xml_info", xml.toString());

        ResponseBean response = Util.getWebContent(2, AppIniHelper.getValue(this.getAppid(), "VOUCHERCHK"), map, CONNECTION_TIMEOUT);

        if (200 != response.getStatusCode()) {
            this.showErrorMessage(response);
        } else {
            try {
                JSONObject resJson = new JSONObject(response.getContent()).getJSONObject("Doc");

                if ("000".equals(resJson.get("ErrorCode")) && "Y".equals(resJson.get("Verification"))) {
                    dataBean.setNewmoney(resJson.getInt("Newmoney"));
                    return true;
                } else {
                    if (!"000".equals(resJson.get("ErrorCode"))){
                        showMsg((String)resJson.get("ErrorMessage"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Sends phone, Washway (dataBean's type) and voucher, plus only the categories with a quantity
     * above zero, to the "WASHMONEY" address. Only ErrorCode "000" counts as success, and
     * sendOrder needs true to go on to the order.
     */
    private boolean sendP0005_006() {           //洗衣費用計算

        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<Doc>");
        xml.append("<SenderPhone>");
        xml.append(TextUtils.htmlEncode(dataBean.getPhone()));
        xml.append("</SenderPhone>");
        xml.append("<Washway>");
        xml.append(dataBean.getType());
        xml.append("</Washway>");
        xml.append("<VoucherNumber>");
        xml.append(TextUtils.htmlEncode(dataBean.getVoucherNumber()));
        xml.append("</VoucherNumber>");
        xml.append("<Products>");
        // Product text goes in CDATA sections, not through htmlEncode. Only the phone and voucher
        // fields above are escaped.
        for (Category cat: dataBean.getCategories()) {
            if (cat.getValue() > 0) {
                xml.append("<Product>");
                xml.append("<ProductId><![CDATA[");
                xml.append(cat.getCodeContent());
                xml.append("]]></ProductId>");
                xml.append("<ProductName><![CDATA[");
                xml.append(cat.getCodeContentName());
                xml.append("]]></ProductName>");
                xml.append("<Quantity><![CDATA[");
                xml.append(cat.getValue());
                xml.append("]]></Quantity>");
                xml.append("</Product>");
            }
        }
        xml.append("</Products>");
        xml.append("</Doc>");

        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("xml_info", xml.toString());
        ResponseBean response = Util.getWebContent(2, AppIniHelper.getValue(this.getAppid(), "WASHMONEY"), map, CONNECTION_TIMEOUT);

        if (200 != response.getStatusCode()) {
            this.showErrorMessage(response);
        } else {
            try {
                JSONObject resJson = new JSONObject(response.getContent()).getJSONObject("Doc");

                if ("000".equals(resJson.get("ErrorCode"))){
                    return true;
                } else {
                    if (!"000".equals(resJson.get("ErrorCode"))){
                        showMsg((String)resJson.get("ErrorMessage"));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Builds the order XML and posts it to the "ORDER" address. It then sends a record through
     * sendFamiLog, and returns true only when both steps succeed. When shopInfo is null, the
     * receiver store id is empty and the name is "原店取貨".
     */
    private boolean sendP0005_003() throws UnsupportedEncodingException {

        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<Doc>");
        xml.append("<ParentId>888</ParentId>");
        xml.append("<EshopId>0001</EshopId>");
        xml.append("<OPMode>1</OPMode>");
        xml.append("<ReceiverStoreId>");
        xml.append(shopInfo == null ? "" : shopInfo.id);
        xml.append("</ReceiverStoreId>");
        xml.append("<ReceiverStoreName>");
        xml.append(shopInfo == null ? "原店取貨" : shopInfo.name);
        xml.append("</ReceiverStoreName>");
        xml.append("<ReturnStoreId/>");
        xml.append("<OrderDate><![CDATA[");
        xml.append(isoDateFormat.format(new Date()));
        xml.append("]]></OrderDate>");
        xml.append("<OrderAmount><![CDATA[");
        // OrderAmount and AgencyFee both use the larger of amt and minAmt. For example, amt 200
        // with minAmt 300 sends 300, and amt 450 sends 450.
        xml.append(dataBean.getAmt() > dataBean.getMinAmt() ? dataBean.getAmt() : dataBean.getMinAmt());
        xml.append("]]></OrderAmount>");
        xml.append("<AgencyFee><![CDATA[");
        xml.append(dataBean.getAmt() > dataBean.getMinAmt() ? dataBean.getAmt() : dataBean.getMinAmt());
        xml.append("]]></AgencyFee>");
        xml.append("<BuyerPO></BuyerPO>");
        xml.append("<OrderControl><![CDATA[");
        // "N" for the month service (step2Onclick 3), "Y" for the other two.
        xml.append(step2Onclick == 3 ? "N" : "Y");
        xml.append("]]></OrderControl>");
        xml.append("<ShipDate><![CDATA[");
        xml.append(dataBean.getShipDate());
        xml.append("]]></ShipDate>");
        xml.append("<SenderName><![CDATA[");
        xml.append(dataBean.getName());
        xml.append("]]></SenderName>");
        xml.append("<SenderPhone><![CDATA[");
        xml.append(dataBean.getPhone());
        xml.append("]]></SenderPhone>");
        xml.append("<ReceiverName><![CDATA[");
        xml.append(dataBean.getName());
        xml.append("]]></ReceiverName>");
        xml.append("<ReceiverPhone><![CDATA[");
        xml.append(dataBean.getPhone());
        xml.append("]]></ReceiverPhone>");
        xml.append("<Products>");
        for (Category cat: dataBean.getCategories()) {
            if (cat.getValue() > 0) {
                xml.append("<Product>");
                xml.append("<ProductId><![CDATA[");
                xml.append(cat.getCodeContent());
                xml.append("]]></ProductId>");
                xml.append("<ProductName><![CDATA[");
                xml.append(cat.getCodeContentName());
                xml.append("]]></ProductName>");
                xml.append("<Quantity><![CDATA[");
                xml.append(cat.getValue());
                xml.append("]]></Quantity>");
                xml.append("<Cost>");
                // Cost is the string taken unchanged from the product response.
                xml.append(cat.getCodeValue());
                xml.append("</Cost>");
                xml.append("</Product>");
            }
        }
        xml.append("</Products>");
        xml.append("<Remarks>");
        // getRemarks returns an empty string for the first service, so Remarks is then an empty
        // element.
        xml.append(getRemarks());
        xml.append("</Remarks>");
        xml.append("<voucherNumber>");
        xml.append(TextUtils.htmlEncode(dataBean.getVoucherNumber()));
        xml.append("</voucherNumber>");
        xml.append("<VATNumber>");
        xml.append(TextUtils.htmlEncode(dataBean.getvATNumber()));
        xml.append("</VATNumber>");
        xml.append("</Doc>");
        Log.i(TAG, "sendP0005_003:" + xml.toString());
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("xml_info", xml.toString());
        ResponseBean response = Util.getWebContent(2, AppIniHelper.getValue(this.getAppid(), "ORDER"), map, CONNECTION_TIMEOUT);

        if (200 != response.getStatusCode()) {
            showErrorMessage(response);
        } else {
            try {
                JSONObject resJson = new JSONObject(response.getContent()).getJSONObject("Doc");

                if ("000".equals(resJson.get("ErrorCode"))){
                    // The order number is stored before sendFamiLog, which sends it as ORDER_NO.
                    // Step 7 shows it only if that second call also succeeds.
                    dataBean.setOrderNumber(resJson.getString("OrderNo"));      //取得送貨單號
                    if (sendFamiLog()) {
                        return true;
                    }
                } else {
                    if (!"000".equals(resJson.get("ErrorCode"))){
                        showMsg((String)resJson.get("ErrorMessage"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Builds the remark from step2Onclick. Service 2 gives "預約洗衣─" plus the ship date as M月d日 plus
     * "取件". Service 3 gives "寄櫥送洗─" plus the month as M月 plus "取件". Anything else gives an empty
     * string. A parse failure is logged and also leaves the result empty.
     */
    private String getRemarks() {
        String result = "";
        try {
            if (step2Onclick == 2) {
                result = "預約洗衣─" + remarkDayFormat.format(isoDateFormat.parse(dataBean.getShipDate())) + "取件";
            } else if (step2Onclick == 3) {
                // A label such as yyyy年03月 has "年" after the year, so indexOf is positive, and the
                // month is reparsed and shown as 3月.
                if (tmpMonth.indexOf("年") > 0) {
                    result = "寄櫥送洗─" + remarkMonthFormat.format(monthFormat.parse(tmpMonth)) + "取件";
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }

        return result;
    }

    /**
     * Sends a JSON record of the order, Base64-encoded in the form field json_info, to the
     * "FAMI_ORDER" address. Success requires HTTP 200 and STATUS_CODE "0000". Otherwise
     * STATUS_DESC or the error is shown and false is returned.
     */
    private boolean sendFamiLog() throws JSONException {
        Map<String, String> requestParaMap = new HashMap<String, String>();

        Map<String, Object> requestBean = new HashMap<String, Object>();
        requestBean.put("APP_ID", this.getAppid());
        requestBean.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
        requestBean.put("ORDER_NO", dataBean.getOrderNumber());
        requestBean.put("SEND_NAME", dataBean.getName());
        requestBean.put("SEND_TEL", dataBean.getPhone());
        requestBean.put("VATN_NO", dataBean.getvATNumber());                 //統一編號

        // The store fields mirror the order XML: an empty id with "原店取貨" when no store is set. A
        // set store with an empty name also sends "原店取貨".
        if (shopInfo != null) {
            requestBean.put("STORE_ID", shopInfo == null ? "" : shopInfo.id);
            requestBean.put("STORE_NAME", (("").equals(shopInfo.name)) ? "原店取貨" : shopInfo.name);
        } else {
            requestBean.put("STORE_ID", "");
            requestBean.put("STORE_NAME", "原店取貨");
        }

        requestBean.put("ORDER_DATE", isoDateFormat.format(new Date()));
        requestBean.put("ORDER_AMT", "" + (dataBean.getAmt() > dataBean.getMinAmt() ? dataBean.getAmt() : dataBean.getMinAmt()));
        requestBean.put("AGENCYFEE", "" + (dataBean.getAmt() > dataBean.getMinAmt() ? dataBean.getAmt() : dataBean.getMinAmt()));

        requestBean.put("SHIP_DATE", dataBean.getShipDate());

        // If the map cannot be turned into JSON, the error is only logged and the request still
        // goes out without json_info.
        try {
            String jsonStr = Util.bean2JSONStr(requestBean);
            requestParaMap.put("json_info", Util.string2Base64(jsonStr));
        } catch (JSONException ex) {
            Log.e(TAG, "parse bean 2 jsonStr fail, exception => " + ex.toString());
        }
        ResponseBean response = Util.getWebContent(2, AppIniHelper.getValue(this.getAppid(), "FAMI_ORDER"), requestParaMap, CONNECTION_TIMEOUT);
        if (response.getStatusCode() != 200) {
            this.showErrorMessage(response);
            return false;
        }

        String contentStr = response.getContent();
        // A reply that is not JSON throws JSONException here. sendP0005_003 catches it, so the
        // order then counts as failed.
        JSONObject contentJson = new JSONObject(contentStr);
        String status_code = Util.getJSONValue(contentJson, "STATUS_CODE");
        if (!("0000".equals(status_code))) {
            this.showMsg(Util.getJSONValue(contentJson, "STATUS_DESC"));
            return false;
        }
        return true;
    }

    /**
     * Handles the back key for every step and returns true on every path, so the host treats it as
     * consumed. The soft input mode is reset to resize first.
     */
    @Override
    public boolean backStep() {

        myActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The switch matches the old value of step while step itself drops by one. Cases that set
        // step again override that; case 6 keeps the decrement, so step becomes 5 to match the
        // step-5 view. Step 7, and any value without its own case, falls to default and returns to
        // the service choice (step 2).
        switch (step--) {
            case 1:
                myActivity.backView();
                break;
            case 2:
                myActivity.backView();
                break;
            case 3:
                // views.get fetches the cached view for the given layout id, so earlier steps
                // return with their state instead of being rebuilt.
                this.changeView(views.get(R.layout.fragment_laundry_2));
                step = 2;
                break;
            case 4:
                this.changeView(views.get(R.layout.fragment_laundry_2));
                step = 2;
                break;
            case 5:
                // Step 5 goes back to whichever picker led to it. The first service has no picker
                // and returns to the service choice.
                if (this.step2Onclick == 2) {
                    this.changeView(views.get(R.layout.fragment_laundry_3));
                    step = 3;
                } else if (this.step2Onclick == 3) {
                    this.changeView(views.get(R.layout.fragment_laundry_4));
                    step = 4;
                } else {
                    this.changeView(views.get(R.layout.fragment_laundry_2));
                    step = 2;
                }
                break;
            case 6:
                this.changeView(views.get(R.layout.fragment_laundry_5));
                break;
            // Step 9 is the store search opened from the form, so back returns to the cached form
            // view.
            case 9:
                this.changeView(views.get(R.layout.fragment_laundry_6));
                step = 6;
                break;
            default:
                // Reached from step 7 and any other value, this rebuilds step 2, which also sets
                // step to 2.
                this.changeView(initStep2());
                break;
        }
        return true;
    }
    /*---------------------------------------------地圖區--------------------------------------------------*/
    private View searchStore() {     //搜尋店鋪
        step = 9;
        View view = this.createSubView(R.layout.fragment_s2s_3);

        Spinner areaSpinner = (Spinner) view.findViewById(R.id.s2s_sp_searchByArea);
        Spinner countiesSpinner = (Spinner) view.findViewById(R.id.s2s_sp_searchByCounties);
        Spinner shopSpinner = (Spinner) view.findViewById(R.id.s2s_sp_searchByShop);

        //避免重複事件
        if(areaSpinner.getCount() > 0) {
            return view;
        }

        setSearch(areaSpinner,countiesSpinner,shopSpinner);

        final ImageView searchByName = (ImageView) view.findViewById(R.id.s2s_iv_searchByName);
        final FEditText et_shopName = (FEditText) view.findViewById(R.id.s2s_et_shopName);
        searchByName.setOnClickListener(new OnClickListener()      {
            @Override
            public void onClick(View v) {
                try {
                    et_shopName.inputCheck();
                } catch (InputCheckException ex) {
                    showAlertMsg(ex.toString());
                    return;
                }

                // Every store lookup passes the date two days ahead as yyyyMMdd. The same argument
                // is used by the spinner and id searches.
                Map<String, ShopInfoBean> shopsByName = ShopHelper.getShopsByName(et_shopName.getText().toString(), Util.getAfterDay("yyyyMMdd", 2));
                showShopSelectView(shopsByName);
            }
        });

        final ImageView searchById = (ImageView) view.findViewById(R.id.s2s_iv_searchById);
        final FEditText et_shopId = (FEditText) view.findViewById(R.id.s2s_et_shopId);
        searchById.setOnClickListener(new OnClickListener()      {
            @Override
            public void onClick(View v) {

                try {
                    et_shopId.inputCheck();
                } catch (InputCheckException ex) {
                    showAlertMsg(ex.toString());
                    return;
                }
                String shopId = et_shopId.getText().toString();
                // Store ids are left-padded with zeros to six characters, for example "123"
                // becomes "000123". The padded id is written back into the field.
                while(shopId.length() < 6) {
                    shopId = "0" + shopId;
                }
                et_shopId.setText(shopId);
                Map<String, ShopInfoBean> shopsById = ShopHelper.getShopById(shopId, Util.getAfterDay("yyyyMMdd", 2));
                showShopSelectView(shopsById);
            }
        });

        return view;
    }

    /**
     * With exactly one match, that store is taken without a dialog and the map opens at once. With
     * any other count, ShopHelper builds a picker and the tapped index selects among the map's
     * values. The pick is then fetched back from the map using its name as the key.
     */
    private void showShopSelectView(Map<String, ShopInfoBean> shops) {

        if (shops.size() == 1) {
            ShopInfoBean shop;
            shop = shops.get(new LinkedList<ShopInfoBean>(shops.values()).get(0).name);
            this.shopInfo = shop;
            this.confirmStore();
            return;
        }

        hideInputFrom();
        AlertDialog.Builder builder = ShopHelper.showShopSelectView(myActivity, shops, new DialogInterface.OnClickListener()      {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ShopInfoBean shop;
                shop = shops.get(new LinkedList<ShopInfoBean>(shops.values()).get(which).name);
                shopInfo = shop;
                confirmStore();
                closeDialogView();
            }
        });

        // ShopHelper may return a null builder. The dialog is shown only when no other dialog is
        // open.
        if (builder != null && (showDialog == null || !showDialog.isShowing())) {
            showDialog = builder.show();
        }
    }

    /**
     * Wires the three search spinners. Picking an area refills the county list, picking a county
     * records the filter, and lifting a finger on the shop spinner runs the store query. Each list
     * starts with a prompt entry at index 0.
     */
    private void setSearch(Spinner areaSpinner, Spinner countiesSpinner, Spinner shopSpinner) {
        List<String> shopList = new LinkedList<String>();
        shopList.add(0, "請選擇店舖");
        final ArrayAdapter<String> sAdapter = new ArrayAdapter<String>(myActivity, R.layout.spinner_item, shopList.toArray(new String[shopList.size()]));
        //設置下拉列表的風格
        sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //將adapter 添加到spinner中
        shopSpinner.setAdapter(sAdapter);

        // The listener returns true, so the spinner's own dropdown never opens. The shop list
        // shown is the dialog from changeShopItem instead, and a touch that finds no shops shows
        // nothing.
        shopSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    changeShopItem(shopSpinner);
                }
                return true;
            }
        });

        List<String> citiesList = new ArrayList<String>();
        citiesList.add(0, "請選擇區域");
        final ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(myActivity, R.layout.spinner_item, citiesList.toArray(new String[citiesList.size()]));
        //設置下拉列表的風格
        cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //將adapter 添加到spinner中
        countiesSpinner.setAdapter(cAdapter);

        countiesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View v, int arg2, long arg3) {
                // Spinners also report their first selection after an adapter is set, so the
                // prompt text can be stored here until a real county is chosen.
                selectCounties = (String) countiesSpinner.getAdapter().getItem(arg2);
                if ("不分區".equals(selectCounties)) {
                    selectCounties = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                countiesSpinner.setSelection(0);
                selectCounties = "";
            }
        });

        List<String> areaList = ShopHelper.getAreas();
        // The prompt is inserted at index 0 of the list that ShopHelper.getAreas returned.
        areaList.add(0, "請選擇縣市");
        final ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(myActivity, R.layout.spinner_item, areaList.toArray(new String[areaList.size()]));
        //設置下拉列表的風格
        aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //將adapter 添加到spinner中
        areaSpinner.setAdapter(aAdapter);

        areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen area, even the prompt entry, is stored and the county list is rebuilt
                // for it at once.
                area = (String) areaSpinner.getAdapter().getItem(position);
                changeCounitesItem(countiesSpinner);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                areaSpinner.setSelection(0);
                area = "";
            }
        });
    }

    /**
     * Shows the map for the chosen shopInfo by replacing showFrame's children directly instead of
     * calling changeView, so step stays 9. A previous, different MapView is paused and destroyed
     * first. The new one gets onCreate and onResume before getMapAsync, because the MapView needs
     * those lifecycle calls forwarded.
     */
    private void confirmStore() {
        View view = this.createSubView(R.layout.fragment_s2s_4);
        showFrame.removeAllViews();
        showFrame.addView(view);
        MapView mapView = (MapView) view.findViewById(R.id.map);
        if (mMapView != null && mMapView != mapView) {
            mMapView.onPause();
            mMapView.onDestroy();
        }
        mMapView = mapView;
        mapView.onCreate(this.mBundle);
        mapView.onResume();
        mapView.getMapAsync(this);        //callback onMapReady
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs when the map has loaded. It hides the zoom and location buttons, installs the info
        // window adapter, draws the markers, and wires the OK button that confirms the store.
        mGoogleMap = googleMap;
        if (mGoogleMap != null) {
            mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
            // 設置資訊視窗介面卡
            mGoogleMap.setInfoWindowAdapter(new InfoAdapter(myActivity));
            moveMap(mGoogleMap);

            // Tapping a marker makes that store, found by its title, the pickup store. Returning
            // false leaves the map's default marker handling, such as showing the info window, in
            // place.
            mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    ShopInfoBean shop = ShopHelper.getShopByName(marker.getTitle());
                    if (shop != null) {
                        shopInfo = shop;
                    }
                    return false;
                }
            });

            ((ImageView)getView().findViewById(R.id.s2s_iv_okBT)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    myActivity.runOnUiThread(new Runnable()     {
                        @Override
                        public void run()     {
                            // Confirming returns to the cached form view, sets step to 6 and
                            // writes the store name into the store field. "重選店舖" rebuilds the
                            // search view instead.
                            final Handler okHandler = new Handler() {
                                public void handleMessage(Message msg) {
                                    View view = views.get(R.layout.fragment_laundry_6);
                                    changeView(view);
                                    step = 6;

                                    ((TextView)view.findViewById(R.id.laundry_et_store)).setText(shopInfo.name);
                                };
                            };

                            final Handler cancelHandler = new Handler() {
                                public void handleMessage(Message msg) {
                                    changeView(searchStore());
                                };
                            };

                            // The dialog shows the shopInfo at the time of the tap, which may be a
                            // marker picked on the map rather than the store first chosen.
                            Util.showConfirmDialog(getActivity(), "", "您選擇的店舖：" + shopInfo.name + "\n"+ shopInfo.addr, "確定", okHandler, "重選店舖", cancelHandler);
                        }
                    });
                }
            });
        }
    }

    /**
     * Queries stores by the current area and county filters. A query with no results opens no
     * picker.
     */
    private void changeShopItem(Spinner shopSpinner) {

        Map<String, ShopInfoBean> map = ShopHelper.getShops(area, selectCounties, Util.getAfterDay("yyyyMMdd", 2));
        if (map.size() > 0) {
            showShopSelectView(map);
        }
    }
    /**
     * Rebuilds the county spinner for the current area. When the area has a single county with an
     * empty name, that entry is replaced by "不分區". For example, ["請選擇區域", ""] becomes ["請選擇區域",
     * "不分區"].
     */
    private void changeCounitesItem(Spinner countiesSpinner) {
        List<String> citiesList = ShopHelper.getCounties(area);
        citiesList.add(0, "請選擇區域");
        if (citiesList.size() == 2 && "".equals(citiesList.get(1))) {
            citiesList.remove(1);
            citiesList.add("不分區");
        }
        ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(myActivity, R.layout.spinner_item, citiesList.toArray(new String[citiesList.size()]));
        //設置下拉列表的風格
        cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cAdapter.notifyDataSetChanged();
        //將adapter 添加到spinner中
        countiesSpinner.setAdapter(cAdapter);
    }

    /**
     * Marks the chosen store and opens its info window. It then adds a marker for each store that
     * ShopHelper finds within Config.neighboringShopDistance of it, and centres the camera on the
     * chosen store at zoom 15.
     */
    private void moveMap(GoogleMap googleMap) {
        MapsInitializer.initialize(myActivity);

        LatLng shopLatLng = new LatLng(shopInfo.lat, shopInfo.lng);
        mGoogleMap.addMarker(new MarkerOptions()
                .position(shopLatLng)
                .title(shopInfo.name)
                .snippet(shopInfo.addr)
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.logo)))       //更換圖示
        ).showInfoWindow();

        // Markers are added through mGoogleMap and the camera is moved through the parameter.
        // onMapReady passes the same map object to both.
        List<ShopInfoBean> neighboringShops = ShopHelper.getNeighboringShops(shopInfo.lat, shopInfo.lng, Config.neighboringShopDistance);
        for (ShopInfoBean shop : neighboringShops) {
            LatLng latLng = new LatLng(shop.lat, shop.lng);
            mGoogleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(shop.name)
                    .snippet(shop.addr)
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.logo)))       //更換圖示
            );
        }
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(shopLatLng, 15.0f));
    }
    /*---------------------------------------------地圖區--------------------------------------------------*/

    /*------------------------------------------內部adpter類-----------------------------------------------*/
    class LaundryAdapter extends BaseAdapter {

        private static final String TAG = "LaundryAdapter";
        /**
         * Keeps every built row so counts and listeners survive scrolling. Each new row is
         * appended at the end, so a row's index matches its position when rows are first asked for
         * in order.
         */
        private List<View> rowViews = new LinkedList<View>();
        private List<Category> categories;

        public LaundryAdapter(List<Category> categories) {
            this.categories = categories;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // convertView is ignored. A position that already has a row gets that same row back.
            if (position < rowViews.size()) {
                return rowViews.get(position);
            }
            View rowView = LayoutInflater.from(myActivity).inflate(R.layout.laundry_list_item, null);
            final Category category = (Category) categories.get(position);

            ((TextView) rowView.findViewById(R.id.laundry_tv_content)).setText(Html.fromHtml(category.getCodeContentName()
                    + " <font color='red'>$" + category.getCodeValue() + "</font>/件"));

            final TextView valueTV = (TextView) rowView.findViewById(R.id.laundry_et_value);

            valueTV.setText("" + category.getValue());

            //增加
            ((ImageView) rowView.findViewById(R.id.laundry_iv_add)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Quantities run from 0 up to itemLimit, which initStep5 sets to 9. At 9, add
                    // shows the limit message and changes nothing.
                    if (category.getValue() >= dataBean.getItemLimit()) {
                        showAlertMsg("不可超過" + dataBean.getItemLimit() + "件");
                        return;
                    }
                    category.setValue(category.getValue() + 1);
                    changeValue(valueTV, category.getValue());
                }
            });

            //減少
            ((ImageView) rowView.findViewById(R.id.laundry_iv_reduce)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Reduce at zero does nothing, so a quantity never drops below 0.
                    if (category.getValue() <= 0) {
                        return;
                    }

                    category.setValue(category.getValue() - 1);
                    changeValue(valueTV, category.getValue());
                }
            });

            rowView.setTag(position);
            rowViews.add(rowView);
            return rowView;
        }

        /**
         * Updates the row's number, then sums all quantities for the total label in showFrame. For
         * example, counts 2, 0 and 3 show 5.
         */
        private void changeValue(final TextView valueTV, final  int value) {
            myActivity.runOnUiThread(new Thread() {
                @Override
                public void run() {
                    valueTV.setText("" + value);
                    int count = 0;

                    for (Category category : categories) {
                        count += category.getValue();
                    }

                    ((TextView)showFrame.findViewById(R.id.laundry_tv_count)).setText("" + count);
                }
            });
        }
    }

    /**
     * Holds one order's state from step 5 until the result page. Amounts are always computed from
     * the category list, not stored.
     */
    class DataBean {

        /**
         * Washway sent to the fee calculation: 1, 2 or 3, as passed to initStep5.
         */
        private int type = 1;

        private int itemLimit = 0;

        private int minAmt = 0;

        private String shipDate;

        private List<Category> categories;

        private String name;

        private String phone;

        private String orderNumber;

        private String vATNumber;

        private String voucherNumber;

        /**
         * Stays 0 unless sendP0005_005 accepts a voucher. initStep7 shows it in place of the
         * amount when it is above 0.
         */
        private int newmoney;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getItemLimit() {
            return itemLimit;
        }

        public void setItemLimit(int itemLimit) {
            this.itemLimit = itemLimit;
        }

        public int getMinAmt() {
            return minAmt;
        }

        public void setMinAmt(int minAmt) {
            this.minAmt = minAmt;
        }

        public String getShipDate() {
            return shipDate;
        }

        public void setShipDate(String shipDate) {
            this.shipDate = shipDate;
        }

        public List<Category> getCategories() {
            return categories;
        }

        public void setCategories(List<Category> categories) {
            this.categories = categories;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getOrderNumber() {
            return orderNumber;
        }

        public void setOrderNumber(String orderNumber) {
            this.orderNumber = orderNumber;
        }

        public String getvATNumber() {
            return vATNumber;
        }

        public void setvATNumber(String vATNumber) {
            this.vATNumber = vATNumber;
        }

        public String getVoucherNumber() {
            return voucherNumber;
        }

        public void setVoucherNumber(String voucherNumber) {
            this.voucherNumber = voucherNumber;
        }

        /**
         * Zeroes the shared Category objects that the adapters also show.
         */
        public void resetValue() {
            for (Category category: categories) {
                category.setValue(0);
            }
        }

        /**
         * Total item count across categories. The step-5 OK button uses 0 to block an empty order.
         */
        public int getCount() {
            int count = 0;
            for (Category category: categories) {
                count += category.getValue();
            }
            return count;
        }

        /**
         * Cost is kept as a string and parsed on every call. For example, two items at "120" and
         * one at "80" give 2*120 + 1*80 = 320.
         */
        public int getAmt() {
            int amt = 0;
            for (Category category: categories) {
                amt += (category.getValue() * Integer.parseInt(category.getCodeValue()));
            }
            return amt;
        }

        public int getNewmoney() {
            return newmoney;
        }

        public void setNewmoney(int newmoney) {
            this.newmoney = newmoney;
        }

        /**
         * Lists each category with a quantity, for example "AX2件、BX1件". It then drops the final
         * character, the last "、", and appends "，合計3件。". Step 5 already requires a count above
         * zero, so at least one entry exists before the trim.
         */
        public String getDetail() {
            StringBuilder result = new StringBuilder("");
            int count = 0;

            for (Category category: categories) {
                if (category.getValue() > 0) {
                    result.append(category.getCodeContentName());
                    result.append("X");
                    result.append(category.getValue());
                    result.append("件");
                    result.append("、");
                    count += category.getValue();
                }
            }
            result.replace(result.length() - 1, result.length(), "");
            result.append("，合計");
            result.append(count);
            result.append("件。");

            return result.toString();
        }
    }

    /**
     * One product row from the step-5 response: id, name and per-item cost as strings from the
     * JSON, plus the quantity chosen on screen.
     */
    class Category {
        private String codeContent;

        private String codeContentName;

        private String codeValue;

        private int value = 0;

        /**
         * Any missing key throws JSONException, and initStep5 then leaves the product out.
         */
        public Category(JSONObject categoty) throws JSONException {
            this.codeContent = categoty.getString("ProductId");
            this.codeContentName = categoty.getString("ProductName");
            this.codeValue = categoty.getString("Cost");
        }

        public String getCodeContent() {
            return codeContent;
        }

        public void setCodeContent(String codeContent) {
            this.codeContent = codeContent;
        }

        public String getCodeContentName() {
            return codeContentName;
        }

        public void setCodeContentName(String codeContentName) {
            this.codeContentName = codeContentName;
        }

        public String getCodeValue() {
            return codeValue;
        }

        public void setCodeValue(String codeValue) {
            this.codeValue = codeValue;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

    }

    /*------------------------------------------內部adpter類-----------------------------------------------*/
    private void clearData() {
        // Keeps only the cached views for the s2s_1 and s2s_2 layouts and drops every other step's
        // view. The kept entries are copied into a new map that then replaces views.
        Iterator<Integer> keys = views.keySet().iterator();
        Map<Integer, View> clearMap = new HashMap<Integer, View>();
        while (keys.hasNext()) {
            int key = keys.next();
            if (key == R.layout.fragment_s2s_1 || key == R.layout.fragment_s2s_2) {
                clearMap.put(key, views.get(key));
            }
        }
        views.clear();
        views = clearMap;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // The MapView is paused and destroyed before the cached views are cleared, and the field
        // is nulled so it is not released twice.
        if (mMapView != null) {
            mMapView.onPause();
            mMapView.onDestroy();
            mMapView = null;
        }
        clearData();
        super.onDestroy();
    }
}
