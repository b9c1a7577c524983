/*
 * Hands the signed-in user over to a separate app after a server binding step. On start it needs a
 * network; without one it alerts and steps back. Otherwise loginCheck gets two handlers: the
 * failing one leaves this view for a LoginFragment, and the success one asks for confirmation. Yes
 * runs exectBinding on a new thread, which posts the token and device data to the binding
 * endpoint. A successful reply either launches the returned package with the returned credentials
 * or, when that package cannot be started, offers its store page.
 */
package com.calrenix.myfami.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.AppIniHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.Config;
import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

public class FunProFragment extends BasicFragment 
{
	private static final String TAG = "FunProFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		return super.initView(inflater, container, savedInstanceState);		
	}

	@Override
	public void onStart() 
	{		
		if(!Util.hasNetwork())
		{
			showAlertMsg(R.string.dialog_msg_noNetwork);
			myActivity.backView();
		}
		else
		{			
			// Used for the failing case: leaves this view and puts the login screen in its place.
			final Handler backHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					myActivity.backView();
					LoginFragment login = new LoginFragment();
					myActivity.changeFragment(login, 0);
				}
			};			
			
			// Used for the success case; the confirm dialog is built inside runOnUiThread so it is
			// created on the UI thread.
			final Handler successHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					myActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Handler yesHandler = new Handler()
							{
								@Override
								public void handleMessage(Message msg)
								{
									// the binding goes to the network, off the UI thread
									new Thread(() -> exectBinding()).start();
								}
							};
							
							Handler noHandler = new Handler()
							{
								@Override
								public void handleMessage(Message msg)
								{
									// Declining the binding returns to the home view without any
									// request.
									myActivity.goToHome();
								}
							};
							
							Util.showConfirmDialog(myActivity, R.string.dialog_alert_title, 
									R.string.dialog_msg_funpro, R.string.dialog_msg_bt_yes, 
									yesHandler, R.string.dialog_msg_bt_no, noHandler);
						}
					});
				}
			};
			
			loginCheck(successHandler, backHandler);
		}	
		super.onStart();
	}

	private void exectBinding()
	{
		// The session and device fields are serialized to JSON, then Base64, and sent as the
		// single json_info parameter.
		Map<String, String> infoMap = new HashMap<String, String>();
		infoMap.put("APP_ID", "P0009");
		infoMap.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
		infoMap.put("OS_TYPE", "Android-"+Build.VERSION.SDK_INT);
		infoMap.put("IMEI", Config.imei);
		
		Map<String, String> parameters = new HashMap<String, String>();		
		// If serialization fails the error is only logged, and the request still goes out without
		// json_info.
		try 
		{
			parameters.put("json_info", Util.string2Base64(Util.bean2JSONStr(infoMap)));
		} 
		catch (JSONException e) 
		{				
			Log.e(TAG, "parse bean 2 jsonStr fail, exception => "+e.toString());
		}
		
		// The endpoint is the BINDING entry read through AppIniHelper under this fragment's app
		// id.
		ResponseBean responseBean = Util.getWebContent(2, AppIniHelper.getValue(getAppid(),
				"BINDING"), parameters);
		
		// Only status 200 is parsed. Two other status codes each show a fixed alert, and any other
		// code returns with no message.
		if(200 == responseBean.getStatusCode())
		{
			try 
			{
				Log.i(TAG, "response msg:"+responseBean);
				JSONObject responseObject = new JSONObject(responseBean.getContent());
				String responseCode = Util.getJSONValue(responseObject, 
						"STATUS_CODE");
				// Only the code 0000 counts as success; any other code shows the server's
				// STATUS_DESC and goes home.
				if("0000".equals(responseCode))
				{
					final String packageName = Util.getJSONValue(responseObject,
							"package_name");
					String accessToken = Util.getJSONValue(responseObject,
							"access_token");
					String serviceUserID = Util.getJSONValue(responseObject,
							"service_user_id");
					
					// A null intent means the package cannot be started here, which leads to the
					// install prompt below.
					Intent intent = Util.getAppStartIntent(myActivity, packageName);
					if(intent!=null)
					{
						myActivity.goToHome();
						Log.d(TAG, "user_id=>"+serviceUserID);
						// The target app receives the mode, access token, service user id and a
						// login command as string extras.
						intent.putExtra("MODE", "FAMILY");
						intent.putExtra("ACCESS_TOKEN", accessToken);
						intent.putExtra("SERVICE_USER_ID", serviceUserID);
						intent.putExtra("COMMAND", "LOGIN");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						myActivity.startActivity(intent);
					}
					else
					{
						// The prompt is handed to the UI thread because exectBinding itself runs
						// on a worker thread.
						Thread thread = new Thread()
						{
							@Override
							public void run()
							{
								myActivity.runOnUiThread(new Thread()
								{
									@Override
									public void run()
									{
										// Yes opens the store details page for the returned
										// package name; No steps back instead.
										Handler yesHandler = new Handler()
										{
											@Override
											public void handleMessage(Message msg)
											{												
												Intent intent = new Intent(
														Intent.ACTION_VIEW,
														Uri
														.parse("https://play.google.com/store/apps/details?id="+packageName));
												
												myActivity.startActivity(intent);
											}
										};
										
										Handler noHandler = new Handler()
										{
											@Override
											public void handleMessage(Message msg)
											{
												myActivity.backView();
											}
										};
										
										Util.showConfirmDialog(myActivity, R.string.dialog_conf_title, 
												R.string.dialog_msg_fun_pro_no_install, R.string.dialog_msg_bt_yes, 
												yesHandler, R.string.dialog_msg_bt_no, noHandler);
									}
								});
							}
						};
						thread.start();						
					}
				}
				else
				{
					showMsg(Util.getJSONValue(responseObject,
						"STATUS_DESC"));
					myActivity.goToHome();
				}
			} 
			catch (JSONException e) 
			{
				showAlertMsg(R.string.dialog_msg_waitretry);
				myActivity.goToHome();
			}
		}
		else if(9999 == responseBean.getStatusCode())
		{
			showAlertMsg("查詢失敗，請稍候重試");
		}
		else if(9998 == responseBean.getStatusCode())
		{
			showAlertMsg("通訊逾時");
		}
		
	}

	@Override
	public boolean backStep() 
	{
		return false;
	}

}
