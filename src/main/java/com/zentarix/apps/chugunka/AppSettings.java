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

}
