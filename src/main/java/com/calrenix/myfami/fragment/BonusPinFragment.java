/*
 * Lets a signed-in user redeem bonus PIN codes: it lists the PINs already stored for the account,
 * accepts a new 12- or 14-character PIN, then walks through the clause, product selection and
 * order steps. Each server call runs off the UI thread and sends a json_info field to an endpoint
 * read from AppIniHelper, where a 12-character PIN selects one key and other lengths select its _N
 * variant. Control runs from send100 to showPage1, then either doExchang to send200, which stores
 * a new PIN and rebuilds the list, or from a list row to the clause view, showListView,
 * showBonusListView and exchange with send2Fami. The fields step, values and actName carry state
 * between these stages.
 */
package com.calrenix.myfami.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.util.ImageFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

/**
 * 紅利PIN碼
 */
public class BonusPinFragment extends BasicFragment {

	private static final String TAG = BonusPinFragment.class.getName();
	/**
	 * AES key bytes that Util.aesEncode and Util.aesDecode use for every PIN sent to or read from
	 * the server; replaced in onCreateView when the test flag is set.
	 */
	private static byte KEY[] = "YOUR_AES_KEY_16B".getBytes();
	/**
	 * Sent as AUTHID with the clause, product and order requests.
	 */
	private static String AUTHID = "YOUR_AUTH_ID";
	/**
	 * 1 while the PIN entry page shows, 2 once a clause or product page is on screen; backStep
	 * reads it to decide where back goes.
	 */
	private int step = 1;
	/**
	 * Holds one quantity TextView per DETAIL row of the product list, indexed by row position;
	 * exchange reads the counts from it, and BonusAdapter clears it when it is built.
	 */
	private List<TextView> values = new LinkedList<TextView>();
	/**
	 * Kept so showExplanationDialog can refuse to open a second dialog while one is still showing.
	 */
	private AlertDialog showDialog;
	/**
	 * Activity name copied into every order item by exchange; set by send200 and by a row click in
	 * ItemAdapter.
	 */
	private String actName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.initView(inflater, container, savedInstanceState);
		// Because KEY and AUTHID are static, switching them to the test pair affects every later
		// instance of this class in the same process, not just this one.
		testFlag = "1".equals(AppIniHelper.getValue(getAppid(), "VER"));
		if (testFlag) {
			KEY = "TEST_AES_KEY_16B".getBytes();
			AUTHID = "YOUR_TEST_AUTH_ID";
		}
		return view;
	}

	@Override
	public void onStart() {
		// The PIN list loads only when the network check passes and loginCheck calls back;
		// otherwise goLoginHandler takes over and send100 never runs.
		if (checkNetwork()) {
			loginCheck(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					send100();
				}
			}, goLoginHandler);
		}
		super.onStart();
	}

	/**
	 * Loads the PINs already stored for this account with STATUS 11 and rebuilds page 1 from them.
	 */
	private void send100() {
		showLoading();
		new Thread() {
			@Override
			public void run() {
				List<Map> datas = new LinkedList<Map>();
				try {
					Map<String, String> map = new HashMap<String, String>();
					JSONObject json = new JSONObject();
					json.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
					json.put("APP_ID", getAppid());
					json.put("STATUS", "11");
					// The JSON body is Base64-encoded here, unlike the clause and product queries,
					// which send bean2JSONStr output as is.
					map.put("json_info", Util.string2Base64(json.toString()));
					ResponseBean rd = Util.getWebContent(2, AppIniHelper.getValue(getAppid(), "FAMI_QRY"), map);
					// Loading is dismissed before the reply is parsed, so a slow parse or a
					// failure still clears the spinner.
					dismissLoading();
					if (rd.getStatusCode() == 200) {
						json = new JSONObject(rd.getContent());
						if ("0000".equals(json.getString("STATUS_CODE"))) {
							JSONArray array = json.getJSONArray("DETAIL");
							for (int i = 0; i < array.length(); i++) {
								json = array.getJSONObject(i);
								Map value = new HashMap();
								value.put("PINCODE", json.getString("PINCODE"));
								value.put("ACT_CODE", json.getString("ACT_CODE"));
								value.put("ACT_NAME", json.getString("ACT_NAME"));
								value.put("ACT_CLAUSE", json.getString("ACT_CLAUSE"));
								String endDate = json.getString("ACT_END_DATE");
								// Reformats the eight-character end date: "YYYYMMDD" becomes
								// "YYYY/MM/DD". A shorter value throws, which is caught below and
								// ends the loop early.
								value.put("ACT_END_DATE", endDate.substring(0, 4) + "/" + endDate.substring(4, 6) + "/"
										+ endDate.substring(6));
								datas.add(value);
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString(), e);
				}
				// Runs even after an exception or a non-0000 status, so the page still appears
				// with whatever rows were parsed, possibly none.
				showPage1(datas);
			}
		}.start();
	}

	/**
	 * Stores a newly accepted PIN by sending the fields of the clause reply to the FAMI_INS
	 * endpoint; the reply is the account's updated PIN list, parsed the same way as in send100.
	 */
	private void send200(final JSONObject json) {
		showLoading();
		new Thread() {
			@Override
			public void run() {
				List<Map> datas = new LinkedList<Map>();
				try {
					Map<String, String> map = new HashMap<String, String>();
					JSONObject json2 = new JSONObject();
					json2.put("APP_ID", getAppid());
					json2.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
					json2.put("PINCODE", json.getString("PINCODE"));
					json2.put("ACT_CODE", json.getString("ACT_CODE"));
					// Kept in the field so later order items carry this activity name.
					actName = json.getString("ACT_NAME");
					json2.put("ACT_NAME", actName);
					json2.put("ACT_CLAUSE", json.getString("ACT_CLAUSE"));
					json2.put("ACT_END_DATE", json.getString("ACT_END_DATE"));
					map.put("json_info", Util.string2Base64(json2.toString()));
					ResponseBean rd2 = Util.getWebContent(2, AppIniHelper.getValue(getAppid(), "FAMI_INS"), map);
					dismissLoading();
					if (rd2.getStatusCode() == 200) {
						json2 = new JSONObject(rd2.getContent());
						if ("0000".equals(json2.getString("STATUS_CODE"))) {
							JSONArray array = json2.getJSONArray("DETAIL");
							for (int i = 0; i < array.length(); i++) {
								json2 = array.getJSONObject(i);
								Map value = new HashMap();
								value.put("PINCODE", json2.getString("PINCODE"));
								value.put("ACT_CODE", json2.getString("ACT_CODE"));
								value.put("ACT_NAME", json2.getString("ACT_NAME"));
								value.put("ACT_CLAUSE", json2.getString("ACT_CLAUSE"));
								String endDate = json2.getString("ACT_END_DATE");
								value.put("ACT_END_DATE", endDate.substring(0, 4) + "/" + endDate.substring(4, 6) + "/"
										+ endDate.substring(6));
								datas.add(value);
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString(), e);
				}
				showPage1(datas);
			}
		}.start();

	}

	/**
	 * Builds the PIN entry page; the listeners are attached here, but the view swap is posted to
	 * the UI thread because callers run on worker threads.
	 */
	private void showPage1(final List<Map> datas) {
		step = 1;
		final View subView = createSubView(R.layout.fragment_bonus_pin);
		subView.findViewById(R.id.bonus_pin_iv_show_info).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog alertDialog = new Dialog(myActivity, R.style.dialog_fullscreen);
				View view = LayoutInflater.from(myActivity).inflate(R.layout.bonus_pin_info_dialog, null);
				view.findViewById(R.id.bonus_pin_iv_cancel).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
				alertDialog.setContentView(view);
				alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
				// Not cancelable, so only the cancel image inside the layout closes this
				// full-screen dialog.
				alertDialog.setCancelable(false);
				alertDialog.show();
			}
		});

		// 為完成按鈕設定監聽器
		ImageButton done = (ImageButton) subView.findViewById(R.id.bonus_pin_iv_save);
		done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText edittext = (EditText) subView.findViewById(R.id.bonus_pin_et_pin_code);

				// The input is uppercased and the field is cleared before validation, so even a
				// rejected entry is erased.
				String input = edittext.getText().toString().toUpperCase();
				edittext.setText("");
				if (Util.isBlank(input)) {
					showAlertMsg("請輸入所要兌換的紅利PIN碼數字!!");
					((EditText) subView.findViewById(R.id.bonus_pin_et_pin_code)).requestFocus();
					return;
				}
				// Only lengths 12 and 14 pass; that length later chooses the endpoint and the
				// error text in checkSuccess.
				if (input.length() != 12 && input.length() != 14) {
					showAlertMsg("請輸入12碼或14碼紅利PIN碼!!");
					return;
				}
				doExchang(input);
			}
		});

		myActivity.runOnUiThread(new Thread() {
			@Override
			public void run() {
				// Only a non-empty list hides the empty-state block and shows the animated list.
				if (datas.size() > 0) {
					subView.findViewById(R.id.bonus_pin_ll_empty).setVisibility(View.GONE);
					subView.findViewById(R.id.bonus_pin_ll_datas).setVisibility(View.VISIBLE);
					Util.addListViewSwingRightInAnim((ListView) subView.findViewById(R.id.bonus_pin_lv_datas), new ItemAdapter(datas));
				}
				changeView(subView);
				 resetClipboardValue();
			}
		});

	}

	/**
	 * Trims the clipboard down to the text between the first 【 and the first 】: "xx【ABC】yy"
	 * becomes "ABC". A null clip or a missing 】 throws, and the catch leaves the clipboard as it
	 * was.
	 */
	private void resetClipboardValue() {
		@SuppressWarnings("deprecation")
		ClipboardManager clip = (ClipboardManager) myActivity.getSystemService(myActivity.CLIPBOARD_SERVICE);
		try {
			String value = clip.getText().toString();
			 clip.setText(value.substring(value.indexOf("【")+1, value.indexOf("】")));
		} catch (Exception e) {
		}
	}

	/**
	 * Checks a typed PIN against the clause endpoint with STATUS 11; on success send200 stores it.
	 * The PIN is sent AES-encoded with KEY.
	 */
	private void doExchang(final String code) {
		showLoading();
		new Thread() {
			@Override
			public void run() {
				Map inputData = new HashMap();
				inputData.put("AUTHID", AUTHID);
				inputData.put("PINCODE", Util.aesEncode(KEY, code));
				inputData.put("STATUS", "11");
				try {
					Log.i(TAG, "get clause:" + inputData.get("STATUS"));
					Map<String, String> params = new HashMap<String, String>();
					params.put("json_info", Util.bean2JSONStr(inputData));

					ResponseBean bean = Util.getWebContent(2, AppIniHelper.getValue(getAppid(),
							code.length() == 12 ? "Clause_QRY" : "Clause_QRY_N"), params);
					if (bean != null && bean.getStatusCode() == 200) {
						String result = bean.getContent();
						Log.i(TAG, "get clause result:" + result);
						JSONObject json = new JSONObject(result);
						// REPLY_CODE must parse as an int; otherwise the exception is only logged
						// and the user sees no message. The boolean tells checkSuccess which error
						// texts to use.
						if (checkSuccess(Integer.parseInt(Util.getJSONValue(json, "REPLY_CODE")), code.length() != 12,
								Util.getJSONValue(json, "DISPLAY_DESC", ""))) {
							send200(json);
						}
					} else {
						showErrorMessage(bean);
					}
				} catch (Exception e) {
					Log.e(TAG, "get clause fail, exception => " + e.toString(), e);
				} finally {
					// Runs whether the request succeeded, failed or threw, so the spinner never
					// stays up.
					dismissLoading();
				}
			}
		}.start();
	}

	/**
	 * Requests the products that a stored PIN can be exchanged for, with STATUS 12; step is set to
	 * 2 first so back returns to the PIN page.
	 */
	private void showListView(final String code) {
		step = 2;
		showLoading();
		new Thread() {
			@Override
			public void run() {
				Map inputData = new HashMap();
				inputData.put("AUTHID", AUTHID);
				inputData.put("PINCODE", Util.aesEncode(KEY, code));
				inputData.put("STATUS", "12");
				try {
					Log.i(TAG, "get bonus pin list:" + inputData.get("STATUS"));
					Map<String, String> params = new HashMap<String, String>();
					params.put("json_info", Util.bean2JSONStr(inputData));

					ResponseBean bean = Util.getWebContent(2, AppIniHelper.getValue(getAppid(),
							code.length() == 12 ? "PROD_QRY" : "PROD_QRY_N"), params);
					if (bean != null && bean.getStatusCode() == 200) {
						String result = bean.getContent();
						Log.i(TAG, "get bonus pin list result:" + result);
						final JSONObject json = new JSONObject(result);
						if (checkSuccess(Integer.parseInt(Util.getJSONValue(json, "REPLY_CODE")), code.length() != 12,
								Util.getJSONValue(json, "DISPLAY_DESC", ""))) {
							// The product page touches views, so it is built on the UI thread.
							myActivity.runOnUiThread(new Thread() {
								@Override
								public void run() {
									showBonusListView(json);
								}
							});
						}
					} else {
						showErrorMessage(bean);
					}
				} catch (Exception e) {
					Log.e(TAG, "get clause fail, exception => " + e.toString(), e);
				} finally {
					dismissLoading();
				}
			}
		}.start();
	}

	/**
	 * Builds the product selection page; the text fields show the server values, while their tags
	 * hold the same numbers as Integers, which the adapter's plus and minus buttons update.
	 */
	private void showBonusListView(final JSONObject json) {

		View view = createSubView(R.layout.fragment_bonus_list, true);
		int type = 1;
		try {
			// EXG_LIMIT chooses how plus and minus move the totals; a missing or non-numeric value
			// keeps the default 1.
			type = Integer.parseInt(Util.getJSONValue(json, "EXG_LIMIT"));
		} catch (Exception e) {
		}

		final TextView actExgView = (TextView) view.findViewById(R.id.bonus_pin_tv_act_exg);
		actExgView.setText(Util.getJSONValue(json, "ACT_EXG"));
		actExgView.setTag(Integer.parseInt(Util.getJSONValue(json, "ACT_EXG")));

		final TextView pinExgTV = (TextView) view.findViewById(R.id.bonus_pin_tv_pin_exg);
		pinExgTV.setText(Util.getJSONValue(json, "PIN_EXG"));
		pinExgTV.setTag(Integer.parseInt(Util.getJSONValue(json, "PIN_EXG")));

		TextView surplusView = (TextView) view.findViewById(R.id.bonus_pin_tv_surplus);
		// Remaining allowance is ACT_EXG minus PIN_EXG, clamped at 0: 10 and 3 give 7, and 3 and
		// 10 give 0.
		int value = Integer.parseInt(actExgView.getText().toString()) - Integer.parseInt(pinExgTV.getText().toString());
		surplusView.setText((value < 0 ? 0 : value) + "");
		surplusView.setTag(value < 0 ? 0 : value);

		Util.addListViewSwingRightInAnim((ListView) view.findViewById(R.id.bonus_pin_lv_list), new BonusAdapter(json, type, actExgView,
				pinExgTV, surplusView));
		ImageView exchangBT = (ImageView) view.findViewById(R.id.bonus_pin_iv_exchang);
		exchangBT.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirmation opens only while pinExg's tag is above 0; exchange then checks
				// again that at least one unit was picked.
				if ((Integer) pinExgTV.getTag() > 0) {
					Util.showConfirmDialog(myActivity, "注意", "是否確定兌換?\n注意：兌換後無法取消", "確認兌換", new Handler() {
						@Override
						public void handleMessage(Message msg) {
							exchange(json);
						}
					}, "取消", new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// Choosing cancel in the confirmation dialog also leaves this page
							// through backStep.
							backStep();
						}
					});
				} else {
					showAlertMsg("請選擇兌換商品");
				}
			}
		});
		changeView(view);
	}

	// 塞資料把value值歸零
	private void resetSize() {
		for (TextView view : values) {
			view.setText("0");
			view.setTag("0");
		}
	}

	/**
	 * Builds one order item per selected unit and sends them through send2Fami on a worker thread,
	 * then offers the bill page or a reload of the PIN list.
	 */
	private void exchange(final JSONObject json) {
		showLoading();
		new Thread() {
			@Override
			public void run() {
				JSONArray jsonArray = new JSONArray();

				try {
					JSONArray array = json.getJSONArray("DETAIL");
					// Pairs values.get(i) with DETAIL[i]: values holds one size TextView per DETAIL
					// row, by position. Each selected unit becomes its own entry: 2 of
					// row 0 and 3 of row 1 give 5 entries.
					for (int i = 0; i < values.size(); i++) {
						for (int s = 0; s < Integer.parseInt(values.get(i).getText().toString()); s++) {
							JSONObject detail = array.getJSONObject(i);
							JSONObject item = new JSONObject();
							item.put("SERIAL_NO", detail.getString("SERIAL_NO"));
							item.put("ITEMCODE", detail.getString("ITEMCODE"));
							item.put("ACT_NAME", actName);
							item.put("PRICE", detail.getString("PRICE"));
							jsonArray.put(item);
						}
					}
					// The limit of nine counts units, not rows: 5 of one product and 5 of another
					// give 10 and are refused.
					if (jsonArray.length() > 9) {
						showAlertMsg("最多只可兌換九項商品!!");
					} else if (jsonArray.length() == 0) {
						showAlertMsg("請選擇兌換商品!!");
					} else if (send2Fami(json, jsonArray)) {
						myActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Util.showConfirmDialog(myActivity, "注意", "兌換成功!\r\n已存入便利帳單", "前往便利帳單", new Handler() {
									@Override
									public void handleMessage(Message msg) {
										myActivity.goToBill();
									}
								}, "繼續兌換", new Handler() {
									@Override
									public void handleMessage(Message msg) {
										send100();
									}
								});
							}
						});
					}
				} catch (JSONException e) {
					showAlertMsg("電文處理異常，請退出後重試！");
				}
				dismissLoading();
			}
		}.start();
	}

	/**
	 * Returns true only for statusCode 0. For 14-character PINs (b true) any other code shows the
	 * server's DISPLAY_DESC; for 12-character PINs codes 10 to 17 map to fixed messages and
	 * anything else gets the generic failure text.
	 */
	private boolean checkSuccess(int statusCode, boolean b, String displayDesc) {
		if (b) {
			// 14碼PIN碼：直接顯示伺服器回傳的訊息
			if (statusCode == 0) {
				return true;
			} else {
				showAlertMsg(displayDesc);
			}
		} else {
			if (statusCode == 0) {
				return true;
			}
			switch (statusCode) {
			case 10:
				showAlertMsg("請確認序號是否輸入正確，如輸入正確卻無法正常兌換，請洽客服0800-000-000。");
				break;
			case 11:
				showAlertMsg("廠商活動已結束，如有問題請洽序號發送廠商。");
				break;
			case 12:
				showAlertMsg("系統兌換數量異常，請通知客服處理0800-000-000。");
				break;
			case 13:
				showAlertMsg("該序號已被退貨，故無法兌換。");
				break;
			case 14:
				showAlertMsg("此序號僅限FamiPort機台列印兌換券後兌換。");
				break;
			case 15:
				showAlertMsg("該序號已使用，故無法退貨。");
				break;
			case 16:
				showAlertMsg("該序號可使用額度或次數已使用完畢。");
				break;
			case 17:
				showAlertMsg("選擇兌換之商品已兌換過，請選其他商品進行兌換。");
				break;
			default:
				showAlertMsg("目前系統異常或網路通訊不穩，請稍後再進行兌換，如果持續兌換失敗，請洽客服0800-000-000。");
				break;
			}
		}
		return false;
	}

	// 返回上一步驟
	@Override
	public boolean backStep() {
		// The decrement happens on both branches: from step 2 the cached PIN page returns, from
		// step 1 the activity goes back.
		if (step-- != 1) {
			changeView(views.get(R.layout.fragment_bonus_pin));
		} else {
			myActivity.backView();
		}
		return true;
	}

	/**
	 * Joins the non-empty PROD_MEMO1 to PROD_MEMO4 values, each prefixed by its own index, so memo
	 * 1 "A" and memo 3 "B" give "1.A\n3.B\n".
	 */
	private String getExplanation(JSONObject json) {
		StringBuilder sb = new StringBuilder();
		for (int j = 1; j <= 4; j++) {
			String explanation = Util.getJSONValue(json, "PROD_MEMO" + j);
			if (!explanation.isEmpty()) {
				// 組成商品規格的字串，每項結果加上\n換行
				sb.append(j);
				sb.append(".");
				sb.append(explanation);
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	private void showExplanationDialog(String substance) {
		// A dialog that is still open blocks a second one from stacking on top.
		if (showDialog != null && showDialog.isShowing())
			return;
		View view = LayoutInflater.from(myActivity).inflate(R.layout.bonus_pin_explanation_dialog, null);
		((TextView) view.findViewById(R.id.bonus_pin_iv_explanation)).setText(substance);
		view.findViewById(R.id.bonus_pin_iv_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog.dismiss();
			}
		});

		showDialog = new AlertDialog.Builder(myActivity).setView(view).setCancelable(false).show();
		showDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

	}

	/**
	 * Lists the stored PINs on page 1; each row shows the decrypted PIN and opens that activity's
	 * clause view.
	 */
	class ItemAdapter extends BaseAdapter {
		List<Map> datas;

		public ItemAdapter(List<Map> datas) {
			this.datas = datas;
		}

		@Override
		public int getCount() {
			try {
				return datas.size();
			} catch (Exception e) {
				Log.e(TAG, "get items fail, exception => " + e.toString());
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			// Rows are drawn straight from datas by position, so no item object is needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(myActivity).inflate(R.layout.bonus_pin_list_item2, null);
			try {
				final Map item = datas.get(position);
				// The stored PIN arrives encrypted; the decrypted form is both shown and passed to
				// showListView, which encrypts it again.
				final String pincode = Util.aesDecode(KEY, (String) item.get("PINCODE"));

				((TextView) view.findViewById(R.id.bonus_pin_tv_detail1)).setText("商品名稱：" + (String) item.get("ACT_NAME"));

				((TextView) view.findViewById(R.id.bonus_pin_tv_detail2)).setText("PIN：" + pincode);

				((TextView) view.findViewById(R.id.bonus_pin_tv_detail3)).setText("活動期限：" + (String) item.get("ACT_END_DATE"));

				view.findViewById(R.id.bonus_pin_iv_exchang).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						Handler clauseHandler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								showListView(pincode); // 進入兌換列表
								super.handleMessage(msg);
							}
						};
						hideInputFrom();
						// the exchange names the activity of the PIN chosen here
						actName = (String) item.get("ACT_NAME");
						// Step 2 makes back from the clause view return to the PIN page.
						step = 2;
						changeView(getClauseViewByClauseText((String) item.get("ACT_CLAUSE"), clauseHandler, R.layout.fragment_clause_2));
					}
				});
			} catch (Exception e) {
				Log.e(TAG, "get item data fail, exception => " + e.toString());
			}
			return view;
		}
	}

	/**
	 * Draws one product row per DETAIL entry; plus and minus change the row count and move the
	 * shared pinExg and surplus totals in opposite directions.
	 */
	class BonusAdapter extends BaseAdapter {

		JSONObject json;
		int type;
		TextView actExg;
		TextView pinExg;
		TextView surplus;

		public BonusAdapter(JSONObject json, int type, TextView actExg, TextView pinExg, TextView surplus) {
			this.type = type;
			this.json = json;
			this.actExg = actExg;
			this.pinExg = pinExg;
			this.surplus = surplus;
			// Counts from a previous product list are dropped so row positions line up with this
			// DETAIL array.
			values.clear();
		}

		@Override
		public int getCount() {
			try {
				return json.getJSONArray("DETAIL").length();
			} catch (Exception e) {
				Log.e(TAG, "get detail fail, exception => " + e.toString());
			}
			// A missing DETAIL array gives an empty list instead of an exception.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(myActivity).inflate(R.layout.bonus_pin_list_item, null);
			try {
				final JSONObject detail = json.getJSONArray("DETAIL").getJSONObject(position);
				// 1:HV 2:FV 。
				final int type = json.getInt("EXG_KIND");

				final ImageView image = (ImageView) view.findViewById(R.id.bonus_pin_iv_image);
				ImageFactory.getInstance().loadUrlPic(detail.getString("PROD_IMAGE"), new Handler() {
					@Override
					public void handleMessage(Message msg) {
						try {
							image.setVisibility(View.VISIBLE);
							image.setImageBitmap((Bitmap) msg.obj);
							image.invalidate();
						} catch (Exception e) {
							Logger.log(Log.ERROR, TAG, "load pic fail, exception => ", e.toString());
						}
					}
				});
				((TextView) view.findViewById(R.id.bonus_pin_tv_name)).setText(detail.getString("PROD_NAME"));
				final int tmpDisAmt;
				// A missing or non-numeric DIS_AMT counts as 0, so a type-2 row then moves the
				// totals by nothing.
				if (detail.has("DIS_AMT")) {
					int temp;
					try {
						temp = Integer.parseInt(detail.getString("DIS_AMT"));
					} catch (Exception e) {
						temp = 0;
					}
					tmpDisAmt = temp;
				} else {
					tmpDisAmt = 0;
				}
				if (type == 2) {
					// 如果兌換類型為FV(1:HV 2:FV)顯示此欄位
					TextView dis = (TextView) view.findViewById(R.id.bonus_pin_tv_dis_amt);
					dis.setText("可扣用額：$ " + tmpDisAmt + "");
					dis.setVisibility(View.VISIBLE);
				}

				// 紀錄個別商品所選數量
				final TextView sizeTV = (TextView) view.findViewById(R.id.bonus_pin_tv_size);
				// a row drawn again keeps the count of the entry it replaces
				int oldCount = position < values.size() ? (Integer) values.get(position).getTag() : 0;
				// one entry per row position: a row drawn again replaces its entry
				while (values.size() <= position) values.add(sizeTV);
				values.set(position, sizeTV);
				sizeTV.setTag(oldCount);
				sizeTV.setText(oldCount + "");

				// 減號按鈕
				ImageView minus = (ImageView) view.findViewById(R.id.bonus_pin_iv_minus);
				minus.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						myActivity.runOnUiThread(new Thread() {
							@Override
							public void run() {
								int count = -1 + (Integer) sizeTV.getTag();
								// At zero the count stays 0 and the totals stay unchanged, so
								// minus never gives back more allowance than was taken.
								if (count < 0) {
									count = 0;
								} else {
									int amt = (Integer) pinExg.getTag();
									int totalS = (Integer) surplus.getTag();
									// With type 2 each unit is worth DIS_AMT: a DIS_AMT of 50
									// moves pinExg down by 50 and surplus up by 50.
									if (BonusAdapter.this.type == 2) {
										amt = amt - tmpDisAmt;
										totalS = totalS + tmpDisAmt;
									} else {
										amt = amt - 1;
										totalS = totalS + 1;
									}
									pinExg.setText(amt + "");
									pinExg.setTag(amt);
									surplus.setText(totalS + "");
									surplus.setTag(totalS);
								}
								sizeTV.setTag(count);
								sizeTV.setText(count + "");
							}
						});
					}
				});

				// 加號按鈕
				ImageView plus = (ImageView) view.findViewById(R.id.bonus_pin_iv_plus);
				plus.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						myActivity.runOnUiThread(new Thread() {
							@Override
							public void run() {
								int limit = 0;
								try {
									// Missing LIMIT_QTY leaves the limit at 0, so every press of
									// plus on that row is refused.
									limit = detail.getInt("LIMIT_QTY"); // 最多只能兌換PIN碼單一商品上限次數
								} catch (JSONException e) {
								}
								int count = 1 + (Integer) sizeTV.getTag();
								// With LIMIT_QTY 2, counts 1 and 2 are accepted and the third
								// press shows the alert.
								if (count > limit) {
									showAlertMsg("兌換數量超過此PIN碼可兌換的次數!!");
								} else {
									sizeTV.setTag(count);
									sizeTV.setText(count + "");
									int amt = (Integer) pinExg.getTag();
									int totalS = (Integer) surplus.getTag();
									// Mirror of minus: with type 2 each unit adds DIS_AMT to
									// pinExg and takes it off surplus; other types move both by 1.
									if (BonusAdapter.this.type == 2) {
										amt = amt + tmpDisAmt;
										totalS = totalS - tmpDisAmt;
									} else {
										amt = amt + 1;
										totalS = totalS - 1;
									}
									pinExg.setText(amt + "");
									pinExg.setTag(amt);
									surplus.setText(totalS + "");
									surplus.setTag(totalS);
								}
							}
						});
					}
				});
			} catch (Exception e) {
				Log.e(TAG, "get bonus data fail, exception => " + e.toString());
			}
			return view;
		}
	}

	@SuppressWarnings("unchecked")
	private boolean send2Fami(JSONObject json, JSONArray array) {
		boolean flag = false;
		try {
			Map inputMap = new HashMap();
			inputMap.put("APP_ID", getAppid());
			inputMap.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
			inputMap.put("AUTHID", AUTHID);
			inputMap.put("ACT_CODE", json.getString("ACT_CODE"));
			// This PINCODE comes from the product reply and is still encrypted; it is sent
			// unchanged and decrypted only to pick the endpoint below.
			inputMap.put("PINCODE", json.getString("PINCODE"));
			inputMap.put("DETAIL", array);
			Log.i(TAG, "sendFami:" + inputMap.get("ACT_CODE"));
			Map<String, String> params = new HashMap<String, String>();
			params.put("json_info", Util.string2Base64(Util.bean2JSONStr(inputMap)));
			// The decrypted length picks the endpoint: 12 characters go to FAMI_ORDER, any other
			// length to FAMI_ORDER_N.
			ResponseBean bean = Util.getWebContent(2,
					AppIniHelper.getValue(getAppid(), Util.aesDecode(KEY, inputMap.get("PINCODE").toString()).length() == 12 ? "FAMI_ORDER" : "FAMI_ORDER_N"),
					params);
			try {
				if (bean != null && bean.getStatusCode() == 200) {
					String resultStr = bean.getContent();
					JSONObject result = new JSONObject(resultStr);
					if ("00".equals(Util.getJSONValue(result, "STATUS_CODE"))) {
						flag = true;
					} else {
						showAlertMsg(Util.getJSONValue(result, "STATUS_DESC"));
						Log.d(TAG, "famiserver result:" + result.toString());
					}
				} else {
					// A null bean or a non-200 reply goes to showErrorMessage, and false is
					// returned.
					showErrorMessage(bean);
				}
			} catch (Exception e) {
				// Only this inner catch swallows reply-parsing errors silently; failures while
				// building or sending the request reach the outer catch, which also shows the
				// generic message.
				Log.e(TAG, "send famiport server fail, exception => " + e.toString(), e);
			}
		} catch (Exception e) {
			Log.e(TAG, "send famiport server fail, exception => " + e.toString(), e);
			showAlertMsg("目前系統異常或網路通訊不穩，請稍後再進行兌換，如果持續兌換失敗，請洽客服0800-000-000。");
		}
		return flag;
	}
}
