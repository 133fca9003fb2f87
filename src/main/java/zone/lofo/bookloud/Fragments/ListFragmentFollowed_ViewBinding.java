/*
 * Points ListFragmentFollowed's recycler view and refresh layout at views found by id in the
 * source view. Each lookup fails if the view is missing or has another type. unbind nulls both
 * fields and the target, so a second unbind throws IllegalStateException.
 */
package zone.lofo.bookloud.Fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import zone.lofo.bookloud.MyRefreshLayout;
import zone.lofo.bookloud.R;

public class ListFragmentFollowed_ViewBinding<T extends ListFragmentFollowed> implements Unbinder {
  protected T target;

  @UiThread
  public ListFragmentFollowed_ViewBinding(T target, View source) {
    this.target = target;

    target.recylerViewList1 = Utils.findRequiredViewAsType(source, R.id.recylerViewList1, "field 'recylerViewList1'", RecyclerView.class);
    target.swipeContainerList1 = Utils.findRequiredViewAsType(source, R.id.swipe_containerList1, "field 'swipeContainerList1'", MyRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.recylerViewList1 = null;
    target.swipeContainerList1 = null;

    this.target = null;
  }
}
