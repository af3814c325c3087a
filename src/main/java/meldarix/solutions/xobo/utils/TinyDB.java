/*
 * Stores a list of objects under one SharedPreferences key as a single string. Each object is
 * serialized with Gson and the JSON pieces are joined with SEPARATOR; reading splits on it and
 * parses each piece as the given class. Both methods use one preference file named after the
 * package.
 */
package meldarix.solutions.xobo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Keeps lists of objects in the app's SharedPreferences, each object as one JSON entry.
 */
public class TinyDB {
    private static final String SEPARATOR = "‚‗‚";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public TinyDB(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public ArrayList<Object> getListObject(String key, Class<?> type) {
        ArrayList<Object> objects = new ArrayList<>();
        String stored = preferences.getString(key, "");
        // A missing key reads as an empty string, which yields an empty list. Without this check,
        // split would return one empty piece to parse.
        if (!stored.isEmpty()) {
            for (String json : stored.split(SEPARATOR)) {
                objects.add(gson.fromJson(json, type));
            }
        }
        return objects;
    }

    public void putListObject(String key, ArrayList<Object> objects) {
        StringBuilder stored = new StringBuilder();
        for (Object object : objects) {
            stored.append(stored.length() > 0 ? SEPARATOR : "").append(gson.toJson(object));
        }
        preferences.edit().putString(key, stored.toString()).apply();
    }
}
