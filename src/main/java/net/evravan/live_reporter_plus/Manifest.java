/*
 * Holds the app's C2D_MESSAGE permission name as a string constant in the nested permission class.
 */
package net.evravan.live_reporter_plus;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "net.evravan.live_reporter_plus.permission.C2D_MESSAGE";
    }

}
