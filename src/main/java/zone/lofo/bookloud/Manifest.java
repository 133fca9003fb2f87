/*
 * Holds the app's custom permission name as a string constant.
 */
package zone.lofo.bookloud;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="zone.lofo.bookloud.permission.C2D_MESSAGE";
    }
}
