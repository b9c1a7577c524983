/*
 * Wraps the WheelView with id wheel_view_1 from data_picker_layout as a single-wheel picker.
 * setAdapter looks up mWheel, attaches the adapter and attaches a scroll listener. getSelectValue,
 * getSelect and setSelect all go through mWheel, so setAdapter must be called first.
 */
package com.calrenix.myfami.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.calrenix.myfami.R;
import com.calrenix.myfami.ui.numberpicker.BaseLayout;
import com.calrenix.myfami.ui.numberpicker.ScrollableView;
import com.calrenix.myfami.ui.numberpicker.WheelAdapter;

import datetime.DateTime;

public class DataPicker extends BaseLayout {

    protected WheelView mWheel;

    public DataPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Installs the default scroll listener from createScrollListener.
     */
    public void setAdapter(WheelAdapter adapter) {
        mWheel = (WheelView) findViewById(R.id.wheel_view_1);
        mWheel.setAdapter(adapter);
        ScrollableView.ScrollListener listener = createScrollListener();
        mWheel.setScrollListener(listener);
    }

    /**
     * Same lookup as the other overload, but it takes the caller's scroll listener instead of the
     * default one.
     */
    public void setAdapter(WheelAdapter adapter, ScrollableView.ScrollListener listener) {
        mWheel = (WheelView) findViewById(R.id.wheel_view_1);
        mWheel.setAdapter(adapter);
        mWheel.setScrollListener(listener);
    }

    private ScrollableView.ScrollListener createScrollListener() {
        ScrollableView.ScrollListener listener = new ScrollableView.ScrollListener() {

            @Override
            public void onScrollEnd(View view) {
                WheelView wv = (WheelView) view;
            }
        };
        return listener;
    }

    /**
     * Returns the current item as text, while getSelect returns the wheel's current value.
     */
    public String getSelectValue() {
        return mWheel.getCurrentItemString();
    }

    public int getSelect() {
        return mWheel.getCurrentValue();
    }

    public void setSelect(int index) {
        this.mWheel.select(index);
    }

    @Override
    protected int onInitLayoutResId() {
        return R.layout.data_picker_layout;
    }

    /**
     * Callback that receives a picked DateTime.
     */
    public interface TimePickerListener {

        void onPick(DateTime time);
    }
}
