/*
 * Holds the app's custom permission names as string constants, each scoped under this app's own
 * package name.
 */
package com.tornero.idogpotty;

public final class Manifest {
    public static final class permission {
    public static final String C2D_MESSAGE = "com.tornero.idogpotty.permission.C2D_MESSAGE";
    public static final String MESSAGE = "com.tornero.idogpotty.push.permission.MESSAGE";
    public static final String MIPUSH_RECEIVE = "com.tornero.idogpotty.permission.MIPUSH_RECEIVE";
    }
}
