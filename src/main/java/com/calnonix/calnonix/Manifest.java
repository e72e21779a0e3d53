/*
 * Holds the app's own C2D_MESSAGE permission name as a constant that code can reference.
 */
package com.calnonix.calnonix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.calnonix.calnonix.permission.C2D_MESSAGE";
    }
}
