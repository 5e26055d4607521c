/*
 * Holds the permission name strings for this app as constants in the nested permission class.
 */
package com.ralririx.mobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ralririx.mobile.permission.C2D_MESSAGE";
        /** Permission to receive Google Maps */
        public static final String MAPS_RECEIVE = "com.example.vakifandroidmap.permission.MAPS_RECEIVE";
    }
}
