/*
 * Holds the app's C2D_MESSAGE permission name as one string constant.
 */
package com.jalbeza.mprms.co_ktnc;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.jalbeza.mprms.permission.C2D_MESSAGE";
    }
}
