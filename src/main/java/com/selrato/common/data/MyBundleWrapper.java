/*
 * The constructor passes its varargs to getBundle, which checks that the count is even and walks
 * the pairs, turning each key into a string and handing the value to put. put tests types in a
 * fixed order, and the first matching setter wins.
 */
package com.selrato.common.data;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Builds a Bundle from alternating keys and values, each put with the setter of its type.
 */
public class MyBundleWrapper {
    private final Bundle mBundle;

    public MyBundleWrapper(Object... keyValuePairs) {
        mBundle = getBundle(keyValuePairs);
    }

    public Bundle getBundle() {
        return mBundle;
    }

    /** e.g. getBundle("id", 3, "name", "a") puts an int and a String. */
    public static Bundle getBundle(Object... keyValuePairs) {
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("keys and values must come in pairs");
        }
        Bundle b = new Bundle();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            // A null key becomes the string "null" through String.valueOf.
            put(b, String.valueOf(keyValuePairs[i]), keyValuePairs[i + 1]);
        }
        return b;
    }

    private static void put(Bundle b, String key, Object value) {
        if (value == null) {
            // A null value is stored under the key as a null String.
            b.putString(key, null);
        } else if (value instanceof Integer) {
            b.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            b.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            b.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            b.putFloat(key, (Float) value);
        } else if (value instanceof Double) {
            b.putDouble(key, (Double) value);
        } else if (value instanceof String) {
            // String is tested before CharSequence so plain strings go through putString, while
            // other CharSequences such as spanned text keep their type.
            b.putString(key, (String) value);
        } else if (value instanceof CharSequence) {
            b.putCharSequence(key, (CharSequence) value);
        } else if (value instanceof Bundle) {
            // Bundle comes before Parcelable because a Bundle is also Parcelable, and Parcelable
            // comes before Serializable, so an object that is both is parceled.
            b.putBundle(key, (Bundle) value);
        } else if (value instanceof Parcelable) {
            b.putParcelable(key, (Parcelable) value);
        } else if (value instanceof Serializable) {
            b.putSerializable(key, (Serializable) value);
        } else {
            throw new IllegalArgumentException("unsupported value for " + key + ": "
                    + value.getClass().getName());
        }
    }
}
