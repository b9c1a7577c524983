/*
 * Runs a store-to-store shipping order as a set of swapped views, with step telling which one is
 * shown and dataBean carrying the sender, receiver, chosen shop and server reply between them. The
 * form (initStep1) needs a pick-up shop, reached through searchStore or the stored shops and
 * settled on the map screen (confirmStore), whose confirm returns to the form with the shop name
 * filled in. next then sends the order; on success the contacts and shop are stored, the order is
 * logged, and initResult shows the summary. backStep maps each step to where back leads.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.HistoryUserBean;
import com.calrenix.myfami.model.S2SDataBean;
import com.calrenix.myfami.model.ShopInfoBean;
import com.calrenix.myfami.ui.FEditText;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.util.ClauseHelper;
import com.calrenix.myfami.util.InfoAdapter;
import com.calrenix.myfami.util.ShopHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.calrenix.myfami.exception.InputCheckException;
import tw.com.belnonex.util.Config;
import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

/**
 * 店到店寄件 (P0001): sender and receiver (with their stored contacts), the pick-up store
 * (searched by area, county, name or id, or taken from the stored shops, and confirmed on the
 * map), the order (ORDER), its log (FAMI_ORDER) and the result. Needs the location permission
 * (request code 205).
 */
public class S2SFragment extends BasicFragment implements OnMapReadyCallback {

