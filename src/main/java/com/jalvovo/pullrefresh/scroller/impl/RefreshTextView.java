/*
 * Supplies a clickable TextView as the refresh content and answers both position checks with
 * constants.
 */
package com.jalvovo.pullrefresh.scroller.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalvovo.pullrefresh.scroller.RefreshLayoutBase;

public class RefreshTextView extends RefreshLayoutBase<TextView> {

    public RefreshTextView(Context context) {
        this(context, null);
    }

    public RefreshTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void setupContentView(Context context) {
        mContentView = new TextView(context);
        // Clickable, so the TextView consumes touches and keeps getting the later events of each
        // gesture.
        mContentView.setClickable(true);
    }

    /**
     * Constant answers: the content always reports top and never bottom, whatever it shows.
     */
    @Override
    protected boolean isBottom() {
        return false;
    }

    @Override
    protected boolean isTop() {
        return true;
    }
}
