/*
 * Declares the C2D_MESSAGE permission name as a string constant.
 */
package com.syvavio.android.ha;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.syvavio.android.ha.permission.C2D_MESSAGE";
    }
}
