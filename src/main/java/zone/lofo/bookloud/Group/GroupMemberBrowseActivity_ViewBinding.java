/*
 * Binds GroupMemberBrowseActivity's grid, refresh container and delete button to views in its
 * layout, and sends debounced clicks on the delete button to onViewClicked. unbind nulls those
 * fields, removes the click listener and clears target, so a second call throws.
 */
package zone.lofo.bookloud.Group;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import zone.lofo.bookloud.MyRefreshLayout;
import zone.lofo.bookloud.R;

public class GroupMemberBrowseActivity_ViewBinding<T extends GroupMemberBrowseActivity> implements Unbinder {
  protected T target;

  /**
   * Keeps the delete button's view so unbind can detach its click listener.
   */
  private View view2131689885;

  @UiThread
  public GroupMemberBrowseActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recylerViewGroupMember, "field 'mRecyclerView'", RecyclerView.class);
    target.swipeContainer = Utils.findRequiredViewAsType(source, R.id.swipe_container_groupmember, "field 'swipeContainer'", MyRefreshLayout.class);
    // One lookup gives both the deleteButton field and the click source.
    view = Utils.findRequiredView(source, R.id.deleteButton, "field 'deleteButton' and method 'onViewClicked'");
    target.deleteButton = Utils.castView(view, R.id.deleteButton, "field 'deleteButton'", Button.class);
    view2131689885 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRecyclerView = null;
    target.swipeContainer = null;
    target.deleteButton = null;

    view2131689885.setOnClickListener(null);
    view2131689885 = null;

    // Cleared last, which marks the bindings as released for the check at the top of unbind.
    this.target = null;
  }
}
