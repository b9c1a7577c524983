package com.calrenix.myfami.ui.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * A view made of a layout: the subclass names the layout, which is inflated into it.
 */
public abstract class BaseLayout extends FrameLayout {

	public BaseLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(onInitLayoutResId(), this, true);
	}

	protected abstract int onInitLayoutResId();
}
