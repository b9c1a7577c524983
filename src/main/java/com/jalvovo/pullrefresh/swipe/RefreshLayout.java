/*
 * Finds the first child AbsListView, listens to its scrolling, and calls an OnLoadListener when
 * the list shows its last adapter item after an upward drag of at least the touch slop.
 * dispatchTouchEvent records the drag, which is checked both on finger release and on each scroll
 * callback. isLoading blocks further loads until the caller clears it with setLoading(false).
 * Scroll callbacks are forwarded to one optional outside listener.
 */
package com.jalvovo.pullrefresh.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalvovo.pullrefresh.R;

/**
 * 包裹 AbsListView 的 SwipeRefreshLayout，滑到底部并上拉时触发加载更多。
 *
 * @param <T> 第一个子 View 的类型
 */
public abstract class RefreshLayout<T extends AbsListView> extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    protected T mAbsListView;
    protected boolean isLoading = false;
    /**
     * Raw screen Y of the last DOWN and the latest MOVE; they keep their values after UP, so
     * scroll callbacks during a fling still see the finished drag.
     */
    protected int mYDown;
    protected int mLastY;
    private int mTouchSlop;
    /**
     * addOnScrollListener replaces this single target instead of adding one.
     */
    private AbsListView.OnScrollListener mListViewOnScrollListener;
    private OnLoadListener mOnLoadListener;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The child is looked up after layout, once it is attached, unless setAdapter has
        // already run the same step.
        if(mAbsListView == null){
            getRefreshView();
            setColorScheme(R.color.umeng_comm_lv_header_color1, R.color.umeng_comm_lv_header_color2,
                    R.color.umeng_comm_lv_header_color3, R.color.umeng_comm_lv_header_color4);
        }
    }

    /**
     * Only child 0 is checked; if it is no AbsListView the field stays null and the next layout
     * retries. Setting this as the list's scroll listener replaces one set on the list directly.
     */
    protected void getRefreshView() {
        Log.d("View","### 构造调用");
        if (getChildCount() > 0) {
            View childView = getChildAt(0);
            if (childView instanceof AbsListView) {
                this.mAbsListView = (T) childView;
                this.mAbsListView.setOnScrollListener(this);
                Log.d("View","### 找到listview = "+mAbsListView);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Recorded before super dispatches, so values are kept even when the list consumes the
        // event.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mYDown = (int) event.getRawY();
                mLastY = mYDown;
                break;

            case MotionEvent.ACTION_MOVE:
                mLastY = (int) event.getRawY();
                break;

            case MotionEvent.ACTION_UP:
                if (canLoad()) {
                    loadData();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    public void setAdapter(ListAdapter adapter) {
        // Lets an adapter be set before the first layout; without an AbsListView child the field
        // stays null and the next line throws NullPointerException.
        if (mAbsListView == null) {
            getRefreshView();
            setColorScheme(R.color.umeng_comm_lv_header_color1, R.color.umeng_comm_lv_header_color2,
                    R.color.umeng_comm_lv_header_color3, R.color.umeng_comm_lv_header_color4);
        }
        mAbsListView.setAdapter(adapter);
    }
    
    /**
     * 根据 AbsListView 是否滑到最底部，来决定能否加载更多
     * 
     * @return
     */
    private boolean canLoad() {
        return isBottom() && !isLoading && isPullUp();
    }

    /**
     * AbsListView 是否滑到了最底部
     *
     * @return
     */
    private boolean isBottom() {
        // Bottom means the last visible position is the last adapter index, e.g. 20 items and last
        // visible 19.
        return mAbsListView != null && mAbsListView.getAdapter() != null
                && mAbsListView.getLastVisiblePosition() == (mAbsListView.getAdapter().getCount() - 1);
    }

    private boolean isPullUp() {
        // The finger must move up by at least the touch slop, e.g. down 800, last 780, slop 16
        // gives 20 >= 16. mLastY starts at mYDown on each DOWN, so a tap counts as no movement.
        return (mYDown - mLastY) >= mTouchSlop;
    }

    private void loadData() {
        // Without a listener nothing happens. The flag is set before onLoad so later scrolls or
        // releases cannot fire a second load.
        if (mOnLoadListener != null) {
            // 设置状态
            setLoading(true);
            mOnLoadListener.onLoad();
        }
    }

    /**
     * Must be called with false once loading ends, or canLoad stays false.
     */
    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public void addOnScrollListener(AbsListView.OnScrollListener listener) {
        this.mListViewOnScrollListener = listener;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        this.mOnLoadListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Log.d("View","@@@@ state = "+scrollState);
        if (mListViewOnScrollListener != null) {
            mListViewOnScrollListener.onScrollStateChanged(view, scrollState);
        }
        
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mListViewOnScrollListener != null) {
            mListViewOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // Checked on each scroll, so a fling reaching the last item after an upward drag also
        // loads.
        if (canLoad()) {
            loadData();
        }
    }

    /**
     * 数据加载接口回调
     */
    public interface OnLoadListener {
        void onLoad();
    }

}
