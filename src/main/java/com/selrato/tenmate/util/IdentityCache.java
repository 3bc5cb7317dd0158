package com.selrato.tenmate.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps keys to weakly held values. Once a value is no longer strongly referenced elsewhere and is
 * collected, get returns null for its key and the entry is dropped on a later put or get.
 */
public class IdentityCache<K,V> {
	private final HashMap<K, Entry<K,V>> entries = new HashMap<K, Entry<K,V>>();
	private ReferenceQueue<V> queue = new ReferenceQueue<V>();
	// 削除されたリファレンスを始末
	private void expungeStaleEntries(){
		// Every Entry registered on this queue is an Entry, so the cast holds; its stored key
		// finds the map slot, removed only while it holds this entry and not a later put's.
		for(Entry<K,V> entry=(Entry<K,V>)queue.poll(); entry != null; entry=(Entry<K,V>)queue.poll()){
			if(entries.get(entry.key) == entry) entries.remove(entry.key);
		}
	}
	public synchronized V put(K key, V value){
		expungeStaleEntries();
		Entry<K,V> entry = entries.put(key, new Entry<K, V>(key, value, queue));
		return entry == null ? null : entry.get();
	}
	public synchronized V get(K key){
		expungeStaleEntries();
		Entry<K,V> entry = entries.get(key);
		return entry == null ? null : entry.get();
	}
	public synchronized ArrayList<K> keys(){
		return new ArrayList<K>(entries.keySet());
	}
	static final class Entry<K,V> extends WeakReference<V> {
	    /**
	     * Kept here because the referent is already cleared when the entry is polled, leaving the
	     * key as the only way back to the map.
	     */
	    K key;
	    public Entry(K k, V v, ReferenceQueue<V> q) {
	        super(v, q);
	        key = k;
	    }
	}

}
