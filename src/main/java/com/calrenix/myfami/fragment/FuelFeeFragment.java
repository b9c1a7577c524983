/*
 * Fuel fee lookup screen: it shows a terms clause first unless it was already accepted for this
 * app id, then a form with an ID or tax number and a car plate. The search button validates both
 * fields, saves them as input history, and sends a request to the host URL taken from the app
 * settings. The STATUS field of the JSON reply selects either a no-data message or a prompt that
 * pending bills exist.
 */
package com.calrenix.myfami.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.exception.InputCheckException;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.model.HistoryBean;
import com.calrenix.myfami.ui.FEditText;
import com.calrenix.myfami.ui.FImageButton;
import com.calrenix.myfami.util.ClauseHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

public class FuelFeeFragment extends BasicFragment {
	private static final String TAG = "FuelFeeFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = super.initView(inflater, container, savedInstanceState);
		
		// Handed to getClauseView. Whenever this handler receives a message, it replaces the
		// clause with the form.
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				changeView(initStep1());
				super.handleMessage(msg);
			}
		};
		
		// 檢查條款是否同意
		boolean isPass = ClauseHelper.checkPass(getAppid());
		if (isPass) changeView(initStep1());
		else changeView(getClauseView("fuel_fee_clause", handler));
				
		// testFlag is true only when the VER setting equals "1".
		testFlag = "1".equals(AppIniHelper.getValue(getAppid(), "VER")) ;
		
		return rootView;
	}
	
	private View initStep1() {
		final View rootView = createSubView(R.layout.fragment_fuel_fee_1);
		// Keys 20 and 16 tag the ID and plate history; the history buttons and saveHistoryData
		// below use the same keys.
		setHistoryData(rootView.findViewById(R.id.ff_et_id), 20);
		setHistoryData(rootView.findViewById(R.id.ff_et_carno), 16);
		
		((FImageButton)rootView.findViewById(R.id.ff_iv_idHistory)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText tb = (EditText)rootView.findViewById(R.id.ff_et_id);
				List<HistoryBean> his = MyFamiDBHelper.getInstance().getHistories(20);
				showHistoryView(tb, his);
			}
		});
		
		((FImageButton)rootView.findViewById(R.id.ff_iv_carHistory)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText tb = (EditText)rootView.findViewById(R.id.ff_et_carno);
				List<HistoryBean> his = MyFamiDBHelper.getInstance().getHistories(16);
				showHistoryView(tb, his);
			}
		});
		
		((FImageButton)rootView.findViewById(R.id.ff_iv_search)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FEditText idET = (FEditText)rootView.findViewById(R.id.ff_et_id);
				FEditText carET = (FEditText)rootView.findViewById(R.id.ff_et_carno);
				
				// 欄位輸入驗證
				try {
					idET.inputCheck();
					carET.inputCheck();
				} catch(InputCheckException e) {
					showAlertMsg(e.toString());
					return;
				}
				
				String idno = idET.getText().toString().toUpperCase();
				// After upper-casing, this accepts one letter followed by nine digits, or exactly
				// eight digits. For example, a123456789 passes as A123456789, and 1234567 fails.
				if (!idno.matches("[A-Z]{1}[\\d]{9}") && !idno.matches("[\\d]{8}")) {
					showAlertMsg("您輸入的身分證字號/統一編號錯誤");
					return ;
				}
				
				String carno = carET.getText().toString().toUpperCase();
				// The plate may be blank; otherwise it needs letters or digits on both sides of a
				// single hyphen. For example, ABC-1234 passes and ABC1234 fails.
				if (!Util.isBlank(carno) && !carno.matches("[A-Z\\d]+-{1}[A-Z\\d]+")) {
					showAlertMsg("您輸入的車牌號碼錯誤");
					return ;
				}
				
				// 記錄歷史資料
				saveHistoryData(20, idno);
				saveHistoryData(16, carno);
				
				// LinkedHashMap keeps these entries in the order they are put.
				Map<String, String> params = new LinkedHashMap<String, String>();
				params.put("APP_ID", getAppid());
				params.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
				params.put("MMK_ID", "K20");
				params.put("P-CODE", "61");
				params.put("ID_NO", idno);
				params.put("CAR_NO", carno);
				
				Handler resultHand = new Handler() {	
					@Override
					public void handleMessage(Message msg) {// msg.obj => ResponseBean
						ResponseBean rsp = (ResponseBean) msg.obj;
						
						JSONObject json;
						try {
							json = new JSONObject(rsp.getContent());
							// A STATUS of F means no data, and any other value shows the pending
							// bill prompt. Content that cannot be parsed as JSON shows the
							// no-network alert.
							if ("F".equals(
									Util.getJSONValue(json, "STATUS"))) {
								showMsg("查無資料");
								
							} else {
								showGoEasyBillMsg("您有待繳費資料\r\n請至便利帳單查詢");
							}
						} catch (JSONException e) {
							showAlertMsg(R.string.dialog_msg_noNetwork);
						}
						
						super.handleMessage(msg);
					}
				};
				
				send2Host(params, AppIniHelper.getValue(getAppid(), "FAMI_ORDER"), resultHand);
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		// The login check runs only when the network check passes, and it runs before the
		// superclass onStart.
		if (checkNetwork()) loginCheck(null, goLoginHandler);
		super.onStart();
	}
	
	@Override
	public boolean backStep() {
		// Returns false, so this fragment does not handle the back key itself.
		return false;
	}
}
