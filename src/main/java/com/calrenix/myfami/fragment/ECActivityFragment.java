/*
 * Runs a stepped exchange flow for one activity id. onStart checks the network, runs a login check
 * under the fixed app id "EXXXX", and asks for camera permission, then shows the clause page (step
 * 1) or the scan page (step 2). The clause and exchange requests run on background threads. Each
 * posts a Base64-encoded JSON body under "json_info" and switches views on the UI thread, and a
 * STATUS_CODE of "0000" counts as success. Scanned barcodes come back through onActivityResult
 * into whichever of the two fields was picked last. A successful exchange shows the result page
 * (step 3), while backStep and the pause/resume pair walk the steps back and handle screen
 * brightness.
 */
package com.calrenix.myfami.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.exception.InputCheckException;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.ui.FEditText;
import com.calrenix.myfami.util.ImageFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.InitApplication;
import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

public class ECActivityFragment extends BasicFragment {
	private final static String TAG = "ECActivityFragment";
	
	String actId;
	
	/**
	 * Current page: 1 is the clause, 2 is the scan, 3 is the result; onStart and backStep both
	 * branch on it.
	 */
	int step = 1;

	public ECActivityFragment(String actId){
		super();
		this.actId = actId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return super.initView(inflater, container, savedInstanceState);
	}

	/**
	 * Holds the caller's app id while "EXXXX" is set for the login check; the after-login handler
	 * puts it back.
	 */
	String tmpAppId;

	@Override
	public void onStart() {

		if (checkNetwork()) {
			Handler afterLoginHandler = new Handler() {
				public void handleMessage(android.os.Message msg) {
					// Restores the real app id before anything else runs, so the later requests
					// send it.
					setAppid(tmpAppId);

					boolean havePermission = ContextCompat
							.checkSelfPermission(getActivity(),
									Manifest.permission.CAMERA)
							== PackageManager.PERMISSION_GRANTED;
					// Without camera permission only the request (code 209) is made, and no page
					// is shown.
					if (!havePermission) {
						ActivityCompat
								.requestPermissions(
										getActivity(),
										new String[] { Manifest.permission.CAMERA },
										209);
						return;
					} else {

						if (step == 1) {
							showClauseView();
						} else {
							showScanView(false);
						}
					}
				}
			};

			// Saves the app id, swaps in the fixed one, then runs the login check with the
			// after-login handler and the inherited goLoginHandler.
			tmpAppId = getAppid();
			setAppid("EXXXX");
			loginCheck(afterLoginHandler, goLoginHandler);
		}

		super.onStart();
	}

	private void showClauseView() {
		
		// Step is set to 1 before the request, so backStep from here goes home.
		this.step = 1;
		showLoading();
		new Thread() {
			public void run() {
				Map<String, String> content = new HashMap<String, String>();
				content.put("APP_ID", getAppid());
				content.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
				content.put("ACT_ID", actId);
				ResponseBean rb;

				try {
					Log.i(TAG, "get clause:" + Util.bean2JSONStr(content));

					Map<String, String> postContent = new HashMap<String, String>();
					// The body is the JSON of the map, Base64-encoded and sent as one "json_info"
					// form field.
					postContent.put("json_info",
							Util.string2Base64(Util.bean2JSONStr(content)));
					rb = Util
							.getWebContent(2,
									AppIniHelper.getValue("EXXXX" , "EC_RULE"),
									postContent);

					// A null response or a non-200 status shows an error and returns home.
					if (rb == null || rb.getStatusCode() != 200) {
						showErrorMessage(rb);
						myActivity.goToHome();
						return;
					}

					String result = rb.getContent();
					Log.i(TAG, "get clause result:" + result);
					final JSONObject jo = new JSONObject(result);
					String statusCode = Util.getJSONValue(jo, "STATUS_CODE");
					// On "0000", the ACT_RULE text becomes the clause page, and its handler opens
					// the scan page with the clause flag set.
					if ("0000".equals(statusCode)) {
						final String clause = Util.getJSONValue(jo,
								"ACT_RULE");

						myActivity.runOnUiThread(new Thread() {
							public void run() {

								Handler handler = new Handler() {
									public void handleMessage(Message msg) {
										showScanView(true);
									}
								};
								hideInputFrom();
								changeView(getClauseViewByClauseText(clause,
										handler));
							}
						});
					} else {
						myActivity.runOnUiThread(new Thread() {
							public void run() {
								// The server marks line breaks with "^". Dismissing the message
								// returns home.
								showMsg(Util.getJSONValue(jo,
										"STATUS_DESC").replaceAll("\\^", "\n"),
										new Handler() {
											@Override
											public void handleMessage(
													android.os.Message msg) {
												myActivity.goToHome();
											}
										});
							}
						});

					}
				} catch (Exception e) {
					Log.e(TAG, "get clause fail, exception => " + e.toString(),
							e);
					myActivity.goToHome();
				} finally {
					// Runs on every path, including the early return and the exception path.
					dismissLoading();
				}

			}

		}.start();
	}


