/*
 * Drives the eTag screens for four app ids, picking a flow in goStep1Page once onCreateView has
 * handled the clause check. For P0018 it keeps scanned eTag cards in the local history table as
 * type 13. A scanned barcode comes back through onActivityResult, is paired with a plate and note
 * in initScanInputPage, and is then listed and drawn again as a barcode. P0019 runs a balance
 * query, a balance page and a top-up order; P0020 queries unpaid amounts; any other id sends a get
 * order. Each host call goes through send2Host to a Handler that parses the JSON reply, and the
 * step field lets backStep return to the previous page's view.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.model.HistoryBean;
import com.calrenix.myfami.ui.FImageButton;
import com.calrenix.myfami.util.ClauseHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

/**
 * Pages are swapped inside this one fragment with changeView; each init method builds its view
 * with createSubView and wires listeners that lead to the next init method.
 */
public class ETagFragment extends BasicFragment {
    private static final String TAG = "ETagFragment";

    /**
     * Depth of the current page in the active flow: 1 for a first page, 2 for a detail, input or
     * balance page, and 3 for the top-up page. backStep reads it and then decrements it.
     */
    private int step = 1;

    /**
     * The view from initView is what gets returned, while the page shown inside it is picked
     * through changeView: either the clause view or the flow's first page.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //init view
        View view = super.initView(inflater, container, savedInstanceState);

        // Runs when the clause view posts to this handler, so the flow's first page opens only
        // after that point.
        final Handler clauseHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                goStep1Page();
                super.handleMessage(msg);
            }
        };

        // P0018 skips the clause entirely; other ids show it unless ClauseHelper.checkPass already
        // reports a pass for this app id.
        if ("P0018".equals(getAppid()) || ClauseHelper.checkPass(getAppid())) {
            goStep1Page();
        } else {
            // The clause key is the app id plus "_clause", for example "P0019_clause".
            changeView(getClauseView(getAppid() + "_clause", clauseHandler));
        }

        // testFlag is true only when the app's VER ini value is exactly "1". It is set after the
        // first page is dispatched, whichever branch ran.
        testFlag = "1".equals(AppIniHelper.getValue(getAppid(), "VER"));
        return view;
    }

    //----------------------------------------------------------------------------------------------
    //goStepXPage : step 1 page
    //----------------------------------------------------------------------------------------------
    private void goStep1Page() {
        // Only P0018 needs the camera. Without the permission it requests it with code 202 and
        // opens no page here, so the scan list appears at this point only when the permission was
        // already granted.
        if ("P0018".equals(getAppid())) {
            boolean cameraFlg = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
            if (cameraFlg) {
                initScanPage();
            } else {
                String[] permissions = new String[]{Manifest.permission.CAMERA};
                ActivityCompat.requestPermissions(getActivity(), permissions, 202);
            }
        } else if ("P0019".equals(getAppid())) {
            initQueryPage();
        } else if ("P0020".equals(getAppid())) {
            initPayPage();
        } else {
            // Any app id other than P0018, P0019 and P0020 falls through to the get-order page.
            initGetPage();
        }
    }

    //----------------------------------------------------------------------------------------------
    //initScanPage : step 1, load eTag list
    //----------------------------------------------------------------------------------------------
    private void initScanPage() {
        // the list is step 1 again, built anew so a deleted last card leaves no list behind
        step = 1;
        final View view = createSubView(R.layout.fragment_etag_scan, true);

        // init list
        final String[] keyArr = new String[]{ "note", "carNo"};
        // keyArr and idArr are parallel arrays: the map value under keyArr[i] is bound to the view
        // idArr[i] in each row, so note goes to the note view and carNo to the plate view.
        final int[] idArr = new int[]{ R.id.etag_scan_tv_note, R.id.etag_scan_tv_carno};
        List<Map<String, String>> listData = new LinkedList<>();

        // Saved cards are history rows of type 13, with text1 as the plate, text2 as the note and
        // text3 as the barcode. The rows are built in the same order, so a row position indexes
        // histories directly.
        final List<HistoryBean> histories = MyFamiDBHelper.getInstance().getHistories(13);
        for (HistoryBean hb : histories) {
            Map<String,String> map = new HashMap<>();
            map.put("carNo", hb.text1);
            map.put("note", hb.text2);
            listData.add(map);
        }

        // With no stored card, the list and empty-text views keep their layout state. Only when at
        // least one row exists is the list shown and the empty text hidden.
        if (listData.size() > 0) {
            //set listView
            SimpleAdapter listAdapter = new SimpleAdapter(myActivity, listData, R.layout.etag_list_item, keyArr, idArr);
            ListView listView = view.findViewById(R.id.etag_scan_lv_list);
            Util.addListViewSwingRightInAnim(listView, listAdapter);
            // A tap opens the detail page for histories.get(position), the bean behind that row.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    //go scan detail page
                    initScanDetailPage(histories.get(position));
                }
            });
            listView.setVisibility(View.VISIBLE);
            view.findViewById(R.id.etag_scan_tv_empty).setVisibility(View.GONE);
        }

        // bind scan button click event
        FImageButton scanButton = view.findViewById(R.id.etag_scan_ib_scan);
        // The scan asks for CODE_128 with an on-screen prompt. Its result comes back through
        // onActivityResult, which opens the input page.
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //scan eTag barcode
                scanQRCode("CODE_128","請將小卡條碼對準紅線");
            }
        });

        //show view
        changeView(view);
    }

    //----------------------------------------------------------------------------------------------
    //initScanDetailPage : step 2,  show barcode
    //----------------------------------------------------------------------------------------------
    private void initScanDetailPage(final HistoryBean hb) {
        // The detail page sets step 2, so backStep shows the scan list view again.
        step = 2;

        // init view
        final View subView = createSubView(R.layout.fragment_etag_scan_detail,true);

        // bind edit button for toggling the delete button
        TextView editButton = subView.findViewById(R.id.etag_scan_tv_edit);
        // The tag holds the toggle state, where true means not editing. A click then shows the
        // delete icon, switches the label and stores false; a second click reverses all three.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView deleteButton = subView.findViewById(R.id.etag_scan_iv_delete);
                if ((boolean) view.getTag()) {
                    ((TextView) view).setText("完成");
                    view.setTag(false);
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    ((TextView) view).setText("編輯");
                    view.setTag(true);
                    deleteButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        // The first click unboxes getTag() to a boolean, so the tag must be set to true here or
        // that click would throw on a null tag.
        editButton.setTag(true);

        // bind delete button for user delete current eTag
        ImageView deleteButton = subView.findViewById(R.id.etag_scan_iv_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion waits for confirmation. Only the confirm button carries a handler; the
                // cancel button gets null.
                Util.showConfirmDialog(
                        myActivity,
                        "注意",
                        "確定刪除!?",
                        "確定",
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // The bean is removed from the history table first, and then the
                                // list is rebuilt so the deleted card no longer appears.
                                MyFamiDBHelper.getInstance().delHistory(hb);
                                initScanPage();
                            }
                        },
                        "取消",
                        null
                );
            }
        });

        //show car number & note;
        ((TextView) subView.findViewById(R.id.etag_scan_tv_carno)).setText(hb.text1);
        ((TextView) subView.findViewById(R.id.etag_scan_tv_note)).setText(hb.text2);

        //show barcode
        ((ImageView) subView.findViewById(R.id.etag_scan_iv_barcode)).setImageBitmap(Util.genBarcode(hb.text3, BarcodeFormat.valueOf("CODE_128"), 250));
        ((TextView) subView.findViewById(R.id.etag_scan_tv_barcode)).setText(hb.text3);

        //show view
        changeView(subView);
    }

    //----------------------------------------------------------------------------------------------
    //initScanInputPage : step 2, input car number & note
    //----------------------------------------------------------------------------------------------
    private void initScanInputPage(final String barcode) {
        // The input page is also step 2, so going back from it returns to the scan list, just as
        // from the detail page.
        step = 2;

        // init view
        final View subView = createSubView(R.layout.fragment_etag_scan_input,true);

        //show barcode
        ((ImageView) subView.findViewById(R.id.etag_scan_iv_barcode)).setImageBitmap(Util.genBarcode(barcode, BarcodeFormat.valueOf("CODE_128"), 250));
        ((TextView) subView.findViewById(R.id.etag_scan_tv_barcode)).setText(barcode);

        // bind cancel button for back scan page
        ((ImageView) subView.findViewById(R.id.etag_scan_ib_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel drops the scanned barcode without saving anything and rebuilds the list.
                initScanPage();
            }
        });

        // bind ok button for add eTag to local db
        ((ImageView) subView.findViewById(R.id.etag_scan_ib_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText carNoEdit = subView.findViewById(R.id.etag_scan_et_carno);
                EditText noteEdit = subView.findViewById(R.id.etag_scan_et_note);

                // The plate is uppercased before checking, so "abc-123" is stored as "ABC-123";
                // the note is stored as typed.
                String carNo = carNoEdit.getText().toString().toUpperCase();
                String note = noteEdit.getText().toString();

                // Checks run in order and stop at the first failure, putting focus back on the
                // field that failed.
                if (Util.isBlank(carNo)) {
                    showAlertMsg("[車牌號碼]尚未填寫!!");
                    carNoEdit.requestFocus();
                    return;
                }

                // A plate must be letters or digits, then exactly one hyphen, then letters or
                // digits. "ABC-1234" passes, while "ABC1234" and "AB--12" fail.
                if (!(Util.isBlank(carNo) || carNo.matches("[A-Z\\d]+-{1}[A-Z\\d]+"))) {
                    showAlertMsg("您輸入的車牌號碼錯誤");
                    carNoEdit.requestFocus();
                    return;
                }

                // The new card is a type-13 history row whose text1, text2 and text3 follow the
                // layout that initScanPage and initScanDetailPage read back.
                HistoryBean bean = new HistoryBean();
                bean.type = 13;
                bean.text1 = carNo;
                bean.text2 = note;
                bean.text3 = barcode;

                // After the row is added, initScanPage reloads the histories, so the new card
                // appears in the list.
                MyFamiDBHelper.getInstance().addHistory(bean);
                initScanPage();
            }
        });

        //show view
        changeView(subView);
    }

    //----------------------------------------------------------------------------------------------
    //initQueryPage : storedValue step 1, get query info (balance-qry)
    //----------------------------------------------------------------------------------------------
    private void initQueryPage() {
        // The query page is step 1 of the P0019 flow, so backStep from here leaves through
        // myActivity.backView.
        step = 1;

        //init view
        final View subView = createSubView(R.layout.fragment_etag_query,true);

        //set history
        setHistoryData(subView.findViewById(R.id.etag_query_et_carno), 16);
        // Plates use history type 16 on the query, pay and get pages. The ID field here uses type
        // 20, the same type the get page uses.
        setHistoryData(subView.findViewById(R.id.etag_query_et_id), 20);

        //bind history button
        ImageView carHistoryButton = subView.findViewById(R.id.etag_query_iv_carHistory);
        carHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText carNoEdit = subView.findViewById(R.id.etag_query_et_carno);
                // Each tap reads the histories again, so values saved by earlier queries appear
                // without rebuilding the page.
                showHistoryView(carNoEdit, MyFamiDBHelper.getInstance().getHistories(16));
            }
        });
        ImageView idHistoryButton = subView.findViewById(R.id.etag_query_iv_idHistory);
        idHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText idEdit = subView.findViewById(R.id.etag_query_et_id);
                showHistoryView(idEdit, MyFamiDBHelper.getInstance().getHistories(20));
            }
        });

        // bind query button
        ImageButton queryButton = subView.findViewById(R.id.etag_query_ib_query);
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText carNoEdit = subView.findViewById(R.id.etag_query_et_carno);
                EditText idEdit = subView.findViewById(R.id.etag_query_et_id);
                // Both inputs are uppercased, so a lowercase leading letter in an ID still matches
                // the ID pattern below.
                String carNo = carNoEdit.getText().toString().toUpperCase();
                String idNo = idEdit.getText().toString().toUpperCase();

                if (Util.isBlank(carNo)) {
                    showAlertMsg("[車牌號碼]尚未填寫!!");
                    carNoEdit.requestFocus();
                    return;
                }

                if (!(Util.isBlank(carNo) || carNo.matches("[A-Z\\d]+-{1}[A-Z\\d]+"))) {
                    showAlertMsg("您輸入的車牌號碼錯誤");
                    carNoEdit.requestFocus();
                    return;
                }

                if (Util.isBlank(idNo)) {
                    showAlertMsg("[身分證字號/統一編號]尚未填寫!!");
                    idEdit.requestFocus();
                    return;
                }

                // An ID passes as one letter plus nine digits, such as "A123456789", or as eight
                // digits, such as "12345678". Any other length or mix is rejected.
                if (!(idNo.matches("[A-Z]{1}[\\d]{9}") || idNo.matches("[\\d]{8}"))) {
                    showAlertMsg("您輸入的身分證字號/統一編號錯誤");
                    return;
                }

                // LinkedHashMap keeps the request fields in insertion order. MMK_ID KT6 is also
                // the value sendPrepaidInfo uses for the top-up order.
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("APP_ID", getAppid());
                params.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
                params.put("MMK_ID", "KT6");
                params.put("CAR_NO", carNo);
                params.put("ID_NO", idNo);

                // Both values go into history before the request is sent, so they are kept even if
                // the query then fails.
                saveHistoryData(16, carNo);
                saveHistoryData(20, idNo);

                // Runs when send2Host delivers the reply as a ResponseBean in msg.obj. STATUS "S"
                // opens the balance page with the parsed JSON, any other status shows STATUS_DESC,
                // and content that is not JSON shows the no-network alert.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        ResponseBean rb = (ResponseBean) msg.obj;
                        try {
                            JSONObject jsObj = new JSONObject(rb.getContent());
                            if ("S".equals(Util.getJSONValue(jsObj, "STATUS"))) {
                                initBalancePage(jsObj);
                            } else {
                                showMsg(Util.getJSONValue(jsObj, "STATUS_DESC"));
                            }
                        } catch (JSONException e) {
                            showAlertMsg(R.string.dialog_msg_noNetwork);
                        }

                        super.handleMessage(msg);
                    }
                };

                // The endpoint is read from the app's BALANCE_QRY ini value.
                send2Host(params, AppIniHelper.getValue(getAppid(), "BALANCE_QRY"), handler);
            }
        });

        //show view
        changeView(subView);
    }

    //----------------------------------------------------------------------------------------------
    //initBalancePage : storedValue step 2-1, show balance info
    //----------------------------------------------------------------------------------------------
    private void initBalancePage(final JSONObject jsObj) {
        // The balance page is step 2, so backStep shows the query view from here.
        step = 2;

        // init view
        View subView = createSubView(R.layout.fragment_etag_balance);

        //bind balance info
        try {
            ((TextView) subView.findViewById(R.id.etag_balance_tv_amount1)).setText(Util.getJSONValue(jsObj, "FIELD_2"));
            // FIELD_7 holds two amounts separated by ';'
            String[] amounts = Util.getJSONValue(jsObj, "FIELD_7").split(";");
            ((TextView) subView.findViewById(R.id.etag_balance_tv_amount2)).setText(amounts[0]);
            ((TextView) subView.findViewById(R.id.etag_balance_tv_amount3)).setText(amounts[1]);
        } catch (Exception e) {
            // Any failure here is only logged, for example a FIELD_7 without ';' so that
            // amounts[1] is out of range. Fields already set keep their text: "1000" alone fills
            // amount2 and leaves amount3 untouched, while "1000;200" fills both.
            Log.e(TAG, "get amount fail, exception => " + e.toString());
        }

        //goto prepaidPage
        ImageButton nextButton = subView.findViewById(R.id.etag_balance_ib_prepaid);
        // The whole balance response is passed on, because the top-up page reads its limits from
        // it and the order reads its keys from it.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                initPrepaidPage(jsObj);
            }
        });

        //bind view
        changeView(subView);
    }

    //----------------------------------------------------------------------------------------------
    //initPrepaidPage : storedValue step 3, input prepaid value
    //----------------------------------------------------------------------------------------------
    private void initPrepaidPage(final JSONObject jsObj) {
        // The top-up page is step 3, so backStep returns to the balance view from here.
        step = 3;

        // init view
        final View subView = createSubView(R.layout.fragment_etag_prepaid);

        //bind prepaid info, prepaid min & max value
        int min = 0, max = 0;
        // max is parsed before min. If FIELD_1 fails, both stay 0 and the spinner holds only "0";
        // if only FIELD_4 fails, min stays 0 and the choices start at 0.
        try {
            // FIELD_1 單次加值上限(元)
            ((TextView) subView.findViewById(R.id.etag_prepaid_tv_amount1)).setText(Util.getJSONValue(jsObj, "FIELD_1"));
            // FIELD_4 單次加值下限(元)
            ((TextView) subView.findViewById(R.id.etag_prepaid_tv_amount2)).setText(Util.getJSONValue(jsObj, "FIELD_4"));
            max = Integer.parseInt(Util.getJSONValue(jsObj, "FIELD_1"));
            min = Integer.parseInt(Util.getJSONValue(jsObj, "FIELD_4"));
        } catch (Exception e) {
            Log.e(TAG, "get amount fail, exception => " + e.toString());
        }

        //set prepaid selector (prepaid min & max value)
        List<String> listData = new LinkedList<>();
        // Choices run from min to max in steps of 100, including max when it is reachable. For
        // example, min 300 and max 1000 give 300, 400, ..., 1000, which is eight entries. When max
        // is below min the list is empty.
        for (int i = min; i <= max; i += 100) {
            listData.add("" + i);
        }

        ArrayAdapter<String> prepaidValueAdapter =
                new ArrayAdapter<>(
                        myActivity,
                        android.R.layout.simple_spinner_item,
                        listData.toArray(new String[0])
                ) ;

        //set prepaid select view
        final Spinner prepaidValueSpinner = subView.findViewById(R.id.etag_prepaid_ev_value);
        prepaidValueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prepaidValueSpinner.setAdapter(prepaidValueAdapter);

        // bind prepaid button
        ImageButton prepaidButton = subView.findViewById(R.id.etag_prepaid_ib_check);
        prepaidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value is read from the spinner at click time, so it reflects the user's last
                // choice.
                final String selectedValue = ((Spinner) subView.findViewById(R.id.etag_prepaid_ev_value)).getSelectedItem().toString();

                // "0" is offered only when min is 0, which includes the case where the limits
                // could not be read. It is treated as no amount chosen.
                if ("0".equals(selectedValue)) {
                    showAlertMsg("[儲值金額]尚未填寫!!");
                    return;
                }

                // The limits are parsed again from the JSON, and the amount must be a multiple of
                // 100 within them: 500 with limits 300 to 1000 passes, while 1200 fails. If the
                // limits cannot be parsed, the user is asked to query again.
                final int finalValue = Integer.parseInt(selectedValue);
                try {
                    int maxValue = Integer.parseInt(Util.getJSONValue(jsObj, "FIELD_1"));
                    int minValue = Integer.parseInt(Util.getJSONValue(jsObj, "FIELD_4"));
                    if (finalValue % 100 > 0 || finalValue < minValue || finalValue > maxValue) {
                        showAlertMsg("您輸入的儲值金額錯誤");
                        return;
                    }
                } catch (Exception e) {
                    showAlertMsg("執行異常，請重新查詢");
                    return;
                }

                // The dialog shows the amount. Confirming sends the order, while the second button
                // opens a fresh query page instead and sends nothing.
                Util.showConfirmDialog(
                        myActivity,
                        "注意",
                        "您此次儲值金額為\r\n" + finalValue + "元整",
                        "確定",
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                sendPrepaidInfo(jsObj, finalValue);
                            }
                        },
                        "繼續查詢",
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                initQueryPage();
                            }
                        }
                );
            }
        });

        //show view
        changeView(subView);
    }

    //----------------------------------------------------------------------------------------------
    //sendPrepaidInfo : send prepaid order
    //----------------------------------------------------------------------------------------------
    private void sendPrepaidInfo(JSONObject jsObj, int finalValue) {
        // Plate and ID come from the balance response, not from the input fields. They go with
        // FIELD_3, FIELD_5 and TRAN_NO as KEY_1, KEY_2 and TRAN_NO, and AMOUNT is the checked
        // integer.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("APP_ID", getAppid());
        params.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
        params.put("MMK_ID", "KT6");
        params.put("CAR_NO", Util.getJSONValue(jsObj, "CAR_NO"));
        params.put("ID_NO", Util.getJSONValue(jsObj, "ID_NO"));
        params.put("AMOUNT", finalValue);
        params.put("KEY_1", Util.getJSONValue(jsObj, "FIELD_3"));
        params.put("KEY_2", Util.getJSONValue(jsObj, "FIELD_5"));
        params.put("TRAN_NO", Util.getJSONValue(jsObj, "TRAN_NO"));

        // STATUS "S" shows a pending-payment message through showGoEasyBillMsg. Other statuses
        // show STATUS_DESC, and content that is not JSON shows the no-network alert.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ResponseBean rb = (ResponseBean) msg.obj;
                try {
                    JSONObject jsObj = new JSONObject(rb.getContent());
                    if ("S".equals(Util.getJSONValue(jsObj, "STATUS"))) {
                        showGoEasyBillMsg("您有待繳費資料\r\n請至便利帳單查看");
                    } else {
                        showMsg(Util.getJSONValue(jsObj, "STATUS_DESC"));
                    }
                } catch (JSONException e) {
                    showAlertMsg(R.string.dialog_msg_noNetwork);
                }

                super.handleMessage(msg);
            }
        };

        // The order uses the FAMI_ORDER endpoint, which the pay and get pages share.
        send2Host(params, AppIniHelper.getValue(getAppid(), "FAMI_ORDER"), handler);
    }

    //----------------------------------------------------------------------------------------------
    //initPayPage : query unpaid amount
    //----------------------------------------------------------------------------------------------
    private void initPayPage() {
        //init view
        final View subView = createSubView(R.layout.fragment_etag_pay);

        //set history
        setHistoryData(subView.findViewById(R.id.etag_pay_et_carno), 16);
        // This page sets no step, and backStep for P0020 always calls myActivity.backView. The ID
        // history uses type 17, kept apart from type 20, and holds the four-character inputs
        // checked below.
        setHistoryData(subView.findViewById(R.id.etag_pay_et_id), 17);

        //bind history button
        ImageView carHistoryButton = subView.findViewById(R.id.etag_pay_iv_carHistory);
        carHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText carNoEdit = subView.findViewById(R.id.etag_pay_et_carno);
                showHistoryView(carNoEdit, MyFamiDBHelper.getInstance().getHistories(16));
            }
        });
        ImageView idHistoryButton = subView.findViewById(R.id.etag_pay_iv_idHistory);
        idHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText idEdit = subView.findViewById(R.id.etag_pay_et_id);
                showHistoryView(idEdit, MyFamiDBHelper.getInstance().getHistories(17));
            }
        });

        // bind query button
        ImageButton queryButton = subView.findViewById(R.id.etag_pay_ib_query);
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText carNoEdit = subView.findViewById(R.id.etag_pay_et_carno);
                EditText idEdit = subView.findViewById(R.id.etag_pay_et_id);
                String carNo = carNoEdit.getText().toString().toUpperCase();
                String idNo = idEdit.getText().toString().toUpperCase();

                if (Util.isBlank(carNo)) {
                    showAlertMsg("[車牌號碼]尚未填寫!!");
                    carNoEdit.requestFocus();
                    return;
                }

                if (!(Util.isBlank(carNo) || carNo.matches("[A-Z\\d]+-{1}[A-Z\\d]+"))) {
                    showAlertMsg("您輸入的車牌號碼錯誤");
                    carNoEdit.requestFocus();
                    return;
                }

                if (Util.isBlank(idNo)) {
                    showAlertMsg("[車主證件字號後四碼]尚未填寫!!");
                    idEdit.requestFocus();
                    return;
                }

                // Only the length is checked, so any four characters pass, for example "123A".
                if (idNo.length() != 4) {
                    showAlertMsg("您輸入的車主證件字號後四碼錯誤");
                    idEdit.requestFocus();
                    return;
                }

                // Here history is saved before the request map is built; as on the other pages,
                // both values are stored before sending.
                saveHistoryData(16, carNo);
                saveHistoryData(17, idNo);

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("APP_ID", getAppid());
                params.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
                // KT1 is the MMK_ID for this unpaid-amount query, sent to the shared FAMI_ORDER
                // endpoint.
                params.put("MMK_ID", "KT1");
                params.put("CAR_NO", carNo);
                params.put("ID_NO", idNo);

                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        ResponseBean rb = (ResponseBean) msg.obj;
                        try {
                            JSONObject jsObj = new JSONObject(rb.getContent());
                            // Only STATUS "F" is treated as nothing found. Every other status is
                            // read as success, and TOTALAMOUNT is shown in the bill message.
                            if ("F".equals(Util.getJSONValue(jsObj, "STATUS"))) {
                                showMsg("僅提供查詢3日前之待繳記錄您輸入的車號暫查無欠費或再次確認資料是否正確輸入");
                            } else {
                                String totalAmount = Util.getJSONValue(jsObj, "TOTALAMOUNT");
                                showGoEasyBillMsg("僅提供查詢3日前之待繳記錄\r\n累計未繳金額" + totalAmount + "元 \r\n請至便利帳單查看" );
                            }
                        } catch (JSONException e) {
                            showAlertMsg(R.string.dialog_msg_noNetwork);
                        }

                        super.handleMessage(msg);
                    }
                };

                send2Host(params, AppIniHelper.getValue(getAppid(), "FAMI_ORDER"), handler);
            }
        });

        //show view
        changeView(subView);
    }

    //----------------------------------------------------------------------------------------------
    //initGetPage : send get order
    //----------------------------------------------------------------------------------------------
    private void initGetPage() {
        // init view
        final View subView = createSubView(R.layout.fragment_etag_get);

        //set history
        setHistoryData(subView.findViewById(R.id.etag_get_et_carno), 16);
        // Uses the same history types as the query page: 16 for plates and 20 for IDs.
        setHistoryData(subView.findViewById(R.id.etag_get_et_id), 20);

        //bind history button
        ImageView carHistoryButton = subView.findViewById(R.id.etag_get_iv_carHistory);
        carHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText carNoEdit = subView.findViewById(R.id.etag_get_et_carno);
                showHistoryView(carNoEdit, MyFamiDBHelper.getInstance().getHistories(16));
            }
        });
        ImageView idHistoryButton = subView.findViewById(R.id.etag_get_iv_idHistory);
        idHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText idEdit = subView.findViewById(R.id.etag_get_et_id);
                showHistoryView(idEdit, MyFamiDBHelper.getInstance().getHistories(20));
            }
        });

        // bind query button
        ImageButton queryButton = subView.findViewById(R.id.etag_get_ib_query);
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText carNoEdit = subView.findViewById(R.id.etag_get_et_carno);
                EditText idEdit = subView.findViewById(R.id.etag_get_et_id);
                String carNo = carNoEdit.getText().toString().toUpperCase();
                String idNo = idEdit.getText().toString().toUpperCase();

                if (Util.isBlank(carNo)) {
                    showAlertMsg("[車牌號碼]尚未填寫!!");
                    carNoEdit.requestFocus();
                    return;
                }

                if (!(Util.isBlank(carNo) || carNo.matches("[A-Z\\d]+-{1}[A-Z\\d]+"))) {
                    showAlertMsg("您輸入的車牌號碼錯誤");
                    carNoEdit.requestFocus();
                    return;
                }

                if (Util.isBlank(idNo)) {
                    showAlertMsg("[身分證字號/統一編號]尚未填寫!!");
                    idEdit.requestFocus();
                    return;
                }

                if (!(idNo.matches("[A-Z]{1}[\\d]{9}") || idNo.matches("[\\d]{8}"))) {
                    showAlertMsg("您輸入的身分證字號/統一編號錯誤");
                    return;
                }

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("APP_ID", getAppid());
                params.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
                // KT9 is the MMK_ID for the get order, sent to the FAMI_ORDER endpoint.
                params.put("MMK_ID", "KT9");
                params.put("CAR_NO", carNo);
                params.put("ID_NO", idNo);

                saveHistoryData(16, carNo);
                saveHistoryData(20, idNo);

                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        ResponseBean rb = (ResponseBean) msg.obj;
                        try {
                            final JSONObject jsObj = new JSONObject(rb.getContent());
                            if ("S".equals(Util.getJSONValue(jsObj, "STATUS"))) {
                                // On success the message is shown on the UI thread, with each '^'
                                // in STATUS_DESC turned into a line break, so "A^B" shows as two
                                // lines. Its OK handler replaces this fragment with
                                // EasyBillFragment.
                                myActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Handler okHandler = new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                myActivity.changeFragment(new EasyBillFragment(), 0);
                                            }
                                        };
                                        showMsg(Util.getJSONValue(jsObj, "STATUS_DESC").replaceAll("\\^", "\n"), okHandler);
                                    }
                                });
                                // This return skips super.handleMessage for the success case; the
                                // failure paths still reach it.
                                return;
                            } else {
                                // Failures here use showAlertMsg, while the query and order
                                // handlers use showMsg for STATUS_DESC.
                                showAlertMsg(Util.getJSONValue(jsObj, "STATUS_DESC"));
                            }
                        } catch (JSONException e) {
                            showAlertMsg(R.string.dialog_msg_noNetwork);
                        }

                        super.handleMessage(msg);
                    }
                };

                send2Host(params, AppIniHelper.getValue(getAppid(), "FAMI_ORDER"), handler);
            }
        });

        //show view
        changeView(subView);
    }


    //----------------------------------------------------------------------------------------------
    //overwrite : onStart
    //----------------------------------------------------------------------------------------------
    @Override
    public void onStart() {
        // The login check runs only when checkNetwork passes and never for P0018, whose scan flow
        // here uses only the local database. goLoginHandler is passed along for its result.
        if (checkNetwork()) {
            if (!"P0018".equals(getAppid())) {
                loginCheck(null, goLoginHandler);
            }
        }

        super.onStart();
    }

    //----------------------------------------------------------------------------------------------
    //overwrite : onActivityResult
    //----------------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those go to the superclass. A cancelled scan gives a result with null contents and is
        // ignored.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (result != null) {
            if (result.getContents() != null) {
                String etag = result.getContents();
                if (Util.isBlank(etag)) {
                    return;
                }

                // Only barcodes starting with "09998" are accepted as eTag cards. A match opens
                // the input page; any other prefix shows an error and stays on the current view.
                if (!etag.startsWith("09998")) {
                    showAlertMsg("eTag條碼錯誤");
                } else {
                    initScanInputPage(etag);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    //----------------------------------------------------------------------------------------------
    //overwrite : backStep
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean backStep() {
        // step-- reads the current page and then decrements it. For P0018, step 2 (detail or
        // input) shows the stored scan list view and leaves step at 1; from step 1 the activity
        // goes back.
        if ("P0018".equals(getAppid())) {
            if (step-- != 2) {
                myActivity.backView();
            } else {
                changeView(views.get(R.layout.fragment_etag_scan));
            }
        } else if ("P0019".equals(getAppid())){
            // For P0019, step 2 returns to the query view and step 3 to the balance view, each
            // leaving step one lower, so a further back walks down again. Step 1 or lower leaves
            // through the activity.
            switch (step--) {
                case 2:
                    changeView(views.get(R.layout.fragment_etag_query));
                    break;
                case 3:
                    changeView(views.get(R.layout.fragment_etag_balance));
                    break;
                default:
                    myActivity.backView();
            }
        } else {
            myActivity.backView();
        }
        // Always returns true, whichever branch ran.
        return true;
    }
}
