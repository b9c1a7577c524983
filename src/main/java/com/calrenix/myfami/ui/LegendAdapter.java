/*
 * Feeds a list view with one image per drawable resource id from the array given at construction,
 * reusing row views when they are offered.
 */
package com.calrenix.myfami.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calrenix.myfami.R;

public class LegendAdapter extends BaseAdapter{

    private LayoutInflater mInflater;
    private int[] imageIds;

    public LegendAdapter(Context context, int[] imageIds){
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageIds = imageIds;
    }

    @Override
    public int getCount() {
        // A null array is treated as empty, so the list shows no rows instead of failing.
        return (imageIds==null)?0:imageIds.length;
    }

    @Override
    public Object getItem(int i) {
        // The position itself serves as the item; there is no separate data object.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {

        if (view == null) {
            view = mInflater.inflate(R.layout.flowview_image_item, null);
        }
        ImageView imageView = (ImageView)view.findViewById(R.id.flowview_iv);
        imageView.setImageResource(imageIds[i]);

        return view;
    }
}
