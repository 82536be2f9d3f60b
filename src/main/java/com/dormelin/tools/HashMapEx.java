/*
 * Raw HashMap whose putIfAbsent stores a value only when get finds no non-null mapping.
 */
package com.dormelin.tools;

import java.util.HashMap;

public class HashMapEx extends HashMap {

	public HashMapEx(int initialCapacity){
		super(initialCapacity);
	}

	@Override
	public Object putIfAbsent(Object key, Object value){
		Object V =  get(key);
		
		// A key mapped to null counts as absent, so its value is overwritten.
		if( V != null){
			return V;	
		}
		
		put( key, value);
		return null;
	}
}
