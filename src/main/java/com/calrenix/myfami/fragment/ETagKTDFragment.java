/*
 * Drives the eTag screens of one fragment. Opening it always leads to a query form, behind a
 * clause page until that is accepted; the form's car and ID numbers are validated, kept as history
 * and posted to a configured balance endpoint. A success opens a balance view, then a prepaid view
 * whose chosen amount, once confirmed, is posted with keys taken from the balance reply. Other
 * screens turn scanned barcodes into locally stored cards, or post car and ID data for
 * pending-payment and retrieval lookups. Each screen replaces the current view, and the shared
 * step field records depth so backStep can return to the right earlier view.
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
import android.view.View.OnClickListener;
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
 * ETag 查詢/儲值功能
 */
public class ETagKTDFragment extends BasicFragment {

	private static final String TAG = "ETagFragment";

	/**
	 * Depth in the current flow, read and lowered by backStep: 1 is the query form, 2 the balance
	 * view or a scan detail/input page, 3 the prepaid view.
	 */
	private int step = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.initView(inflater, container, savedInstanceState);

		// Runs once the clause page reports acceptance, so the query form is only built after the
		// clause has passed.
		Handler nextHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				initQueryPage();
			}
		};
		if (!ClauseHelper.checkPass(getAppid())) {
			changeView(getClauseView("P0019_clause", nextHandler));
		} else {
			initQueryPage();
		}
		// Set after the first page is chosen; only the config value "1" turns the inherited test
		// flag on, and a missing value leaves it false.
		testFlag = "1".equals(AppIniHelper.getValue(getAppid(), "VER"));
		return view;
	}
	
	private void goStep1Page() {
		if("P0018".equals(getAppid())) {
			// Scanning needs the camera, so without the permission only a request is made and no
			// page is built here.
			if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				initScanPage();
			} else {
				ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 202);
			}
		} else if("P0019".equals(getAppid())) {
			initQueryPage();
		} else if("P0020".equals(getAppid())) {
			initPayPage();
		} else {
			initGetPage();
		}
			
	}

	/**
	 * 掃描頁籤
	 */
	private void initScanPage() {

		View view = createSubView(R.layout.fragment_etag_scan);

		// 建立ListView
		String[] from = { "note", "carNo" };
		int[] to = { R.id.etag_scan_tv_note, R.id.etag_scan_tv_carno };
		List < Map < String, Object >> data = new LinkedList < Map < String, Object >> ();
		// History type 13 holds the cards saved by initScanInputPage, with text1 as car number,
		// text2 as note and text3 as barcode.
		final List < HistoryBean > histories = MyFamiDBHelper.getInstance().getHistories(13); // 查詢掃描記錄
		for (HistoryBean hb: histories) {
			Map < String, Object > map = new HashMap < String, Object > ();
			map.put("carNo", hb.text1);
			map.put("note", hb.text2);
			data.add(map);
		}
		// With no saved cards the list stays hidden and the empty-text view stays visible.
		if (data.size() > 0) {
			SimpleAdapter adapter = new SimpleAdapter(myActivity, data, R.layout.etag_list_item, from, to);
			ListView lv = (ListView) view.findViewById(R.id.etag_scan_lv_list);
			Util.addListViewSwingRightInAnim(lv, adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() { // 點選後顯示畫面
				@Override
				public void onItemClick(AdapterView <?> parent, View arg1, int position, long id) {
					// The position indexes histories directly because data was filled from it in
					// the same order, one map per bean.
					initScanDetailPage(histories.get(position));
				}
			});
			lv.setVisibility(View.VISIBLE);
			view.findViewById(R.id.etag_scan_tv_empty).setVisibility(View.GONE);
		}

		((FImageButton) view.findViewById(R.id.etag_scan_ib_scan)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the barcode scanner; its result comes back through onActivityResult.
				scanQRCode("CODE_128", "請將小卡條碼對準紅線");
			}
		});

		changeView(view);

	}

	/**
	 * 掃描詳細頁
	 * 
	 * @param hb history
	 */
	private void initScanDetailPage(final HistoryBean hb) {
		// Marks the detail page as one level below the scan list, so backStep returns to the list.
		step = 2;

		final View view = createSubView(R.layout.fragment_etag_scan_detail, true);

		// 編輯按鈕
		TextView tvEdit = (TextView) view.findViewById(R.id.etag_scan_tv_edit);
		tvEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageView iv = (ImageView) view.findViewById(R.id.etag_scan_iv_delete);
				// The tag is true while not editing; the first press shows the delete icon and
				// relabels the button, the next press reverses both.
				boolean tag = (Boolean) v.getTag();
				if (tag) { // 切換到完成狀態
					((TextView) v).setText("完成");
					v.setTag(false);
					iv.setVisibility(View.VISIBLE);
				} else { // 切換到編輯狀態
					((TextView) v).setText("編輯");
					v.setTag(true);
					iv.setVisibility(View.INVISIBLE);
				}
			}
		});
		// The listener unboxes this tag, so it must hold a Boolean before the first click.
		tvEdit.setTag(true);

		// 刪除按鈕
		ImageView ivDelete = (ImageView) view.findViewById(R.id.etag_scan_iv_delete);
		ivDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Handler yesHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Runs only on the confirm button; the cancel button has no handler and
						// leaves the card in place.
						MyFamiDBHelper.getInstance().delHistory(hb); // 刪除historyBean
						// Rebuilds the list from the database so the deleted card disappears.
						initScanPage();
					}
				};
				Util.showConfirmDialog(myActivity, "注意", "確定刪除!?", "確定", yesHandler, "取消", null);
			}
		});

		// 車牌號碼
		TextView tvCarno = (TextView) view.findViewById(R.id.etag_scan_tv_carno);
		tvCarno.setText(hb.text1);

		// 小卡名稱
		TextView tvNote = (TextView) view.findViewById(R.id.etag_scan_tv_note);
		tvNote.setText(hb.text2);

		// 條碼
		ImageView ivBarcode = (ImageView) view.findViewById(R.id.etag_scan_iv_barcode);
		// Draws the stored barcode text as a CODE_128 image, the same format the scanner was asked
		// to read.
		Bitmap bitmap = Util.genBarcode(hb.text3, BarcodeFormat.valueOf("CODE_128"), 250);
		ivBarcode.setImageBitmap(bitmap);
		TextView tvBarcode = (TextView) view.findViewById(R.id.etag_scan_tv_barcode);
		tvBarcode.setText(hb.text3);

		changeView(view);
	}

	/**
	 * 輸入小卡資料
	 * 
	 * @param barcode 掃描條碼
	 */
	private void initScanInputPage(final String barcode) {
		step = 2;
		final View view = createSubView(R.layout.fragment_etag_scan_input, true);

		// 條碼
		ImageView ivBarcode = (ImageView) view.findViewById(R.id.etag_scan_iv_barcode);
		Bitmap bitmap = Util.genBarcode(barcode, BarcodeFormat.valueOf("CODE_128"), 250);
		ivBarcode.setImageBitmap(bitmap);
		TextView tvBarcode = (TextView) view.findViewById(R.id.etag_scan_tv_barcode);
		tvBarcode.setText(barcode);

		// 取消按鈕
		ImageView ivCancel = (ImageView) view.findViewById(R.id.etag_scan_ib_cancel);
		ivCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initScanPage();
			}
		});

		// 完成按鈕
		ImageView ivComplete = (ImageView) view.findViewById(R.id.etag_scan_ib_ok);
		ivComplete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText etCarno = (EditText) view.findViewById(R.id.etag_scan_et_carno); // 車牌號碼
				EditText etNote = (EditText) view.findViewById(R.id.etag_scan_et_note); // 小卡別名
				// Uppercased before checking, so "abc-123" passes as "ABC-123".
				String carNo = etCarno.getText().toString().toUpperCase();
				String note = etNote.getText().toString();

				if (Util.isBlank(carNo)) {
					showAlertMsg("[車牌號碼]尚未填寫!!");
					etCarno.requestFocus();
					return;
				}
				// Needs exactly one hyphen between two runs of letters or digits: "ABC-1234"
				// passes, while "ABC1234" and "AB-12-34" fail.
				if (!Util.isBlank(carNo) && !carNo.matches("[A-Z\\d]+-{1}[A-Z\\d]+")) {
					showAlertMsg("您輸入的車牌號碼錯誤");
					etCarno.requestFocus();
					return;
				}

				// Saved with the same type and text slots that initScanPage and initScanDetailPage
				// read back; the note may be empty.
				HistoryBean hb = new HistoryBean();
				hb.type = 13;
				hb.text1 = carNo;
				hb.text2 = note;
				hb.text3 = barcode;
				MyFamiDBHelper.getInstance().addHistory(hb);

				initScanPage();
			}
		});

		changeView(view);
	}

	/**
	 * 查詢頁籤
	 */
	private void initQueryPage() {
		// Returning here resets depth so a back press leaves the fragment.
		step = 1;

		final View view = createSubView(R.layout.fragment_etag_query, true);

		final EditText etCarno = (EditText) view.findViewById(R.id.etag_query_et_carno);
		// Car numbers are kept as history type 16 and ID numbers as type 20, shared with the
		// retrieval page.
		setHistoryData(etCarno, 16);

		final EditText etId = (EditText) view.findViewById(R.id.etag_query_et_id);
		setHistoryData(etId, 20);

		// 車牌歷史按鈕
		ImageView ivCarHistory = (ImageView) view.findViewById(R.id.etag_query_iv_carHistory);
		ivCarHistory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText) view.findViewById(R.id.etag_query_et_carno);
				showHistoryView(et, MyFamiDBHelper.getInstance().getHistories(16));
			}
		});

		// 統編歷史按鈕
		ImageView ivIdHistory = (ImageView) view.findViewById(R.id.etag_query_iv_idHistory);
		ivIdHistory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText) view.findViewById(R.id.etag_query_et_id);
				showHistoryView(et, MyFamiDBHelper.getInstance().getHistories(20));
			}
		});

		// 查詢按鈕
		ImageButton ibQuery = (ImageButton) view.findViewById(R.id.etag_query_ib_query);
		ibQuery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText etCarno = (EditText) view.findViewById(R.id.etag_query_et_carno); // 車牌號碼
				final EditText etId = (EditText) view.findViewById(R.id.etag_query_et_id); // 統一編號
				String carNo = etCarno.getText().toString().toUpperCase();
				String idNo = etId.getText().toString().toUpperCase();

				if (Util.isBlank(carNo)) {
					showAlertMsg("[車牌號碼]尚未填寫!!");
					etCarno.requestFocus();
					return;
				}
				if (!Util.isBlank(carNo) && !carNo.matches("[A-Z\\d]+-{1}[A-Z\\d]+")) {
					showAlertMsg("您輸入的車牌號碼錯誤");
					etCarno.requestFocus();
					return;
				}
				if (Util.isBlank(idNo)) {
					showAlertMsg("[身分證字號/統一編號]尚未填寫!!");
					etId.requestFocus();
					return;
				}
				// Accepts one letter followed by nine digits, such as "A123456789", or exactly
				// eight digits, such as "12345678"; input is already uppercased.
				if (!idNo.matches("[A-Z]{1}[\\d]{9}") && !idNo.matches("[\\d]{8}")) {
					showAlertMsg("您輸入的身分證字號/統一編號錯誤");
					return;
				}

				// 送上API
				Map < String, Object > params = new LinkedHashMap < String, Object > ();
				// LinkedHashMap keeps the parameters in insertion order when they are sent.
				params.put("APP_ID", getAppid());
				params.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
				params.put("MMK_ID", "KTD");
				params.put("CAR_NO", carNo); // 車牌號碼
				params.put("ID_NO", idNo); // 統一編號

				// 儲存歷史
				saveHistoryData(16, carNo);
				saveHistoryData(20, idNo);

				Handler resultHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						ResponseBean response = (ResponseBean) msg.obj; // API回傳結果
						try {
							// A body that is not valid JSON lands in the catch and is reported as
							// a network problem.
							JSONObject jsObj = new JSONObject(response.getContent());
							if ("S".equals(Util.getJSONValue(jsObj, "STATUS"))) { // 查詢成功
								// Only status "S" advances; the whole reply is passed on because
								// later pages and the prepaid request read their fields from it.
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
				send2Host(params, AppIniHelper.getValue(getAppid(), "BALANCE_QRY"), resultHandler);
			}
		});

		changeView(view);

	}

	/**
	 * 餘額查詢
	 * 
	 * @param jsObj jsonObject
	 */
	private void initBalancePage(final JSONObject jsObj) {
		step = 2;

		View view = createSubView(R.layout.fragment_etag_balance);

		// 剩餘金額
		try {
			TextView tvAmount1 = (TextView) view.findViewById(R.id.etag_balance_tv_amount1);
			tvAmount1.setText(Util.getJSONValue(jsObj, "FIELD_2"));

			// FIELD_7 carries two values joined by ";", e.g. "120;80" fills the second and third
			// amount views with "120" and "80"; with fewer parts the exception is logged and those
			// views keep their layout text.
			String[] amount = Util.getJSONValue(jsObj, "FIELD_7").split(";");
			TextView tvAmount2 = (TextView) view.findViewById(R.id.etag_balance_tv_amount2);
			tvAmount2.setText(amount[0]);
			TextView tvAmount3 = (TextView) view.findViewById(R.id.etag_balance_tv_amount3);
			tvAmount3.setText(amount[1]);
		} catch (Exception e) {
			Log.e(TAG, "get amount fail, exception => " + e.toString());
		}

		// 儲值按鈕
		ImageButton ibPrepaid = (ImageButton) view.findViewById(R.id.etag_balance_ib_prepaid);
		ibPrepaid.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initPrepaidPage(jsObj);
			}
		});

		changeView(view);
	}

	/**
	 * 儲值
	 * 
	 * @param jsObj jsonObject
	 */
	private void initPrepaidPage(final JSONObject jsObj) {
		step = 3;

		View view = createSubView(R.layout.fragment_etag_prepaid);

		// 儲值上下限
		int min = 0;
		int max = 0;
		try {
			TextView tvAmount1 = (TextView) view.findViewById(R.id.etag_prepaid_tv_amount1);
			tvAmount1.setText(Util.getJSONValue(jsObj, "FIELD_1"));
			TextView tvAmount2 = (TextView) view.findViewById(R.id.etag_prepaid_tv_amount2);
			tvAmount2.setText(Util.getJSONValue(jsObj, "FIELD_4"));
			// The upper limit comes from FIELD_1 and the lower from FIELD_4, the same fields shown
			// in the two amount views.
			max = Integer.parseInt(Util.getJSONValue(jsObj, "FIELD_1"));
			min = Integer.parseInt(Util.getJSONValue(jsObj, "FIELD_4"));
		} catch (Exception e) {
			Log.e(TAG, "get amount fail, exception => " + e.toString());
		}

		// 產生儲值金額
		List < String > amounts = new LinkedList < String > ();
		// Lists every amount from the lower limit in steps of 100 up to the upper one: limits 500
		// and 1200 give 500, 600 … 1200, eight choices; a lower limit above the upper one gives an
		// empty list.
		while (min <= max) {
			amounts.add("" + min);
			min += 100;
		}
		ArrayAdapter < String > adapter = null;
		adapter = new ArrayAdapter < String > (myActivity,
		android.R.layout.simple_spinner_item,
		    amounts.toArray(new String[amounts.size()]));
		final Spinner spinner = (Spinner) view.findViewById(R.id.etag_prepaid_ev_value);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// 確認按鈕
		ImageButton ibCheck = (ImageButton) view.findViewById(R.id.etag_prepaid_ib_check);
		ibCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				String value = ((Spinner) view.findViewById(R.id.etag_prepaid_ev_value)).getSelectedItem().toString(); // 儲值金額

				if ("0".equals(value)) {
					showAlertMsg("[儲值金額]尚未填寫!!");
					return;
				}

				final int prepaidValue = Integer.parseInt(value);

				// 驗證輸入合法性
				try {
					// The limits are parsed again from the reply rather than reusing the loop
					// values, which the loop has already consumed.
					int maxValue = Integer.parseInt(Util.getJSONValue(jsObj, "FIELD_1"));
					int minValue = Integer.parseInt(Util.getJSONValue(jsObj, "FIELD_4"));
					// With limits 500..1200, 1300 is over the limit and 550 is refused for its
					// remainder of 50.
					if (prepaidValue % 100 > 0 || prepaidValue < minValue || prepaidValue > maxValue) {
						showAlertMsg("您輸入的儲值金額錯誤");
						return;
					}
				} catch (Exception e) {
					showAlertMsg("執行異常，請重新查詢");
					return;
				}

				Handler yesHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						sendPrepaidInfo(jsObj, prepaidValue);
					}
				};
				Handler noHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						initQueryPage();
					}
				};
				// "繼續查詢" returns to a fresh query form instead of sending the amount.
				Util.showConfirmDialog(myActivity, "注意", "您此次儲值金額為\r\n" + prepaidValue + "元整", "確定", yesHandler, "繼續查詢", noHandler);
			}
		});

		changeView(view);
	}

	/**
	 * 儲值傳送API
	 * 
	 * @param jsObj jsonObject
	 * @param amount 儲值金額
	 */
	private void sendPrepaidInfo(JSONObject jsObj, int amount) {
		// 送上API
		Map < String, Object > params = new LinkedHashMap < String, Object > ();
		params.put("APP_ID", getAppid());
		params.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
		params.put("MMK_ID", "KTD");
		// Car number, ID number and transaction number come from the balance reply, not from the
		// form, so the request matches the queried record.
		params.put("CAR_NO", Util.getJSONValue(jsObj, "CAR_NO")); // 車牌號碼
		params.put("ID_NO", Util.getJSONValue(jsObj, "ID_NO")); // 統一編號
		params.put("AMOUNT", amount); // 儲值金額
		params.put("KEY_1", Util.getJSONValue(jsObj, "FIELD_3"));
		params.put("KEY_2", Util.getJSONValue(jsObj, "FIELD_5"));
		params.put("TRAN_NO", Util.getJSONValue(jsObj, "TRAN_NO")); // 儲值交易序號

		Handler resultHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ResponseBean response = (ResponseBean) msg.obj; // API回傳結果
				try {
					JSONObject jsObj = new JSONObject(response.getContent());
					// On success the user is sent toward the bill view rather than shown a
					// balance.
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
		send2Host(params, AppIniHelper.getValue(getAppid(), "FAMI_ORDER"), resultHandler);
	}

	private void initPayPage() {
		final View view = createSubView(R.layout.fragment_etag_pay);

		// Car numbers share history type 16 with the other pages, while the four-character ID tail
		// uses type 17.
		final EditText etCarno = (EditText) view.findViewById(R.id.etag_pay_et_carno);
		setHistoryData(etCarno, 16);

		final EditText etId = (EditText) view.findViewById(R.id.etag_pay_et_id);
		setHistoryData(etId, 17);

		// 車牌歷史按鈕
		ImageView ivCarHistory = (ImageView) view.findViewById(R.id.etag_pay_iv_carHistory);
		ivCarHistory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText) view.findViewById(R.id.etag_pay_et_carno);
				showHistoryView(et, MyFamiDBHelper.getInstance().getHistories(16));
			}
		});

		// 證件字號歷史按鈕
		ImageView ivIdHistory = (ImageView) view.findViewById(R.id.etag_pay_iv_idHistory);
		ivIdHistory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText) view.findViewById(R.id.etag_pay_et_id);
				showHistoryView(et, MyFamiDBHelper.getInstance().getHistories(17));
			}
		});

		ImageButton ibCheck = (ImageButton) view.findViewById(R.id.etag_pay_ib_query);
		ibCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText etCarno = (EditText) view.findViewById(R.id.etag_pay_et_carno); // 車牌號碼
				final EditText etId = (EditText) view.findViewById(R.id.etag_pay_et_id); // 車主證件字號後四碼
				String carNo = etCarno.getText().toString().toUpperCase();
				String idNo = etId.getText().toString().toUpperCase();

				if (Util.isBlank(carNo)) {
					showAlertMsg("[車牌號碼]尚未填寫!!");
					etCarno.requestFocus();
					return;
				}
				if (!Util.isBlank(carNo) && !carNo.matches("[A-Z\\d]+-{1}[A-Z\\d]+")) {
					showAlertMsg("您輸入的車牌號碼錯誤");
					etCarno.requestFocus();
					return;
				}
				if (Util.isBlank(idNo)) {
					showAlertMsg("[車主證件字號後四碼]尚未填寫!!");
					etId.requestFocus();
					return;
				}
				// Only the length is checked, so any four characters, such as "123A", pass.
				if (idNo.length() != 4) {
					showAlertMsg("您輸入的車主證件字號後四碼錯誤");
					etId.requestFocus();
					return;
				}

				// 儲存歷史
				saveHistoryData(16, carNo);
				saveHistoryData(17, idNo);

				// 送上API
				Map < String, Object > params = new LinkedHashMap < String, Object > ();
				params.put("APP_ID", getAppid());
				params.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
				params.put("MMK_ID", "KTD");
				params.put("CAR_NO", carNo); // 車牌號碼
				params.put("ID_NO", idNo); // 車主證件字號後四碼

				Handler resultHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						ResponseBean response = (ResponseBean) msg.obj; // API回傳結果
						try {
							JSONObject jsObj = new JSONObject(response.getContent());
							// Status "F" means no pending record; any other status, missing ones
							// included, shows TOTALAMOUNT as the unpaid total.
							if ("F".equals(Util.getJSONValue(jsObj, "STATUS"))) {
								showMsg("僅提供查詢3日前之待繳記錄您輸入的車號暫查無欠費或再次確認資料是否正確輸入");
							} else {
								showGoEasyBillMsg("僅提供查詢3日前之待繳記錄\r\n累計未繳金額" + Util.getJSONValue(jsObj, "TOTALAMOUNT") + "元 " + "\r\n請至便利帳單查看");
							}
						} catch (JSONException e) {
							showAlertMsg(R.string.dialog_msg_noNetwork);
						}
						super.handleMessage(msg);
					}
				};
				send2Host(params, AppIniHelper.getValue(getAppid(), "FAMI_ORDER"), resultHandler);
			}
		});

		changeView(view);
	}

	private void initGetPage() {
		final View view = createSubView(R.layout.fragment_etag_get);

		final EditText etCarno = (EditText) view.findViewById(R.id.etag_get_et_carno);
		setHistoryData(etCarno, 16);

		final EditText etId = (EditText) view.findViewById(R.id.etag_get_et_id);
		setHistoryData(etId, 20);

		// 車牌歷史按鈕
		ImageView ivCarHistory = (ImageView) view.findViewById(R.id.etag_get_iv_carHistory);
		ivCarHistory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText) view.findViewById(R.id.etag_get_et_carno);
				showHistoryView(et, MyFamiDBHelper.getInstance().getHistories(16));
			}
		});

		// 統編歷史按鈕
		ImageView ivIdHistory = (ImageView) view.findViewById(R.id.etag_get_iv_idHistory);
		ivIdHistory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText) view.findViewById(R.id.etag_get_et_id);
				showHistoryView(et, MyFamiDBHelper.getInstance().getHistories(20));
			}
		});

		ImageButton ibCheck = (ImageButton) view.findViewById(R.id.etag_get_ib_query);
		ibCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText etCarno = (EditText) view.findViewById(R.id.etag_get_et_carno); // 車牌號碼
				final EditText etId = (EditText) view.findViewById(R.id.etag_get_et_id); // 統一編號
				String carNo = etCarno.getText().toString().toUpperCase();
				String idNo = etId.getText().toString().toUpperCase();

				if (Util.isBlank(carNo)) {
					showAlertMsg("[車牌號碼]尚未填寫!!");
					etCarno.requestFocus();
					return;
				}
				if (!Util.isBlank(carNo) && !carNo.matches("[A-Z\\d]+-{1}[A-Z\\d]+")) {
					showAlertMsg("您輸入的車牌號碼錯誤");
					etCarno.requestFocus();
					return;
				}
				if (Util.isBlank(idNo)) {
					showAlertMsg("[身分證字號/統一編號]尚未填寫!!");
					etId.requestFocus();
					return;
				}
				if (!idNo.matches("[A-Z]{1}[\\d]{9}") && !idNo.matches("[\\d]{8}")) {
					showAlertMsg("您輸入的身分證字號/統一編號錯誤");
					return;
				}

				// 送上API
				Map < String, Object > params = new LinkedHashMap < String, Object > ();
				params.put("APP_ID", getAppid());
				params.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
				params.put("MMK_ID", "KTD");
				params.put("CAR_NO", carNo); // 車牌號碼
				params.put("ID_NO", idNo); // 統一編號

				// 儲存歷史
				saveHistoryData(16, carNo);
				saveHistoryData(20, idNo);

				Handler resultHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						ResponseBean response = (ResponseBean) msg.obj; // API回傳結果
						try {
							// Declared final because the Runnable below reads it after this method
							// returns.
							final JSONObject jsObj = new JSONObject(response.getContent());
							if ("S".equals(Util.getJSONValue(jsObj, "STATUS"))) {
								// The success message is posted to the UI thread; its dismiss
								// handler then switches the activity to EasyBillFragment.
								myActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Handler nextHandler = new Handler() {
											public void handleMessage(final Message msg) {
												myActivity.changeFragment(new EasyBillFragment(), 0);
											}
										};
										// Each "^" in the status text becomes a line break before
										// display.
										showMsg(Util.getJSONValue(jsObj, "STATUS_DESC").replaceAll("\\^", "\n"), nextHandler);
									}
								});
								// The success path returns before the base handleMessage runs.
								return;
							} else {
								showAlertMsg(Util.getJSONValue(jsObj, "STATUS_DESC"));
							}
						} catch (JSONException e) {
							showAlertMsg(R.string.dialog_msg_noNetwork);
						}
						super.handleMessage(msg);
					}
				};
				send2Host(params, AppIniHelper.getValue(getAppid(), "FAMI_ORDER"), resultHandler);
			}
		});

		changeView(view);

	}

	@Override
	public void onStart() {
		// Without a network nothing is checked here; with one, every app id except P0018 must pass
		// the login check.
		if (checkNetwork()) {
			if (!"P0018".equals(getAppid())) {
				loginCheck(null, goLoginHandler);
			}
		}
		super.onStart();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returns null when the result is not from the scanner, which is then passed to the base
		// class.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {

			// Null contents mean the scan was cancelled, and nothing is shown.
			if (scanResult.getContents() != null) {
				String contents = scanResult.getContents();
				// Only codes starting with this prefix go on to the card input page; others raise
				// an error message.
				if (contents.startsWith("09998")) {
					initScanInputPage(contents);
				} else {
					showAlertMsg("eTag條碼錯誤");
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public boolean backStep() {
		if("P0018".equals( getAppid())) {
			// Post-decrement compares the old value: from depth 2 (card detail or input) the
			// cached scan list view is shown again, and any other depth leaves the fragment.
			if (step-- != 2) { // 進入上一頁
				myActivity.backView();
			} else {
				this.changeView(views.get(R.layout.fragment_etag_scan));
			}
		} else {
			// The query flow, whatever the app id (this page always opens it). The switch sees the
			// old step: 3 (prepaid) returns to the balance view, 2 (balance) to the query view,
			// and anything else leaves. Each back press lowers step by one, so 3 goes to 2 and
			// then to 1.
			switch (step--) {
				case 2 :
					changeView(views.get(R.layout.fragment_etag_query));
					break;
				case 3 :
					changeView(views.get(R.layout.fragment_etag_balance));
					break;
				default :
					myActivity.backView();
					break;
			}
		}
		// Always reports the back press as handled, including when the activity's own backView was
		// used.
		return true;
	}

}
