/*
 * Wires the activity's join-request list and its refresh layout to views found under a source
 * view, and detaches them again. The constructor stores the target and fills both fields, and
 * unbind clears them so the views are no longer held.
 */
package zone.lofo.bookloud.Group;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import zone.lofo.bookloud.MyRefreshLayout;
import zone.lofo.bookloud.R;

public class ReviewJoinRequestsActivity_ViewBinding<T extends ReviewJoinRequestsActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ReviewJoinRequestsActivity_ViewBinding(T target, View source) {
    this.target = target;

    // The lookup fails if the id is missing or the view has another type, and the quoted field
    // name appears in that error.
    target.recylerJoinRequests = Utils.findRequiredViewAsType(source, R.id.recylerJoinRequests, "field 'recylerJoinRequests'", RecyclerView.class);
    target.swipeContainerJoinRequests = Utils.findRequiredViewAsType(source, R.id.swipe_containerJoinRequests, "field 'swipeContainerJoinRequests'", MyRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target before the fields makes a second unbind fail the check above.
    this.target = null;

    target.recylerJoinRequests = null;
    target.swipeContainerJoinRequests = null;
  }
}
