/*
 * Fills rows for a list of EasygoBean items. Each row reuses or inflates easygo_list_item, is
 * tagged with its position and starts an asynchronous load of the item's icon URL through
 * ImageFactory. When the bitmap arrives, the handler checks that the row's tag still equals the
 * position the load was started for, so a recycled row does not show another item's icon, and then
 * fades the image in. A row tap passes the tapped item and its index to detailHandler at once.
 */
package com.calrenix.myfami.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calrenix.myfami.R;
import com.calrenix.myfami.fragment.EasygoFragment;
import com.calrenix.myfami.model.CommondyBean;
import com.calrenix.myfami.model.EasygoBean;
import com.calrenix.myfami.util.ImageFactory;

import java.util.LinkedList;
import java.util.List;

import tw.com.belnonex.util.Logger;

public class EasyGoAdapter extends BaseAdapter {

    private static final String TAG = "EasyGoAdapter";

    private EasygoFragment fragment;
    private Handler detailHandler;
    private List<EasygoBean> easygos;

    private List<View> rowViews = new LinkedList<View>();

    /**
     * The raw List is stored as List<EasygoBean> and shared with the caller.
     */
    public EasyGoAdapter(EasygoFragment fragment, List easygos, Handler detailHandler) {
        this.fragment = fragment;
        this.easygos = easygos;
        this.detailHandler = detailHandler;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.easygo_list_item,
                    null);
        } else {
            view = convertView;
        }

        final ImageView iconIV = (ImageView) view.findViewById(R.id.prepaid_iv_icon);

        // Assigning to CommondyBean requires EasygoBean to be a subtype of it; only iconUrl is
        // read here.
        CommondyBean commondy = easygos.get(position);
        // The tag records which position this view shows now; both the image callback and the
        // click listener read it.
        view.setTag(position);
        final View rowView = view;
        final int boundPosition = position;
        ImageFactory.getInstance().loadUrlPic(commondy.iconUrl, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Only what == 1 is handled, as a loaded bitmap in msg.obj; other codes are
                    // ignored.
                    case 1:
                        // The bitmap is dropped if the row was rebound before loading finished;
                        // for example, a row bound to 3 and reused for 12 has tag 12, so the load
                        // for 3 is skipped.
                        if (!Integer.valueOf(boundPosition).equals(rowView.getTag())) {
                            break;
                        }
                        try {
                            iconIV.setImageBitmap((Bitmap) msg.obj);
                            iconIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            setAnimation(iconIV);
                            iconIV.invalidate();
                        } catch (Exception e) {
                            Logger.log(Log.ERROR, TAG, "load pic fail, exception => ", e.toString());
                        }
                }
            }
        });
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The index comes from the tag, not from the captured position, so a reused view
                // reports the item it shows now.
                int index = (Integer) v.getTag();
                // dispatchMessage runs the handler on the calling thread instead of queueing the
                // message; arg1 carries the index and obj the item.
                detailHandler.dispatchMessage(detailHandler.obtainMessage(
                        0, index, 0, easygos.get(index)));
            }
        });

        return view;
    }

    private void setAnimation(ImageView iv) {
        // A one-second fade from transparent to opaque, played once.
        AlphaAnimation ab = new AlphaAnimation(0, 1);
        ab.setDuration(1000);
        ab.setRepeatCount(0);
        AnimationSet as = new AnimationSet(false);
        as.addAnimation(ab);
        iv.setAnimation(as);
        as.startNow();
    }

    public int getCount() {
        return easygos.size();
    }

    public Object getItem(int position) {
        return easygos.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

}
