/*
 * Defines the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package com.evvidor.mobile.sso.android.pkitokenmobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.evvidor.mobile.sso.android.pkitokenmobile" + ".permission.C2D_MESSAGE";
    }
}
