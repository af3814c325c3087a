// Part of the Firebase Realtime Database stand-in: turns app objects into the database's plain values and back,
// through Gson (maps with keys 0..n-1 read back as lists, as in the real database).
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Values {
    private static final Gson GSON = new Gson();

    private Values() {
    }

    static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            Map<String, Object> out = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object plain = toPlain(entry.getValue());
                if (plain != null) {
                    out.put(String.valueOf(entry.getKey()), plain);
                }
            }
            return out.isEmpty() ? null : out;
        }
        if (value instanceof List) {
            Map<String, Object> out = new TreeMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object plain = toPlain(list.get(i));
                if (plain != null) {
                    out.put(String.valueOf(i), plain);
                }
            }
            return out.isEmpty() ? null : out;
        }
        if (value instanceof JsonElement) {
            JsonElement json = (JsonElement) value;
            if (json.isJsonNull()) {
                return null;
            }
            if (json.isJsonPrimitive()) {
                JsonPrimitive primitive = json.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    return primitive.getAsBoolean();
                }
                return primitive.isNumber() ? toPlain(primitive.getAsDouble()) : primitive.getAsString();
            }
            Map<String, Object> out = new TreeMap<>();
            if (json.isJsonArray()) {
                JsonArray array = json.getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    Object plain = toPlain(array.get(i));
                    if (plain != null) {
                        out.put(String.valueOf(i), plain);
                    }
                }
            } else {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    Object plain = toPlain(entry.getValue());
                    if (plain != null) {
                        out.put(entry.getKey(), plain);
                    }
                }
            }
            return out.isEmpty() ? null : out;
        }
        // Other objects become plain values through Gson, which serializes their fields, private
        // ones included, whereas Firebase uses public fields and getters and honours @Exclude.
        return toPlain(GSON.toJsonTree(value));
    }

    static Object copy(Object plain) {
        if (plain instanceof Map) {
            Map<String, Object> out = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) plain).entrySet()) {
                out.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return out;
        }
        return plain;
    }

    static JsonElement toJson(Object plain) {
        if (plain instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) plain;
            // Reads a map back as a list only when its keys are exactly 0 to size-1; Firebase also
            // returns a list, with nulls filling the gaps, when more than half the indices up to
            // the largest key are present, as after one element is removed.
            boolean isList = !map.isEmpty();
            for (int i = 0; isList && i < map.size(); i++) {
                isList = map.containsKey(String.valueOf(i));
            }
            if (isList) {
                JsonArray array = new JsonArray();
                for (int i = 0; i < map.size(); i++) {
                    array.add(toJson(map.get(String.valueOf(i))));
                }
                return array;
            }
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                object.add((String) entry.getKey(), toJson(entry.getValue()));
            }
            return object;
        }
        return GSON.toJsonTree(plain);
    }

    static <T> T as(Object plain, Class<T> type) {
        if (plain == null) {
            return null;
        }
        if (type.isInstance(plain) && !(plain instanceof Map)) {
            return type.cast(plain);
        }
        return GSON.fromJson(toJson(plain), type);
    }

    /** The database's order of values: nulls, false, true, numbers, strings, then objects. */
    static int compare(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }
}
