package com.jalvedex.sdk;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class IoUtils {
    public static final Logger logger = new Logger("PapayaSocial");

    private IoUtils() {
    }

    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Lower-case hex md5 of the UTF-8 bytes of s.
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Chat wire format: a list as UTF-8 JSON text.
     */
    public static byte[] dumps(Object list) throws Exception {
        return new JSONArray((Collection) list).toString().getBytes("UTF-8");
    }

    /**
     * Reads what dumps wrote: a List whose numbers are Integer, texts String and lists List.
     */
    public static Object loads(byte[] data) throws Exception {
        return toJava(new JSONArray(new String(data, "UTF-8")));
    }

    private static Object toJava(Object o) throws Exception {
        if (o instanceof JSONArray) {
            JSONArray array = (JSONArray) o;
            List list = new ArrayList(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        if (o instanceof Number) {
            return Integer.valueOf(((Number) o).intValue());
        }
        return o == JSONObject.NULL ? null : o;
    }

    public static final class Logger {
        private final String tag;

        Logger(String tag) {
            this.tag = tag;
        }

        private static String text(String format, Object... args) {
            return args == null || args.length == 0 ? format : String.format(format, args);
        }

        /**
         * Debug-level message with format arguments.
         */
        public void d(String format, Object... args) {
            Log.d(tag, text(format, args));
        }

        public void w(String format, Object... args) {
            Log.w(tag, text(format, args));
        }

        public void e(String format, Object... args) {
            Log.e(tag, text(format, args));
        }

        public void e(Throwable t, String format, Object... args) {
            Log.e(tag, text(format, args), t);
        }
    }
}
