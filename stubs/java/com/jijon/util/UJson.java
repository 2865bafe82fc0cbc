/*
 * Stand-in for the outside com.jijon.util library (not served by any registry): the JSON helper
 * that the app calls.
 */
package com.jijon.util;

import org.json.JSONObject;

public class UJson {
    /** The key's value as text, or the default when the key is missing or null. */
    public static String getString(JSONObject object, String key, String defValue) {
        if (object == null || !object.has(key) || object.isNull(key))
            return defValue;
        return object.optString(key, defValue);
    }
}
