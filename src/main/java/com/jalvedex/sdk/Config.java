package com.jalvedex.sdk;

import java.net.URL;

/**
 * Where the SDK finds its server and texts. Host and web port come from the system properties
 * "social.host" and "social.port".
 */
public final class Config {
    public static final String DEFAULT_HOST = System.getProperty("social.host", "127.0.0.1");
    public static final String DEFAULT_LOCALE_FILE = "/assets/locale/en.txt";
    /**
     * Built once at class load from the properties; later changes to them are not seen.
     */
    public static final URL baseUrl = HttpJsonUtils.createURL("http://" + DEFAULT_HOST + ":" + System.getProperty("social.port", "8088") + "/", null);
    public static final String webServerPrefix = baseUrl.toString();
    public static final String appVersion = "1.5";
    public static String localeFile = DEFAULT_LOCALE_FILE;
    public static String queryParam = "__m=android&__l=en";

    private Config() {
    }

    /**
     * Points localeFile and the language sent with web requests at lang, e.g. "zh_CN".
     */
    public static void switchLang(String lang) {
        // baseUrl keeps its host; only the texts and the language parameter change.
        localeFile = "/assets/locale/" + lang + ".txt";
        queryParam = "__m=android&__l=" + lang;
    }
}
