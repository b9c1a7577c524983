package com.calrenix.myfami.util;

import java.util.TreeMap;

/**
 * Keeps values in ascending numeric key order. A duplicate key never overwrites: it is nudged up,
 * e.g. sort "1" twice gives 1.0 and 1.001.
 */
public class OrderMap<K, V> extends TreeMap<Object, Object> {

	public Object put(String key, Object value){
		return put(Double.parseDouble(key), value);
	}
	
	public Object put(Double key, Object value){
		while (containsKey(key)){
			key += 0.001;
		}
		return super.put(key, value);
	}
}
