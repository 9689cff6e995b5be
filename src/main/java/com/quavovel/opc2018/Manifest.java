/*
 * Holds the app's custom permission names, each prefixed with the application package.
 */
package com.quavovel.opc2018;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.quavovel.opc2018.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.quavovel.opc2018.permission.MAPS_RECEIVE";
    }
}
