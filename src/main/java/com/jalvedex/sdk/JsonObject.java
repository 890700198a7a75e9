package com.jalvedex.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The SDK's JSON object, a thin layer over org.json; nested values come back as JsonObject and
 * JsonArray.
 */
public class JsonObject {
    final JSONObject json;

    JsonObject(JSONObject json) {
        this.json = json;
    }

    public JsonObject() {
        this(new JSONObject());
    }

    public JsonObject(Map map) {
        this(new JSONObject(map));
    }

    public JsonObject(String s) throws JsonException {
        try {
            json = new JSONObject(s);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    static Object wrap(Object o) {
        if (o instanceof JSONObject) {
            return new JsonObject((JSONObject) o);
        }
        return o instanceof JSONArray ? new JsonArray((JSONArray) o) : o;
    }

    public static String numberToString(Number n) throws JsonException {
        try {
            return JSONObject.numberToString(n);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public static String quote(String s) {
        return JSONObject.quote(s);
    }

    public boolean has(String name) {
        return json.has(name);
    }

    public Object get(String name) throws JsonException {
        try {
            return wrap(json.get(name));
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public int getInt(String name) throws JsonException {
        try {
            return json.getInt(name);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public String getString(String name) throws JsonException {
        try {
            return json.getString(name);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public JsonArray getJSONArray(String name) throws JsonException {
        try {
            return new JsonArray(json.getJSONArray(name));
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public JsonObject getJSONObject(String name) throws JsonException {
        try {
            return new JsonObject(json.getJSONObject(name));
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public String optString(String name) {
        return json.optString(name);
    }

    public String optString(String name, String fallback) {
        return json.optString(name, fallback);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
