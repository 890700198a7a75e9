package com.jalvedex.sdk;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The SDK's texts, read from a key=value UTF-8 file on the classpath (Config.localeFile).
 */
public final class Localizer {
    private static final Properties texts = new Properties();

    private Localizer() {
    }

    /**
     * Falls back to the default (English) file when file is not on the classpath.
     */
    public static synchronized void load(String file) {
        InputStream in = Localizer.class.getResourceAsStream(file);
        if (in == null) {
            in = Localizer.class.getResourceAsStream(Config.DEFAULT_LOCALE_FILE);
        }
        try {
            texts.clear();
            texts.load(new InputStreamReader(in, "UTF-8"));
        } catch (Exception e) {
            IoUtils.logger.e(e, "Failed to load locale file %s", file);
        } finally {
            IoUtils.close(in);
        }
    }

    /**
     * A key without a text comes back as itself.
     */
    public static String getString(String key) {
        return texts.getProperty(key, key);
    }
}
