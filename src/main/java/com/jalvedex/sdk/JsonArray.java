package com.jalvedex.sdk;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Collection;

/**
 * The SDK's JSON array, a thin layer over org.json; nested values come back as JsonObject and
 * JsonArray.
 */
public class JsonArray {
    final JSONArray json;

    JsonArray(JSONArray json) {
        this.json = json;
    }

    public JsonArray() {
        this(new JSONArray());
    }

    public JsonArray(Collection collection) {
        this(new JSONArray(collection));
    }

    public JsonArray(String s) throws JsonException {
        try {
            json = new JSONArray(s);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public int length() {
        return json.length();
    }

    public Object get(int index) throws JsonException {
        try {
            return JsonObject.wrap(json.get(index));
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public int getInt(int index) throws JsonException {
        try {
            return json.getInt(index);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public String getString(int index) throws JsonException {
        try {
            return json.getString(index);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public JsonObject getJSONObject(int index) throws JsonException {
        try {
            return new JsonObject(json.getJSONObject(index));
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public int optInt(int index) {
        return json.optInt(index);
    }

    public int optInt(int index, int fallback) {
        return json.optInt(index, fallback);
    }

    public String optString(int index) {
        return json.optString(index);
    }

    public String optString(int index, String fallback) {
        return json.optString(index, fallback);
    }

    public JsonArray optJSONArray(int index) {
        JSONArray array = json.optJSONArray(index);
        return array == null ? null : new JsonArray(array);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
