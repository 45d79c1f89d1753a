package com.belmefen.framework.library.storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Small key-value store in the app's private SharedPreferences; arrays are kept as JSON strings.
 */
public class LocalStorage {

    private SharedPreferences prefs;

    public LocalStorage(Context context) {
        prefs = context.getSharedPreferences("local_storage", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String value, String key) {
        prefs.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void putInt(int value, String key) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * Null when nothing is stored under the key or the stored text is not a JSON array.
     */
    public JSONArray loadArray(String key) {
        String text = prefs.getString(key, null);
        if (text == null) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public void saveArray(JSONArray value, String key) {
        putString(value.toString(), key);
    }
}
