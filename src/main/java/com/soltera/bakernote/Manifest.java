/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.soltera.bakernote;

public final class Manifest {
    public static final class permission {
        public final static String C2D_MESSAGE = "com.soltera.bakernote.permission.C2D_MESSAGE";
    }
}
