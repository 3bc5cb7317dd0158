/*
 * Provides writeXMPMeta, which ignores both arguments and returns false.
 */
package com.selrato.tenmate.util;

public class XmpUtilHelper {
	public static boolean writeXMPMeta(String writePath, Object xmpMeta) {
		return false;
	}
}
