/*
 * Stores untyped values by key. Its getters cast to whatever type the caller expects, so a wrong
 * type fails only where the result is used.
 */
package com.selrato.glview.app;

import java.util.HashMap;

public class TransitionStore {
	private HashMap<Object, Object> map;

	public TransitionStore() {
		map = new HashMap<Object, Object>();
	}
	public void put(Object key, Object value){
		map.put(key, value);
	}
	public <T> void putIfNotPresent(Object key, T value) {
		// An existing non-null value is written back unchanged, while a stored null counts as
		// absent and is replaced.
		map.put(key, get(key, value));
	}
	
	@SuppressWarnings("unchecked")
	public <T> T get(Object key){
		return (T) map.get(key);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T get(Object key, T defaultValue){
		T obj = (T) map.get(key);
		return (obj == null) ? defaultValue : obj;
	}
	
	public void clear(){
		map.clear();
	}
}
