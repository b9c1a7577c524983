package com.calrenix.myfami.ui.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view that the user scrolls up and down; the subclass turns the scroll into its content and is
 * told when a drag ends, and the listener after it.
 */
public abstract class ScrollableView extends View {

	public interface ScrollListener {
		void onScrollEnd(View view);
	}

	private ScrollListener scrollListener;
	private float lastY;

	public ScrollableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollListener(ScrollListener listener) {
		this.scrollListener = listener;
	}

	/** the content moved by dy pixels (positive: down) */
	protected abstract void onScroll(float dy);

	/** the drag ended: settle the content */
	protected abstract void onScrollFinished();

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				onScroll(event.getY() - lastY);
				lastY = event.getY();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				onScrollFinished();
				if (scrollListener != null) {
					scrollListener.onScrollEnd(this);
				}
				return true;
		}
		return super.onTouchEvent(event);
	}
}
