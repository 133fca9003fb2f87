/*
 * Binds the three RecyclerView fields of a VirtualShopActivity2 and releases them: the constructor
 * looks each view up by id in source, and unbind sets the fields back to null.
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class VirtualShopActivity2_ViewBinding<T extends VirtualShopActivity2> implements Unbinder {
  protected T target;

  @UiThread
  public VirtualShopActivity2_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the view is missing or is not a RecyclerView, naming the field in the
    // message.
    target.recylerViewAdShop = Utils.findRequiredViewAsType(source, R.id.recylerViewAdShop, "field 'recylerViewAdShop'", RecyclerView.class);
    target.recylerViewFriendShop = Utils.findRequiredViewAsType(source, R.id.recylerViewFriendShop, "field 'recylerViewFriendShop'", RecyclerView.class);
    target.recylerViewGroupShop = Utils.findRequiredViewAsType(source, R.id.recylerViewGroupShop, "field 'recylerViewGroupShop'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind is rejected because target is cleared at the end of the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.recylerViewAdShop = null;
    target.recylerViewFriendShop = null;
    target.recylerViewGroupShop = null;

    this.target = null;
  }
}
