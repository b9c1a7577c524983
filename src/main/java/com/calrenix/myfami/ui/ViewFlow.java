/*
 * Places every adapter page one view-width apart in a row and scrolls the group sideways to show
 * one. onLayout puts child i at i times the width and scrolls to currentScreen. Moves drag the
 * scroll with the finger, and release snaps to a screen chosen by how far the finger travelled.
 * Switches notify the indicator and the listener, and each scroll change is also forwarded to the
 * indicator.
 */
package com.calrenix.myfami.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Pages side by side that the user swipes through, one page a screen. A swipe past the last page
 * sends the over handler a message. The flow indicator follows the scroll and each switch.
 */
public class ViewFlow extends ViewGroup {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private Adapter adapter;
	private int currentScreen;
	private float downX;
	private float lastX;
	private Handler overHandler;
	private FlowIndicator indicator;
	private ViewSwitchListener switchListener;

	public ViewFlow(Context context) {
		super(context);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(Adapter adapter, int initialPosition) {
		this.adapter = adapter;
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
		// Clamps into the page range: 7 with 3 pages gives 2; with no pages min gives -1 and max
		// lifts it to 0.
		currentScreen = Math.max(0, Math.min(initialPosition, adapter.getCount() - 1));
		requestLayout();
		if (indicator != null) {
			indicator.setViewFlow(this);
		}
	}

	public void setOverHandler(Handler handler) {
		this.overHandler = handler;
	}

	public void setFlowIndicator(FlowIndicator indicator) {
		this.indicator = indicator;
		indicator.setViewFlow(this);
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		this.switchListener = listener;
	}

	public int getViewsCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	public int getSelectedItemPosition() {
		return currentScreen;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Each page gets the group's own specs, so it can fill one screen.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Re-scrolls after every layout so the current page stays aligned if the width changed.
		scrollTo(currentScreen * width, 0);
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (indicator != null) {
			indicator.onScrolled(h, v, oldh, oldv);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = lastX = ev.getX();
		}
		// Takes over the gesture only after moving more than 10 px from the down point, so taps
		// still reach the page; downX is stored here because onTouchEvent may never see that down.
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > 10;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int width = Math.max(getWidth(), 1);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				return true;
			case MotionEvent.ACTION_MOVE:
				// Moving the finger left raises the scroll; clamped to 0..(count-1)*width, e.g.
				// 0..600 for 3 pages 300 px wide.
				int x = (int) (getScrollX() + lastX - ev.getX());
				scrollTo(Math.max(0, Math.min(x, (getViewsCount() - 1) * width)), 0);
				lastX = ev.getX();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A move of more than a third of the width (100 px at 300) goes forward, or at the
				// last page sends the over message and stays; the same distance the other way goes
				// back unless already on the first page.
				float dx = downX - ev.getX();
				int target = currentScreen;
				if (dx > width / 3f) {
					if (currentScreen == getViewsCount() - 1) {
						if (overHandler != null) {
							overHandler.sendEmptyMessage(0);
						}
					} else {
						target++;
					}
				} else if (dx < -width / 3f && currentScreen > 0) {
					target--;
				}
				snapToScreen(target);
				return true;
		}
		return super.onTouchEvent(ev);
	}

	private void snapToScreen(int screen) {
		// The scroll always snaps back to a page edge; the indicator and listener hear only of a
		// real change.
		boolean switched = screen != currentScreen;
		currentScreen = screen;
		scrollTo(screen * getWidth(), 0);
		if (switched) {
			View view = getChildAt(screen);
			if (indicator != null) {
				indicator.onSwitched(view, screen);
			}
			if (switchListener != null) {
				switchListener.onSwitched(view, screen);
			}
		}
	}
}
