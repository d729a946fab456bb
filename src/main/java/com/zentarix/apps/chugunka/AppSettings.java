package com.zentarix.apps.chugunka;

// build configuration switches
public class AppSettings {

    /**
     * Always false in this build.
     */
    public static Boolean itIsPro() {
        return false;
    }

    /**
     * Always true in this build.
     */
    public static Boolean allowRFB() {
        return true;
    }

    /** Base address of the railway site; the system property chugunka.site points the app at another server. */
    public static String siteUrl(String scheme) {
        return System.getProperty("chugunka.site", scheme + "://pass.rw.by");
    }

}
