/*
 * Holds a permission name string as a constant for code to reference.
 */
package net.lanlemex.viewer.weeklyfootball;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.onesignal.permission.C2D_MESSAGE";
    }
}
