/*
 * Runs a multi-page bus ticket booking flow inside one fragment, with the step field recording
 * which page is shown. Step 1 takes an ID, a reservation number and an optional picture code. Step
 * 2 picks stations, date and time once the host reports no earlier unfetched booking. Step 3 lists
 * schedules, step 4 sets ticket counts per type, and step 5 shows a seat map when the schedule
 * allows seat choice. Step 6 books, confirms and logs the order. Every host call runs on a worker
 * thread and hands its JSON to a Handler through dispatchMessage, so each handler posts its view
 * changes to the UI thread.
 */
package com.calrenix.myfami.fragment;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.exception.InputCheckException;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.model.HistoryBean;
import com.calrenix.myfami.ui.DataPicker;
import com.calrenix.myfami.ui.FEditText;
import com.calrenix.myfami.ui.FImageButton;
import com.calrenix.myfami.ui.numberpicker.ArrayWheelAdapter;
import com.calrenix.myfami.util.ClauseHelper;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.SecurityCodeUtil;
import tw.com.belnonex.util.Util;

/**
 * Page builders share state through the fields below, so each page reads what earlier pages
 * stored, and backStep walks step back down through the cached page views.
 */
public class UBusFragment extends BasicFragment {

	private static final String TAG = "UBusFragment";
	/**
	 * Current page number. onStart only starts the flow while this is 1, each page handler raises
	 * it, and backStep lowers it.
	 */
	private int step = 1;
	/**
	 * Both are read from the step 1 fields after validation, saved to history, and sent again by
	 * execUidVaild, execConfirm and sendFamiLog.
	 */
	private String uID, rsvID;
	/**
	 * Ids and names come from the selected spinner rows in step 2. An empty id means nothing is
	 * selected, which the step 2 next button rejects.
	 */
	private String begStnId, begStnName, endStnId, endStnName;
	/**
	 * schDate is yyyy-MM-dd taken from the date field, schTime is HH:mm, and schDateTime is the
	 * "date time" string of the chosen schedule row; later code splits it on the space.
	 */
	private String schDate, schTime, schDateTime;
	/**
	 * schNo comes from the seat response. seatList and seatTypes start empty and are filled from
	 * the confirmation before sendFamiLog posts them.
	 */
	private String schNo, seatList = "", seatTypes = "";

	/**
	 * authSeq and authSrc come from the AuthPic array of the station list response. authResult is
	 * the text decoded from authSrc. All three are sent back when end stations are requested.
	 */
	private String authSeq, authSrc, authResult;
	/**
	 * Every sendUBusHost post uses this form content type and the single client built in the
	 * constructor.
	 */
	private MediaType mediaType;
	private OkHttpClient client;

	/**
	 * Set from AssignSeat_Enable in the schedule response. When true, step 4 leads to the seat
	 * map; otherwise seats are taken automatically.
	 */
	private boolean assignSeat = false;

	/**
	 * seatStatus rows are [seat number, status], and status "0" marks a free seat. begStnArray
	 * rows keep the station id at index 1 and the name at index 2.
	 */
	private JSONArray seatStatus, begStnArray;
	/**
	 * Only schedule rows whose time is at or after the chosen time end up here.
	 */
	private List<JSONArray> scheduleList;
	/**
	 * Cache of end-station responses keyed by begin station id, so choosing the same start station
	 * again skips the request.
	 */
	private Map<String, JSONObject> endStnArrays = new HashMap<String, JSONObject>();
	/**
	 * One count field per ticket type, in row order, each tagged with its type code. The
	 * TicketAdapter constructor clears it, and the count fields are summed by the step 4 and step
	 * 5 buttons, by setSeat and by getTickets.
	 */
	private List<EditText> ticketValues = new ArrayList<EditText>();
	/**
	 * Maps a ticket type code to the notice shown the first time that type is added.
	 */
	private Map<String, String> ticketAlert = new HashMap<String, String>();
	/**
	 * Upper bound of tickets per order; replaced by TktLimit when the seat response carries it.
	 */
	private int tktLimit = 4;
	/**
	 * Remaining seats of the schedule row last tapped; zero blocks the step 3 next button.
	 */
	private int emptyCount = 0;

	// for seat select
	private List<Integer> orderList = new ArrayList<Integer>();
	/**
	 * Maps seat numbers 1 to 28 to the button ids in the seat layout. A seat number with no entry
	 * makes the setSeat lookup throw, which setSeat catches and logs, leaving that seat without a
	 * colour or listener.
	 */
	@SuppressWarnings("serial")
	private static final Map<Integer, Integer> seatIds = new LinkedHashMap<Integer, Integer>() {
		{
			this.put(1, R.id.ebus_seat_1);
			this.put(2, R.id.ebus_seat_2);
			this.put(3, R.id.ebus_seat_3);
			this.put(4, R.id.ebus_seat_4);
			this.put(5, R.id.ebus_seat_5);
			this.put(6, R.id.ebus_seat_6);
			this.put(7, R.id.ebus_seat_7);
			this.put(8, R.id.ebus_seat_8);
			this.put(9, R.id.ebus_seat_9);
			this.put(10, R.id.ebus_seat_10);
			this.put(11, R.id.ebus_seat_11);
			this.put(12, R.id.ebus_seat_12);
			this.put(13, R.id.ebus_seat_13);
			this.put(14, R.id.ebus_seat_14);
			this.put(15, R.id.ebus_seat_15);
			this.put(16, R.id.ebus_seat_16);
			this.put(17, R.id.ebus_seat_17);
			this.put(18, R.id.ebus_seat_18);
			this.put(19, R.id.ebus_seat_19);
			this.put(20, R.id.ebus_seat_20);
			this.put(21, R.id.ebus_seat_21);
			this.put(22, R.id.ebus_seat_22);
			this.put(23, R.id.ebus_seat_23);
			this.put(24, R.id.ebus_seat_24);
			this.put(25, R.id.ebus_seat_25);
			this.put(26, R.id.ebus_seat_26);
			this.put(27, R.id.ebus_seat_27);
			this.put(28, R.id.ebus_seat_28);
		}
	};

	/**
	 * inFormat parses dashed dates from the host and from schDate, and outFormat writes the
	 * slashed form used by the date picker and the order log.
	 */
	private SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat outFormat = new SimpleDateFormat("yyyy/MM/dd");

