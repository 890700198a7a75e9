/*
 * Static helpers for network and JSON work. They build query URLs, resolve relative URLs against a
 * configured base, upload a multipart form with an optional image and read back the response body,
 * and read fields from JsonObject and JsonArray. The static initializer also creates two
 * KeyedCipher instances once, when the class loads. Most helpers signal failure by returning null,
 * a default or an empty value, often after logging, rather than by throwing, so callers must check
 * what they get back.
 */
package com.jalvedex.sdk;

import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpJsonUtils {
    private static final byte[] zeroKey = new byte[8];
    private static final byte[] zeroKeyAlt = new byte[8];
    public static final KeyedCipher cipher;
    public static final KeyedCipher cipherAlt;

    static {
        for (int i = 0; i < 8; i++) {
            zeroKey[i] = 0;
            zeroKeyAlt[i] = 0;
        }
        cipher = new KeyedCipher("papaya social 1.5", zeroKey, 1);
        cipherAlt = new KeyedCipher("papaya social 1.5", zeroKeyAlt, 1);
    }
    private HttpJsonUtils() {
    }

    /**
     * Writes the string's UTF-8 bytes with no length prefix and no terminator.
     */
    private static void writeUTF8String(OutputStream outputStream, String s) throws Exception {
        outputStream.write(s.getBytes("UTF-8"));
    }

    /**
     * A null or empty map returns baseUri unchanged. Otherwise the joiner is '?' or '&', depending
     * on whether baseUri already contains '?'. Keys are added raw, values are encoded with
     * Uri.encode, and a null value becomes empty. Example: "a/b?x=1" with k="a b" and n=null gives
     * "a/b?x=1&k=a%20b&n=", in the map's iteration order.
     */
    public static String compositeUrl(String baseUri, Map<String, Object> query) {
        StringBuilder stringbuilder = new StringBuilder(baseUri);
        if ((query == null ? 0 : query.size()) > 0) {
            int startIndex = 0;
            if (!baseUri.contains("?")) {
                stringbuilder.append('?');
            } else {
                stringbuilder.append('&');
            }
            for (Map.Entry<String, Object> entry : query.entrySet()) {
                // startIndex counts the entries written so far, so '&' goes only before the second
                // and later pairs.
                if (startIndex > 0) {
                    stringbuilder.append('&');
                }
                stringbuilder.append(entry.getKey()).append('=');
                stringbuilder.append(entry.getValue() == null ? "" : encodeUriComponent(entry.getValue().toString()));
                startIndex++;
            }
        }
        return stringbuilder.toString();
    }

    /**
     * Works in two phases: it writes the request and checks the status, then reads the whole body.
     * Any exception while writing, any status other than 200, or any read failure returns null.
     * The image, when present, is sent as part "photo" with type "image/<imageFormat>" and file
     * name "tmp".
     */
    public static byte[] contentFromPOSTImage(URL url, Map<String, String> fields, byte[] imagedata, String imageFormat) {
        HttpURLConnection connection = null;
        try {
            String boundary = MultipartWriter.createBoundary();
            connection = (HttpURLConnection) MultipartWriter.createConnection(url);
            // The session header is sent only while SessionManager holds a key.
            if (SessionManager.getInstance().getSessionKey() != null) {
                connection.setRequestProperty("social-sid", SessionManager.getInstance().getSessionKey());
            }
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Content-Type", MultipartWriter.getContentType(boundary));
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            MultipartWriter writer = new MultipartWriter(connection.getOutputStream(), boundary);
            if (fields != null) {
                for (Map.Entry<String, String> entry : fields.entrySet()) {
                    writer.writeField(entry.getKey(), entry.getValue());
                }
            }
            if (imagedata != null) {
                writer.writeFile("photo", StringUtils.format("image/%s", imageFormat), "tmp", imagedata);
            }
            writer.close();
            // Asking for the response code completes the request. Only exactly 200 passes, so
            // another 2xx code such as 201 also returns null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                IoUtils.logger.e("Failed to open connection, status:%d", connection.getResponseCode());
                return null;
            }
        } catch (Exception ex) {
            IoUtils.logger.e("Failed to write data into output: %s", ex);
            return null;
        }
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            inputStream = connection.getInputStream();
            // getContentLength returns -1 when the length is unknown, so the buffer then starts at
            // 1024 bytes and grows as needed.
            outputStream = new ByteArrayOutputStream(connection.getContentLength() <= 0 ? 1024 : connection.getContentLength());
            int read;
            byte[] buffer;
            for (buffer = new byte[1024]; (read = inputStream.read(buffer)) != -1; ) {
                outputStream.write(buffer, 0, read);
            }
            return outputStream.toByteArray();
        } catch (Exception ex) {
            return null;
        } finally {
            IoUtils.close(inputStream);
            IoUtils.close(outputStream);
        }
    }

    /**
     * Converts through text: the JsonObject is serialized with toString and parsed again by
     * org.json. A null input or a parse error gives null.
     */
    public static JSONObject convertJSON(JsonObject jsonobject) {
        JSONObject result = null;
        try {
            result = jsonobject == null ? null : new JSONObject(jsonobject.toString());
        } catch (JSONException ignoreJSONException) {
        }
        return result;
    }

    public static URL createURL(String s) {
        return createURL(s, Config.baseUrl);
    }

    public static URL createURL(String s, URL baseUrl) {
        try {
            if (s == null) {
                return baseUrl;
            }
            if (baseUrl == null) {
                return new URL(s);
            }
            if (!s.startsWith("papaya://") && !s.startsWith("file:///android_asset/") && !s.startsWith(UrlConstants.cacheUrlPrefix)) {
                return new URL(baseUrl, s);
            }
            return new URL(s);
        } catch (Exception ex) {
            IoUtils.logger.e(ex, "Failed to createURL %s, %s", s, baseUrl);
            return null;
        }
    }

    public static String encodeUriComponent(String s) {
        return Uri.encode(s);
    }

    /**
     * Prepares text for a JavaScript single-quoted string. Quote, backslash and carriage return
     * are escaped, line feeds are dropped, and double quotes pass through unchanged. Example: a'b,
     * line feed, c becomes a\'bc. Null gives "".
     */
    public static String escapeJS(CharSequence s) {
        if (s == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                builder.append("\\'");
            } else if (c == '\\') {
                builder.append("\\\\");
            } else if (c == '\r') {
                builder.append("\\r");
            } else if (c == '\n') {
                // append nothing
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Returns null when the object is null or the name is missing. A value of another type is
     * logged and also gives null.
     */
    public static JsonArray getJsonArray(JsonObject jsonobject, String name) {
        if (jsonobject == null)
            return null;
        try {
            if (jsonobject.has(name))
                return jsonobject.getJSONArray(name);
        } catch (JsonException ex) {
            IoUtils.logger.e(ex, "Failed to getJsonArray %s", name);
        }
        return null;
    }

    public static int getJsonColor(JsonObject jsonobject, String name, int defaultColor) {
        try {
            // optString with a null fallback detects a missing key. A bad colour string, or a null
            // jsonobject, throws inside the try and so returns defaultColor.
            return jsonobject.optString(name, null) == null ? defaultColor : Color.parseColor(jsonobject.optString(name));
        } catch (Exception e) {
            return defaultColor;
        }
    }

    public static int getJsonInt(JsonArray jsonarray, int i) {
        // Uses -1 as the fallback when the element cannot be read as an int.
        return getJsonInt(jsonarray, i, -1);
    }

    public static int getJsonInt(JsonArray jsonarray, int i, int defaultInt) {
        int result = defaultInt;
        try {
            // An index out of range or a value that cannot be read as an int throws JsonException.
            // This is logged and the default is kept.
            result = jsonarray == null ? defaultInt : jsonarray.getInt(i);
        } catch (JsonException ex) {
            IoUtils.logger.e(ex, "Failed to get JsonInt %d, %d", jsonarray.length(), i);
        }
        return result;
    }

    public static int getJsonInt(JsonObject jsonobject, String name) {
        return getJsonInt(jsonobject, name, -1);
    }

    public static int getJsonInt(JsonObject jsonobject, String name, int defaultInt) {
        int result = defaultInt;
        // A missing key returns the default without logging; only a failed read is logged.
        if (jsonobject != null && jsonobject.has(name)) {
            try {
                result = jsonobject.getInt(name);
            } catch (JsonException ex) {
                IoUtils.logger.e(ex, "Failed to getJsonInt %s", name);
            }
        }
        return result;
    }

    public static JsonObject getJsonObject(JsonArray jsonarray, int i) {
        try {
            return jsonarray == null ? null : jsonarray.getJSONObject(i);
        } catch (JsonException ex) {
            IoUtils.logger.e(ex, "Failed to getJsonObject %d", i);
        }
        return null;
    }

    public static JsonObject getJsonObject(JsonObject jsonobject, String name) {
        JsonObject result = null;
        if (jsonobject == null) return null;
        try {
            if (jsonobject.has(name))
                return jsonobject.getJSONObject(name);
        } catch (JsonException ex) {
            IoUtils.logger.e(ex, "Failed to getJsonObject %s", name);
        }
        return result;
    }

    public static String getJsonString(JsonArray jsonarray, int i) {
        return getJsonString(jsonarray, i, null);
    }

    public static String getJsonString(JsonArray jsonarray, int i, String defaultString) {
        String result = defaultString;
        try {
            result = jsonarray == null ? defaultString : jsonarray.getString(i);
        } catch (JsonException ex) {
            IoUtils.logger.e(ex, "Failed to getJsonString %d, %d", jsonarray.length(), i);
        }
        return result;
    }

    public static String getJsonString(JsonObject jsonobject, String name) {
        return getJsonString(jsonobject, name, null);
    }

    /**
     * Returns defaultString when the object is null, the key is missing, the value comes back
     * null, or the read throws.
     */
    public static String getJsonString(JsonObject jsonobject, String name, String defaultString) {
        String result = defaultString;
        if (jsonobject == null) return defaultString;
        try {
            if (jsonobject.has(name)) {
                result = jsonobject.getString(name);
                if (result == null) {
                    return defaultString;
                } else {
                    return result;
                }
            }
        } catch (JsonException ex) {
            IoUtils.logger.e(ex, "Failed to getJsonString %s", name);
        }
        return defaultString;
    }

    public static Object getJsonValue(JsonObject jsonobject, String name) {
        return getJsonValue(jsonobject, name, null);
    }

    /**
     * Follows the same fallback rules as getJsonString, but returns the raw value without
     * converting it to a string.
     */
    public static Object getJsonValue(JsonObject jsonobject, String name, Object defaultObject) {
        Object result = defaultObject;
        if (jsonobject == null) return defaultObject;
        try {
            if (jsonobject.has(name)) {
                result = jsonobject.get(name);
                if (result == null) {
                    return defaultObject;
                } else {
                    return result;
                }
            }
        } catch (JsonException ex) {
            IoUtils.logger.e(ex, "Failed to getJsonValue %s", name);
        }
        return defaultObject;
    }

    /**
     * Turns a Java value into JSON text. Null becomes "null", numbers use
     * JsonObject.numberToString, booleans become true or false, and character sequences are
     * quoted. Collections and maps are wrapped in JsonArray or JsonObject. Any other type, or a
     * JsonException during conversion, gives "undefined".
     */
    public static String object2JSONString(Object obj) {
        if (obj == null) {
            return "null";
        }
        try {
            if (obj instanceof Number) {
                return JsonObject.numberToString((Number) obj);
            }
            if (obj instanceof Boolean) {
                return ((Boolean) obj).booleanValue() ? "true" : "false";
            }
            if (obj instanceof CharSequence) {
                return JsonObject.quote(obj.toString());
            }
            if (obj instanceof Collection) {
                return new JsonArray((Collection) obj).toString();
            }
            if (obj instanceof Map) {
                return new JsonObject((Map) obj).toString();
            }
        } catch (JsonException ignoreJsonException) {
        }
        return "undefined";
    }

    /**
     * Malformed input quietly yields an empty array, without logging.
     */
    public static JsonArray parseJsonArray(String s) {
        try {
            return new JsonArray(s);
        } catch (JsonException ex) {
            return new JsonArray();
        }
    }

    /**
     * Text that does not start with '[' is wrapped in brackets, so a single value or a comma list
     * parses. For example, " 1, \"a\" " is trimmed, becomes [1, "a"], and returns {1, "a"}. Null
     * input, or a parse error (which is logged), returns an empty array.
     */
    public static Object[] parseJsonAsArray(String sInput) {
        if (sInput == null) {
            return new Object[0];
        }
        String s = sInput.trim();
        try {
            // An object such as {"k":1} is wrapped too, and comes back as a one-element array.
            if (!s.startsWith("[")) {
                s = new StringBuilder(s.length() + 2).append('[').append(s).append(']').toString();
            }
            JsonArray jsonarray = new JsonArray(s);
            Object values[] = new Object[jsonarray.length()];
            for (int i = 0; i < jsonarray.length(); i++) {
                values[i] = jsonarray.get(i);
            }
            return values;
        } catch (JsonException ex) {
            IoUtils.logger.e(ex, "Failed to parseJsonAsArray %s", s);
        }
        return new Object[0];
    }

    public static JsonObject parseJsonObject(String s) {
        try {
            return new JsonObject(s);
        } catch (JsonException exception) {
            return new JsonObject();
        }
    }

    public static URL rewriteURL(URL url) {
        if (url == null) {
            return null;
        }
        String query = url.getQuery();
        if (query == null || !query.contains("__m=")) {
            String urlStr = url.toString();
            if (urlStr.contains("?")) {
                urlStr += ("&" + Config.queryParam);
            } else {
                urlStr += ("?" + Config.queryParam);
            }
            return createURL(urlStr, null);
        } else {
            return url;
        }
    }
}
