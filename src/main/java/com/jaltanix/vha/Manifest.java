/*
 * Declares the C2D_MESSAGE permission name as a string constant.
 */
package com.jaltanix.vha;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.jaltanix.vha.permission.C2D_MESSAGE";
    }
}
