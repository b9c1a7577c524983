/*
 * Shows a one-field form for the gift card number, checks it and posts it with the member token to
 * the PRINT address. On STATUS_CODE 0000 it swaps to a second view with the card name, amount,
 * print code and end date. step records which of the two views is shown: initStep1 and the reply
 * handler set it, while backStep and onActivityResult read it. A scanned code is written into the
 * number field only while step is 1; a scan starts from the form's scan button.
 */
package com.calrenix.myfami.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.ui.FEditText;
import com.calrenix.myfami.model.AppIniHelper;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import com.calrenix.myfami.exception.InputCheckException;
import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

/**
 * 列印卡片 (P0043): the gift card's number, typed or scanned (GiftCardCaptureActivity, CODE_39),
 * is sent to PRINT; the print code that comes back is keyed in at the store's kiosk to print the
 * card. Camera permission: request code 214.
 */
public class PrintCardFragment extends BasicFragment {

    /**
     * 1 while the number form is shown, 2 after a successful print reply.
     */
    private int step = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.initView(inflater, container, savedInstanceState);
        // Without the camera permission only the request is made, and no form view is set here.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 214);
        } else {
            changeView(initStep1());
        }
        return view;
    }

    @Override
    public void onStart() {
        // The login check is made only when the network check passes; no handler is passed for the
        // passing case.
        if (this.checkNetwork()) {
            this.loginCheck(null, goLoginHandler);
        }
        super.onStart();
    }

    private View initStep1() {
        step = 1;
        final View view = createSubView(R.layout.fragment_print_card_1);
        final FEditText cardNo = (FEditText) view.findViewById(R.id.print_card_et_no);
        view.findViewById(R.id.print_card_iv_scan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scanGiftBarCode();
            }
        });
        view.findViewById(R.id.print_card_iv_print).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // inputCheck throws with the field name and message, which toString joins into
                    // the alert text; the print request is then not sent.
                    cardNo.inputCheck();
                } catch (InputCheckException ex) {
                    showAlertMsg(ex.toString());
                    return;
                }
                hideInputFrom();
                // Surrounding spaces are trimmed, so " 123 " goes out as "123".
                print(cardNo.getText().toString().trim());
            }
        });
        return view;
    }

    private void print(String cardNo) {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("APP_ID", getAppid());
        request.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
        request.put("CARD_NO", cardNo);
        send2Host(request, AppIniHelper.getValue(getAppid(), "PRINT"), new Handler() {
            public void handleMessage(Message msg) {
                try {
                    JSONObject reply = new JSONObject(((ResponseBean) msg.obj).getContent());
                    // Any code other than 0000 leaves the form and step 1 as they are and shows
                    // STATUS_DESC.
                    if (!"0000".equals(Util.getJSONValue(reply, "STATUS_CODE"))) {
                        showAlertMsg(Util.getJSONValue(reply, "STATUS_DESC"));
                        return;
                    }
                    step = 2;
                    View view = createSubView(R.layout.fragment_print_card_2);
                    ((TextView) view.findViewById(R.id.print_card_tv_result)).setText(
                            Util.getJSONValue(reply, "CARD_NAME") + "（" + Util.getJSONValue(reply, "AMOUNT") + " 元）"
                            + "\n列印代碼：" + Util.getJSONValue(reply, "PINCODE")
                            + "\n有效期限：" + Util.getJSONValue(reply, "VALID_END_DATE")
                            + "\n請至門市多媒體機輸入列印代碼列印卡片");
                    view.findViewById(R.id.print_card_iv_again).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ((TextView) initStep1().findViewById(R.id.print_card_et_no)).setText("");
                            changeView(initStep1());
                        }
                    });
                    changeView(view);
                } catch (Exception ex) {
                    // A reply that is not JSON, or any other exception while building the result
                    // view, ends in the wait-and-retry message.
                    showAlertMsg(R.string.dialog_msg_waitretry);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // A null result means the request code was not the scanner's, and it goes to super; a
        // blank scan, as after cancelling, or one that arrives in step 2 is dropped.
        if (result != null && !Util.isBlank(result.getContents()) && step == 1) {
            ((TextView) initStep1().findViewById(R.id.print_card_et_no)).setText(result.getContents());
        } else if (result == null) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public boolean backStep() {
        // Back from the result returns to a fresh number form; from the form the activity's
        // backView runs. true is returned either way.
        if (step == 2) {
            changeView(initStep1());
        } else {
            myActivity.backView();
        }
        return true;
    }
}