	/**
	 * Set to 0 when setHighBrightness returns true and 1 when it returns false; it stays -1 until
	 * a scan is started.
	 */
	private int askBrightnessPermission = -1;
	private void showScanView(boolean isShowClause) {
		
		this.step = 2;
		View v = createSubView(R.layout.fragment_ec_activity_scan,isShowClause);
		changeView(v);

		// 掃瞄按鈕
		ImageView scanBtn = (ImageView) v
				.findViewById(R.id.eg_ib_scan1);
		scanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The target field is chosen before the scanner starts, so onActivityResult writes
				// into barcode field 1.
				barcodeView = (TextView) showFrame
						.findViewById(R.id.ea_et_barcode1);
				askBrightnessPermission = setHighBrightness() ? 0 : 1;
				scanQRCode(IntentIntegrator.CODE_39, "");
			}
		});
		
		// 掃瞄按鈕
		ImageView scanBtn2 = (ImageView) v
				.findViewById(R.id.eg_ib_scan2);
		scanBtn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// As above, but the result goes into barcode field 2.
				barcodeView = (TextView) showFrame
						.findViewById(R.id.ea_et_barcode2);
				askBrightnessPermission = setHighBrightness() ? 0 : 1;
				scanQRCode(IntentIntegrator.CODE_39, "");
			}
		});

		
		// 下一步
		ImageView nextBtn = (ImageView) v
				.findViewById(R.id.ea_iv_next);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are checked in order; the first failure shows its message and the
				// exchange does not start.
				try {
					((FEditText) showFrame
							.findViewById(R.id.ea_et_barcode1))
							.inputCheck();
					((FEditText) showFrame
							.findViewById(R.id.ea_et_barcode2))
							.inputCheck();
				} catch (InputCheckException e) {
					showAlertMsg(e.toString());
					return;
				}
				exchange();
			}
		});
	}

	// barcode
	TextView barcodeView;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The zxing helper returns null for results that are not its own, and those go to the
		// superclass.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(
				requestCode, resultCode, data);
		// handle scan result
		if (scanResult != null) {
			if (scanResult != null && scanResult.getContents() != null) {
				String content = scanResult.getContents();
				// A blank scan leaves the field's current text unchanged.
				if (!Util.isBlank(content)) {
					barcodeView.setText(content);// 顯示在接收端
				}
			}
		} else {// 未知
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	private void showResultView(String iconUrl, String info) {
		
		this.step = 3;
		// result
		View v = createSubView(R.layout.fragment_ec_activity_result);
		changeView(v);

		// The image is made visible and loaded only when a URL is given.
		if (!Util.isBlank(iconUrl)) {
			final ImageView img = ((ImageView) v.findViewById(R.id.ea_iv_img));
			img.setVisibility(View.VISIBLE);
			ImageFactory.getInstance().loadUrlPic(
					iconUrl,
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							try {
								img.setImageBitmap((Bitmap) msg.obj);
								img.setScaleType(ImageView.ScaleType.CENTER_CROP);
								img.invalidate();
							} catch (Exception e) {
								Logger.log(Log.ERROR, TAG,
										"load pic fail, exception => ",
										e.toString());
							}
						}
					});
		}

		TextView txt = ((TextView) v.findViewById(R.id.ea_tv_text));
		txt.setText(info.replaceAll("\\^", "\n"));

		ImageView nextBtn = (ImageView) v.findViewById(R.id.ea_iv_scan);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
				showScanView(true);
				
			}
		});
		
		ImageView billBtn = (ImageView) v.findViewById(R.id.ea_iv_bill);
		billBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves this flow for the EasyBillFragment page.
				myActivity.changeFragment(new EasyBillFragment(), 0);
			}
		});

	}

	/**
	 * Sends the two barcode fields with the app id, token and activity id to the EC_VALID
	 * endpoint; on success it moves to the result page.
	 */
	private void exchange() {
		showLoading();
		new Thread() {
			public void run() {
				Map<String, Object> content = new HashMap<String, Object>();
				content.put("APP_ID", getAppid());
				content.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
				content.put("ACT_ID", actId);
				// the fields' text as strings (the JSON of an Editable is nothing)
				content.put(
						"BON_BARCODE1",
						((TextView) showFrame
								.findViewById(R.id.ea_et_barcode1)).getText().toString());
				content.put(
						"BON_BARCODE2",
						((TextView) showFrame
								.findViewById(R.id.ea_et_barcode2)).getText().toString());

				Map<String, String> postContent = new HashMap<String, String>();
				String uri = AppIniHelper.getValue("EXXXX" , "EC_VALID");
				// If JSON encoding fails, this is only logged, and the request goes out without
				// "json_info".
				try {
					postContent.put("json_info",
							Util.string2Base64(Util.bean2JSONStr(content)));
				} catch (JSONException e) {
					Log.e(TAG,
							"parse bean 2 jsonStr fail, exception => "
									+ e.toString());
				}

				ResponseBean rb = Util.getWebContent(2, uri,
						postContent);

				try {
					if (rb == null || rb.getStatusCode() != 200) {
						showErrorMessage(rb);
					} else {
						String result = rb.getContent();
						final JSONObject jo = new JSONObject(result);
						String statusCode = Util.getJSONValue(jo, "STATUS_CODE");
						if (!"0000".equals(statusCode)) {
							// On a non-"0000" status, STATUS_DESC is shown and the scan page
							// stays.
							showAlertMsg(Util.getJSONValue(jo, "STATUS_DESC")
									.replaceAll("\\^", "\n"));
						} else {
							// View changes must happen on the UI thread, and the request runs on a
							// worker thread.
							myActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showResultView(
											Util.getJSONValue(jo, "ACT_ICON_URL"),
											Util.getJSONValue(jo, "ACT_INFO"));
								}
							});
						}
					}

				} catch (Exception e) {
					Log.e(TAG, "sexchange fail, exception => " + e.toString(),
							e);
					showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
				}
				dismissLoading();
			}
		}.start();

	}

	@Override
	public boolean backStep() {
		// The switch reads step before it is decremented. From step 1 it goes home, and step
		// becomes 0. From step 3 it shows the scan page, which sets step to 2. From step 2 it
		// falls through, leaving step at 1, restores brightness and returns false.
		switch(step--){
		case 1:
			myActivity.goToHome();
			return true;
		case 3:
			this.showScanView(true);
			return true;
		}
		
		restoreBrightness();
		return false;
	}


	private boolean paused = false;

	@Override
	public void onPause() {
		// Records the pause so that onResume reapplies high brightness only after a real pause.
		paused = true;
		restoreBrightness();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (paused) {
			// On Android 6.0 and later, brightness is raised again only if the app may still write
			// system settings; earlier versions need no check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Settings.System.canWrite(InitApplication.getInstance()
						.getApplicationContext())) {
					setHighBrightness();
				}
			} else
				setHighBrightness();
		}
		paused = false;
	}
}
