/*
 * Manages numbered preference files named from the package plus an id, and lets one id redirect to
 * another so several ids share one file. A redirected file stores its target id under
 * __map_preference_to, and the target lists its referrers as a JSON array under
 * __map_preference_from; getSharedPreference follows that link one hop. setSharedPreferenceMapId
 * and releaseMapReference keep both sides in step, and releasing can copy the shared data back
 * into each freed file through copyFromMap, which also backs the copy and deserialise helpers.
 * String and integer sets fall back to a comma-joined string where the platform lacks string-set
 * support.
 */
package com.selrato.common.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

import com.selrato.common.ApiHelper;
import com.selrato.common.Utils;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class MultiPreferences {

    /**
     * get id which map to
     *
     * @param context
     * @param id
     * @return if id is mapped, return mapped id. not mapped, return -1
     */
    private static int getMappedId(Context context, int id) {
        // Reads the id's own file, because the redirect key is stored there and not in the target.
        SharedPreferences orig = context.getSharedPreferences(preferenceName(context, id), Context.MODE_PRIVATE);
        int map_to = -1;
        if (orig.contains("__map_preference_to")) {
            map_to = orig.getInt("__map_preference_to", -1);
        }
        return map_to;
    }

    private static int getMappedId(SharedPreferences orig) {
        int map_to = -1;
        if (orig.contains("__map_preference_to")) {
            map_to = orig.getInt("__map_preference_to", -1);
        }
        return map_to;
    }

    public static boolean hasMappedTo(SharedPreferences pref) {
        // Only a positive stored target counts as a mapping; a missing key reads as -1.
        return (pref.contains("__map_preference_to") && (pref.getInt("__map_preference_to", -1) > 0));
    }

    public static boolean hasMappedTo(Context context, int id) {
        SharedPreferences orig = context.getSharedPreferences(preferenceName(context, id), Context.MODE_PRIVATE);
        return (orig.contains("__map_preference_to") && (orig.getInt("__map_preference_to", -1) > 0));
    }

    public static boolean hasMappedFrom(SharedPreferences orig, int id) throws JSONException {
        boolean result = false;
        if (orig.contains("__map_preference_from")) {
            String pref =orig.getString("__map_preference_from", "");
            // A length above 2 skips an empty array written as []; for example [5] has length 3
            // and is parsed, while a malformed value throws JSONException to the caller.
            if (pref.length() > 2) {
                JSONArray ja = new JSONArray(pref );
                result = Utils.hasElementinJSONArray(ja, id);
            }
        }
        return result;
    }

    public static boolean hasMappedFrom(SharedPreferences orig) {
        return (orig.contains("__map_preference_from") && (orig.getString("__map_preference_from", "").length() > 2));
    }

    public static SharedPreferences setSharedPreferenceMapId(Context context, int id, int map_to) {
        // Detaching first, with upgrade on, gives id a copy of its old target's data and gives any
        // ids that pointed at id their own copies, so id does not end up both referrer and target.
        SharedPreferences orig = releaseMapReference(context, id, true);

        // If the requested target itself redirects, its own target is used so the link stays one
        // hop: with 7 mapped to 3, mapping 5 to 7 records 5 to 3 and adds 5 to the list in file 3.
        int map_to2 = getMappedId(context, map_to);
        if (map_to2 >= 0) {
            map_to = map_to2;
        }
        SharedPreferences mpref = getSharedPreference(context, map_to);

        String pref = mpref.getString("__map_preference_from", "[]");
        JSONArray ja;
        try {
            ja = new JSONArray(pref);
        } catch (Exception e) {
            LogUtil.w("MultiPreferences", "error in json:" + pref, e);
            ja = new JSONArray();
        }
        ja.put(id);
        // Both writes use commit, so the target's list is on disk before the referrer's link is
        // written.
        mpref.edit().putString("__map_preference_from", ja.toString()).commit();
        orig.edit().putInt("__map_preference_to", map_to).commit();
        return mpref;
    }

    public static SharedPreferences releaseMapReference(Context context, int id, boolean needCheck) {
        // Releases with upgrade on, so freed files receive a copy of the shared data.
        return releaseMapReference(context, id, needCheck, true);
    }

    public static SharedPreferences releaseMapReference(Context context, int id, boolean needCheck, boolean upgrade) {
        SharedPreferences original = context.getSharedPreferences(preferenceName(context, id), Context.MODE_PRIVATE);
        try {
            int map_to = getMappedId(original);
            // Only positive targets are followed, as in getSharedPreference, and the data copy
            // runs before either link is removed.
            if (map_to > 0) {
                SharedPreferences mpref = context.getSharedPreferences(preferenceName(context, map_to), Context.MODE_PRIVATE);
                if (upgrade) {
                    // Copy data from destination to original reference
                    copySharedPreference(context, mpref, id, null);
                }
                removeReverseReference(mpref, id);
                original.edit().remove("__map_preference_to").commit();
            }
            // remove referencer
            if (needCheck && hasMappedFrom(original)) {
                if (map_to > 0) {
                    LogUtil.w("MultiPreferences", "both reference and referenced exists in id:" + id);
                }
                String pref = original.getString("__map_preference_from", "[]");
                JSONArray ja = new JSONArray(pref);
                for (int i = 0, j = ja.length(); i < j; i++) {
                    int subId = ja.getInt(i);
                    if (subId > 0) {
                        SharedPreferences mpref2 = context.getSharedPreferences(preferenceName(context, subId),
                                Context.MODE_PRIVATE);
                        // Debug check that each listed referrer really points back at id.
                        MyDebugUtils.assertTrue(mpref2.getInt("__map_preference_to", 0) == id);
                        mpref2.edit().remove("__map_preference_to").commit();

                        if (upgrade) {
                            // Copy data from destination to original reference
                            copySharedPreference(context, original, subId, null);
                        }
                    }
                }
                original.edit().remove("__map_preference_from").commit();
            }
        } catch (Exception e) {
            LogUtil.e("MultiPreferences", "", e);
        }
        return original;
    }

    private static JSONArray removeReverseReference(SharedPreferences mpref, int id) {
        // Removes every occurrence of id from the target's list and deletes the key once the list
        // is empty, so hasMappedFrom then sees no referrers; it returns the list as it was before
        // removal, or null when parsing fails.
        JSONArray ja = null;
        try {
            ja = new JSONArray(mpref.getString("__map_preference_from", ""));
            JSONArray ja2 = Utils.removeAllElementsFromJSONArray(ja, id);
            if (ja2.length() == 0) {
                mpref.edit().remove("__map_preference_from").commit();
            } else {
                mpref.edit().putString("__map_preference_from", ja2.toString()).commit();
            }
            MyDebugUtils.assertTrue(ja2.length() < ja.length());
        } catch (Exception e) {
            LogUtil.e("MultiPreferences", "reverse ref isn't exist!", e);
        }
        return ja;
    }

    private final static String preferenceName(Context context, int id) {
        // Builds the unmapped file name; for example, id 3 in package pkg gives pkg_preferences_3.
        return context.getPackageName() + "_preferences_" + id;
    }

    public final static String getMappedSharedPreferenceName(Context context, int id) {
        // A missing link (-1) keeps the id's own name.
        int mappedId = getMappedId(context, id);
        if (mappedId < 0) {
            mappedId = id;
        }
        return (context.getPackageName() + "_preferences_" + mappedId);
    }

    public final static String getDefaultSharedPreferenceName(Context context) {
        // This is the same name that Android's PreferenceManager uses for the default preferences
        // file.
        return (context.getPackageName() + "_preferences");
    }

    public final static String getMappedSharedPreferenceName(Context context) {
        // The default, unnumbered file can also hold a redirect, and any stored value of 0 or more
        // selects the numbered file.
        SharedPreferences pref = context.getSharedPreferences(getDefaultSharedPreferenceName(context), Context.MODE_PRIVATE);

        int map_to = -1;
        if (pref.contains("__map_preference_to")) {
            map_to = pref.getInt("__map_preference_to", -1);
        }
        if (map_to < 0) {
            return getDefaultSharedPreferenceName(context);
        } else {
            return context.getPackageName() + "_preferences_" + map_to;
        }
    }

    public final static SharedPreferences getSharedPreference(Context context, int id) {
        SharedPreferences orig = context.getSharedPreferences(preferenceName(context, id), Context.MODE_PRIVATE);
        // Id 0 only logs a warning with a stack trace; the lookup still goes ahead.
        if (id == 0) {
            LogUtil.w("MultiPreferences", "getSharedPreference", new IllegalArgumentException("id == 0"));
        }
        int map_to = getMappedId(orig);

        // Follows a single hop; any link stored in the target is not followed.
        if (map_to > 0) {
            return context.getSharedPreferences(preferenceName(context, map_to), Context.MODE_PRIVATE);
        } else {
            return orig;
        }
    }

    public final static SharedPreferences getSharedPreference(Context context, String name) {
        if (StringUtils.isEmpty(name)) {
            LogUtil.w("MultiPreferences", "getSharedPreference", new IllegalArgumentException("key is empty"));
        }
        // A null name selects the default file, and named files are never redirected.
        return context.getSharedPreferences(
                ((name == null) ? getDefaultSharedPreferenceName(context) : context.getPackageName() + "_preferences_" + name),
                Context.MODE_PRIVATE);
    }

    public final static SharedPreferences getSharedPreference(Context context) {
        return context.getSharedPreferences(getDefaultSharedPreferenceName(context), Context.MODE_PRIVATE);
    }

    public final static SharedPreferences getOriginalSharedPreference(Context context, int id) {
        // Returns the id's own file whatever its redirect, which is where the mapping keys
        // themselves live.
        return context.getSharedPreferences(preferenceName(context, id), Context.MODE_PRIVATE);
    }

    public final static SharedPreferences getOriginalSharedPreference(Context context) {
        return context.getSharedPreferences(getDefaultSharedPreferenceName(context), Context.MODE_PRIVATE);
    }

    public final static SharedPreferences getCopySharedPreference(Context context, int id, int newId) {
        // Copies the id's own file, not its redirect target, into newId's own file with no keys
        // omitted.
        SharedPreferences orig = context.getSharedPreferences(preferenceName(context, id), Context.MODE_PRIVATE);
        return copySharedPreference(context, orig, newId, null);
    }

    public final static SharedPreferences copySharedPreference(Context context, int id, int newId) {
        return copySharedPreference(context, id, newId, null);
    }

    public final static SharedPreferences copySharedPreference(Context context, int id, int newId, ArrayList<String> omitKey) {
        // Reads the id's own file and ignores any redirect it holds.
        SharedPreferences orig = context.getSharedPreferences(preferenceName(context, id), Context.MODE_PRIVATE);
        return copySharedPreference(context, orig, newId, omitKey);
    }

    public final static SharedPreferences copySharedPreference(Context context, SharedPreferences orig, int newId, ArrayList<String> omitKey) {
        Map<String, Object> all = (Map<String, Object>) orig.getAll();
        return copyFromMap(context, newId, all, omitKey);
    }

    /**
     * Separator for the string-set fallback; an element that contains a comma reads back as
     * several elements, so {"a,b"} becomes {"a","b"}.
     */
    private static final String SEPARATE_KEY = ",";

    public static Set<Integer> getIntegerSet(SharedPreferences prefs, String prefKey, Set<Integer> defValues) {
        // A missing key returns defValues unchanged; otherwise entries are parsed into a TreeSet
        // in numeric order, and a non-numeric entry throws NumberFormatException.
        Set<Integer> result = defValues;
        Set<String> strSet = getStringSet(prefs, prefKey, null);
        if (strSet != null) {
            Iterator<String> iter = strSet.iterator();
            result = new TreeSet<Integer>();
            while (iter.hasNext()) {
                result.add(Integer.parseInt(iter.next()));
            }
        }
        return result;
    }

    public static void setIntegerSet(SharedPreferences prefs, String prefKey, Set<Integer> values) {
        // On the native string-set path a null set goes to putStringSet, which removes the key.
        if (values == null) {
            setStringSet(prefs, prefKey, null);
        } else {
            Set<String> strSet = new TreeSet<String>();
            Iterator<Integer> iter = values.iterator();
            while (iter.hasNext()) {
                strSet.add(Integer.toString(iter.next()));
            }
            setStringSet(prefs, prefKey, strSet);
        }
    }

    @SuppressLint ("NewApi")
    public static Set<String> getStringSet(SharedPreferences prefs, String prefKey, Set<String> defValues) {
        Set<String> result = defValues;
        // Uses the native string set where supported, otherwise splits the comma-joined string; an
        // empty stored string returns defValues.
        if (ApiHelper.HAS_STRING_SET_FOR_PREFERENCE) {
            result = prefs.getStringSet(prefKey, defValues);
        } else {
            String pref = prefs.getString(prefKey, null);
            if (!StringUtils.isEmpty(pref)) {
                String[] split = pref.split(SEPARATE_KEY);
                List<String> list = Arrays.asList(split);
                result = new TreeSet<String>(list);
            }
        }
        return result;
    }

    @SuppressLint ("NewApi")
    public static void setStringSet(Editor readableEditor, String prefKey, Set<String> values) {
        if (ApiHelper.HAS_STRING_SET_FOR_PREFERENCE) {
            readableEditor.putStringSet(prefKey, values);
        } else {
            readableEditor.putString(prefKey, Utils.join(SEPARATE_KEY, values));
        }
    }

    @SuppressLint ("NewApi")
    public static void setStringSet(SharedPreferences prefs, String prefKey, Set<String> values) {
        Editor readableEditor = prefs.edit();
        if (ApiHelper.HAS_STRING_SET_FOR_PREFERENCE) {
            readableEditor.putStringSet(prefKey, values);
        } else {
            readableEditor.putString(prefKey, Utils.join(SEPARATE_KEY, values));
        }
        // apply writes asynchronously and exists from Gingerbread onward, so older platforms fall
        // back to a blocking commit.
        if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.GINGERBREAD)) {
            readableEditor.apply();
        } else {
            readableEditor.commit();
        }
    }

    public static byte[] getSerializeData(Context context, int id) {
        // Follows the redirect, so a mapped id yields the shared target's data; null is returned
        // when getAll's map is not Serializable.
        SharedPreferences orig = getSharedPreference(context, id);
        byte[] data = null;
        if (orig == null) {
            LogUtil.w("MultiPreferences", "No preference for id:" + id);
        } else if (orig.getAll() instanceof Serializable) {
            data = SerializationUtils.serialize((Serializable) orig.getAll());
        }
        return data;
    }

    public static SharedPreferences copyFromSerializeData(Context context, int id, byte[] data, ArrayList<String> omitKey) {
        // The data is written into id's own file without following any redirect, and a null map
        // returns null.
        Map<String, Object> map = SerializationUtils.deserialize(data);
        return (map == null ? null : copyFromMap(context, id, map, omitKey));
    }

    @SuppressLint ("NewApi")
    public static SharedPreferences copyFromMap(Context context, int newId,
                                                Map<String, Object> map, ArrayList<String> omitKey) {
        // Works on a copy so omitted keys can be adjusted without changing the caller's map.
        Map<String, Object> map2 = new HashMap(map);

        SharedPreferences newPref = context.getSharedPreferences(preferenceName(context, newId), Context.MODE_PRIVATE);
        Set<String> mapKey = new HashSet();
        mapKey.addAll(map.keySet());
        Set<String> _omitKey = new HashSet();
        if (omitKey != null) {
            _omitKey.addAll(omitKey);
        }
        Map<String, Object> orig;
        // Each omitted key takes the destination's value when present and is dropped otherwise, so
        // omitted keys stay untouched in the destination; the key union lets the loop delete
        // destination keys the source lacks.
        if ((orig = (Map<String, Object>) newPref.getAll()) != null) {
            Iterator<String> iter = _omitKey.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                if (newPref.contains(key)) {
                    map2.put(key, orig.get(key));
                } else {
                    map2.remove(key);
                }
            }
            mapKey.addAll(orig.keySet());
        }

        Editor editor = newPref.edit();
        Iterator<String> iter = mapKey.iterator();
        while (iter.hasNext()) {
            // For example, source {a:1,b:2}, destination {b:5,c:3} and omitKey [b] give a written
            // as 1, b left at 5 and c removed; mapping keys are never written from the source, and
            // one present only in the destination is removed.
            String key = iter.next();
            if (!map2.containsKey(key)) {
                editor.remove(key);
            } else if (!_omitKey.contains(key) && !key.equals("__map_preference_from") && !key.equals("__map_preference_to")) {
                Object value = map2.get(key);
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Set<?> && ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.HONEYCOMB)) {
                    editor.putStringSet(key, (Set<String>) value);
                } else if (value == null) {
                    LogUtil.w("MultiPreferences", "null value in key:" + key);
                } else {
                    LogUtil.e("MultiPreferences", "Unknown kind:key:" + key + ", value:" + value);
                }
            }
        }
        // Synchronous commit, so callers reading the returned file see the copied values.
        editor.commit();

        return newPref;
    }

}
