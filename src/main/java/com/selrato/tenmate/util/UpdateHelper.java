/*
 * Each update returns the new value and, when it differs from the old one, sets a flag that never
 * resets, so isUpdated reports whether any call changed something.
 */
package com.selrato.tenmate.util;

import com.selrato.common.Utils;

public class UpdateHelper {
	private boolean updated = false;

	public int update(int from, int to){
		if(from != to) updated = true;
		else
			return from;
		return to;
	}
	public long update(long from, long to){
		if(from != to) updated = true;
		else
			return from;
		return to;
	}
	public double update(double from, double to){
		if(from != to) updated = true;
		else
			return from;
		return to;
	}
	public <T> T update(T from, T to){
		if(!Utils.equals(from, to)) updated = true;
		else
			return from;
		return to;
	}

	public boolean isUpdated() {
		return updated;
	}
}
