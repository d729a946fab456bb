package com.zentarix.apps.chugunka;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zentarix.apps.chugunka.permission.C2D_MESSAGE";
    }
}
