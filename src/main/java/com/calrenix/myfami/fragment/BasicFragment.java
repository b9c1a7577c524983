/*
 * Shared base for the app's page fragments: it inflates one root layout whose frame child hosts
 * interchangeable sub-pages, and it offers alert and loading dialogs, network and input checks, a
 * background login check, history and picker dialogs, terms-acceptance pages, barcode scanning,
 * host posting and window brightness and screenshot control. initView must run first, because it
 * stores the inflater and container that createSubView, the history and picker dialogs and the
 * login check's stop-service page inflate with. Background work runs on plain threads and reports
 * back through Handlers or runOnUiThread. The loading spinner lives in loadingDialog, and the
 * single popup lives in showDialog, which the history, picker and close methods all share.
 */
package com.calrenix.myfami.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.calrenix.myfami.MyFamiActivity;
import com.calrenix.myfami.R;
import com.calrenix.myfami.barcode.GiftCardCaptureActivity;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.gcm.GCMHelper;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.model.HistoryBean;
import com.calrenix.myfami.model.HistoryUserBean;
import com.calrenix.myfami.ui.DataPicker;
import com.calrenix.myfami.ui.HistoryAdapter;
import com.calrenix.myfami.ui.HistoryUserAdapter;
import com.calrenix.myfami.ui.numberpicker.ArrayWheelAdapter;
import com.calrenix.myfami.util.ClauseHelper;
import com.calrenix.myfami.util.Const;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

/**
 * Subclasses must implement backStep, which decides what the back key does on each page.
 */
public abstract class BasicFragment extends Fragment {
	private static final String TAG = "BasicFragment";
	private String appName;
	private String appid;
	ProgressDialog loadingDialog;
	/**
	 * Caches inflated sub-pages by layout resource id, so calling createSubView again with the
	 * same id returns the same View instance rather than a fresh one.
	 */
	Map<Integer, View> views = new HashMap<Integer, View>();
	LayoutInflater inflater;
	ViewGroup container;
	/**
	 * Both stay -1 until saveBrightness reads the system settings.
	 */
	int brightness = -1;
	int screenMode = -1;
	FrameLayout showFrame;
	MyFamiActivity myActivity;
	/**
	 * Holds the single popup shared by the history, picker and close methods; a new popup is only
	 * built when this is null or no longer showing.
	 */
	AlertDialog showDialog;
	boolean testFlag = false;
	
	// 按取鍵監聽
	public boolean onKey(int keyCode, KeyEvent event) {
		// Only the back key is consumed, and its result comes from the subclass's backStep; every
		// other key returns false so it is left to other handlers.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return backStep();
		}

