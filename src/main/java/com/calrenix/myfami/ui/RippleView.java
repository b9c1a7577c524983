/*
 * Clickable view that paints a translucent white circle centred on the touch point while a press
 * lasts and clears it on release or cancel.
 */
package com.calrenix.myfami.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A tappable icon that shows a ripple spreading from the touch point while it is pressed.
 */
public class RippleView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float x, y, radius;

	public RippleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 0x40 alpha makes the fill about a quarter opaque.
		paint.setColor(0x40FFFFFF);
		setClickable(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			x = event.getX();
			y = event.getY();
			// The radius is set from the view's larger side at press and reset to zero on up or
			// cancel, so onDraw paints only during a press.
			radius = Math.max(getWidth(), getHeight());
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			radius = 0;
		}
		invalidate();
		// super still runs so normal click handling fires.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (radius > 0) {
			canvas.drawCircle(x, y, radius, paint);
		}
	}
}
