/*
 * Draws adapter items as centred text rows, each a fifth of the view's height, with the current
 * item larger and black. ScrollableView passes drag deltas to onScroll, which adds them to offset
 * and moves current one item each time offset passes half a row. onScrollFinished clears offset so
 * the rows snap to current.
 */
package com.calrenix.myfami.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.calrenix.myfami.ui.numberpicker.ScrollableView;
import com.calrenix.myfami.ui.numberpicker.WheelAdapter;

/**
 * A picker wheel: the items in a column, the selected one in the middle. Dragging moves the
 * items; letting go settles on the nearest item.
 */
public class WheelView extends ScrollableView {

	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter adapter;
	private int current;
	private float offset;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(16 * density);
		paint.setColor(Color.GRAY);
		selectedPaint.set(paint);
		selectedPaint.setTextSize(20 * density);
		selectedPaint.setColor(Color.BLACK);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		current = 0;
		offset = 0;
		invalidate();
	}

	/** the index of the selected item */
	public int getCurrentValue() {
		return current;
	}

	/**
	 * Empty string when there is no adapter or it has no items.
	 */
	public String getCurrentItemString() {
		return adapter == null || adapter.getCount() == 0 ? "" : adapter.getItem(current);
	}

	public void select(int index) {
		if (adapter != null && index >= 0 && index < adapter.getCount()) {
			current = index;
			offset = 0;
			invalidate();
		}
	}

	private float itemHeight() {
		return Math.max(getHeight(), 1) / (float) VISIBLE_ITEMS;
	}

	@Override
	protected void onScroll(float dy) {
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		offset += dy;
		float h = itemHeight();
		// With height 500 rows are 100: offset reaching 50 moves current up one and leaves -50. At
		// either end current stops changing, so offset keeps growing until the drag ends.
		while (offset >= h / 2 && current > 0) {
			current--;
			offset -= h;
		}
		while (offset <= -h / 2 && current < adapter.getCount() - 1) {
			current++;
			offset += h;
		}
		invalidate();
	}

	@Override
	protected void onScrollFinished() {
		offset = 0;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Prefers five 36 dp rows, 180 px at density 1, within the parent's limits.
		int height = resolveSize((int) (VISIBLE_ITEMS * 36 * getResources().getDisplayMetrics().density), heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter == null) {
			return;
		}
		float h = itemHeight();
		float centerY = getHeight() / 2f + offset;
		// Draws from current-3 to current+3, one row beyond the five visible on each side so rows
		// sliding in with offset are already drawn; clamped to the adapter range.
		for (int i = Math.max(0, current - VISIBLE_ITEMS / 2 - 1); i < Math.min(adapter.getCount(), current + VISIBLE_ITEMS / 2 + 2); i++) {
			float y = centerY + (i - current) * h;
			Paint p = i == current ? selectedPaint : paint;
			// Subtracting half of ascent plus descent centres the glyphs on the row's y.
			canvas.drawText(adapter.getItem(i), getWidth() / 2f, y - (p.ascent() + p.descent()) / 2, p);
		}
	}
}
