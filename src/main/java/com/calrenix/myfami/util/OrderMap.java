/*
 * Sorted map on Double keys that parses string keys and bumps taken keys by 0.001, so duplicates
 * are all kept.
 */
package com.calrenix.myfami.util;

import java.util.TreeMap;

public class OrderMap<V> extends TreeMap<Double, V> {

	public V put(String key, V value){
		return put(Double.parseDouble(key), value);
	}
	
	@Override
	public V put(Double key, V value){
		while (containsKey(key)){
			key += 0.001;
		}
		return super.put(key, value);
	}
}
