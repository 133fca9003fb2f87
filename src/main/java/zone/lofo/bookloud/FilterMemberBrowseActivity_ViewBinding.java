/*
 * Binds FilterMemberBrowseActivity's grid and refresh layout from its layout root, throwing if
 * either view is missing or has the wrong type. unbind clears both fields and the target, and a
 * second call throws.
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FilterMemberBrowseActivity_ViewBinding<T extends FilterMemberBrowseActivity> implements Unbinder {
  protected T target;

  @UiThread
  public FilterMemberBrowseActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recylerViewGroupMember, "field 'mRecyclerView'", RecyclerView.class);
    target.swipeContainer = Utils.findRequiredViewAsType(source, R.id.swipe_container_groupmember, "field 'swipeContainer'", MyRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRecyclerView = null;
    target.swipeContainer = null;

    this.target = null;
  }
}
