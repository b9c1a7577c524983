/*
 * List adapter that shows bonus activities from a JSON array, one row per object. The constructor
 * copies the objects into a list. getView builds each row from its object's fields, loads the icon
 * asynchronously through ImageFactory, and picks the action button image from the exchange status.
 * Only rows with status 3 get a click listener, which hands that row's JSON object to the
 * fragment's doGet.
 */
package com.calrenix.myfami.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrenix.myfami.R;
import com.calrenix.myfami.fragment.GetBonusFragment;
import com.calrenix.myfami.util.ImageFactory;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.InitApplication;
import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.Util;

public class GetBonusAdapter extends BaseAdapter {
    private static final String TAG = "BillAdapter";
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    private GetBonusFragment fragment;
    private List<JSONObject> bonus;
    private List<View> rowViews = new LinkedList<View>();

    public GetBonusAdapter(GetBonusFragment fragment, JSONArray json) {
        this.fragment = fragment;

        bonus = new LinkedList<JSONObject>();
        // Entries that are not JSON objects throw JSONException and are skipped, so the list can
        // be shorter than the array, and positions refer to the list, not the array.
        for (int i = 0; i < json.length(); i++) {
            try {
                bonus.add(json.getJSONObject(i));
            } catch (JSONException e) {
                continue;
            }
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
        final int id = R.layout.bonus_list_item;
        // A new row is inflated on every call and convertView is not reused, so the tags and
        // listeners set below always belong to this position.
        View view = inflater.inflate(id, null);
        final ImageView iconIV = (ImageView) view.findViewById(R.id.getbonus_iv_image);
        final TextView text1 = (TextView) view.findViewById(R.id.getbonus_tv_text1);
        final TextView text2 = (TextView) view.findViewById(R.id.getbonus_tv_text2);
        final ImageView textBtView = (ImageView) view.findViewById(R.id.getbonus_iv_bt);

        final JSONObject bonusObj = bonus.get(position);

        view.setTag(position);

        // The icon arrives later through this handler with the Bitmap in msg.obj; any exception
        // while applying it is logged instead of thrown.
        ImageFactory.getInstance().loadUrlPic(Util.getJSONValue(bonusObj, "ACT_ICON_URL"), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    Bitmap bit = (Bitmap) msg.obj;
                    iconIV.setImageBitmap(bit);
                    iconIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iconIV.invalidate();
                } catch (Exception e) {
                    Logger.log(Log.ERROR, TAG, "load pic fail, exception => ", e.toString());
                }
            }
        });

        // Appends the activity name to whatever text the layout already gives this view, so the
        // layout text acts as a label prefix.
        text1.setText(text1.getText() + Util.getJSONValue(bonusObj, "ACT_NAME"));

        // The second line is the amount prefixed with "$", followed by the ACT_EDT end date
        // converted by Util.toChtDate.
        text2.setText("$" + Util.getJSONValue(bonusObj, "P_AMT") + "  活動至" + Util.toChtDate(Util.getJSONValue(bonusObj, "ACT_EDT")) + "止");


        int idx = R.drawable.button_reserve_ineligible;
        Resources res = InitApplication.getInstance().getResources();

        // the button image depends on ACT_EC_STATUS; only status 3 can be clicked to exchange
        String dat = Util.getJSONValue(bonusObj, "ACT_EC_STATUS", "1");
        // A missing status defaults to "1", which shows the ineligible image; a value that is not
        // an integer makes parseInt throw NumberFormatException out of getView.
        int value = Integer.parseInt(dat);
        switch (value) {
            case 2:
                idx = R.drawable.button_reserve_exchange2;
                break;
            case 3:
                idx = R.drawable.button_reserve_exchange;
                // The position is stored on the button so the listener reads it back from the
                // clicked view.
                textBtView.setTag(position);
                textBtView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int idx = (Integer) view.getTag();
                        fragment.doGet(bonus.get(idx));
                    }
                });
                break;
            case 4:
                idx = R.drawable.button_reserve_exchanged;
                break;
            case 1:
            // Any status other than 2, 3 or 4 shows the ineligible image and gets no click
            // listener.
            default:
                idx = R.drawable.button_reserve_ineligible;
                break;
        }
        textBtView.setImageDrawable(res.getDrawable(idx));
        rowViews.clear();
        rowViews.add(view);
        return view;
    }

    @Override
    public int getCount() {
        return bonus.size();
    }

    @Override
    public Object getItem(int position) {
        return bonus.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they do not stay stable when the data changes.
        return position;
    }

}
