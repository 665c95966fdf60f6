/*
 * Holds the app's maps-receive permission name as a string constant.
 */
package us.melnenia.urbotip;

public final class Manifest {

    public static final class permission {
        public static final String MAPS_RECEIVE = "us.melnenia.urbotip.permission.MAPS_RECEIVE";
    }
}