	/**
	 * The client is built once per fragment instance, so every request shares its 20-second
	 * timeouts.
	 */
	public UBusFragment() {
		this.mediaType = MediaType.parse("application/x-www-form-urlencoded");
		this.client = getOkHttpClient();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.initView(inflater, container, savedInstanceState);
		// init data
		this.testFlag = "1".equals(AppIniHelper.getValue(this.getAppid(), "VER"));
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Coming back to a fragment that is already past step 1 keeps the current page instead of
		// restarting the flow.
		if (this.step != 1)
			return;
		// Nothing happens without a network. Otherwise loginCheck runs the handler below on
		// success and goLoginHandler otherwise.
		if (this.checkNetwork()) {
			this.loginCheck(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// show clause first if it has not been accepted yet
					final Handler clauseHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							UBusFragment.this.goStep1Page();
						}
					};
					// Until the clause is accepted the clause view is shown and its handler opens
					// step 1; once accepted, step 1 opens at once through the same handler.
					if (!ClauseHelper.checkPass(UBusFragment.this.getAppid())) {
						UBusFragment.this.changeView(UBusFragment.this.getClauseView("ubus_clause", clauseHandler));
					} else {
						clauseHandler.sendEmptyMessage(0);
					}
				}
			}, this.goLoginHandler);
		}
	}

	/**
	 * Builds the step 1 page and wires its history icons and next button before asking for the
	 * station list. The page is only shown once that response arrives.
	 */
	private void goStep1Page() {
		final View subView = this.createSubView(R.layout.fragment_ubus_1);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// init member with response data
				try {
					// AuthPic is read as a two-element array: the picture sequence at 0 and the
					// encoded picture source at 1.
					JSONObject res = (JSONObject) msg.obj;
					UBusFragment.this.begStnArray = res.getJSONArray("BegStnArray");
					JSONArray authPicJson = res.getJSONArray("AuthPic");
					UBusFragment.this.authSeq = authPicJson.getString(0);
					UBusFragment.this.authSrc = authPicJson.getString(1);
				} catch (JSONException e) {
					// A response without the expected arrays ends the flow through backView
					// instead of showing a half-filled page.
					UBusFragment.this.showAlertMsg("執行異常，請重新操作");
					UBusFragment.this.myActivity.backView();
					return;
				}
				// This handler is called from the worker thread of execGetBegStn, so view changes
				// are posted to the UI thread.
				UBusFragment.this.myActivity.runOnUiThread(new Thread() {
					@Override
					public void run() {
						// set check code image
						ImageView iv_check_code = (ImageView) subView.findViewById(R.id.ebus_iv_check_code);
						// An empty authSrc means no picture code: the row is hidden and the next
						// button skips the code check.
						if (!UBusFragment.this.authSrc.isEmpty()) {
							// The decoded text is drawn into a 200 by 80 bitmap, and the input is
							// cleared so an old entry cannot match a new picture.
							UBusFragment.this.authResult = Util.base642String((UBusFragment.this.authSrc));
							Bitmap bitmap = SecurityCodeUtil.getInstance().createCodeBitmap(UBusFragment.this.authResult, 200, 80);
							iv_check_code.setImageBitmap(bitmap);
							((EditText) subView.findViewById(R.id.ebus_et_check_code)).setText("");
						} else {
							View ll_check_row = subView.findViewById(R.id.ebus_ll_check_row);
							ll_check_row.setVisibility(View.INVISIBLE);
						}
						// change view
						UBusFragment.this.changeView(subView);
					}
				});
			}
		};
		// set history click event
		ImageView iv_idHistory = (ImageView) subView.findViewById(R.id.ebus_iv_idHistory);
		iv_idHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et_id = (EditText) subView.findViewById(R.id.ebus_et_id);
				// History kind 18 holds ID entries and kind 23 holds reservation entries; the same
				// numbers are used when history is attached and saved below.
				List<HistoryBean> histories = MyFamiDBHelper.getInstance().getHistories(18);
				UBusFragment.this.showHistoryView(et_id, histories);
			}
		});
		ImageView iv_rsvHistory = (ImageView) subView.findViewById(R.id.ebus_iv_rsvHistory);
		iv_rsvHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et_rsv = (EditText) subView.findViewById(R.id.ebus_et_rsv);
				List<HistoryBean> histories = MyFamiDBHelper.getInstance().getHistories(23);
				UBusFragment.this.showHistoryView(et_rsv, histories);
			}
		});
		this.setHistoryData(subView.findViewById(R.id.ebus_et_id), 18);
		this.setHistoryData(subView.findViewById(R.id.ebus_et_rsv), 23);
		// set next button click event
		FImageButton ib_next_step = (FImageButton) subView.findViewById(R.id.ebus_iv_next);
		ib_next_step.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = ((EditText) subView.findViewById(R.id.ebus_et_check_code)).getText().toString();
				FEditText et_id = (FEditText) subView.findViewById(R.id.ebus_et_id);
				FEditText et_rsv = (FEditText) subView.findViewById(R.id.ebus_et_rsv);
				try {
					// Each field runs its own input check and throws InputCheckException, whose
					// text is shown as the alert.
					et_id.inputCheck();
					et_rsv.inputCheck();
				} catch (InputCheckException e) {
					UBusFragment.this.showAlertMsg(e.toString());
					return;
				}
				// input check
				UBusFragment.this.uID = et_id.getText().toString();
				UBusFragment.this.rsvID = et_rsv.getText().toString();
				// The ID must be 10 characters: one letter, a 1 or 2, then eight digits, checked
				// after uppercasing. For example "a123456789" passes, and uID keeps the lowercase
				// letter as typed.
				if (UBusFragment.this.uID.length() != 10 || !UBusFragment.this.uID.toString().toUpperCase().matches("^[A-Z]{1}[1-2]{1}[0-9]{8}$")) {
					UBusFragment.this.showAlertMsg("輸入身分證錯誤!!");
					return;
				}
				// The typed code is uppercased before comparison, so typed case only matters when
				// the decoded text itself is not uppercase.
				if (!UBusFragment.this.authSrc.isEmpty()) {
					if (code.isEmpty()) {
						UBusFragment.this.showAlertMsg("請輸入驗證碼!!");
						return;
					} else if (!UBusFragment.this.authResult.equals(code.toUpperCase())) {
						UBusFragment.this.showAlertMsg("驗證碼錯誤!!");
						return;
					}
				}
				// save history
				UBusFragment.this.saveHistoryData(18, UBusFragment.this.uID);
				UBusFragment.this.saveHistoryData(23, UBusFragment.this.rsvID);
				// go to step 2
				UBusFragment.this.goStep2Page();
			}
		});
		// request begin station list and check code image
		this.execGetBegStn(handler);
	}

	/**
	 * Builds the step 2 page, but it is shown only after execUidVaild confirms that the user has
	 * no earlier booking still waiting to be fetched.
	 */
	private void goStep2Page() {
		final View subView = this.createSubView(R.layout.fragment_ubus_2);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// step becomes 2 before the view changes, so backStep from here returns to step 1.
				UBusFragment.this.step = 2;
				UBusFragment.this.myActivity.runOnUiThread(new Thread() {
					@Override
					public void run() {
						UBusFragment.this.changeView(subView);
						// The start spinner lists a blank entry first, so position 0 means no
						// station and every real row sits one position higher than its index in
						// begStnArray.
						UBusFragment.this.showBegStn(subView, new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> v, View view, int pos, long l) {
								try {
									// Choosing the blank entry clears the end spinner, date and
									// time fields and the stored ids, so the next button rejects
									// the page.
									if (pos <= 0) {
										((Spinner) UBusFragment.this.showFrame.findViewById(R.id.ebus_sp_end)).setAdapter(null);
										((EditText) UBusFragment.this.showFrame.findViewById(R.id.ebus_et_date)).setText("");
										((EditText) UBusFragment.this.showFrame.findViewById(R.id.ebus_et_date)).setOnClickListener(null);
										((EditText) UBusFragment.this.showFrame.findViewById(R.id.ebus_et_time)).setText("");
										((EditText) UBusFragment.this.showFrame.findViewById(R.id.ebus_et_time)).setOnClickListener(null);
										UBusFragment.this.begStnId = "";
										UBusFragment.this.endStnId = "";
										UBusFragment.this.schDate = "";
										UBusFragment.this.schTime = "";
										return;
									}
									// pos minus 1 undoes the blank entry; for example pos 1 reads
									// begStnArray row 0.
									UBusFragment.this.begStnId = UBusFragment.this.begStnArray.getJSONArray(pos - 1).getString(1);
									UBusFragment.this.begStnName = UBusFragment.this.begStnArray.getJSONArray(pos - 1).getString(2);
									// for get endStnArrays and releaseDate
									final Handler handler = new Handler() {
										@Override
										public void handleMessage(Message msg) {
											UBusFragment.this.myActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													JSONObject endStnJsonObj = UBusFragment.this.endStnArrays.get(UBusFragment.this.begStnId);
													try {
														UBusFragment.this.showEndStn(UBusFragment.this.showFrame, UBusFragment.this.begStnId, new AdapterView.OnItemSelectedListener() {
															@Override
															public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
																// Both values are cleared before reading, so the
																// blank entry or a failed read leaves them empty and
																// the next button rejects the page.
																UBusFragment.this.endStnId = "";
																UBusFragment.this.endStnName = "";
																if (arg2 <= 0) {
																	return;
																}
																try {
																	UBusFragment.this.endStnId = UBusFragment.this.endStnArrays.get(UBusFragment.this.begStnId).getJSONArray("EndStnArray")
																			.getJSONArray(arg2 - 1).getString(1);
																	UBusFragment.this.endStnName = UBusFragment.this.endStnArrays.get(UBusFragment.this.begStnId).getJSONArray("EndStnArray")
																			.getJSONArray(arg2 - 1).getString(2);
																} catch (JSONException e) {
																}
															}

															@Override
															public void onNothingSelected(AdapterView<?> arg0) {
															}
														});
														// Release_Date element 0 is the last date offered by
														// the date picker and is parsed there with inFormat.
														UBusFragment.this.showDate(endStnJsonObj.getJSONArray("Release_Date").getString(0));
														UBusFragment.this.showTime();
													} catch (JSONException e) {
														UBusFragment.this.showAlertMsg("執行異常，請重新操作");
														UBusFragment.this.myActivity.backView();
														return;
													}
												}
											});
										}
									};
									// The end-station request blocks, so it runs on a new thread
									// behind the loading view, and the cache is checked first.
									UBusFragment.this.showLoading();
									new Thread() {
										@Override
										public void run() {
											JSONObject endStnArraysJSONObj = UBusFragment.this.endStnArrays.get(UBusFragment.this.begStnId);
											if (endStnArraysJSONObj == null) {
												endStnArraysJSONObj = UBusFragment.this.execGetEndStn(UBusFragment.this.begStnId);
											}
											UBusFragment.this.dismissLoading();
											if (endStnArraysJSONObj != null) {
												UBusFragment.this.endStnArrays.put(UBusFragment.this.begStnId, endStnArraysJSONObj);
												// dispatchMessage runs the handler on this worker
												// thread, which is why that handler posts its own
												// work to the UI thread.
												handler.dispatchMessage(handler.obtainMessage());
											} else {
												// When the request fails the start spinner goes back
												// to the blank entry and the same fields as for
												// position 0 are cleared.
												UBusFragment.this.myActivity.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														((Spinner) UBusFragment.this.showFrame.findViewById(R.id.ebus_sp_start)).setSelection(0);
														((Spinner) UBusFragment.this.showFrame.findViewById(R.id.ebus_sp_end)).setAdapter(null);
														((EditText) UBusFragment.this.showFrame.findViewById(R.id.ebus_et_date)).setText("");
														((EditText) UBusFragment.this.showFrame.findViewById(R.id.ebus_et_date)).setOnClickListener(null);
														((EditText) UBusFragment.this.showFrame.findViewById(R.id.ebus_et_time)).setText("");
														((EditText) UBusFragment.this.showFrame.findViewById(R.id.ebus_et_time)).setOnClickListener(null);
														UBusFragment.this.begStnId = "";
														UBusFragment.this.endStnId = "";
														UBusFragment.this.schDate = "";
														UBusFragment.this.schTime = "";
													}
												});
											}
										}
									}.start();
								} catch (JSONException e) {
									UBusFragment.this.showAlertMsg("執行異常，請稍後重試");
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
							}
						});
					}
				});
			}
		};

		// set previous button onClick event
		FImageButton ib_previous_step = (FImageButton) subView.findViewById(R.id.ebus_iv_previous);
		ib_previous_step.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UBusFragment.this.backStep();
			}
		});

		// set next button onClick event
		FImageButton ib_next_step = (FImageButton) subView.findViewById(R.id.ebus_iv_next);
		ib_next_step.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in page order: start station, end station, date, then time, and each
				// failure stops with its own alert.
				if (UBusFragment.this.begStnId.isEmpty()) {
					UBusFragment.this.showAlertMsg("請選擇起站");
					return;
				}
				if (UBusFragment.this.endStnId.isEmpty()) {
					UBusFragment.this.showAlertMsg("請選擇迄站");
					return;
				}
				String date = ((EditText) UBusFragment.this.showFrame.findViewById(R.id.ebus_et_date)).getText().toString();
				if (date.isEmpty()) {
					UBusFragment.this.showAlertMsg("請選擇乘車日期");
					return;
				}
				// The date text is cut at the first "(" and slashes become dashes, giving the
				// yyyy-MM-dd form that the schedule request sends.
				UBusFragment.this.schDate = date.substring(0, date.indexOf("(")).replace("/", "-");
				UBusFragment.this.schTime = ((EditText) UBusFragment.this.showFrame.findViewById(R.id.ebus_et_time)).getText().toString();
				if (UBusFragment.this.schTime.isEmpty()) {
					UBusFragment.this.showAlertMsg("請選擇乘車時間");
					return;
				}
				// Clearing schDateTime forces a new schedule row tap on step 3 before its next
				// button goes on.
				UBusFragment.this.schDateTime = null;
				UBusFragment.this.goStep3Page();
			}
		});

		// check that the user has no unpicked booking
		this.execUidVaild(this.uID, handler);
	}

	/**
	 * Fills the start spinner with the name at index 2 of each station row, after a blank first
	 * entry. Rows that fail to parse are skipped.
	 */
	private void showBegStn(View subView, AdapterView.OnItemSelectedListener listener) {
		// set beg station spinner
		List<Object> begStnNames = new LinkedList<Object>();
		for (int i = 0; i < this.begStnArray.length(); i++) {
			try {
				begStnNames.add(this.begStnArray.getJSONArray(i).get(2));
			} catch (JSONException e) {
			}
		}
		begStnNames.add(0, "");
		ArrayAdapter<Object> arrayAdapter = new ArrayAdapter<Object>(this.myActivity, R.layout.spinner_item, begStnNames);
		Spinner sp_beg_stn = (Spinner) subView.findViewById(R.id.ebus_sp_start);
		arrayAdapter.setDropDownViewResource(R.layout.ubus_spinner_item);
		sp_beg_stn.setAdapter(arrayAdapter);
		sp_beg_stn.setOnItemSelectedListener(listener);
	}

	/**
	 * Reads EndStnArray from the cached response for begStnId, so it must run only after the cache
	 * holds that entry. Names come from index 2 with a blank first entry, as for start stations.
	 */
	private void showEndStn(View subView, String begStnId, AdapterView.OnItemSelectedListener listener) throws JSONException {
		// set end station spinner
		JSONArray endStnArray = this.endStnArrays.get(begStnId).getJSONArray("EndStnArray");
		List<Object> endStnNames = new LinkedList<Object>();
		for (int i = 0; i < endStnArray.length(); i++) {
			try {
				endStnNames.add(endStnArray.getJSONArray(i).get(2));
			} catch (JSONException e) {
			}
		}
		endStnNames.add(0, "");
		ArrayAdapter<Object> arrayAdapter = new ArrayAdapter<Object>(this.myActivity, R.layout.spinner_item, endStnNames);
		Spinner sp_end_stn = (Spinner) this.showFrame.findViewById(R.id.ebus_sp_end);
		arrayAdapter.setDropDownViewResource(R.layout.ubus_spinner_item);
		sp_end_stn.setAdapter(arrayAdapter);
		sp_end_stn.setOnItemSelectedListener(listener);
	}

	/**
	 * The field starts with the current date text, and a tap opens the picker bounded by endDate.
	 */
	private void showDate(final String endDate) {
		// set date listener and default value
		EditText et_date = (EditText) this.showFrame.findViewById(R.id.ebus_et_date);
		et_date.setText(HoHsinFragment.addWeekDay(Util.getTime("yyyy/MM/dd")));
		et_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UBusFragment.this.showSchedulePicker(endDate);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void showSchedulePicker(String endDate) {
		// The dialog is only built when no picker dialog is currently showing, so double taps do
		// not stack dialogs.
		if (this.showDialog == null || !this.showDialog.isShowing()) {
			View pickerView = this.inflater.inflate(R.layout.single_picker_dialog, null);
			List<String> dataList = new LinkedList<String>();
			Calendar beginCal = Calendar.getInstance();
			Calendar endCal = Calendar.getInstance();
			try {
				endCal.setTime(this.inFormat.parse(endDate));
				endCal.add(Calendar.DAY_OF_MONTH, 1);
			} catch (ParseException e) {
			}
			while (endCal.after(beginCal)) {
				dataList.add(HoHsinFragment.addWeekDay(this.outFormat.format(beginCal.getTime())));
				beginCal.add(Calendar.DAY_OF_MONTH, 1);
			}
			ArrayWheelAdapter adapter = new ArrayWheelAdapter(dataList);
			final DataPicker mDataPicker = (DataPicker) pickerView.findViewById(R.id.data_picker);
			mDataPicker.setAdapter(adapter);
			ImageView iv_ok = (ImageView) pickerView.findViewById(R.id.picker_iv_ok);
			iv_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UBusFragment.this.showDialog.dismiss();
					EditText et_date = (EditText) UBusFragment.this.showFrame.findViewById(R.id.ebus_et_date);
					et_date.setText(mDataPicker.getSelectValue());
				}
			});
			this.showDialog = new AlertDialog.Builder(this.myActivity).setView(pickerView).show();
		}
	}

	/**
	 * The default is one hour from now, rounded up to the next ten minutes to match the picker
	 * steps: 14:23 becomes 15:23, then 15:30, while 14:40 stays 15:40.
	 */
	private void showTime() {
		// set time listener and default value
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR, 1);
		int minute = calendar.get(Calendar.MINUTE) % 10;
		if (minute > 0) {
			calendar.add(Calendar.MINUTE, 10 - minute);
		}
		EditText et_time = (EditText) this.showFrame.findViewById(R.id.ebus_et_time);
		et_time.setText((new SimpleDateFormat("HH:mm")).format(calendar.getTime()));
		et_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UBusFragment.this.showTimePicker();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void showTimePicker() {
		if (this.showDialog == null || !this.showDialog.isShowing()) {
			View pickerView = this.inflater.inflate(R.layout.time_picker_dialog, null);
			List<String> hourList = new LinkedList<String>();
			for (int i = 0; i < 24; i++) {
				hourList.add(((i < 10) ? "0" : "") + i);
			}
			ArrayWheelAdapter adapter = new ArrayWheelAdapter(hourList);
			final DataPicker hourPicker = (DataPicker) pickerView.findViewById(R.id.data_picker_1);
			hourPicker.setAdapter(adapter);
			List<String> minuteList = new LinkedList<String>();
			for (int i = 0; i < 60; i += 10) {
				minuteList.add(((i < 10) ? "0" : "") + i);
			}
			ArrayWheelAdapter minuteAdapter = new ArrayWheelAdapter(minuteList);
			final DataPicker minutePicker = (DataPicker) pickerView.findViewById(R.id.data_picker_2);
			minutePicker.setAdapter(minuteAdapter);
			final EditText et_time = (EditText) this.showFrame.findViewById(R.id.ebus_et_time);
			// The wheels start at the field's time: "15:30" selects hour index 15 and minute index
			// 3. Minutes are divided by 10 with integer division, so "15:35" also selects index 3.
			if (!et_time.getText().toString().isEmpty()) {
				String time = et_time.getText().toString();
				String[] splitTime = time.split(":");
				hourPicker.setSelect(Integer.parseInt(splitTime[0]));
				minutePicker.setSelect(Integer.parseInt(splitTime[1]) / 10);
			}
			this.showDialog = new AlertDialog.Builder(this.myActivity).setView(pickerView).show();
			ImageView iv_ok = (ImageView) pickerView.findViewById(R.id.picker_iv_ok);
			iv_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UBusFragment.this.showDialog.dismiss();
					EditText et_time = (EditText) UBusFragment.this.showFrame.findViewById(R.id.ebus_et_time);
					et_time.setText(hourPicker.getSelectValue() + ":" + minutePicker.getSelectValue());
				}
			});
		}
	}

	/**
	 * Builds the step 3 page, requests schedules for the chosen stations and date, and shows the
	 * page once rows at or after the chosen time exist.
	 */
	private void goStep3Page() {
		final View subView = this.createSubView(R.layout.fragment_ubus_3);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					JSONObject res = (JSONObject) msg.obj;
					JSONArray scheduleListJSON = res.getJSONArray("ScheduleListArray");
					UBusFragment.this.scheduleList = new LinkedList<JSONArray>();
					// Times are compared as plain numbers with colons removed: "09:30" becomes
					// 930, and a row whose time part after the space is "10:00" becomes 1000, so
					// it is kept.
					int time = Integer.parseInt(UBusFragment.this.schTime.replaceAll(":", ""));
					for (int i = 0; i < scheduleListJSON.length(); i++) {
						JSONArray jsonArray = scheduleListJSON.getJSONArray(i);
						int jsonDateTime = Integer.parseInt(jsonArray.getString(0).split(" ")[1].replaceAll(":", ""));
						if (time <= jsonDateTime) {
							UBusFragment.this.scheduleList.add(jsonArray);
						}
					}
					// With no row at or after the chosen time, the user stays on step 2 with an
					// alert.
					if (UBusFragment.this.scheduleList.size() == 0) {
						UBusFragment.this.showAlertMsg("此時段目前尚未有班次!!");
						return;
					}
					// Whether seats can be chosen is read from the same response, before the list
					// is built.
					UBusFragment.this.assignSeat = "Y".equals(((JSONObject) msg.obj).getString("AssignSeat_Enable"));
					ScheduleAdapter scheduleAdapter = new ScheduleAdapter(UBusFragment.this.scheduleList);
					ListView lv_list = (ListView) subView.findViewById(R.id.ebus_lv_list);
					Util.addListViewSwingRightInAnim(lv_list, scheduleAdapter);
				} catch (JSONException e) {
					UBusFragment.this.showAlertMsg("執行異常，請重新操作");
					UBusFragment.this.myActivity.backView();
					return;
				}
				// step becomes 3 only when the page is actually shown.
				UBusFragment.this.myActivity.runOnUiThread(new Thread() {
					@Override
					public void run() {
						UBusFragment.this.step = 3;
						UBusFragment.this.changeView(subView);
					}
				});
			}
		};

		// set previous button onClick event
		FImageButton ib_previous_step = (FImageButton) subView.findViewById(R.id.ebus_iv_previous);
		ib_previous_step.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UBusFragment.this.backStep();
			}
		});

		// set next button onClick event
		FImageButton ib_next_step = (FImageButton) subView.findViewById(R.id.ebus_iv_next);
		ib_next_step.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A schedule row must have been tapped, and that row must report at least one free
				// seat.
				if (UBusFragment.this.schDateTime == null || UBusFragment.this.schDateTime.isEmpty()) {
					UBusFragment.this.showAlertMsg("請選擇班次");
					return;
				} else if (UBusFragment.this.emptyCount == 0) {
					UBusFragment.this.showAlertMsg("該班次已無可選座位");
					return;
				}
				UBusFragment.this.goStep4Page();
			}
		});

		// request schedule data for the selected date
		this.execGetSchedule(handler);
	}

	/**
	 * Builds the step 4 page, loads ticket types and seat status for the chosen schedule, and
	 * keeps seatStatus and schNo for the seat and booking steps.
	 */
	private void goStep4Page() {
		final View subView = this.createSubView(R.layout.fragment_ubus_4);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					TicketAdapter ticketAdapter = new TicketAdapter(((JSONObject) msg.obj).getJSONArray("TktPrice"), ((JSONObject) msg.obj).getJSONArray("SeatStatus"));
					ListView lv_list = (ListView) subView.findViewById(R.id.ebus_lv_list);
					Util.addListViewSwingRightInAnim(lv_list, ticketAdapter);
					UBusFragment.this.seatStatus = ((JSONObject) msg.obj).getJSONArray("SeatStatus");
					UBusFragment.this.schNo = ((JSONObject) msg.obj).getString("SchNo");
				} catch (JSONException e) {
					UBusFragment.this.showAlertMsg("電文異常，請重新操作");
					return;
				}
				try {
					// TktLimit is optional; when it is missing or unreadable, the earlier value (4
					// at first) stays.
					UBusFragment.this.tktLimit = ((JSONObject) msg.obj).getInt("TktLimit");
				} catch (Exception e) {
				}
				// set info text
				TextView tv_start = (TextView) subView.findViewById(R.id.ebus_tv_start);
				TextView tv_end = (TextView) subView.findViewById(R.id.ebus_tv_end);
				TextView tv_date = (TextView) subView.findViewById(R.id.ebus_tv_date);
				TextView tv_time = (TextView) subView.findViewById(R.id.ebus_tv_time);
				tv_start.setText(UBusFragment.this.begStnName);
				tv_end.setText(UBusFragment.this.endStnName);
				// schDateTime is "date time", so element 0 is shown as the date and element 1 as
				// the time.
				String[] split = UBusFragment.this.schDateTime.split(" ");
				tv_date.setText(split[0]);
				tv_time.setText(split[1]);

				// change view to step 4
				UBusFragment.this.myActivity.runOnUiThread(new Thread() {
					@Override
					public void run() {
						UBusFragment.this.step = 4;
						UBusFragment.this.changeView(subView);
					}
				});
			}
		};

		// set previous button onClick event
		FImageButton ib_previous_step = (FImageButton) subView.findViewById(R.id.ebus_iv_previous);
		ib_previous_step.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UBusFragment.this.backStep();
			}
		});

		// set next button onClick event
		FImageButton ib_next_step = (FImageButton) subView.findViewById(R.id.ebus_iv_next);
		ib_next_step.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Counts across all ticket types are summed, and an order of zero tickets is
				// refused.
				int total = 0;
				for (EditText editText : UBusFragment.this.ticketValues) {
					total += Integer.parseInt(editText.getText().toString());
				}
				if (total == 0) {
					UBusFragment.this.showAlertMsg("請選擇數量!!");
					return;
				}
				final int finalTotal = total;
				// The new Handler is created on the UI thread during the click, so
				// sendEmptyMessage runs this choice on the main looper.
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Without seat choice, the first free seats in seatStatus order are taken
						// until the count equals the ticket total. For a total of 2 and rows
						// [1,"1"], [2,"0"], [3,"0"], seats 2 and 3 are taken. Step 5 is skipped.
						if (!UBusFragment.this.assignSeat) {
							UBusFragment.this.orderList.clear();
							for (int i = 0; i < UBusFragment.this.seatStatus.length(); i++) {
								try {
									JSONArray jsonArray = UBusFragment.this.seatStatus.getJSONArray(i);
									int seatNo = Integer.parseInt(jsonArray.getString(0));
									if ("0".equals(jsonArray.getString(1))) {
										UBusFragment.this.orderList.add(seatNo);
										if (finalTotal == UBusFragment.this.orderList.size()) {
											break;
										}
									}
								} catch (JSONException e) {
									continue;
								}
							}
							UBusFragment.this.goStep6Page();
						} else {
							// With seat choice, the seat map page lets the user pick the seats.
							UBusFragment.this.goStep5Page();
						}
					}
				}.sendEmptyMessage(0);
			}
		});

		// request ticket prices and seat status
		this.execGetSeat(handler);
	}

	/**
	 * Requests seat status again and rebuilds step 5 from it. A parse failure keeps the earlier
	 * seatStatus and schNo.
	 */
	private void backStep5Page() {
		this.execGetSeat(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					UBusFragment.this.seatStatus = ((JSONObject) msg.obj).getJSONArray("SeatStatus");
					UBusFragment.this.schNo = ((JSONObject) msg.obj).getString("SchNo");
				} catch (JSONException e) {
				}
				UBusFragment.this.myActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UBusFragment.this.goStep5Page();
					}
				});
			}
		});
	}

	/**
	 * Shows the seat map: step and view are set first, then the seat layout is inflated, wired by
	 * setSeat and added to the page.
	 */
	private void goStep5Page() {
		final View subView = this.createSubView(R.layout.fragment_ubus_5, true);

		// change view
		this.step = 5;
		this.changeView(subView);
		LinearLayout parent = (LinearLayout) subView.findViewById(R.id.ebus_ll_seat);
		View seatContainer = inflater.inflate(R.layout.ubus_seat, container, false);
		this.setSeat(seatContainer);
		parent.addView(seatContainer);

		// set previous button onClick event
		FImageButton ib_previous_step = (FImageButton) subView.findViewById(R.id.ebus_iv_previous);
		ib_previous_step.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UBusFragment.this.backStep();
			}
		});

		// set next button onClick event
		FImageButton ib_next_step = (FImageButton) subView.findViewById(R.id.ebus_iv_next);
		ib_next_step.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int total = 0;
				for (EditText editText : UBusFragment.this.ticketValues) {
					total += Integer.parseInt(editText.getText().toString());
				}
				// The number of selected seats must equal the ticket total before booking starts.
				if (UBusFragment.this.orderList.size() != total) {
					UBusFragment.this.showAlertMsg("選擇數量與票數不同");
					return;
				}
				UBusFragment.this.goStep6Page();
			}
		});
	}

	/**
	 * Books the order first; only after that call succeeds does a second thread confirm it, fill
	 * seatList and seatTypes from the confirmed tickets, and post the order log.
	 */
	private void goStep6Page() {
		// book the seats, then confirm the order
		this.execBooking(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// This handler runs on the booking worker thread, so the confirm call gets its own
				// thread and every exit below dismisses the loading view.
				UBusFragment.this.showLoading();
				new Thread() {
					@Override
					public void run() {
						JSONObject orderData = UBusFragment.this.execConfirm();
						if (orderData == null) {
							UBusFragment.this.dismissLoading();
							return;
						}
						try {
							// Each BookingTktData row is read with the seat at index 3, the type
							// code at index 4 and a per-ticket integer at index 5, summed by type.
							JSONArray bookingTktData = orderData.getJSONArray("BookingTktData");
							List<String> seats = new LinkedList<String>();
							Map<String, Integer> seatTypeCount = new LinkedHashMap<String, Integer>();
							Map<String, Integer> seatTypeTotal = new LinkedHashMap<String, Integer>();
							if (bookingTktData.length() > 0) {
								String orderDate = bookingTktData.getJSONArray(0).getString(1).split(" ")[0];
								try {
									Util.getTWDate(UBusFragment.this.inFormat.parse(orderDate));
								} catch (ParseException e) {
								}
								StringBuilder types = new StringBuilder("");
								for (int i = 0; i < bookingTktData.length(); i++) {
									JSONArray data = bookingTktData.getJSONArray(i);
									if (!data.getString(3).trim().isEmpty()) {
										seats.add(data.getString(3));
									}
									String type = data.getString(4);
									if (!seatTypeCount.containsKey(type)) {
										seatTypeCount.put(type, 0);
									}
									seatTypeCount.put(type, seatTypeCount.get(type) + 1);
									types.append(type).append(",");
									if (!seatTypeTotal.containsKey(type)) {
										seatTypeTotal.put(type, 0);
									}
									seatTypeTotal.put(type, seatTypeTotal.get(type) + data.getInt(5));
								}
								// The trailing comma is dropped: types "A,A,F," become "A,A,F".
								if (types.length() > 0) {
									UBusFragment.this.seatTypes = types.substring(0, types.length() - 1);
								}
								// With seat choice, the seat numbers are joined with commas.
								// Without it, a fixed text is stored. With seat choice but no
								// seats, seatList keeps its earlier value.
								if (seats.size() > 0 && UBusFragment.this.assignSeat) {
									UBusFragment.this.seatList = TextUtils.join(",", seats);
								} else if (!UBusFragment.this.assignSeat) {
									UBusFragment.this.seatList = "自由選位";
								}
							}
						} catch (JSONException e) {
							UBusFragment.this.showAlertMsg("電文異常，請重新操作");
							UBusFragment.this.dismissLoading();
							return;
						}
						// The success message is shown only when the order log also reports
						// success.
						if (orderData != null && UBusFragment.this.sendFamiLog(orderData)) {
							UBusFragment.this.myActivity.runOnUiThread(new Thread() {
								@Override
								public void run() {
									UBusFragment.this.showGoEasyBillMsg("訂購成功\n請至便利帳單查看");
								}
							});
						}
						UBusFragment.this.dismissLoading();
					}
				}.start();
			}
		});
	}

	/**
	 * Posts a summary of the confirmed order to the FAMI_ORDER address as Base64 of the JSON in
	 * json_info, and returns true only when STATUS_CODE is "0000". Every failure shows an alert
	 * and returns false.
	 */
	private boolean sendFamiLog(JSONObject orderData) {
		try {
			Map<String, Object> postBody = new HashMap<String, Object>();
			postBody.put("APP_ID", this.getAppid());
			postBody.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
			postBody.put("UID", this.uID);
			postBody.put("RSVID", this.rsvID);
			postBody.put("SCHNO", this.schNo);
			postBody.put("SEATLIST", this.seatList);
			postBody.put("BEGSTNID", this.begStnId);
			postBody.put("ENDSTNID", this.endStnId);
			postBody.put("BEG_STATION", this.begStnName);
			postBody.put("END_STATION", this.endStnName);
			String[] split = this.schDateTime.split(" ");
			// The schedule date is turned from dashed to slashed form; the time part is sent as
			// is.
			postBody.put("SCH_DATE", this.outFormat.format(this.inFormat.parse(split[0])));
			postBody.put("SCH_TIME", split[1]);
			// The R_ keys are always sent empty by this flow.
			postBody.put("R_SCHNO", "");
			postBody.put("R_SEATLIST", "");
			postBody.put("R_BEGSTNID", "");
			postBody.put("R_ENDSTNID", "");
			postBody.put("R_BEG_STATION", "");
			postBody.put("R_END_STATION", "");
			postBody.put("R_SCH_DATE", "");
			postBody.put("R_SCH_TIME", "");
			postBody.put("TICKET_TYPE", this.seatTypes);
			postBody.put("TICKET_COUNT", orderData.get("Amount"));
			postBody.put("TICKET_PRICE", orderData.get("TotalPrice"));
			postBody.put("TICKETROUTER", "0");
			split = orderData.getString("FetchLimit").split(" ");
			// FetchLimit is "date time"; its date is turned to slashed form and the time appended
			// after a space.
			postBody.put("LIMIT_DATE", this.outFormat.format(this.inFormat.parse(split[0])) + " " + split[1]);
			Log.i(TAG, "sendFamiLog: schNo=" + this.schNo);
			Map<String, String> attribute = new HashMap<String, String>();
			attribute.put("json_info", Util.string2Base64(Util.bean2JSONStr(postBody)));
			ResponseBean res = Util.getWebContent(
					2,
					AppIniHelper.getValue(this.getAppid(), "FAMI_ORDER"),
					attribute);
			if (res.getStatusCode() != 200) {
				this.showErrorMessage(res);
			} else {
				String content = res.getContent();
				JSONObject jsonObject = new JSONObject(content);
				if ("0000".equals(Util.getJSONValue(jsonObject, "STATUS_CODE"))) {
					return true;
				} else {
					this.showAlertMsg("訂單送出失敗-" + Util.getJSONValue(jsonObject, "STATUS_DESC"));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "sendFamiLog fail, exception => " + e.toString(), e);
			this.showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
		}
		return false;
	}

	// build [time, client id, MD5 auth code] for UBus requests
	private String[] getAuthCodeArray(String id) {
		// The same minute-resolution timestamp goes into the hash and into element 0 of the
		// result. Test mode hashes a label, the time, a test salt and the id; otherwise it hashes
		// a salt, the time and the id.
		String sysTime = Util.getTime("yyyyMMddHHmm");
		StringBuilder str = new StringBuilder("");
		if (this.testFlag) {
			str.append("testFamiport");
			str.append(sysTime);
			str.append("YOUR_TEST_AUTH_SALT");
			str.append(id);
		} else {
			str.append("YOUR_AUTH_SALT");
			str.append(sysTime);
			str.append(id);
		}
		// Returns [time, label chosen by testFlag, MD5 hash].
		return new String[] {
				sysTime,
				(!this.testFlag ? "Famiport" : "testFamiport"),
				Util.getMD5HashString(str.toString().getBytes())
		};
	}

	/**
	 * Accepts only a response whose IsExistBookingRec element 1 is "N", and only then calls the
	 * handler. Any other value or a parse failure shows an alert, and a null response has already
	 * been reported by sendUBusHost.
	 */
	private void execUidVaild(final String uID, final Handler handler) {
		this.showLoading();
		new Thread() {
			@Override
			public void run() {
				String url = AppIniHelper.getValue(UBusFragment.this.getAppid(), "UID_VALID");
				Map<String, Object> postBody = new HashMap<String, Object>();
				postBody.put("UID", uID);
				postBody.put("AuthCodeArray", UBusFragment.this.getAuthCodeArray(uID));
				JSONObject res = UBusFragment.this.sendUBusHost(url, postBody);
				UBusFragment.this.dismissLoading();
				if (res != null) {
					try {
						if ("N".equals(res.getJSONArray("IsExistBookingRec").getString(1))) {
							handler.dispatchMessage(handler.obtainMessage(0, res));
							return;
						}
					} catch (Exception e) {
					}
					UBusFragment.this.showAlertMsg("請確認您的前次訂票記錄是否尚未取票，請確認並稍後再試");
				}
			}
		}.start();
	}

	/**
	 * The fixed text "UbusBooking" is both the body field and the id hashed into the auth code. A
	 * failed request steps back, which on step 1 leaves the flow.
	 */
	private void execGetBegStn(final Handler handler) {
		this.showLoading();
		new Thread() {
			@Override
			public void run() {
				String url = AppIniHelper.getValue(UBusFragment.this.getAppid(), "STATION_LIST");
				Map<String, Object> postBody = new HashMap<String, Object>();
				postBody.put("UbusBooking", "UbusBooking");
				postBody.put("AuthCodeArray", UBusFragment.this.getAuthCodeArray("UbusBooking"));
				JSONObject res = UBusFragment.this.sendUBusHost(url, postBody);
				UBusFragment.this.dismissLoading();
				if (res != null) {
					handler.dispatchMessage(handler.obtainMessage(0, res));
				} else {
					UBusFragment.this.backStep();
				}
			}
		}.start();
	}

	/**
	 * Runs synchronously, so callers must be off the UI thread. It sends the picture code triple
	 * with the start station and returns null after sendUBusHost has reported a failure.
	 */
	private JSONObject execGetEndStn(String begStnId) {
		String url = AppIniHelper.getValue(this.getAppid(), "R_STATION_LIST");
		Map<String, Object> postBody = new HashMap<String, Object>();
		postBody.put("RespondAuthPic", new String[] {
				this.authSeq,
				this.authSrc,
				this.authResult
		});
		postBody.put("BegStnid", begStnId);
		postBody.put("AuthCodeArray", UBusFragment.this.getAuthCodeArray(begStnId));
		return this.sendUBusHost(url, postBody);
	}

	/**
	 * The auth code is built from schDate; a failed request calls no handler and the user stays on
	 * step 2.
	 */
	private void execGetSchedule(final Handler handler) {
		this.showLoading();
		new Thread() {
			@Override
			public void run() {
				String url = AppIniHelper.getValue(UBusFragment.this.getAppid(), "BUS_LIST");
				Map<String, Object> postBody = new HashMap<String, Object>();
				postBody.put("AuthCodeArray", UBusFragment.this.getAuthCodeArray(UBusFragment.this.schDate));
				postBody.put("BegStnid", UBusFragment.this.begStnId);
				postBody.put("EndStnid", UBusFragment.this.endStnId);
				postBody.put("SchDate", UBusFragment.this.schDate);
				JSONObject res = UBusFragment.this.sendUBusHost(url, postBody);
				UBusFragment.this.dismissLoading();
				if (res != null) {
					handler.dispatchMessage(handler.obtainMessage(0, res));
				}
			}
		}.start();
	}

	/**
	 * The auth code is built from schDateTime and the request always asks for a one-way seat
	 * booking.
	 */
	private void execGetSeat(final Handler handler) {
		this.showLoading();
		new Thread() {
			@Override
			public void run() {
				String url = AppIniHelper.getValue(UBusFragment.this.getAppid(), "BUS_DETAIL");
				Map<String, Object> postBody = new HashMap<String, Object>();
				postBody.put("AuthCodeArray", UBusFragment.this.getAuthCodeArray(UBusFragment.this.schDateTime));
				postBody.put("BookingOrBuy", "BookingSeat");
				postBody.put("KindOfTrip", "One-way");
				postBody.put("BegStnid", UBusFragment.this.begStnId);
				postBody.put("EndStnid", UBusFragment.this.endStnId);
				postBody.put("SchDateTime", UBusFragment.this.schDateTime);
				JSONObject res = UBusFragment.this.sendUBusHost(url, postBody);
				UBusFragment.this.dismissLoading();
				if (res != null) {
					handler.dispatchMessage(handler.obtainMessage(0, res));
				}
			}
		}.start();
	}

	/**
	 * Sends the ticket list from getTickets, with the auth code built from schNo; the handler is
	 * called only on success.
	 */
	private void execBooking(final Handler handler) {
		this.showLoading();
		new Thread() {
			@Override
			public void run() {
				String url = AppIniHelper.getValue(UBusFragment.this.getAppid(), "CONFIRM_ORDER");
				Map<String, Object> postBody = new HashMap<String, Object>();
				postBody.put("AuthCodeArray", UBusFragment.this.getAuthCodeArray(UBusFragment.this.schNo));
				postBody.put("BegStnid", UBusFragment.this.begStnId);
				postBody.put("EndStnid", UBusFragment.this.endStnId);
				postBody.put("SchDateTime", UBusFragment.this.schDateTime);
				postBody.put("SeatnoTktkindcode", UBusFragment.this.getTickets());
				postBody.put("ReturnSeatBooking", "N");
				postBody.put("SchNo", UBusFragment.this.schNo);
				JSONObject res = UBusFragment.this.sendUBusHost(url, postBody);
				UBusFragment.this.dismissLoading();
				if (res != null) {
					handler.dispatchMessage(handler.obtainMessage(0, res));
				}
			}
		}.start();
	}

	/**
	 * The concatenation of schNo, rsvID and uID is both the auth id and the SchNoRsvUID value.
	 * TicketAmount is the size of orderList. Runs synchronously on the caller's thread.
	 */
	private JSONObject execConfirm() {
		String url = AppIniHelper.getValue(this.getAppid(), "ORDER_BUS");
		Map<String, Object> postBody = new HashMap<String, Object>();
		String checkStr = UBusFragment.this.schNo + UBusFragment.this.rsvID + UBusFragment.this.uID;
		postBody.put("AuthCodeArray", UBusFragment.this.getAuthCodeArray(checkStr));
		postBody.put("BegStnid", UBusFragment.this.begStnId);
		postBody.put("EndStnid", UBusFragment.this.endStnId);
		postBody.put("SchDateTime", UBusFragment.this.schDateTime);
		postBody.put("SeatnoTktkindcode", UBusFragment.this.getTickets());
		postBody.put("ReturnSeatBooking", "N");
		postBody.put("SchNo", UBusFragment.this.schNo);
		postBody.put("TicketAmount", orderList.size());
		postBody.put("RsvID", UBusFragment.this.rsvID);
		postBody.put("UID", UBusFragment.this.uID);
		postBody.put("SchNoRsvUID", checkStr);
		return this.sendUBusHost(url, postBody);
	}

	/**
	 * Turns counts into [seat, type code] pairs. orderList is sorted in place and seats are handed
	 * out in that order across the count fields in row order. For orderList [7, 3] with one A and
	 * one F, the result is ["3","A"], ["7","F"]. A ticket with no seat left gets an empty seat
	 * string.
	 */
	private Object[] getTickets() {
		List<Object[]> tickets = new LinkedList<Object[]>();
		List<String> cols = new ArrayList<String>();
		if (this.orderList != null) {
			Collections.sort(this.orderList);
		}
		int index = 0;
		for (EditText editText : this.ticketValues) {
			for (int i = 0; i < Integer.parseInt(editText.getText().toString()); i++) {
				tickets.add(new String[] { (this.orderList.size() > index ? this.orderList.get(index).toString() : ""), editText.getTag().toString() });
				index++;
			}
		}
		return tickets.toArray(new Object[tickets.size()]);
	}

	/**
	 * Posts the map as form field JSONpost holding URL-encoded JSON and blocks until the reply;
	 * every caller in this class runs it on a worker thread. It returns the parsed reply only when
	 * RespondCodeArray element 0 is "0000". Otherwise it shows the error and returns null, so
	 * callers do not show it again.
	 */
	private JSONObject sendUBusHost(String url, Map<String, Object> postBody) {
		ResponseBean httpRes = null;
		try {
			RequestBody body = RequestBody.create(this.mediaType, "JSONpost=" + URLEncoder.encode(Util.bean2JSONStr(postBody), "UTF-8"));
			Request request = new Request.Builder().url(url).post(body).build();
			Response response = this.client.newCall(request).execute();
			// A non-success HTTP status is turned into the generic 9999 result after closing the
			// response.
			if (!response.isSuccessful()) {
				response.close();
				throw new Exception();
			}
			httpRes = new ResponseBean(200, "", response.body().string());
		} catch (SocketTimeoutException e) {
			// Timeouts get their own 9998 code and text, which showErrorMessage receives.
			httpRes = new ResponseBean(9998, "Timeout Exception", "");
		} catch (Exception e) {
			Log.e(TAG, "do HttpPost fail, url:" + url + ", exception => " + e.toString(), e);
			httpRes = new ResponseBean(9999, "系統處理異常，請檢查網路狀態再試一次!!", "");
		}
		if (httpRes.getStatusCode() != 200) {
			this.showErrorMessage(httpRes);
		} else {
			String content = httpRes.getContent();
			try {
				JSONObject resJson = new JSONObject(content);
				if ("0000".equals(resJson.getJSONArray("RespondCodeArray").getString(0))) {
					return resJson;
				} else {
					// A host refusal shows the text in RespondCodeArray element 1.
					this.showAlertMsg(resJson.getJSONArray("RespondCodeArray").getString(1));
				}
			} catch (JSONException e) {
				this.showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
			}
		}
		return null;
	}

	private static OkHttpClient getOkHttpClient() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();

		// Write and read waits are capped at 20 seconds; the connect timeout keeps the builder
		// default.
		builder.writeTimeout(20, TimeUnit.SECONDS);
		builder.readTimeout(20, TimeUnit.SECONDS);

		OkHttpClient okHttpClient = builder.build();
		return okHttpClient;
	}

	/**
	 * Colours each seat button from seatStatus and wires only free seats for selection. orderList
	 * is cleared first, so rebuilding the page drops earlier picks. The ticket total is read once
	 * and captured by every listener.
	 */
	private void setSeat(View view) {
		if (this.seatStatus == null || this.seatStatus.length() == 0) {
			return;
		}
		int total = 0;
		for (EditText editText : UBusFragment.this.ticketValues) {
			total += Integer.parseInt(editText.getText().toString());
		}
		this.orderList.clear();
		for (int i = 0; i < UBusFragment.this.seatStatus.length(); i++) {
			try {
				JSONArray jsonArray = UBusFragment.this.seatStatus.getJSONArray(i);
				int seatNo = Integer.parseInt(jsonArray.getString(0));
				View btn = view.findViewById(UBusFragment.seatIds.get(seatNo));
				// A free seat gets its number as tag and toggles between white for unselected and
				// green for selected.
				if ("0".equals(jsonArray.getString(1))) {
					final int finalTotal = total;
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Integer no = ((Integer) v.getTag());
							int index = UBusFragment.this.orderList.indexOf(no);
							if (index >= 0) {
								// no is an Integer, so remove takes the seat number as a value and
								// not as an index.
								UBusFragment.this.orderList.remove(no);
								HoHsinFragment.setColor(v, Color.parseColor("#FFFFFF"));
							} else if (UBusFragment.this.orderList.size() >= finalTotal) {
								UBusFragment.this.showAlertMsg("選擇數量與票數不同");
							} else {
								UBusFragment.this.orderList.add(no);
								HoHsinFragment.setColor(v, Color.parseColor("#4CD963"));
							}
						}
					});
					btn.setTag(seatNo);
				} else {
					// Seats with any status other than "0" are painted red and get no listener.
					HoHsinFragment.setColor(btn, Color.parseColor("#ED1C24"));
				}
			} catch (Exception e) {
				Log.e(TAG, "set seat view fail, exception => " + e.toString(), e);
			}
		}
	}

	@Override
	public boolean backStep() {
		// Runs on the UI thread and returns true at once; the page change happens after posting.
		this.myActivity.runOnUiThread(new Thread() {
			@Override
			public void run() {
				// The soft input mode is set to resize on every back move.
				UBusFragment.this.myActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				// step is decremented after the switch reads it, so each case names the page being
				// left: from 4 the step 3 view shows and step becomes 3. From 1 step becomes 0 and
				// the activity leaves the flow; any other value shows step 1 and resets step to 1.
				switch (UBusFragment.this.step--) {
				case 6:
					// Without seat choice there is no seat page, so step goes straight to 4.
					if (UBusFragment.this.assignSeat) {
						UBusFragment.this.changeView(UBusFragment.this.views.get(R.layout.fragment_ubus_5));
					} else {
						UBusFragment.this.step = 4;
						UBusFragment.this.changeView(UBusFragment.this.views.get(R.layout.fragment_ubus_4));
					}
					break;
				case 5:
					UBusFragment.this.changeView(UBusFragment.this.views.get(R.layout.fragment_ubus_4));
					break;
				case 4:
					UBusFragment.this.changeView(UBusFragment.this.views.get(R.layout.fragment_ubus_3));
					break;
				case 3:
					UBusFragment.this.changeView(UBusFragment.this.views.get(R.layout.fragment_ubus_2));
					break;
				case 2:
					UBusFragment.this.changeView(UBusFragment.this.views.get(R.layout.fragment_ubus_1));
					break;
				default:
					UBusFragment.this.changeView(UBusFragment.this.views.get(R.layout.fragment_ubus_1));
					UBusFragment.this.step = 1;
					break;
				case 1:
					UBusFragment.this.myActivity.backView();
				}
			}
		});
		return true;
	}

	/**
	 * Shows schedule rows with a checkbox each, behaving as a single choice whose tap stores the
	 * row's time and free seat count in the fragment.
	 */
	class ScheduleAdapter extends BaseAdapter {

		private List<View> rowViews = new LinkedList<View>();
		private List<JSONArray> scheduleList;
		private List<CheckBox> imageViews = new ArrayList<CheckBox>();

		public ScheduleAdapter(List<JSONArray> scheduleList) {
			this.scheduleList = scheduleList;
			this.imageViews.clear();
		}

		@Override
		public int getCount() {
			return this.scheduleList.size();
		}

		@Override
		public Object getItem(int position) {
			return this.scheduleList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Rows are built once and then returned from rowViews, so their checkboxes and
			// listeners persist across scrolling.
			if (position < this.rowViews.size()) {
				return this.rowViews.get(position);
			}
			View rowView = LayoutInflater.from(UBusFragment.this.myActivity).inflate(R.layout.hohsin_list_item, null);
			try {
				JSONArray jsonArray = this.scheduleList.get(position);
				CheckBox iv_check = (CheckBox) rowView.findViewById(R.id.hh_iv_check);
				// The tag holds the position, which the click listener uses to find the row in
				// scheduleList.
				iv_check.setTag(position);
				TextView tv_time = (TextView) rowView.findViewById(R.id.hh_tv_time);
				// Row element 0 is the date-time string and element 1 the remaining seat count.
				tv_time.setText(HoHsinFragment.getTime(jsonArray.getString(0)));
				TextView tv_seat_count = (TextView) rowView.findViewById(R.id.hh_tv_seat_count);
				tv_seat_count.setText("剩餘座位：" + jsonArray.getString(1));
				View ll_ticket_row_2 = rowView.findViewById(R.id.hh_ll_ticket_row_2);
				ll_ticket_row_2.setVisibility(View.GONE);

				this.imageViews.add(iv_check);
				iv_check.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// A failed read leaves every checkbox untouched; on success only the
							// tapped checkbox stays checked.
							JSONArray jsonArray = ScheduleAdapter.this.scheduleList.get(Integer.parseInt(v.getTag().toString()));
							UBusFragment.this.schDateTime = jsonArray.getString(0);
							UBusFragment.this.emptyCount = jsonArray.getInt(1);
						} catch (Exception e) {
							return;
						}
						for (CheckBox imageView : ScheduleAdapter.this.imageViews) {
							if (v.equals(imageView)) {
								imageView.setChecked(true);
							} else {
								imageView.setChecked(false);
							}
						}
					}
				});
				// Only fully built rows are cached; a row that threw is returned uncached and
				// built again on the next request.
				this.rowViews.add(rowView);
			} catch (JSONException e) {
			}
			return rowView;
		}
	}

	/**
	 * Shows one count row per ticket type with add and reduce buttons. The count fields are
	 * registered in the fragment's ticketValues, and adding is capped by the order limit and the
	 * free seats.
	 */
	class TicketAdapter extends BaseAdapter {

		private List<View> rowViews = new LinkedList<View>();
		private JSONArray ticketJSONAry = new JSONArray();
		private JSONArray seatStatusJSONAry;

		public TicketAdapter(JSONArray ticketJSONAry, JSONArray seatStatusJSONAry) {
			// Ticket rows with type code "J" are left out, and unreadable rows are skipped.
			for (int i = 0; i < ticketJSONAry.length(); i++) {
				try {
					if (!"J".equals((ticketJSONAry.getJSONArray(i).getString(0)))) {
						this.ticketJSONAry.put(ticketJSONAry.getJSONArray(i));
					}
				} catch (JSONException e) {
					continue;
				}
			}
			this.seatStatusJSONAry = seatStatusJSONAry;
			// Counts from an earlier step 4 page are dropped so that totals only cover these rows.
			UBusFragment.this.ticketValues.clear();
		}

		@Override
		public int getCount() {
			return this.ticketJSONAry.length();
		}

		@Override
		public Object getItem(int position) {
			try {
				return this.ticketJSONAry.get(position);
			} catch (JSONException e) {
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			if (position < this.rowViews.size()) {
				return this.rowViews.get(position);
			}
			View rowView = LayoutInflater.from(UBusFragment.this.myActivity).inflate(R.layout.hohsin_ticket_list_item, null);
			try {
				JSONArray jsonArray = this.ticketJSONAry.getJSONArray(position);
				TextView tv_type = (TextView) rowView.findViewById(R.id.hh_tv_type);
				// Row element 1 is the label and element 2 the price; element 0 is the type code
				// and element 4 the notice text.
				tv_type.setText(jsonArray.getString(1) + "  $" + jsonArray.getString(2));
				tv_type.setBackgroundResource(R.drawable.corner_round_empty_radius10);
				((GradientDrawable) tv_type.getBackground()).setColor(HoHsinFragment.BG_COLOR[position % 8]);
				EditText et_value = (EditText) rowView.findViewById(R.id.hh_et_value);
				et_value.setText("0");
				// The type code on the count field is what getTickets sends with each ticket.
				et_value.setTag(jsonArray.getString(0));
				UBusFragment.this.ticketValues.add(et_value);
				UBusFragment.this.ticketAlert.put(jsonArray.getString(0), jsonArray.getString(4));
				ImageView iv_add = (ImageView) rowView.findViewById(R.id.hh_iv_add);
				ImageView iv_reduce = (ImageView) rowView.findViewById(R.id.hh_iv_reduce);

				iv_add.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both buttons carry their row's count field as tag, set after the
						// listeners.
						EditText et_value = (EditText) v.getTag();
						// The first add of a type other than F or A shows that type's notice, with
						// "|" turned into line breaks.
						if (Integer.parseInt(et_value.getText().toString()) == 0 && !"F".equals(et_value.getTag()) && !"A".equals(et_value.getTag())) {
							UBusFragment.this.showAlertMsg(UBusFragment.this.ticketAlert.get(et_value.getTag()).replace("|", "\n"));
						}
						int total = 0;
						for (EditText editText : UBusFragment.this.ticketValues) {
							total += Integer.parseInt(editText.getText().toString());
						}
						// The limit is the smaller of tktLimit and the free seats, with 9999
						// standing for the seats if counting fails. With tktLimit 4 and 3 free
						// seats the limit is 3, and a fourth tap reports too few seats. With 10
						// free seats the fifth tap reports the per-order limit of 4.
						int emtpyCount = 9999;
						try {
							emtpyCount = TicketAdapter.this.getMaxSeat();
						} catch (Exception e) {
						}
						int[] limits = { UBusFragment.this.tktLimit, emtpyCount };
						Arrays.sort(limits);
						int limit = limits[0];
						if (total < limit) {
							et_value.setText((Integer.parseInt(et_value.getText().toString()) + 1) + "");
						} else {
							if (emtpyCount > limit) {
								UBusFragment.this.showAlertMsg("每筆交易最多" + UBusFragment.this.tktLimit + "張\n此班次可選" + limit + "張");
							} else {
								UBusFragment.this.showAlertMsg("該班次的座位數不足!!");
							}
						}
					}
				});
				iv_add.setTag(et_value);
				iv_reduce.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EditText et_value = (EditText) v.getTag();
						int count = Integer.parseInt(et_value.getText().toString());
						// Counts never go below zero.
						if (count > 0) {
							count--;
							et_value.setText(count + "");
						}
					}
				});
				iv_reduce.setTag(et_value);
				this.rowViews.add(rowView);
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
			return rowView;
		}

		/**
		 * Counts seatStatus rows whose status is "0"; unreadable rows are not counted.
		 */
		public int getMaxSeat() {
			int emptyCount = 0;
			for (int i = 0; i < this.seatStatusJSONAry.length(); i++) {
				try {
					if ("0".equals(this.seatStatusJSONAry.getJSONArray(i).getString(1))) {
						emptyCount++;
					}
				} catch (JSONException e) {
				}
			}
			return emptyCount;
		}
	}
}
