/*
 * Gives RefreshLayoutBase a ListView as its content and judges the list's ends from its visible
 * positions.
 */
package com.jalvovo.pullrefresh.scroller.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalvovo.pullrefresh.scroller.RefreshLayoutBase;

/**
 * A list that loads more when pulled up at its last row.
 */
public class RefreshListView extends RefreshLayoutBase<ListView> {

    public RefreshListView(Context context) {
        this(context, null);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    protected void setupContentView(Context context) {
        mContentView = new ListView(context);
    }

    public void setAdapter(ListAdapter adapter) {
        mContentView.setAdapter(adapter);
    }

    @Override
    protected boolean isTop() {
        // An empty list counts as at the top; otherwise the first row shown must be item 0 with
        // its top edge not above the list's.
        return mContentView.getChildCount() == 0
                || (mContentView.getFirstVisiblePosition() == 0 && mContentView.getChildAt(0).getTop() >= 0);
    }

    @Override
    protected boolean isBottom() {
        // The last adapter item only has to be among the visible rows, even partly shown; with no
        // adapter the list is never at the bottom, so no load starts.
        return mContentView.getAdapter() != null
                && mContentView.getLastVisiblePosition() == mContentView.getAdapter().getCount() - 1;
    }
}
