package com.selrato.common;

import android.text.TextUtils;

import com.selrato.common.util.LogUtil;

import org.json.JSONArray;

import java.io.Closeable;
import java.util.Iterator;

/**
 * Small static helpers shared by the app.
 */
public class Utils {
    private static final String TAG = "Utils";

    private Utils() {
    }

    public static float clamp(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }

    public static int clamp(int v, int min, int max) {
        return v < min ? min : (v > max ? max : v);
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean equals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable t) {
            LogUtil.w(TAG, "close fail", t);
        }
    }

    /** Joins the elements with sep, e.g. join(",", list of 1, 2) gives "1,2". Null gives "". */
    public static String join(String sep, Iterable<?> items) {
        if (items == null) return "";
        StringBuilder sb = new StringBuilder();
        for (Iterator<?> it = items.iterator(); it.hasNext(); ) {
            sb.append(it.next());
            if (it.hasNext()) sb.append(sep);
        }
        return sb.toString();
    }

    /** Joins the arguments (or the given array) with sep. A null array gives "". */
    public static String join(String sep, Object... items) {
        if (items == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) sb.append(sep);
            sb.append(items[i]);
        }
        return sb.toString();
    }

    /** HTML-escapes s, keeping line breaks as <br/> and runs of spaces as &nbsp;. */
    public static String htmlEncodeWithSpacings(String s) {
        if (s == null) return "";
        return TextUtils.htmlEncode(s)
                .replace("\r\n", "\n")
                .replace("\n", "<br/>")
                .replace("  ", "&nbsp; ")
                .replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
    }

    public static boolean hasElementinJSONArray(JSONArray ja, int value) {
        for (int i = 0; i < ja.length(); i++) {
            if (ja.optInt(i, value - 1) == value) return true;
        }
        return false;
    }

    /** Returns a new array without every element equal to value; ja is left unchanged. */
    public static JSONArray removeAllElementsFromJSONArray(JSONArray ja, int value) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < ja.length(); i++) {
            Object o = ja.opt(i);
            if (!(o instanceof Number && ((Number) o).intValue() == value)
                    && !(o instanceof String && String.valueOf(value).equals(o))) {
                result.put(o);
            }
        }
        return result;
    }
}
