/*
 * Stacks a content view made by the subclass above a hidden footer and watches vertical drags.
 * onInterceptTouchEvent records where a touch starts and takes the gesture once it has moved up by
 * more than touchSlop while isBottom reports the content at its end. onTouchEvent then, when the
 * finger lifts past the same distance, shows the footer, sets loading and calls the listener.
 * loadCompelte clears the flag and hides the footer, which allows the next load.
 */
package com.jalvovo.pullrefresh.scroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvovo.pullrefresh.listener.OnLoadListener;

/**
 * Content with a "load more" footer: pulling up while the content is at its bottom shows the
 * footer and asks the listener for more, until loadCompelte() is called.
 */
public abstract class RefreshLayoutBase<T extends View> extends LinearLayout {

    protected T mContentView;
    private final TextView footer;
    private OnLoadListener loadListener;
    /**
     * Blocks a second onLoadMore while one is pending; only loadCompelte clears it.
     */
    private boolean loading;
    private float downY;
    private final int touchSlop;

    public RefreshLayoutBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        // setupContentView runs inside this constructor, before any subclass field initializers,
        // so it must set mContentView from its argument alone; the addView below needs it
        // non-null.
        setupContentView(context);
        // Height 0 with weight 1 gives the content all height the footer doesn't use; a GONE
        // footer uses none.
        addView(mContentView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setText("載入中…");
        footer.setVisibility(GONE);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // 48 dp in pixels, e.g. 96 px at density 2.0.
        touchSlop = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    protected abstract void setupContentView(Context context);

    protected abstract boolean isTop();

    protected abstract boolean isBottom();

    public void setOnLoadListener(OnLoadListener listener) {
        this.loadListener = listener;
    }

    public void loadCompelte() {
        loading = false;
        footer.setVisibility(GONE);
    }

    public T getContentView() {
        return mContentView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Upward distance from the down point: down at y=500 and a move to 380 give 120, over
            // a 96 px slop, so the gesture is taken only if isBottom() holds; downward or short
            // drags stay with the content.
            return downY - ev.getY() > touchSlop && isBottom();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && downY - ev.getY() > touchSlop
                && loadListener != null && !loading) {
            loading = true;
            footer.setVisibility(VISIBLE);
            loadListener.onLoadMore();
        }
        // Returning true keeps the rest of the gesture, up to ACTION_UP, coming here.
        return true;
    }
}
