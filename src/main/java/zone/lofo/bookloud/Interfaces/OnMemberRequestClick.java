/*
 * Lets a listener hear, with no arguments, each approval or rejection of a member request.
 */
package zone.lofo.bookloud.Interfaces;

public interface OnMemberRequestClick {
    public void onRequestClick();
}
