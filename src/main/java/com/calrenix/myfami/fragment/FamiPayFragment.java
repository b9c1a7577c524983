package com.calrenix.myfami.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.ui.CardAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

/**
 * The wallet (P0032). After the login check the flow type picks the page: 1 the credit cards
 * (default card, edit, delete), 12 the cards still to be opened, any other the wallet's web page
 * of that flow (P0032 FLOW_<type>). Unless the payment password was already sent, the wallet
 * first asks the server whether it is set (P0032_113); when it is not, the password page (flow 4)
 * shows instead, and the page's retry (P0032_ACT 1) asks again.
 */
public class FamiPayFragment extends WebFragment {

	public static final String APP_ID = "P0032";
	public static final int FLOW_CARDS = 1;
	public static final int FLOW_PASSWORD = 4;
	public static final int FLOW_HOME = 11;
	public static final int FLOW_OPEN_CARD = 12;

	int flowType;
	private boolean passSend113;
	private CardAdapter cardAdapter;

	public FamiPayFragment() {
		this(FLOW_HOME);
	}

	public FamiPayFragment(int flowType) {
		super("", "S", APP_ID, null, true);
		this.flowType = flowType;
	}

	public void setPassSend113(boolean passSend113) {
		this.passSend113 = passSend113;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.initView(inflater, container, savedInstanceState);
		flowCheck();
		return view;
	}

	/**
	 * Runs the flow of flowType, after the login check.
	 */
	void flowCheck() {
		loginCheck(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (passSend113 || flowType == FLOW_PASSWORD) {
					showFlow(flowType);
					return;
				}
				send(AppIniHelper.getValue(APP_ID, "P0032_113"), new HashMap<String, Object>(), new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// the flow asked for comes once the password is set (the page then retries)
						passSend113 = "1".equals(Util.getJSONValue((JSONObject) msg.obj, "PWD_SET"));
						showFlow(passSend113 ? flowType : FLOW_PASSWORD);
					}
				});
			}
		}, goLoginHandler);
	}

	/**
	 * Tries the current flow again.
	 */
	void tsbRetry() {
		flowCheck();
	}

	private void showFlow(final int flow) {
		if (flow == FLOW_CARDS || flow == FLOW_OPEN_CARD) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("TYPE", String.valueOf(flowType));
			send(AppIniHelper.getValue(APP_ID, "CARD_QRY"), data, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					showCards(((JSONObject) msg.obj).optJSONArray("CARDS"));
				}
			});
		} else {
			srcUrl = AppIniHelper.getValue(APP_ID, "FLOW_" + flow);
			changeView(getWebView());
			showWebPage(flow);
		}
	}

	private void showWebPage(int flow) {
		String body = tokenParams() + "&FLOW=" + flow;
		((android.webkit.WebView) getWebView().findViewById(R.id.webView)).postUrl(srcUrl, body.getBytes());
	}

	private void showCards(JSONArray cards) {
		if (cards == null) {
			cards = new JSONArray();
		}
		View view = createSubView(R.layout.fragment_famipay_cards, true);
		((TextView) view.findViewById(R.id.famipay_tv_title)).setText(flowType == FLOW_OPEN_CARD ? R.string.famipay_open_card : R.string.famipay_cards);
		view.findViewById(R.id.famipay_tv_empty).setVisibility(cards.length() == 0 ? View.VISIBLE : View.GONE);
		cardAdapter = new CardAdapter(this, cards, flowType == FLOW_OPEN_CARD ? R.layout.open_card_list_item : R.layout.card_list_item);
		((ListView) view.findViewById(R.id.famipay_lv_cards)).setAdapter(cardAdapter);
		changeView(view);
	}

	public boolean isCardColor(String color) {
		return color.matches("#[0-9a-f]{6}");
	}

	public void doDefaultSetting() {
		if (!cardAdapter.isDefaultCard()) {
			cardAction("CARD_DEFAULT", cardAdapter.getSelectCard().optString("CARD_ID"));
		}
	}

	public void doDeleteCard() {
		final String cardId = cardAdapter.getSelectCard().optString("CARD_ID");
		Util.showConfirmDialog(myActivity, R.string.dialog_conf_title, R.string.dialog_msg_delete, R.string.dialog_msg_bt_ok, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				cardAction("CARD_DELETE", cardId);
			}
		}, R.string.dialog_msg_bt_cancel, null);
	}

	public void doOpenCard(String cardId) {
		cardAction("CARD_OPEN", cardId);
	}

	/**
	 * Checks with the server that the wallet may open a card (P0032_100), then hands on to the
	 * handler.
	 */
	public void sendP0032_100ByOpenCard(Handler handler) {
		send(AppIniHelper.getValue(APP_ID, "P0032_100"), new HashMap<String, Object>(), handler);
	}

	/**
	 * The card's edit page.
	 */
	public void goCardEditView(JSONObject card) {
		srcUrl = AppIniHelper.getValue(APP_ID, "CARD_EDIT") + "?CARD_ID=" + card.optString("CARD_ID");
		changeView(getWebView());
		showWebPage(flowType);
	}

	private void cardAction(String action, String cardId) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("CARD_ID", cardId);
		send(AppIniHelper.getValue(APP_ID, action), data, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				showFlow(flowType);
			}
		});
	}

	/**
	 * Posts the member's request; a reply with STATUS_CODE 0000 goes to the handler as a
	 * JSONObject, any other shows its STATUS_DESC.
	 */
	private void send(String url, Map<String, Object> data, final Handler okHandler) {
		data.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
		data.put("APP_ID", APP_ID);
		send2Host(data, url, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				JSONObject reply;
				try {
					reply = new JSONObject(((ResponseBean) msg.obj).getContent());
				} catch (Exception e) {
					showAlertMsg(R.string.dialog_msg_noNetwork);
					return;
				}
				if ("0000".equals(Util.getJSONValue(reply, "STATUS_CODE"))) {
					okHandler.sendMessage(okHandler.obtainMessage(0, reply));
				} else {
					showAlertMsg(Util.getJSONValue(reply, "STATUS_DESC"));
				}
			}
		});
	}
}
