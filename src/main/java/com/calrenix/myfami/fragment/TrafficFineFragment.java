/*
 * Runs a multi-step query form. An agreement screen comes first unless it was already accepted.
 * Step 1 picks a query category, which sets the request codes and chooses the next form: step 2
 * (ID number and birthday) or step 3 (vehicle type, number and plate). Each form's search button
 * validates input, saves values to numbered history slots, fills the shared DataBean and calls
 * send2Host, which posts the bean on a background thread. The step field records which form is
 * showing so backStep can return to step 1 or leave.
 */
package com.calrenix.myfami.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.exception.InputCheckException;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.ui.FEditText;
import com.calrenix.myfami.ui.FImageButton;
import com.calrenix.myfami.util.ClauseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

/**
 * 交通罰單查詢
 */
public class TrafficFineFragment extends BasicFragment {
	private static final String TAG = "TrafficFineFragment";
	
	/**
	 * Step-1 category buttons; a checked button makes the loop in the search listener return, so
	 * only one category is ever applied per click.
	 */
	private static final List<Integer> TYPE_MAPPING = new ArrayList<Integer>(){{
		add(R.id.ticket_rg_63);
		add(R.id.ticket_rg_66);
		add(R.id.ticket_rg_65);
	}};
	/**
	 * Step-3 vehicle-type buttons, read on search and all cleared by resetTypeClick.
	 */
	private static final List<Integer> CAR_TYPE_MAPPING = new ArrayList<Integer>(){{
		add(R.id.ticket_rg_1);
		add(R.id.ticket_rg_2);
		add(R.id.ticket_rg_3);
		add(R.id.ticket_rg_4);
	}};
	
