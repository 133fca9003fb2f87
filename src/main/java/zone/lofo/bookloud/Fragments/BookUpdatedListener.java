/*
 * Single-method callback that hands an implementer a String id.
 */
package zone.lofo.bookloud.Fragments;

public interface BookUpdatedListener {
    public void callback(String id);
}