    /**
     * Holds everything the order needs across views; it is replaced with a new bean only when a
     * new order is started from the result page.
     */
    S2SDataBean dataBean = new S2SDataBean();
    /**
     * The saved state from onCreateView, handed to MapView.onCreate each time the map screen is
     * built.
     */
    private Bundle mBundle;
    /** 1 form, 2 result, 3 store search, 4 map, 5 the GF variant's payment form */
    int step = 1;
    /**
     * Non-null only while a map screen is alive; the lifecycle forwards and releaseMap all check
     * it.
     */
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.initView(inflater, container, savedInstanceState);
        mBundle = savedInstanceState;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // MyFamiActivity opens a new page once the permission is granted
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionCode());
        } else if (ClauseHelper.checkPass(getAppid())) {
            // With the clause already accepted for this app id the form shows at once; otherwise
            // the clause view comes first and its handler shows the form.
            changeView(initStep1());
        } else {
            changeView(getClauseView("s2s_clause", new Handler() {
                public void handleMessage(Message msg) {
                    changeView(initStep1());
                }
            }));
        }
        return view;
    }

    /**
     * Used as the permission request code; it is not private, so a subclass can return its own.
     */
    int permissionCode() {
        return 205;
    }

    @Override
    public void onStart() {
        if (this.checkNetwork()) {
            // The login check runs only after the network check passes.
            this.loginCheck(null, goLoginHandler);
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs the host's lifecycle forwarded by hand; when no map screen is shown there
        // is nothing to forward.
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The map is torn down before the fragment's views go.
        releaseMap();
        super.onDestroyView();
    }

    private void releaseMap() {
        if (mapView != null) {
            // onPause comes before onDestroy, and the field is then nulled so a second call does
            // nothing.
            mapView.onPause();
            mapView.onDestroy();
            mapView = null;
        }
    }

    View initStep1() {
        step = 1;
        // Leaving the map screen for the form releases the map first.
        releaseMap();
        final View view = createSubView(R.layout.fragment_s2s_1);
        final TextView fromName = (TextView) view.findViewById(R.id.s2s_et_fromName);
        final TextView fromPhone = (TextView) view.findViewById(R.id.s2s_et_fromPhone);
        final TextView toName = (TextView) view.findViewById(R.id.s2s_et_toName);
        final TextView toPhone = (TextView) view.findViewById(R.id.s2s_et_toPhone);
        List<HistoryUserBean> senders = MyFamiDBHelper.getInstance().getHistoryUsers(HistoryUserBean.TYPE_S2S_FROM);
        // The first stored sender fills the sender fields only when the name field is empty, so
        // text already there is not overwritten.
        if (fromName.length() == 0 && senders.size() > 0) {
            fromName.setText(senders.get(0).value1);
            fromPhone.setText(senders.get(0).value2);
        }
        view.findViewById(R.id.s2s_iv_fromHistory).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hideInputFrom();
                // The list is read again at tap time, so contacts stored after the form was built
                // are included.
                showHistoryUserView(fromName, fromPhone, MyFamiDBHelper.getInstance().getHistoryUsers(HistoryUserBean.TYPE_S2S_FROM));
            }
        });
        view.findViewById(R.id.s2s_iv_toHistory).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hideInputFrom();
                showHistoryUserView(toName, toPhone, MyFamiDBHelper.getInstance().getHistoryUsers(HistoryUserBean.TYPE_S2S_TO));
            }
        });
        view.findViewById(R.id.s2s_tv_shop).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hideInputFrom();
                showDialog = new AlertDialog.Builder(myActivity).setTitle("請選擇取件店舖")
                        .setItems(new String[]{"搜尋店舖", "常用店舖", "取消"}, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the item index: 0 opens the search view, 1 the stored
                                // shops, and 2 (cancel) only closes the dialog.
                                if (which == 0) {
                                    changeView(searchStore());
                                } else if (which == 1) {
                                    showHistoryShops();
                                }
                            }
                        }).show();
            }
        });
        view.findViewById(R.id.s2s_iv_next).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    // The four fields are checked in order and the first failure ends the loop, so
                    // only one message shows.
                    for (int id : new int[]{R.id.s2s_et_fromName, R.id.s2s_et_fromPhone, R.id.s2s_et_toName, R.id.s2s_et_toPhone}) {
                        ((FEditText) view.findViewById(id)).inputCheck();
                    }
                } catch (InputCheckException ex) {
                    showAlertMsg(ex.toString());
                    return;
                }
                // A shop is set only through the search, stored-shop or map paths, so the form
                // cannot go on without one.
                if (dataBean.shopInfo == null) {
                    showAlertMsg("請選擇取件店舖");
                    return;
                }
                dataBean.fromName = fromName.getText().toString();
                dataBean.fromPhone = fromPhone.getText().toString();
                dataBean.toName = toName.getText().toString();
                dataBean.toPhone = toPhone.getText().toString();
                hideInputFrom();
                // The values are copied into dataBean before next, because sendOrder reads them
                // from there.
                next();
            }
        });
        return view;
    }

    /** after the form: the order goes out; the GF variant asks for the payment first */
    void next() {
        sendOrder(new HashMap<String, Object>());
    }

    private void showHistoryShops() {
        // Stored shop ids are resolved through ShopHelper; an empty map, from no ids or no
        // matches, ends with the not-found alert.
        Map<String, ShopInfoBean> shops = ShopHelper.getShopByIds(MyFamiDBHelper.getInstance().getHistoryShopIds());
        if (shops.size() == 0) {
            showAlertMsg("資料不存在");
            return;
        }
        showDialog = ShopHelper.showHistoryShopSelectView(this, shops, new OnClickListener() {
            public void onClick(View v) {
                closeDialogView();
                // The selected shop travels as the clicked view's tag.
                dataBean.shopInfo = (ShopInfoBean) v.getTag();
                confirmStore();
            }
        });
    }

    /**
     * Sends the order with the form's values and the given extra fields, then logs it; the result
     * page shows what the server gave back.
     */
    void sendOrder(final Map<String, Object> extra) {
        // A copy, so the caller's map is untouched and the same copy is reused for the log
        // request.
        final Map<String, Object> order = new HashMap<String, Object>(extra);
        order.put("APP_ID", getAppid());
        order.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
        order.put("SEND_NAME", dataBean.fromName);
        order.put("SEND_TEL", dataBean.fromPhone);
        order.put("RECV_NAME", dataBean.toName);
        order.put("RECV_TEL", dataBean.toPhone);
        // shopInfo must be set here; the form's check before next makes sure of it.
        order.put("STORE_ID", dataBean.shopInfo.id);
        order.put("STORE_NAME", dataBean.shopInfo.name);
        send2Host(order, AppIniHelper.getValue(getAppid(), "ORDER"), new Handler() {
            public void handleMessage(Message msg) {
                JSONObject reply = reply(msg);
                if (reply == null) {
                    return;
                }
                // The reply fields are kept in dataBean for resultText.
                dataBean.orderNumber = Util.getJSONValue(reply, "ORDER_NO");
                dataBean.ecOrderNumber = Util.getJSONValue(reply, "EC_ORDER_NO");
                dataBean.weekday = Util.getJSONValue(reply, "WEEKDAY");
                dataBean.price = Util.getJSONValue(reply, "PRICE");
                // Contacts and shop are stored once ORDER succeeds and before the log call, so a
                // failed log still leaves them stored.
                saveContacts();
                // The log request is the order map plus ORDER_NO and ORDER_AMT, taken from the
                // first reply's ORDER_NO and PRICE.
                order.put("ORDER_NO", dataBean.orderNumber);
                order.put("ORDER_AMT", dataBean.price);
                send2Host(order, AppIniHelper.getValue(getAppid(), "FAMI_ORDER"), new Handler() {
                    public void handleMessage(Message msg) {
                        // The result view appears only when the log call also returns 0000;
                        // otherwise reply has already shown the alert.
                        if (reply(msg) != null) {
                            changeView(initResult());
                        }
                    }
                });
            }
        });
    }

    /** the reply when its STATUS_CODE is 0000; otherwise its message is shown and null returned */
    JSONObject reply(Message msg) {
        try {
            JSONObject reply = new JSONObject(((ResponseBean) msg.obj).getContent());
            // The status code and text are kept in dataBean whatever the outcome.
            dataBean.errorCode = Util.getJSONValue(reply, "STATUS_CODE");
            dataBean.errorMessage = Util.getJSONValue(reply, "STATUS_DESC");
            if ("0000".equals(dataBean.errorCode)) {
                return reply;
            }
            showAlertMsg(dataBean.errorMessage);
        } catch (Exception ex) {
            // Content that is not JSON lands here and shows the wait-and-retry message.
            showAlertMsg(R.string.dialog_msg_waitretry);
        }
        return null;
    }

    private void saveContacts() {
        HistoryUserBean sender = new HistoryUserBean();
        sender.type = HistoryUserBean.TYPE_S2S_FROM;
        sender.value1 = dataBean.fromName;
        sender.value2 = dataBean.fromPhone;
        MyFamiDBHelper.getInstance().addHistoryUser(sender);
        HistoryUserBean receiver = new HistoryUserBean();
        receiver.type = HistoryUserBean.TYPE_S2S_TO;
        receiver.value1 = dataBean.toName;
        receiver.value2 = dataBean.toPhone;
        MyFamiDBHelper.getInstance().addHistoryUser(receiver);
        // Each order adds one sender entry, one receiver entry and the shop id; whether repeats
        // merge is up to MyFamiDBHelper.
        MyFamiDBHelper.getInstance().addS2SShop(dataBean.shopInfo.id);
    }

    private View initResult() {
        step = 2;
        View view = createSubView(R.layout.fragment_s2s_2);
        ((TextView) view.findViewById(R.id.s2s_tv_result)).setText(resultText());
        view.findViewById(R.id.s2s_iv_bill).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                myActivity.goToBill();
            }
        });
        view.findViewById(R.id.s2s_iv_new).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Clearing views and replacing dataBean starts the next order with no shop chosen;
                // the sender is filled from the stored contacts again.
                views.clear();
                dataBean = new S2SDataBean();
                changeView(initStep1());
            }
        });
        return view;
    }

    String resultText() {
        // Built wholly from dataBean, so it reflects the last successful order reply.
        return "訂單編號：" + dataBean.orderNumber + "\n寄件代碼：" + dataBean.ecOrderNumber
                + "\n取件店舖：" + dataBean.shopInfo.name + "\n預計到店：" + dataBean.weekday
                + "\n運費：" + dataBean.price + " 元\n請於 24 小時內至門市繳費寄件";
    }

    /*---------------------------------------------店舖-----------------------------------------------*/
    private View searchStore() {
        step = 3;
        // Coming back from the map releases it first.
        releaseMap();
        View view = createSubView(R.layout.fragment_s2s_3);
        final Spinner areaSpinner = (Spinner) view.findViewById(R.id.s2s_sp_searchByArea);
        final Spinner countiesSpinner = (Spinner) view.findViewById(R.id.s2s_sp_searchByCounties);
        Spinner shopSpinner = (Spinner) view.findViewById(R.id.s2s_sp_searchByShop);
        // If the area spinner already holds items, the set-up below is skipped and whatever the
        // spinners hold stays as it is.
        if (areaSpinner.getCount() > 0) {
            return view;
        }
        // The shop spinner holds only its prompt, since it is given an empty list; a tap shows the
        // shops of the chosen area and county in a dialog instead.
        setItems(shopSpinner, new ArrayList<String>(), "請選擇店舖");
        shopSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, android.view.MotionEvent event) {
                // Acts only on finger-up and with a county past the prompt at position 0;
                // returning true swallows every touch, so the spinner's own drop-down never opens.
                if (event.getAction() == android.view.MotionEvent.ACTION_UP && countiesSpinner.getSelectedItemPosition() > 0) {
                    String county = (String) countiesSpinner.getSelectedItem();
                    // 不分區 was put in for an empty county name and is turned back into an empty
                    // string for the lookup; the date built with yyyyMMdd and 2 goes to every shop
                    // lookup here.
                    showShops(ShopHelper.getShops((String) areaSpinner.getSelectedItem(), "不分區".equals(county) ? "" : county, Util.getAfterDay("yyyyMMdd", 2)));
                }
                return true;
            }
        });
        setItems(countiesSpinner, new ArrayList<String>(), "請選擇區域");
        // Each setItems puts its prompt at position 0 of the list.
        setItems(areaSpinner, ShopHelper.getAreas(), "請選擇縣市");
        areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Runs for any selection, the prompt included, whose text then goes to
                // getCounties.
                List<String> counties = ShopHelper.getCounties((String) areaSpinner.getSelectedItem());
                // A lone empty name is shown as 不分區, so the spinner has a choice past the prompt.
                if (counties.size() == 1 && "".equals(counties.get(0))) {
                    counties.set(0, "不分區");
                }
                setItems(countiesSpinner, counties, "請選擇區域");
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        final FEditText shopName = (FEditText) view.findViewById(R.id.s2s_et_shopName);
        view.findViewById(R.id.s2s_iv_searchByName).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The search by name runs only if the field passes its input check.
                if (checked(shopName)) {
                    showShops(ShopHelper.getShopsByName(shopName.getText().toString(), Util.getAfterDay("yyyyMMdd", 2)));
                }
            }
        });
        final FEditText shopId = (FEditText) view.findViewById(R.id.s2s_et_shopId);
        view.findViewById(R.id.s2s_iv_searchById).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (checked(shopId)) {
                    // Left-padded with zeros to six characters: "123" becomes "   123", then
                    // "000123"; a longer entry stays as it is. The padded id is written back to
                    // the field.
                    String id = String.format("%6s", shopId.getText().toString()).replace(' ', '0');
                    shopId.setText(id);
                    showShops(ShopHelper.getShopById(id, Util.getAfterDay("yyyyMMdd", 2)));
                }
            }
        });
        return view;
    }

    private boolean checked(FEditText field) {
        try {
            field.inputCheck();
            return true;
        } catch (InputCheckException ex) {
            // Shows the field's check failure and returns false, so the search is not run.
            showAlertMsg(ex.toString());
            return false;
        }
    }

    private void setItems(Spinner spinner, List<String> items, String prompt) {
        // The prompt is inserted into the given list itself at index 0, shifting the real items by
        // one.
        items.add(0, prompt);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(myActivity, R.layout.spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /** one shop goes straight to the map; more are offered in a list; none is said by ShopHelper */
    private void showShops(final Map<String, ShopInfoBean> shops) {
        hideInputFrom();
        // Copied in the map's values order; the dialog's index which is read against this list.
        final List<ShopInfoBean> list = new ArrayList<ShopInfoBean>(shops.values());
        // Exactly one hit skips the list and goes straight to the map; zero or several go to
        // ShopHelper's dialog.
        if (list.size() == 1) {
            dataBean.shopInfo = list.get(0);
            confirmStore();
            return;
        }
        AlertDialog.Builder builder = ShopHelper.showShopSelectView(myActivity, shops, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dataBean.shopInfo = list.get(which);
                closeDialogView();
                confirmStore();
            }
        });
        // A null builder means no list dialog is shown.
        if (builder != null) {
            showDialog = builder.show();
        }
    }

    private void confirmStore() {
        step = 4;
        View view = createSubView(R.layout.fragment_s2s_4, true);
        changeView(view);
        mapView = (MapView) view.findViewById(R.id.map);
        // onCreate takes the saved state, onResume follows at once because the fragment is already
        // running, and getMapAsync later calls onMapReady.
        mapView.onCreate(mBundle);
        mapView.onResume();
        mapView.getMapAsync(this);
        view.findViewById(R.id.s2s_iv_okBT).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Confirm builds a new form and writes the shop name into it; 重選店舖 goes back to
                // the search view.
                Util.showConfirmDialog(getActivity(), "", "您選擇的店舖：" + dataBean.shopInfo.name + "\n" + dataBean.shopInfo.addr, "確定", new Handler() {
                    public void handleMessage(Message msg) {
                        // initStep1 sets step back to 1 and releases the map.
                        View form = initStep1();
                        ((TextView) form.findViewById(R.id.s2s_tv_shop)).setText(dataBean.shopInfo.name);
                        changeView(form);
                    }
                }, "重選店舖", new Handler() {
                    public void handleMessage(Message msg) {
                        changeView(searchStore());
                    }
                });
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.setInfoWindowAdapter(new InfoAdapter(myActivity));
        ShopInfoBean chosen = dataBean.shopInfo;
        // The nearby shops within Config.neighboringShopDistance of the chosen one.
        List<ShopInfoBean> shops = ShopHelper.getNeighboringShops(chosen.lat, chosen.lng, Config.neighboringShopDistance);
        // The chosen shop is removed by equals and put at the front, so it is listed once and
        // drawn first.
        shops.remove(chosen);
        shops.add(0, chosen);
        for (ShopInfoBean shop : shops) {
            Marker marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(shop.lat, shop.lng)).title(shop.name).snippet(shop.addr)
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.logo))));
            // Only the chosen shop's info window is opened; the check is by identity.
            if (shop == chosen) {
                marker.showInfoWindow();
            }
        }
        // The camera is centred on the chosen shop at zoom 15.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(chosen.lat, chosen.lng), 15.0f));
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            public boolean onMarkerClick(Marker marker) {
                // A tapped marker is matched back to a shop by its title, and an unknown title
                // keeps the current choice; returning false keeps the map's default marker-click
                // behaviour.
                ShopInfoBean shop = ShopHelper.getShopByName(marker.getTitle());
                if (shop != null) {
                    dataBean.shopInfo = shop;
                }
                return false;
            }
        });
    }

    @Override
    public boolean backStep() {
        // Search (3) and map (4) go back to the form and the result (2) goes home; the form (1) or
        // any other step goes to the previous view. Back is always reported as handled.
        switch (step) {
            case 3:
            case 4:
                changeView(initStep1());
                return true;
            case 2:
                myActivity.goToHome();
                return true;
            default:
                myActivity.backView();
                return true;
        }
    }
}