	/**
	 * Holds 1, 2 or 3 for the form on screen; set by each initStep method and read by backStep.
	 */
	private int step = 1;
	/**
	 * Never cleared between searches, so fields set on an earlier path (for example id and birth
	 * from step 2) are still sent by a later step-3 search.
	 */
	private DataBean bean;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.initView(inflater, container, savedInstanceState);
		// Any message reaching this handler replaces the agreement screen with step 1.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				changeView(initStep1());
				super.handleMessage(msg);
			}
		};
		changeView(ClauseHelper.checkPass(getAppid())?initStep1():getClauseView("traffic_fine_clause", handler));
		// for test
		testFlag = "1".equals(AppIniHelper.getValue(getAppid(), "VER"));
		
		// Created after the first view is shown; this works because listeners only read the bean
		// when clicked.
		bean = new DataBean();
		return view;
	}
	
	private View initStep1() {
		step = 1;
		final View subView = createSubView(R.layout.fragment_traffic_fine_1);
		((FImageButton)subView.findViewById(R.id.ticket_iv_search)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int id : TYPE_MAPPING) {
					if (((RadioButton)subView.findViewById(id)).isChecked()) {
						switch (id) {
						case R.id.ticket_rg_63:
							bean.mmkId = "K01";
							bean.pCode = "63";
							changeView(initStep2());
							// Slot 21 stores the chosen button's resource id as text so it can be
							// re-checked when step 1 is next built.
							saveHistoryData(21, (id+""));
							return;
						case R.id.ticket_rg_66:
							bean.mmkId = "K01";
							bean.pCode = "66";
							changeView(initStep3());
							saveHistoryData(21, (id+""));
							return;
						case R.id.ticket_rg_65:
							bean.mmkId = "K02";
							bean.pCode = "65";
							changeView(initStep2());
							saveHistoryData(21, (id+""));
							return;
						default:
						}
					}
				}
				
				showAlertMsg("\u60a8\u5c1a\u672a\u9078\u64c7\u67e5\u8a62\u985e\u5225");
			}
		});
		
		// A missing history row or a non-numeric value throws and is ignored, leaving no button
		// checked.
		try {
			((RadioButton)subView.findViewById(Integer.parseInt(MyFamiDBHelper.getInstance().getHistory(21).text1))).setChecked(true);
		} catch (Exception e) {}
		return subView;
	}
	private View initStep2() {
		step = 2;
		final View subView = createSubView(R.layout.fragment_traffic_fine_2);
		setHistoryData(subView.findViewById(R.id.ticket_et_id), 18);
		setHistoryData(subView.findViewById(R.id.ticket_et_birthday), 19);
		
		((FImageButton)subView.findViewById(R.id.ticket_iv_idHistory)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHistoryView((EditText)subView.findViewById(R.id.ticket_et_id), MyFamiDBHelper.getInstance().getHistories(18));
			}
		});
		((FImageButton)subView.findViewById(R.id.ticket_iv_birHistory)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHistoryView((EditText)subView.findViewById(R.id.ticket_et_birthday), MyFamiDBHelper.getInstance().getHistories(19));
			}
		});
		
		((FImageButton)subView.findViewById(R.id.ticket_iv_search)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FEditText et1 = ((FEditText)subView.findViewById(R.id.ticket_et_id));
				FEditText et2 = ((FEditText)subView.findViewById(R.id.ticket_et_birthday));
				// 2-1. Input Check
				try {
					et1.inputCheck();
					et2.inputCheck();
				} catch (InputCheckException e) {
					showAlertMsg(e.toString());
					return;
				}
				
				String id = et1.getText().toString();
				// The value must be 10 characters: a letter, then 1 or 2, then eight digits,
				// checked after uppercasing, so "a123456789" passes.
				if (!((id.length()==10)&&id.toString().toUpperCase().matches("^[A-Z]{1}[1-2]{1}[0-9]{8}$"))) {
					showAlertMsg("\u8f38\u5165\u8eab\u5206\u8b49\u5b57\u865f\u932f\u8aa4!!");
					return;
				}
				try {
					String birthday = et2.getText().toString();
					// ROC year to western year, then reject anyone under 18
					String birDtae = (Integer.parseInt(birthday.substring(0, birthday.length()-4))+1911)+birthday.substring(birthday.length()-4);
					// Adding 180000 to a yyyyMMdd number adds 18 years: 19960315 becomes 20140315,
					// and today's date must be at least that. An invalid calendar date is also
					// rejected.
					if ((Integer.parseInt(Util.getTime("yyyyMMdd")) < Integer.parseInt(birDtae)+180000)
							|| !Util.checkDate(birDtae)) {
						throw new Exception("");
					}
				}catch (Exception e) {
					showAlertMsg("\u60a8\u8f38\u5165\u7684\u751f\u65e5\u932f\u8aa4");
					return;
				}
				// The original text is stored, not the uppercased form used in the check.
				bean.id = et1.getText().toString();
				bean.birth = et2.getText().toString();
				saveHistoryData(18, bean.id);
				saveHistoryData(19, bean.birth);
				send2Host();
			}
		});
		return subView;
	}
	private View initStep3() {
		step = 3;
		final View subView = createSubView(R.layout.fragment_traffic_fine_3);
		setHistoryData(subView.findViewById(R.id.ticket_et_id), 5);
		setHistoryData(subView.findViewById(R.id.ticket_et_carno), 16);
		// Each change first unchecks all four buttons found in showFrame and then reapplies the
		// new state to the changed button, so the buttons act as a single group.
		for (int id : CAR_TYPE_MAPPING) {
			((RadioButton)subView.findViewById(id)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					resetTypeClick();
					buttonView.setChecked(isChecked);
				}
			});
		}
		
		((FImageButton)subView.findViewById(R.id.ticket_iv_idHistory)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHistoryView((EditText)subView.findViewById(R.id.ticket_et_id), MyFamiDBHelper.getInstance().getHistories(5));
			}
		});
		((FImageButton)subView.findViewById(R.id.ticket_iv_carHistory)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHistoryView((EditText)subView.findViewById(R.id.ticket_et_carno), MyFamiDBHelper.getInstance().getHistories(16));
			}
		});
		
		((FImageButton)subView.findViewById(R.id.ticket_iv_search)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ends up holding the id of the last checked button in list order, saved to slot
				// 22 for restoring.
				String radioId = "";
				for (int id : CAR_TYPE_MAPPING) {
					if (!((RadioButton)subView.findViewById(id)).isChecked())
						continue;
					switch (id) {
					case R.id.ticket_rg_1:
						bean.carType = "1";
						break;
					case R.id.ticket_rg_2:
						bean.carType = "2";
						break;
					case R.id.ticket_rg_3:
						bean.carType = "3";
						break;
					case R.id.ticket_rg_4:
						bean.carType = "4";
						break;
					default:
						bean.carType = "";
					}
					radioId = "" + id;
				}
				// A blank type means no vehicle type was chosen, so the search stops here.
				if (Util.isBlank(bean.carType)) {
					showAlertMsg("\u60a8\u5c1a\u672a\u9078\u64c7\u8eca\u7a2e");
					return;
				}
				
				FEditText et1 = ((FEditText)subView.findViewById(R.id.ticket_et_id));
				FEditText et2 = ((FEditText)subView.findViewById(R.id.ticket_et_carno));
				// 3-1. Input Check
				try {
					et1.inputCheck();
					et2.inputCheck();
				} catch (InputCheckException e) {
					showAlertMsg(e.toString());
					return;
				}
				
				String carNo = et2.getText().toString().toUpperCase();
				if (!Util.isBlank(carNo)) {
					// A non-empty plate must be two letter-or-digit groups joined by one hyphen,
					// such as "ABC-1234". An empty plate skips this check.
					if (!carNo.matches("[A-Z\\d]+-{1}[A-Z\\d]+")) {
						showAlertMsg("\u60a8\u8f38\u5165\u7684\u8eca\u724c\u865f\u78bc\u932f\u8aa4");
						return;
					}
				}
				
				bean.tNo = et1.getText().toString();
				// The plate is stored in its original case, not the uppercased form that was
				// matched.
				bean.carNo = et2.getText().toString();
				saveHistoryData(5, bean.tNo);
				saveHistoryData(16, bean.carNo);
				saveHistoryData(22, radioId);
				send2Host();
			}
		});
		
		try {
			((RadioButton)subView.findViewById(Integer.parseInt(MyFamiDBHelper.getInstance().getHistory(22).text1))).setChecked(true);
		} catch (Exception e) {}
		return subView;
	}
	private void resetTypeClick() {
		for (int id : CAR_TYPE_MAPPING) {
			// Looks only in the frame currently shown; missing buttons are skipped.
			RadioButton rb = ((RadioButton)showFrame.findViewById(id));
			if (rb!=null)
				rb.setChecked(false);
		}
	}
	
	@Override
	public void onStart() {
		// The login check runs only when checkNetwork reports a connection.
		if (checkNetwork())
			loginCheck(null, goLoginHandler);
		super.onStart();
	}
	
	@Override
	public boolean backStep() {
		// Post-decrement means the switch sees the old step. From 1 the activity goes back; from 2
		// or 3 step is reset to 1 and the cached step-1 view is shown again.
		switch (step--) {
		case 1: 
			myActivity.backView();break;
		case 2:	
		case 3: step = 1;changeView(views.get(R.layout.fragment_traffic_fine_1));break;
		default:step = 1;changeView(views.get(R.layout.fragment_traffic_fine_1));
		}
		return true;
	}
	
	private void send2Host() {
		// The loading indicator is shown on the calling thread, the request runs on a new thread,
		// and the finally block dismisses the indicator on every path through the try.
		showLoading();
		new Thread() {
			@Override
			public void run() {
				// Insertion order is kept, so the JSON keys follow this sequence. Fields the
				// current path never set go in as null.
				Map<String, String> reqData = new LinkedHashMap<String, String>();
				reqData.put("APP_ID", getAppid());
				reqData.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
				reqData.put("MMK_ID", bean.mmkId);
				reqData.put("P-CODE", bean.pCode);
				reqData.put("ID_NO", bean.id);
				reqData.put("BIRTH", bean.birth);
				reqData.put("CAR_TYPE", bean.carType);
				reqData.put("TNO", bean.tNo);
				reqData.put("CAR_NO", bean.carNo);
				Map<String, String> data = new HashMap<String, String>();
				try {
					// The map becomes a JSON string, is Base64-encoded, and is sent as the single
					// form field json_info to the URL stored under the FAMI_ORDER ini key.
					data.put("json_info", Util.string2Base64(Util.bean2JSONStr(reqData)));
					ResponseBean mResponse = Util.getWebContent(
							2, 
							AppIniHelper.getValue(getAppid(), "FAMI_ORDER"), 
							data);
					// A non-200 status goes to the shared error display. On 200 the body is
					// parsed, STATUS "F" gives one alert, and any other value gives the other
					// message.
					if (!(mResponse.getStatusCode() == 200)) {
						showErrorMessage(mResponse);
					}else {
						JSONObject jObj = new JSONObject(mResponse.getContent());
						String result = Util.getJSONValue(jObj, "STATUS");
						if ("F".equals(result)) 
							showAlertMsg("\u67e5\u7121\u8cc7\u6599");
						else 
							showGoEasyBillMsg("\u60a8\u6709\u5f85\u7e73\u8cbb\u8cc7\u6599\r\n\u8acb\u81f3\u4fbf\u5229\u5e33\u55ae\u67e5\u770b");
					}
				} catch (JSONException e) {
					// Both a failure to build the JSON and a failure to parse the reply end here
					// and show the no-network string.
					Log.e(TAG, "parse bean 2 jsonStr fail, exception => "+e.toString());
					showAlertMsg(R.string.dialog_msg_noNetwork);
				}finally {
					dismissLoading();
				}
			}
		}.start();
	}
	
	/**
	 * Request fields: step 1 fills mmkId and pCode, step 2 fills id and birth, and step 3 fills
	 * carType, tNo and carNo.
	 */
	class DataBean {
		String mmkId;
		String pCode;
		String id;
		String birth;
		String carType;
		String tNo;
		String carNo;
	}
}
