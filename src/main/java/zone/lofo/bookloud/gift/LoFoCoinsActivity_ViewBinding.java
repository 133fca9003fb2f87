/*
 * Binds and releases the two views of LoFoCoinsActivity. The constructor finds each by id in
 * source and assigns it to the target's field; unbind clears both fields and the target, and a
 * second unbind throws IllegalStateException.
 */
package zone.lofo.bookloud.gift;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import zone.lofo.bookloud.R;

public class LoFoCoinsActivity_ViewBinding<T extends LoFoCoinsActivity> implements Unbinder {
  protected T target;

  @UiThread
  public LoFoCoinsActivity_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is missing or the view has another type.
    target.labelLofoCoinsBalance = Utils.findRequiredViewAsType(source, R.id.labelLofoCoinsBalance, "field 'labelLofoCoinsBalance'", TextView.class);
    target.tableLofoCoins = Utils.findRequiredViewAsType(source, R.id.tableLofoCoins, "field 'tableLofoCoins'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.labelLofoCoinsBalance = null;
    target.tableLofoCoins = null;

    this.target = null;
  }
}
