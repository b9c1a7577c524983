/*
 * A ViewPager whose swiping can be switched off. While isPageScrollEnabled is false, both touch
 * handlers return false without running ViewPager's own handling, so the pager neither intercepts
 * nor consumes touches.
 */
package com.calrenix.myfami.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ControlScrollViewPager extends ViewPager {

    /**
     * Swiping is enabled by default.
     */
    private boolean isPageScrollEnabled = true;

    public ControlScrollViewPager(Context context) {
        super(context);
    }

    public ControlScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // && short-circuits, so the ViewPager handler never runs while swiping is disabled.
        return isPageScrollEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isPageScrollEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPageScrollEnabled(boolean isPageScrollEnabled) {
        this.isPageScrollEnabled = isPageScrollEnabled;
    }

    public boolean isPageScrollEnabled() {
        return isPageScrollEnabled;
    }

}
