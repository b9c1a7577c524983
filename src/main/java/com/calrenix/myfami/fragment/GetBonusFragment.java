/*
 * Lists bonus items fetched from a server and lets the user redeem one. onStart checks the network
 * and login, then showBonus loads the ACT_ADMIT list on a worker thread and binds it to the list
 * view on the UI thread. doGet sends one redemption at a time through send2Server. After a success
 * it offers the bill screen or a reload, and after a failure it reloads from the ACT_LIST URL.
 * Both requests send app id and token as JSON, Base64-encoded under the json_info key.
 */
package com.calrenix.myfami.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.ui.GetBonusAdapter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

public class GetBonusFragment extends BasicFragment {
	
	private static final String TAG="GetBonusFragment";
	/**
	 * Static, so it is shared by every instance. doGet sets it before starting its worker and the
	 * worker clears it at the end, so taps during an in-flight redemption return early.
	 */
	private static boolean sendLock;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View retView = super.initView(inflater, container, savedInstanceState);
		
		View subView = createSubView(R.layout.fragment_get_bonus);
		
		changeView(subView);
		
		return retView;
	}
	
	@Override
	public void onStart() {
		Log.i(TAG, "on start");
		
		// With no network nothing loads. The first handler runs the ACT_ADMIT load and
		// goLoginHandler is passed as the other path.
		if(checkNetwork()){
			loginCheck(new Handler(){
				@Override
				public void handleMessage(Message msg) {
					showBonus(AppIniHelper.getValue(getAppid(), "ACT_ADMIT"));
				};
			}, goLoginHandler);
		}
		
		super.onStart();
	}
	
	
	
	@Override
	public boolean backStep() {
		return false;
	}
	
	
	
	public void showBonus(final String url){
		
		// The worker dismisses the loading view once getBonus returns, on every outcome, because
		// getBonus catches all exceptions itself.
		showLoading();
		
		new Thread(){
			@Override
			public void run() {
				
				getBonus(url);
				
				dismissLoading();
			}
		}.start();
		
	}

	private void getBonus(String url) {
		
		// LinkedHashMap keeps APP_ID before TOKEN in insertion order.
		Map<String, String> bean = new LinkedHashMap<String, String>();
		bean.put("APP_ID", getAppid());
		bean.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
		
		Map<String, String> map = new HashMap<String, String>();
		
		// If serialization fails, map stays empty and the request is still sent without json_info.
		try {
			String json_str = Util.bean2JSONStr(bean);
			map.put("json_info", Util.string2Base64(json_str));
		} catch (JSONException e) {
			Log.e(TAG, "parse bean 2 jsonStr fail, exception => "+e.toString());
		}
		try{
			final ResponseBean response = Util.getWebContent(2, url, map);
			// A non-200 status is reported through showErrorMessage. Any exception here, such as a
			// body that is not JSON, is only logged.
			if(response.getStatusCode() != 200){
				showErrorMessage(response);
			} else {
				final JSONObject jsObj = new JSONObject(response.getContent());
				
				if("0000".equals(Util.getJSONValue(jsObj, "STATUS_CODE"))){
					// The Thread object is only used as a Runnable passed to runOnUiThread, so no
					// extra thread is started. List and adapter work happens on the UI thread.
					myActivity.runOnUiThread(new Thread()  {
						@Override
						public void run() {
							try {
								Util.addListViewSwingRightInAnim((ListView)showFrame.findViewById(R.id.getbonus_lv_bonus), 
										new GetBonusAdapter(GetBonusFragment.this, jsObj.getJSONArray("DETAIL")));
							} catch (JSONException e) {
								Log.e(TAG, "parse json fail, exception => "+e.toString());
								showAlertMsg("查詢失敗，請稍候重試");
							}
						}
					});
				} else {
					// Clearing the adapter keeps stale items from a previous load off screen
					// before STATUS_DESC is shown.
					myActivity.runOnUiThread(new Thread() {
						@Override
						public void run() {
							((ListView)showFrame.findViewById(R.id.getbonus_lv_bonus)).setAdapter(null);
						}
					});
					showMsg(Util.getJSONValue(jsObj, "STATUS_DESC"));
				}
				
			}
		}catch(Exception e){
			Log.e(TAG, "send S2S message fail, exception => "+e.toString());
		}
		
	}
	
	
	public void doGet(final JSONObject bonusInfo){
		// Returns silently when offline or while another redemption holds the lock.
		if(!checkNetworkNoBack() || sendLock){
			return;
		}
		
		
		sendLock = true;
		
		showLoading();
		
		new Thread(){
			@Override
			public void run() {
				
				if(send2Server(bonusInfo)){
					
					myActivity.runOnUiThread(new Thread(){
						@Override
						public void run() {
							Util.showConfirmDialog(myActivity, "注意", "兌換成功!",
									"查看便利帳單", new Handler(){
										@Override
										public void handleMessage(Message msg) {
											myActivity.goToBill();
										}
									}, "繼續兌換", new Handler(){
										@Override
										public void handleMessage(Message msg) {
											// Continue rebuilds the bonus layout and reloads the
											// ACT_ADMIT list into it.
											View retView = createSubView(R.layout.fragment_get_bonus);
											
											changeView(retView);
											
											showBonus(AppIniHelper.getValue(getAppid(), "ACT_ADMIT"));
										}
									});
						}
					});
					
					dismissLoading();
					
				} else {
					// No dismissLoading here. showBonus shows the loading view again and its own
					// worker dismisses it.
					showBonus(AppIniHelper.getValue(getAppid(), "ACT_LIST"));
				}
				
				sendLock = false;
			}
		}.start();
		
	}
	
	
	private boolean send2Server(JSONObject bonusInfo){
		
		Map<String, String> params = new HashMap<String, String>();
		
		Map<String, String> bean = new HashMap<String, String>();
		
		bean.put("APP_ID", getAppid());
		bean.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
		bean.put("SN", Util.getJSONValue(bonusInfo, "SN"));
		bean.put("P_FMCODE", Util.getJSONValue(bonusInfo, "P_FMCODE"));
		bean.put("ACT_TYPE", Util.getJSONValue(bonusInfo, "ACT_TYPE"));
		
		try {
			// On JSONException, params stays empty and the exchange request is still sent.
			params.put("json_info", Util.string2Base64(Util.bean2JSONStr(bean)));
		} catch (JSONException e) {
			Log.e(TAG, "parse bean 2 jsonStr fail, exception => "+e.toString());
		}
		
		final ResponseBean response = Util.getWebContent(2, 
				AppIniHelper.getValue(getAppid(), "ACT_EXCHANGE"), params);
		
		// Success needs status 200, a non-blank body and STATUS_CODE "0000". Any other STATUS_CODE
		// shows STATUS_DESC, and an unparsable body is dropped without a message. Statuses 9999
		// and 9998 show a retry alert and a timeout alert, and every other status returns false
		// silently.
		if(200 == response.getStatusCode() && !Util.isBlank(response.getContent())){
			try{
				Log.i(TAG, "response msg:"+response.getContent());
				JSONObject jsObj = new JSONObject(response.getContent());
				if("0000".equals(Util.getJSONValue(jsObj, "STATUS_CODE"))){
					return true;
				}else{
					showMsg(Util.getJSONValue(jsObj, "STATUS_DESC"));
				}
			}catch(JSONException e){
			}
		}else if (9999 == response.getStatusCode()){
			showAlertMsg("兌換失敗，請稍候重試");
		} else if (9998 == response.getStatusCode()){
			showAlertMsg("通訊逾時");
		}
		
		return false;
	}
}
