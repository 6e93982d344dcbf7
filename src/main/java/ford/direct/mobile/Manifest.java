package ford.direct.mobile;

/**
 * Wrapper class that exposes all the manifest permissions
 * as constants
 */
public final class Manifest {
    /**
     * Each name is the app package plus a suffix, matching the permissions declared in the
     * manifest.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "ford.direct.mobile.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "ford.direct.mobile.permission.RECEIVE_ADM_MESSAGE";
        public static final String UA_DATA = "ford.direct.mobile.permission.UA_DATA";
    }
}
