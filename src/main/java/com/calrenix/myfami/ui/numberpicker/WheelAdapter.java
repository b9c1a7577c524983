package com.calrenix.myfami.ui.numberpicker;

/**
 * The items of a wheel: the text shown, the value behind it and the value range.
 */
public abstract class WheelAdapter {

	public abstract int getCount();

	public abstract String getItem(int index);

	public abstract String getValue(int index);

	public abstract String getStartValue();

	public abstract String getEndValue();

	public abstract int getValueIndex(String value);

	public abstract int getInterval();
}
