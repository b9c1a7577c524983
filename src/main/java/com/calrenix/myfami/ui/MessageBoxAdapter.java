/*
 * Turns stored messages, given as JSON strings, into rows with text and an unread marker, and
 * handles a tap on a row. The tap marks the message seen both in memory and in the database,
 * copies any link fields into an intent's extras, and hands the intent to the activity before
 * recounting unread messages. Strings that do not parse are dropped at construction, so row
 * positions count only the valid messages.
 */
package com.calrenix.myfami.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrenix.myfami.MyFamiActivity;
import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageBoxAdapter extends BaseAdapter {
    private static final String TAG = "MessageBoxAdapter";
    private MyFamiActivity myFamiActivity;
    private List<JSONObject> showDatas = new LinkedList<JSONObject>();
    public MessageBoxAdapter(MyFamiActivity myFamiActivity, List<String> datas) {
        this.myFamiActivity = myFamiActivity;
        for (String data : datas) {
            try {
                showDatas.add(new JSONObject(data));
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(myFamiActivity).inflate(R.layout.message_list_item, null);
        try {
            // If the message key is missing, getString throws and the outer catch returns the row
            // without text or click handling.
            final JSONObject json = showDatas.get(position);
            // A message counts as read only when SEEN is present and exactly "Y"; any other value,
            // or no key, shows the marker. INVISIBLE keeps the marker's space, so the text does
            // not shift.
            if (json.has("SEEN") && "Y".equals(json.getString("SEEN"))) {
                view.findViewById(R.id.message_iv_unread).setVisibility(View.INVISIBLE);
            } else {
                view.findViewById(R.id.message_iv_unread).setVisibility(View.VISIBLE);
            }
            ((TextView) view.findViewById(R.id.message_tv_message)).setText(json.getString("message"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The change is made on the shared object, so rows rebuilt later also show
                        // the message as read. If SEQ is missing, getString throws after this put,
                        // which skips the database update and every later step.
                        json.put("SEEN", "Y");
                        MyFamiDBHelper.getInstance().updateMessages(json.getString("SEQ"), json);
                        view.findViewById(R.id.message_iv_unread).setVisibility(View.INVISIBLE);
                        Bundle bundle = new Bundle();
                        // Each JSON key that is present is copied under a different bundle key;
                        // absent keys leave no extra at all.
                        if (json.has("LINK_URL")){
                            bundle.putString("open_url", json.getString("LINK_URL"));
                        }
                        if (json.has("LINK_APP_ID")) {
                            bundle.putString("open_id", json.getString("LINK_APP_ID"));
                        }
                        if (json.has("OPEN_APP_ID")) {
                            bundle.putString("open_add_id", json.getString("OPEN_APP_ID"));
                        }
                        if (json.has("OPEN_APP_ID_URL")) {
                            bundle.putString("open_app_ad_url", json.getString("OPEN_APP_ID_URL"));
                        }
                        if (json.has("PRE_ID")) {
                            bundle.putString("pre_id", json.getString("PRE_ID"));
                        }
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        myFamiActivity.intentProcess(intent);

                        MyFamiDBHelper.getInstance().queryNnreadCount();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
        }
        return view;
    }

    @Override
    public int getCount() {
        return showDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return showDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
