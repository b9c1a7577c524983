/*
 * Builds list rows from a JSONArray of card objects, using one of two layouts chosen at
 * construction. The card list layout adds a default-card toggle and a row tap that opens card
 * editing; the open-card layout adds an open-card button that first asks for confirmation. Every
 * row gets a colored background, the bank name and card type, a brand icon picked from the card
 * number's first digit and a masked number showing only the last digits. Taps on default and
 * delete store the row's position in selectIndex before calling the fragment, so getSelectCard and
 * isDefaultCard answer for the tapped row.
 */
package com.calrenix.myfami.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrenix.myfami.R;
import com.calrenix.myfami.fragment.FamiPayFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.InitApplication;
import tw.com.belnonex.util.Util;

public class CardAdapter extends BaseAdapter {

    private static final String TAG = "CardAdapter";

    /**
     * Each element must carry CARD_COLOR, BANK_NAME, CARD_TYPE and CARD_NO, plus CARD_STATUS for
     * the list layout; otherwise getString throws and the row is left partly filled.
     */
    private JSONArray cards;
    private Context mContext;
    private FamiPayFragment fragment;
    private int cardLayoutItemId;
    /**
     * Position of the last default or delete tap; it starts at 0, so getSelectCard returns the
     * first card before any tap.
     */
    private int selectIndex = 0;
    /**
     * Position of the last drawn row whose CARD_STATUS is "1"; it stays -1 until such a row is
     * drawn and is updated only in getView, never reset.
     */
    private int defaultCard = -1;

    public CardAdapter(FamiPayFragment fragment, JSONArray cards) {
        this(fragment, cards, R.layout.card_list_item);
    }

    public CardAdapter(FamiPayFragment fragment, JSONArray cards,
                       int cardLayoutItemId) {
        this.fragment = fragment;
        this.cards = cards;
        // The application context is used only for inflating rows.
        mContext = InitApplication.getInstance();
        this.cardLayoutItemId = cardLayoutItemId;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so each call inflates a fresh row with no parent.
        View view = LayoutInflater.from(mContext).inflate(cardLayoutItemId,
                null);
        JSONObject card;
        try {
            card = cards.getJSONObject(position);
            if (cardLayoutItemId == R.layout.card_list_item) {
                // A status of "1" marks the default card: the row shows the check icon and records
                // its position in defaultCard.
                if ("1".equals(card.getString("CARD_STATUS").trim())) {
                    defaultCard = position;
                    view.findViewById(R.id.famipay_iv_default).setBackgroundResource(
                            R.drawable.button_cc_check);
                } else {
                    view.findViewById(R.id.famipay_iv_default).setBackgroundResource(
                            R.drawable.button_cc_uncheck);
                }

                view.findViewById(R.id.famipay_ll_default).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Records the row first, so getSelectCard and isDefaultCard refer
                                // to this card when the fragment acts.
                                selectIndex = position;
                                fragment.doDefaultSetting();
                            }
                        });
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.goCardEditView(card);
                    }
                });
            }
            // Opening a card takes two steps. Confirming the dialog sends the P0032_100 request
            // with a handler, and only when that handler is messaged is doOpenCard called with the
            // card's CARD_ID.
            if (cardLayoutItemId == R.layout.open_card_list_item) {
                view.findViewById(R.id.famipay_ll_open_card).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Util.showConfirmDialog(fragment.getActivity(), "提示訊息",
                                        "是否確定開卡？", "取消", null, "確認", new Handler() {

                                            @Override
                                            public void handleMessage(Message msg) {
                                                Handler openCardHandler = new Handler() {
                                                    @Override
                                                    public void handleMessage(Message msg) {
                                                        try {
                                                            // CARD_ID is read only at callback time; if it is
                                                            // missing, the failure is logged and the card is not
                                                            // opened.
                                                            fragment.doOpenCard(card.getString("CARD_ID"));
                                                        } catch (Exception e) {
                                                            Log.d(TAG, "get card no fail, exception => " + e.toString());
                                                        }
                                                    }
                                                };

                                                fragment.sendP0032_100ByOpenCard(openCardHandler);
                                            }
                                        });
                            }
                        });
            }

            // The color is trimmed and lowercased; an empty value or one the fragment rejects
            // falls back to #829dcf, so Color.parseColor below gets the default rather than the
            // raw value.
            String cardColor = card.getString("CARD_COLOR").trim().toLowerCase();
            if (cardColor.isEmpty() || !fragment.isCardColor(cardColor)) {
                cardColor = "#829dcf";
            }

            Util.setBGColor(view.findViewById(R.id.famipay_ll_card_info)
                            .getBackground(),
                    cardColor);
            view.findViewById(R.id.famipay_ll_card_info3)
                    .setBackgroundColor(Color.parseColor(cardColor));

            ((TextView) view.findViewById(R.id.famipay_tv_card_detail_1))
                    .setText(card.getString("BANK_NAME"));
            ((TextView) view.findViewById(R.id.famipay_tv_card_type))
                    .setText(card.getString("CARD_TYPE"));

            // set pic
            String cardNo = card.getString("CARD_NO");
            // The first digit picks the brand icon: 3 for JCB, 4 for Visa, 5 for Mastercard; any
            // other first digit leaves the layout's own icon in place.
            String cardPre = "";
            if (cardNo.startsWith("3")) {
                cardPre = "3";
            } else if (cardNo.startsWith("4")) {
                cardPre = "4";
            } else if (cardNo.startsWith("5")) {
                cardPre = "5";
            }

            if (cardPre.equals("3")) {
                view.findViewById(R.id.famipay_iv_bank_icon).setBackgroundResource(
                        R.drawable.cc_icon_jcb);
            } else if (cardPre.equals("4")) {
                view.findViewById(R.id.famipay_iv_bank_icon).setBackgroundResource(
                        R.drawable.cc_icon_visa);
            } else if (cardPre.equals("5")) {
                view.findViewById(R.id.famipay_iv_bank_icon).setBackgroundResource(
                        R.drawable.cc_icon_master);
            }

            // Only the last four characters are shown; for example, "4111222233334444" becomes
            // ****-****-****-4444, and a number of three characters or fewer is shown whole after
            // the prefix.
            String fourCardNo = cardNo;
            if (cardNo.length() > 3) {
                fourCardNo = cardNo.substring(cardNo.length() - 4);
            }

            ((TextView) view.findViewById(R.id.famipay_tv_card_detail_2))
                    .setText("****-****-****-" + fourCardNo);
            view.findViewById(R.id.famipay_iv_delete)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Delete also records the position first, so the fragment's delete
                            // works on this row's card.
                            selectIndex = position;
                            fragment.doDeleteCard();
                        }
                    });

        } catch (JSONException e) {
            // A missing key stops filling the row partway; the view is still returned, and any
            // listeners set before the failure stay active.
            Log.i(TAG, "get jsonObj fail, exception => " + e.toString());
        }

        return view;
    }

    public int getCount() {
        // The count is read live from the shared array.
        return cards.length();
    }

    public Object getItem(int position) {
        try {
            // An index out of range makes JSONArray.get throw, which is turned into null.
            return cards.get(position);
        } catch (JSONException e) {
            return null;
        }
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns null and prints the stack trace when selectIndex is out of range or the element is
     * not an object.
     */
    public JSONObject getSelectCard() {
        try {
            return cards.getJSONObject(selectIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when the tapped row is the last drawn row that had status "1".
     */
    public boolean isDefaultCard() {
        return defaultCard == selectIndex;
    }

}
