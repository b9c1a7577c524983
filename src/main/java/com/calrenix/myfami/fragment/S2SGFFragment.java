/*
 * Runs the payment step of a store-to-store order whose price is collected at pick-up. next() asks
 * the host for the bank list, and initPayment builds the form from the reply. The form's send
 * button checks the fields, copies them into dataBean and an extra map, then calls sendOrder. step
 * is 5 while the form shows, so backStep returns to the first step, and amount and dataBean keep
 * the entered values for resultText.
 */
package com.calrenix.myfami.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.calrenix.myfami.R;
import com.calrenix.myfami.ui.FEditText;
import com.calrenix.myfami.ui.S2SGFDataPicker;
import com.calrenix.myfami.ui.numberpicker.ArrayWheelAdapter;
import com.calrenix.myfami.model.AppIniHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.calrenix.myfami.exception.InputCheckException;

/**
 * 店到店取貨付款 (P0035): store-to-store sending whose receiver pays the goods' price at the
 * pick-up store; the sender names that price and the bank account (bank picked on an
 * S2SGFDataPicker from BANK_LIST) that it is remitted to. Location permission: request code 206.
 */
public class S2SGFFragment extends S2SFragment {

    /**
     * Set only when send passes its checks, so resultText shows an empty amount before that.
     */
    private String amount = "";

    @Override
    int permissionCode() {
        return 206;
    }

    @Override
    void next() {
        final Map<String, Object> request = new HashMap<String, Object>();
        request.put("APP_ID", getAppid());
        // The request goes to the BANK_LIST value configured for this app id; when reply gives
        // null, changeView is not called and the current view stays.
        send2Host(request, AppIniHelper.getValue(getAppid(), "BANK_LIST"), new Handler() {
            public void handleMessage(Message msg) {
                JSONObject reply = reply(msg);
                if (reply != null) {
                    changeView(initPayment(reply.optJSONArray("BANKS")));
                }
            }
        });
    }

    /**
     * Each wheel item is "BANK_NO BANK_NAME", e.g. 012 and ABC give "012 ABC"; a null array gives
     * an empty wheel.
     */
    private View initPayment(JSONArray banks) {
        // backStep reads 5 as "payment form showing".
        step = 5;
        final View view = createSubView(R.layout.fragment_s2s_gf);
        final S2SGFDataPicker bankPicker = (S2SGFDataPicker) view.findViewById(R.id.s2s_dp_bank);
        List<String> items = new ArrayList<String>();
        for (int i = 0; banks != null && i < banks.length(); i++) {
            JSONObject bank = banks.optJSONObject(i);
            items.add(bank.optString("BANK_NO") + " " + bank.optString("BANK_NAME"));
        }
        bankPicker.setAdapter(new ArrayWheelAdapter(items));
        view.findViewById(R.id.s2s_iv_send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The first field whose inputCheck fails throws, its exception text is shown,
                    // and nothing is sent.
                    for (int id : new int[]{R.id.s2s_et_price, R.id.s2s_et_branch, R.id.s2s_et_accountName, R.id.s2s_et_accountNo}) {
                        ((FEditText) view.findViewById(id)).inputCheck();
                    }
                } catch (InputCheckException ex) {
                    showAlertMsg(ex.toString());
                    return;
                }
                String bank = bankPicker.getSelectValue();
                // An empty value means no bank was chosen, so the alert asks for one.
                if (bank.isEmpty()) {
                    showAlertMsg("請選擇匯款銀行");
                    return;
                }
                amount = text(view, R.id.s2s_et_price);
                // Splits at the first space to undo the item format built above: "012 ABC Bank"
                // gives bankNo "012" and bankName "ABC Bank".
                dataBean.bankNo = bank.substring(0, bank.indexOf(' '));
                dataBean.bankName = bank.substring(bank.indexOf(' ') + 1);
                dataBean.branckNo = text(view, R.id.s2s_et_branch);
                dataBean.name = text(view, R.id.s2s_et_accountName);
                dataBean.no = text(view, R.id.s2s_et_accountNo);
                // The bank name is not sent; it is kept in dataBean only for resultText.
                Map<String, Object> extra = new HashMap<String, Object>();
                extra.put("AMOUNT", amount);
                extra.put("BANK_NO", dataBean.bankNo);
                extra.put("BRANCH_NO", dataBean.branckNo);
                extra.put("ACCOUNT_NAME", dataBean.name);
                extra.put("ACCOUNT_NO", dataBean.no);
                hideInputFrom();
                sendOrder(extra);
            }
        });
        return view;
    }

    /**
     * Trimmed, so " 100 " is stored as "100".
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString().trim();
    }

    @Override
    String resultText() {
        // Appends the collected amount and the account as bank name, branch, number, then the
        // holder in brackets.
        return super.resultText() + "\n代收金額：" + amount + " 元\n匯款帳戶：" + dataBean.bankName + " "
                + dataBean.branckNo + " " + dataBean.no + "（" + dataBean.name + "）";
    }

    @Override
    public boolean backStep() {
        // From the payment form back goes straight to the view built by initStep1; every other
        // step is left to the parent.
        if (step == 5) {
            changeView(initStep1());
            return true;
        }
        return super.backStep();
    }
}