		return false;
	}

	/**
	 * 產生頁面(不重新產生)
	 * 
	 * @param layoutId
	 *            頁面layout
	 * @return
	 */
	public View createSubView(int layoutId) {
		return createSubView(layoutId, false);
	}

	/**
	 * 產生頁面
	 * 
	 * @param layoutId
	 *            頁面layout
	 * @param reInitView
	 *            是否要重新產生view
	 * @return
	 */
	public View createSubView(int layoutId, boolean reInitView) {

		// A new view replaces the cached one when reInitView is true or the id is not cached yet.
		// Passing false for attachToRoot leaves the view parentless, so changeView can add it to
		// the frame.
		if (reInitView || !views.containsKey(layoutId)) {
			View v = inflater.inflate(layoutId, container, false);
			views.put(layoutId, v);
		}
		return views.get(layoutId);
	}

	/**
	 * 初始化Fragment
	 */
	public View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflater and container are kept for later inflation, so this must run before any
		// sub-page or dialog is built.
		this.inflater = inflater;
		this.container = container;
		View rootView = inflater.inflate(R.layout.fragment_main, container, false);

		showFrame = (FrameLayout) rootView.findViewById(R.id.main_fl_show);
		// Focus is placed on the frame itself, so it is not handed to a child input when the page
		// opens. Setting the window to resize mode makes the layout shrink when the soft keyboard
		// appears.
		showFrame.setFocusableInTouchMode(true);
		showFrame.requestFocus();
		((MyFamiActivity) getActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		// The activity is cached here so that threads and handlers can reach it later without
		// calling getActivity.
		myActivity = (MyFamiActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * 處理返回鍵的動作
	 */
	public abstract boolean backStep();

	public String getAppid() {
		return this.appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getAppName() {
		return this.appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * 檢查有無網路
	 */
	public boolean checkNetwork() {
		// When the network is down, the alert is shown and the jump to the home page is posted to
		// the UI thread, so this method can be called from any thread; it returns false in that
		// case.
		if (!Util.hasNetwork()) {
			showAlertMsg(R.string.dialog_msg_noNetwork);
			myActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					myActivity.goToHome();
				}
			});
			return false;
		}
		return true;
	}

	/**
	 * 檢查有無網路
	 */
	public boolean checkNetworkNoBack() {
		if (!Util.hasNetwork()) {
			showAlertMsg(R.string.dialog_msg_noNetwork);
			return false;
		}
		return true;
	}

	/**
	 * 檢查是否輸入必要欄位
	 */
	public boolean checkMustInput(String content, String errorMsg) {
		// Only null or a zero-length string fails; a string made only of spaces passes this check.
		if (content == null || content.isEmpty()) {
			this.showAlertMsg(errorMsg);
			return false;
		}
		return true;
	}

	/**
	 * 顯示訊息
	 * 
	 * @param msg
	 */
	public void showMsg(String msg) {
		// If onAttach has not filled the cached activity yet, it is filled from getActivity before
		// the resource strings are read.
		if (myActivity == null) {
			myActivity = (MyFamiActivity) getActivity();
		}
		Util.showDialog(this.getActivity(), myActivity.getResources().getString(R.string.dialog_alert_title), msg, myActivity.getResources().getString(R.string.dialog_msg_bt_ok));
	}

	public void showMsg(String msg, Handler msgHandler) {
		if (myActivity == null) {
			myActivity = (MyFamiActivity) getActivity();
		}
		Util.showDialog(this.getActivity(), myActivity.getResources().getString(R.string.dialog_alert_title), msg, myActivity.getResources().getString(R.string.dialog_msg_bt_ok), msgHandler);
	}

	/**
	 * 顯示訊息
	 * 
	 * @param id
	 */
	public void showAlertMsg(int id) {
		if (myActivity == null) {
			myActivity = (MyFamiActivity) getActivity();
		}
		this.showAlertMsg(myActivity.getResources().getString(id));
	}

	/**
	 * 顯示訊息
	 * 
	 * @param msg
	 */
	public void showAlertMsg(String msg) {
		if (myActivity == null) {
			myActivity = (MyFamiActivity) getActivity();
		}
		// Every caret in the text becomes a line break, so "A^B" is shown on two lines.
		msg = msg.replaceAll("\\^", "\n");
		Util.showAlertDialog(this.getActivity(), myActivity.getResources().getString(R.string.dialog_alert_title), msg, myActivity.getResources().getString(R.string.dialog_msg_bt_ok));
	}

	public void showAlertMsg(String msg, Handler msgHandler) {
		if (myActivity == null) {
			myActivity = (MyFamiActivity) getActivity();
		}
		// Unlike the one-argument overload, the text is shown as given, and the handler is passed
		// through to the dialog helper.
		Util.showAlertDialog(this.getActivity(), myActivity.getResources().getString(R.string.dialog_alert_title), msg, myActivity.getResources().getString(R.string.dialog_msg_bt_ok), msgHandler);
	}

	@Override
	public void onDestroy() {
		// super.onDestroy runs only while the fragment still has an activity.
		if (this.getActivity() != null) {
			super.onDestroy();
		}
	}

	private ProgressDialog getLoadingDialog() {
		// The spinner cannot be dismissed by back or outside taps, so only dismissLoading closes
		// it.
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(getActivity().getString(R.string.loading_msg));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * 打開系統Loading
	 * 
	 */
	void showLoading() {
		// The Thread object serves only as a Runnable: runOnUiThread runs its run method on the UI
		// thread and no new thread is started, so this is callable from worker threads.
		myActivity.runOnUiThread(new Thread() {
			@Override
			public void run() {
				// One dialog is created lazily and reused, and it is shown only if it is not
				// already visible, so repeated calls do not stack spinners.
				if (loadingDialog == null) {
					loadingDialog = getLoadingDialog();
				}
				
				if (!loadingDialog.isShowing()){
					loadingDialog.show();
				}
			}
		});
	}

	/**
	 * 關閉系統Loading
	 * 
	 */
	void dismissLoading() {
		myActivity.runOnUiThread(new Thread() {
			@Override
			public void run() {
				// Dismissing a dialog whose window is no longer attached raises
				// IllegalArgumentException, which is swallowed here so a late dismiss after the
				// page has gone does nothing.
				if (loadingDialog != null) {
					try {
						loadingDialog.dismiss();
					} catch (IllegalArgumentException ex) {
					}
				}
			}
		});
	}

	/**
	 * 更換頁面
	 * 
	 * @param view
	 *            頁面代碼
	 */
	void changeView(View view) {
		if (view != null) {
			try {
				// Removing all children first also detaches a cached sub-page that is being shown
				// again. If adding the view fails, for example because it still has another
				// parent, the error is logged and the activity returns home.
				showFrame.removeAllViews();
				showFrame.addView(view);
			} catch (Exception ex) {
				Log.e(TAG, "changeView error, exception => " + ex.toString());
				((MyFamiActivity) getActivity()).goToHome();
			}
		}
	}

	/**
	 * 檢查是否正在loading
	 */
	public boolean isLoading() {
		// This is false before the first showLoading, because the dialog is created lazily.
		return loadingDialog != null && loadingDialog.isShowing();
	}

	/**
	 * 檢查是否已登入
	 * 
	 */
	void loginCheck(final Handler afterLoginCheckhandler, final Handler failHandler) {
		loginCheck(afterLoginCheckhandler, failHandler, true);
	}

	/**
	 * 檢查是否已登入
	 * 
	 */
	void loginCheck(final Handler afterLoginCheckhandler, final Handler failHandler, final boolean showLoading) {
		// The spinner is shown whatever the flag says; showLoading only decides whether it is
		// dismissed before the success handler fires, so with false it stays up on success for the
		// caller to close.
		showLoading();
		new Thread() {
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				// The payload is a JSON string holding the stored token, the push registration id,
				// push type F and this fragment's appid, encoded to Base64 under the key
				// json_info.
				param.put("json_info", Util.string2Base64("{\"TOKEN\":\"" + MyFamiDBHelper.getInstance().getToken() + "\",\"PUSH_ID\":\"" + GCMHelper.getRegistrationId(myActivity) + "\",\"PUSH_TYPE\":\"F\",\"APP_ID\":\"" + appid
						+ "\"}"));
				ResponseBean res = Util.getWebContent(2, AppIniHelper.getLoginValUrl(), param);
				String result = res.getContent();
				try {
					JSONObject resultInfo = new JSONObject(result);
					// A DISABLE_CODE of 0001 takes priority over STATUS_CODE: the DISABLE_DESC
					// text, with carets turned into line breaks, is shown on a stop-service page,
					// and neither handler is called.
					if ("0001".equals(Util.getJSONValue(resultInfo, "DISABLE_CODE"))) {
						dismissLoading();
						final String disableInfo = Util.getJSONValue(resultInfo, "DISABLE_DESC").replaceAll("\\^", "\n");
						myActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Inflating and changing the view happen inside runOnUiThread
								// because this code is running on the worker thread.
								View resView = inflater.inflate(R.layout.fragment_stop_service, container, false);
								((TextView) resView.findViewById(R.id.stop_service_tv_msg)).setText(disableInfo);
								changeView(resView);
							}
						});
						return;
					} else {
						String statusCode = Util.getJSONValue(resultInfo, "STATUS_CODE");
						// On 0000, the SSNO and SSKEY values from the reply are stored as params
						// before any handler fires, so the success handler can read them.
						if ("0000".equals(statusCode)) {
							MyFamiDBHelper.getInstance().addParam("SSNO", Util.getJSONValue(resultInfo, "SSNO"));
							MyFamiDBHelper.getInstance().addParam("SSKEY", Util.getJSONValue(resultInfo, "SSKEY"));
							if (afterLoginCheckhandler != null) {
								// 登入檢查成功
								if(showLoading){
									dismissLoading();
								}
								afterLoginCheckhandler.sendEmptyMessage(0);
								return;
							} else {
								dismissLoading();
							}
							return;
						} else if ("2000".equals(statusCode)) {
							MyFamiDBHelper.getInstance().delToken();
						} else if ("1000".equals(statusCode)) {
							dismissLoading();
							goLoginNote.sendEmptyMessage(0);
							return;
						}
					}
				} catch (JSONException ex) {
					Log.e(TAG, "result parse error, exception => " + ex.toString());
				}
				// This is reached for any other status code, after 2000, or when the reply is not
				// valid JSON; failHandler is optional.
				dismissLoading();
				if (failHandler != null) {
					failHandler.sendEmptyMessage(0);
				}
			};
		}.start();
	}

	/**
	 * Created as a field, so it is bound to the looper of the thread that builds the fragment; the
	 * web page address comes from the app settings under LOGIN_NOTE for this appid.
	 */
	Handler goLoginNote = new Handler() {
		public void handleMessage(Message msg) {
			// 重新login
			myActivity.changeFragment(new WebFragment(AppIniHelper.getValue(getAppid(), "LOGIN_NOTE"), "W", getAppid()));
		};
	};

	/**
	 * This is the same change-of-page pattern, but it opens the login fragment.
	 */
	Handler goLoginHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 重新login
			LoginFragment loginFragment = new LoginFragment(null, HomeFragment.class, true);
			myActivity.changeFragment(loginFragment);
		};
	};

	void showTimeoutMessage() {
		this.showAlertMsg("通訊逾時");
	}

	void showErrorMessage(ResponseBean res) {
		// Only status codes 9998, which gives the timeout text, and 9999, which gives the server
		// message, produce an alert; any other code shows nothing.
		if (9998 == res.getStatusCode()) {
			this.showTimeoutMessage();
		} else if (9999 == res.getStatusCode()) {
			this.showAlertMsg(res.getMessage());
		}
	}

	void showErrorMessage(ResponseBean res, String errMsg) {
		// A non-null errMsg wins over the status code, so with errMsg "X" and code 9998 the alert
		// shows "X".
		if (errMsg != null) {
			this.showAlertMsg(errMsg);
		} else if (9998 == res.getStatusCode()) {
			this.showTimeoutMessage();
		} else if (9999 == res.getStatusCode()) {
			this.showAlertMsg(res.getMessage());
		}
	}

	void saveBrightness() {
		try {
			ContentResolver cr = myActivity.getContentResolver();
			// The stored value is scaled from the 0 to 255 setting to a percentage using integer
			// math: 255 gives 100 and 128 gives 12800 / 255 = 50.
			brightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS) * 100 / 255;
			// If either setting is missing, the exception is swallowed, so the field keeps -1 or
			// its earlier value; brightness may already be updated when the mode lookup fails.
			screenMode = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) {
		}
	}

	/**
	 * 設定視窗亮度
	 */
	private void setWindowBrightness(Activity activity, float brightness) {
		Window window = activity.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// This changes only this window's brightness, not the system setting; the value runs from
		// 0 to 1, and -1 means the window follows the system setting.
		lp.screenBrightness = brightness;
		window.setAttributes(lp);
	}

	/**
	 * 設定最高亮度
	 * 
	 * @return 是否有設定
	 */
	boolean setHighBrightness() {
		// Both branches set the window to 1.0, which is full brightness, and the method always
		// returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			setWindowBrightness(myActivity, (float) 1);
		} else {
			setWindowBrightness(myActivity, (float) 1);
		}

		return true;
	}

	/**
	 * 還原亮度
	 */
	void restoreBrightness() {
		// -1 removes the window override and returns this window to the system brightness.
		setWindowBrightness(myActivity, -1);
	}

	/**
	 * 檢查google play service 版本
	 */
	boolean checkGMSVersion() {
		// Confirming opens the store page for the Google Play services package, and cancelling
		// goes to the home page.
		Handler confirmHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
				myActivity.startActivity(intent);
			}
		};

		Handler cancelHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				myActivity.goToHome();
			}
		};

		try {
			// The major version is the text before the first dot; for example, versionName
			// "5.0.89" gives index 1, so the substring is "5" and the dialog is shown. If the
			// package is not installed, the check passes and true is returned.
			PackageInfo pi = myActivity.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			String version = pi.versionName;
			int index = version.indexOf(".");
			int gmsVersion = Integer.parseInt(version.substring(0, index));
			Log.i(TAG, "GMS Version:" + gmsVersion);
			if (gmsVersion < 6) {
				Util.showConfirmDialog(myActivity, R.string.dialog_alert_title, R.string.dialog_msg_google_service_to_old, R.string.dialog_msg_bt_yes, confirmHandler, R.string.dialog_msg_bt_no, cancelHandler);
				return false;
			}
		} catch (PackageManager.NameNotFoundException nnfe) {
		}
		return true;
	}

	/**
	 * 關閉對話框
	 */
	public void closeDialogView(){
		// The field is cleared even when it is already null, so the next history or picker call
		// builds a new dialog.
		if (showDialog != null) {
			showDialog.dismiss();
		}
		showDialog = null;
	}

	void showHistoryUserView(final TextView tvTw, final TextView tvEn, List<HistoryUserBean> userList) {
		// An empty list shows a "no data" alert and no dialog is built.
		if (userList.size() == 0) {
			this.showAlertMsg("資料不存在");
			return;
		}
		final HistoryUserAdapter adapter = new HistoryUserAdapter(this, userList, tvTw, tvEn);
		// When a popup is already showing, the adapter is built but nothing new is displayed.
		if (showDialog == null || !showDialog.isShowing()) {
			View userView = inflater.inflate(R.layout.history_user_dialog, null);
			ListView listView = (ListView) userView.findViewById(R.id.history_lv_user);
			listView.setAdapter(adapter);

			showDialog = new AlertDialog.Builder(myActivity).setView(userView).show();

			// 取消
			userView.findViewById(R.id.history_tv_cancel).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancel only dismisses the popup; showDialog keeps the reference until
					// closeDialogView or the next new dialog replaces it.
					showDialog.dismiss();
				}
			});

			// 刪除
			userView.findViewById(R.id.history_tv_delete).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The delete button only switches the adapter's mode; any actual removal
					// happens inside HistoryAdapter.
					adapter.changeDeleteMode();
				}
			});
		}
	}

	void showHistoryView(final TextView tv, List<HistoryBean> listHistory) {
		// -9999 is passed as the default count limit to HistoryAdapter.
		showHistoryView(tv, listHistory, -9999);
	}

	void showHistoryView(final TextView tv, List<HistoryBean> listHistory, int countLimit) {
		if (listHistory.size() == 0) {
			this.showAlertMsg("資料不存在");
			return;
		}
		final HistoryAdapter adapter = new HistoryAdapter(this, listHistory, tv, countLimit);
		if (showDialog == null || !showDialog.isShowing()) {
			View userView = inflater.inflate(R.layout.history_user_dialog, null);
			ListView listView = (ListView) userView.findViewById(R.id.history_lv_user);
			listView.setAdapter(adapter);

			showDialog = new AlertDialog.Builder(myActivity).setView(userView).show();

			// 取消
			userView.findViewById(R.id.history_tv_cancel).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDialog.dismiss();
				}
			});

			// 刪除
			userView.findViewById(R.id.history_tv_delete).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					adapter.changeDeleteMode();
				}
			});
		}
	}

	/**
	 * This variant hands two target fields and their keys to the adapter; otherwise it behaves
	 * like the single-field version.
	 */
	void showHistoryView(final TextView tvText1, final TextView tvText2, final String text1Key,final String text2Key, List<HistoryBean> listHistory) {
		if (listHistory.size() == 0) {
			this.showAlertMsg("資料不存在");
			return;
		}
		final HistoryAdapter adapter = new HistoryAdapter(this, listHistory, tvText1, tvText2, text1Key, text2Key);
		if (showDialog == null || !showDialog.isShowing()) {
			View userView = inflater.inflate(R.layout.history_user_dialog, null);
			ListView listView = (ListView) userView.findViewById(R.id.history_lv_user);
			listView.setAdapter(adapter);

			showDialog = new AlertDialog.Builder(myActivity).setView(userView).show();

			// 取消
			userView.findViewById(R.id.history_tv_cancel).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDialog.dismiss();
				}
			});

			// 刪除
			userView.findViewById(R.id.history_tv_delete).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					adapter.changeDeleteMode();
				}
			});
		}
	}

	/**
	 * 顯示點選式顧客條款
	 * 
	 * @param content
	 *            條文內容
	 * @param nextAction
	 *            同意後要做的動作
	 * @return
	 */
	View getClauseViewByClauseText(String content, final Handler nextAction) {
		return getClauseViewByClauseText(content, nextAction, R.layout.fragment_clause);
	}

	/**
	 * 顯示點選式顧客條款
	 * 
	 * @param content
	 *            條文內容
	 * @param nextAction
	 *            同意後要做的動作
	 * @return
	 */
	View getClauseViewByClauseText(String content, final Handler nextAction, int layout) {
		// reInitView is true, so each call inflates a fresh page and listeners from an earlier
		// call are not stacked on it.
		final View clauseView = createSubView(layout, true);

		final CheckBox cb = (CheckBox) clauseView.findViewById(R.id.clause_cb_readed);
		final View ivAgree = clauseView.findViewById(R.id.clause_agree);
		WebView wv = (WebView) clauseView.findViewById(R.id.clause_wv_content);
		wv.loadDataWithBaseURL("", content, "text/html", "UTF-8", null);

		// A layout without a checkbox needs no consent tick: the agree button starts in the active
		// colour, and one tap fires nextAction with what 0.
		if (cb == null) {
			Util.setBGColor(ivAgree.getBackground(), "#007cc5");
			ivAgree.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					nextAction.sendEmptyMessage(0);
				}
			});
		} else {

			// checkbox checkstatuschange
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (ivAgree instanceof ImageView) {
						if (isChecked) {
							((ImageView) ivAgree).setImageResource(R.drawable.buttom_agree);
						} else {
							((ImageView) ivAgree).setImageResource(R.drawable.buttom_agree_gray);
						}
					} else if (ivAgree instanceof LinearLayout) {
						if (isChecked) {
							// agree底色：#007cc5
							Util.setBGColor(ivAgree.getBackground(), "#007cc5");
						} else {
							// 灰底：#9c9c9c
							Util.setBGColor(ivAgree.getBackground(), "#9c9c9c");
						}
					}

				}
			});

			// iniview
			if (ivAgree instanceof ImageView) {
				((ImageView) ivAgree).setImageResource(R.drawable.buttom_agree_gray);
			} else if (ivAgree instanceof LinearLayout) {
				// 灰底：#9c9c9c
				Util.setBGColor(ivAgree.getBackground(), "#9c9c9c");
			}

			// With the box ticked, a tap fires nextAction and records the pass for this appid
			// through ClauseHelper. With it unticked, a confirm dialog is shown instead.
			ivAgree.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (cb.isChecked()) {
						nextAction.sendEmptyMessage(0);
						ClauseHelper.addPass(getAppid());
					} else {
						// OK in the confirm dialog only ticks the box and turns the button active;
						// it does not fire nextAction, so the user must tap agree again.
						Handler msgHandler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								// 勾選起來
								cb.setChecked(true);
								if (ivAgree instanceof ImageView) {
									((ImageView) ivAgree).setImageResource(R.drawable.buttom_agree);
								} else if (ivAgree instanceof LinearLayout) {
									// agree底色
									Util.setBGColor(ivAgree.getBackground(), "#007cc5");
								}
							}
						};
						Util.showConfirmDialog(myActivity, R.string.dialog_alert_title, R.string.dialog_msg_clause_confirm, R.string.dialog_msg_bt_ok, msgHandler, R.string.dialog_msg_bt_cancel, null);
					}
				}
			});
		}

		return clauseView;
	}

	/**
	 * 顯示點選式顧客條款，從網頁讀取
	 * 
	 * @param url
	 *            條文網址
	 * @param nextAction
	 *            同意後要做的動作
	 * @return
	 */
	View getClauseViewByUrl(String url, final Handler nextAction) {
		// This always uses the default clause layout, and the agree view is cast to ImageView, so
		// that layout must hold an ImageView with that id.
		final View clauseView = createSubView(R.layout.fragment_clause, true);

		final CheckBox cb = (CheckBox) clauseView.findViewById(R.id.clause_cb_readed);

		final ImageView ivAgree = (ImageView) clauseView.findViewById(R.id.clause_agree);

		WebView wv = (WebView) clauseView.findViewById(R.id.clause_wv_content);
		// 在WebView內開啟連結
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl(url);

		// checkbox checkstatuschange
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					ivAgree.setImageResource(R.drawable.buttom_agree);
				} else {
					ivAgree.setImageResource(R.drawable.buttom_agree_gray);
				}
			}
		});

		ivAgree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cb.isChecked()) {
					nextAction.sendEmptyMessage(0);
					ClauseHelper.addPass(getAppid());
				} else {
					Handler msgHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// 勾選起來
							cb.setChecked(true);
							ivAgree.setImageResource(R.drawable.buttom_agree);
						}
					};
					Util.showConfirmDialog(myActivity, R.string.dialog_alert_title, R.string.dialog_msg_clause_confirm, R.string.dialog_msg_bt_ok, msgHandler, R.string.dialog_msg_bt_cancel, null);
				}
			}
		});

		return clauseView;
	}

	/**
	 * 顯示點選式顧客條款，從檔案讀取
	 * 
	 * @param clauseId
	 *            條文ID
	 * @param nextAction
	 *            同意後要做的動作
	 * @return
	 */
	View getClauseView(final String clauseId, final Handler nextAction) {
		return getClauseView(clauseId, nextAction, R.layout.fragment_clause);
	}

	/**
	 * 顯示點選式顧客條款，從檔案讀取
	 * 
	 * @param clauseId
	 *            條文ID
	 * @param nextAction
	 *            同意後要做的動作
	 * @return
	 */
	View getClauseView(final String clauseId, final Handler nextAction, int layout) {
		try {
			// The asset is read as UTF-8 line by line and the lines are joined without separators,
			// so "a" and "b" on two lines become "ab"; the text is then built into a page like
			// getClauseViewByClauseText does.
			ByteArrayInputStream cls = new ByteArrayInputStream(Util.getAssestFile(clauseId));
			StringBuffer sbClause = new StringBuffer();
			BufferedReader bf = new BufferedReader(new InputStreamReader(cls, "utf-8"));
			String line = "";
			while ((line = bf.readLine()) != null) {
				sbClause.append(line);
			}

			View resultView = getClauseViewByClauseText(sbClause.toString(), nextAction, layout);
			return resultView;
		} catch (Exception ex) {
			// Any read failure is logged and null is returned, so callers must check for null
			// before passing the result to changeView.
			Log.i(TAG, "read clause fail, exception => " + ex.toString(), ex);
			return null;
		}
	}

	public void scanQRCode() {
		scanQRCode("", "");
	}

	/**
	 * 掃描QRCODE
	 * 
	 * @param showCenterImg
	 *            QR_CODE:掃描QR Code 其他:掃描一維條碼
	 * @param hintMessage
	 *            提示訊息
	 */
	public void scanQRCode(String showCenterImg, String hintMessage) {
		// Only the exact value "QR_CODE" limits the scan to QR codes; anything else, including the
		// empty string passed by the no-argument overload, scans one-dimensional formats.
		IntentIntegrator integrator = new IntentIntegrator(myActivity);
		if ("QR_CODE".equals(showCenterImg)) {
			integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
		} else {
			integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
		}
		integrator.addExtra("SCAN_WIDTH", 300);
		integrator.addExtra("SCAN_HEIGHT", 100);

		if (!Util.isBlank(hintMessage)) {
			integrator.setPrompt(hintMessage);
			// The prompt size is scaled by screen density: with DENSITY 2 it is 40.0. A blank hint
			// adds neither the prompt nor the size.
			integrator.addExtra("PROMPT_MESSAGE_TEXT_SIZE", Const.DENSITY * 20.0);
		}
		integrator.setCameraId(0);
		integrator.setBeepEnabled(true);
		integrator.initiateScan();
		// pauseRestart on the activity is called right after the scanner is launched.
		myActivity.pauseRestart();
	}

	/**
	 * 掃描禮物卡 使用預設掃描器 Code39
	 */
	public void scanGiftBarCode() {
		// The scan is started from the fragment, so its result is delivered to this fragment's
		// onActivityResult.
		Intent intent = new Intent(this.getActivity(), GiftCardCaptureActivity.class);
		intent.putExtra("SCAN_FORMATS", "CODE_39");
		// The zxing request code, so the gift card result can go through the same handling as
		// zxing scans.
		startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
	}

	/**
	 * 送資料去host
	 * 
	 * @param content
	 *            要送的資料
	 * @param url
	 *            url
	 * @param handler
	 *            回傳成功後要做的事
	 */
	@SuppressWarnings("rawtypes")
	public void send2Host(final Map content, final String url, final Handler handler) {
		// The spinner is shown before the thread starts. The finally block closes it after
		// success, a status error, or a JSON encoding failure.
		this.showLoading();
		new Thread() {
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				try {
					// The content map is converted to a JSON string and Base64-encoded under
					// json_info, the same parameter name the login check uses.
					param.put("json_info", Util.string2Base64(Util.bean2JSONStr(content)));
					ResponseBean res = Util.getWebContent(2, url, param);
		
					// Any non-200 status goes to showErrorMessage, which stays silent for codes
					// other than 9998 and 9999, so the handler is not called for them.
					if (res.getStatusCode() != 200) {
						showErrorMessage(res);
					} else {
						// On success the handler receives what 0 with the whole ResponseBean as
						// obj, and it is run on the handler's own looper.
						handler.sendMessage(handler.obtainMessage(0, res));
					}
				} catch (JSONException e) {
					// A JSON encoding failure shows the no-network alert.
					showAlertMsg(R.string.dialog_msg_noNetwork);
				} finally {
					dismissLoading();
				}
			};
		}.start();
	}

	/**
	 * 顯示易發票訊息
	 * 
	 * @param msg
	 */
	public void showGoEasyBillMsg(final String msg) {
		// The Handler is created inside runOnUiThread so it binds to the main looper; tapping OK
		// on the message opens the bill page.
		myActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						myActivity.goToBill();
					}
				};
				showMsg(msg, handler);
			}
		});
	}
	
	/**
	 * 收起鍵盤
	 */
	public void hideInputFrom(){
		myActivity.hideInputFrom();
	}

	/**
	 * 顯示鍵盤
	 * 
	 * @param editText
	 */
	public void showInputFrom(View editText) {
		// SHOW_IMPLICIT asks the keyboard to appear for the given view; the view normally needs
		// focus for this to take effect.
		InputMethodManager inputManager = (InputMethodManager) myActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Show the keyboard
		inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * 存入歷史資料
	 * 
	 * @param type
	 * @param text1
	 */
	void saveHistoryData(int type, String text1) {
		// Only the type and the first text are set; the database helper decides how entries are
		// stored.
		HistoryBean history = new HistoryBean();
		history.type = type;
		history.text1 = text1;
		MyFamiDBHelper.getInstance().addHistory(history);
	}

	/**
	 * 設定歷史資料
	 * 
	 * @param tv
	 * @param type
	 */
	void setHistoryData(View tv, int type) {
		// The view must be a TextView; when no entry exists for the type, the field is set to an
		// empty string.
		HistoryBean history = MyFamiDBHelper.getInstance().getHistory(type);
		((TextView) tv).setText(history != null ? history.text1 : "");
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * 顯示picker，選擇完透過selectHandler取得位置<br>
	 * 需預先設定R.layout.picker_dialog
	 * @param timeList
	 * @param defTime
	 * @param selectHandler
	 */
	void showPicker(List<String> timeList, String defTime, final Handler selectHandler) {
		showPicker(timeList, defTime, selectHandler, R.layout.picker_dialog); 
	}
	
	/**
	 * 顯示picker，選擇完透過selectHandler取得位置
	 * @param timeList
	 * @param defTime
	 * @param selectHandler
	 * @param layout
	 */
	void showPicker(List<String> timeList, String defTime, final Handler selectHandler, int layout) {
		// The selection is based on defTime: an empty defTime selects the first row, and a
		// non-empty one selects a row that contains it.
		if (showDialog == null || !showDialog.isShowing()) {
			View timeViewTime = inflater.inflate(layout, null);
			ArrayWheelAdapter adapter = new ArrayWheelAdapter(timeList);
			final DataPicker mDataPicker = (DataPicker) timeViewTime.findViewById(R.id.data_picker);
			mDataPicker.setAdapter(adapter);
			if(!defTime.isEmpty()){
				// Each match overwrites the selection, so the last matching row wins: for rows
				// "09:00", "10:00" and "10:00-11" with defTime "10:00", row 2 is selected; with no
				// match the picker keeps its default.
				for(int i = 0; i < timeList.size();i++){
					if(timeList.get(i).indexOf(defTime) >= 0){
						mDataPicker.setSelect(i);
					}
				}
			}else{
				mDataPicker.setSelect(0);
			}

			timeViewTime.findViewById(R.id.picker_iv_ok).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// OK dismisses the popup and sends what 0 to selectHandler with the picker's
					// selected position as obj.
					showDialog.dismiss();
					selectHandler.sendMessage(selectHandler.obtainMessage(0, mDataPicker.getSelect()));
				}
			});

			// The popup is stored in showDialog so that other calls see it is showing and do not
			// open a second one.
			showDialog = new AlertDialog.Builder(myActivity).setView(timeViewTime).show();
		}
	}
	
	@Override
    public void onResume() {
        // Screenshots are blocked whenever secure mode is on in the database, and always for
        // FamiPayFragment pages; otherwise the flag is cleared.
        super.onResume();
        // 截圖保護
        if(MyFamiDBHelper.getInstance().isSecureMode()||(this instanceof FamiPayFragment)) {
            // 截圖保護
            myActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            myActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is cleared on pause so the next page's onResume decides afresh whether to set
        // it.
        myActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
    
    /**
     * Empty here; subclasses may override it.
     */
    public void onViewPause(){
    	
    }
}
