package com.ralrezo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Holds the full name of the app's C2D_MESSAGE permission as one constant.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralrezo.permission.C2D_MESSAGE";
    }
}
