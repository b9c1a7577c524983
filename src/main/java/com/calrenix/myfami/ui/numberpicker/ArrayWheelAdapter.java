/*
 * Serves a fixed list of strings to a wheel picker, where each item's display text and its value
 * are the same string and neighbouring items are one step apart.
 */
package com.calrenix.myfami.ui.numberpicker;

import java.util.List;

/**
 * The simple Array wheel adapter
 */
public class ArrayWheelAdapter extends WheelAdapter {
   
	List<String> datas;

	public ArrayWheelAdapter(List<String> datas) {
		this.datas = datas;		
	}

	@Override
	public int getCount() {
		
		return this.datas.size();
	}

	@Override
	public String getItem(int index) {
		
		return this.datas.get(index);
	}

	@Override
	public String getValue(int index) {
		
		return this.datas.get(index);
	}

	@Override
	public String getStartValue() {

		// Throws on an empty list, as getEndValue does.
		return this.datas.get(0);
	}

	@Override
	public String getEndValue() {
		
			return this.datas.get(this.datas.size()-1);
	}

	@Override
	public int getValueIndex(String value) {

		// Returns -1 when the value is absent, and the first index when the list holds duplicates.
		return this.datas.indexOf(value);
	}

	@Override
	public int getInterval() {
		return 1;
	}
}
