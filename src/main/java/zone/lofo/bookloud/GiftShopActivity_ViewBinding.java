/*
 * Binds GiftShopActivity's grid field and Done button. The constructor looks up
 * giftShopRecylerView into the activity and routes debounced taps on giftShopDoneButton to
 * giftShopDoneButtonClicked. unbind clears the field, removes the listener and drops the target,
 * and a second call throws IllegalStateException.
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class GiftShopActivity_ViewBinding<T extends GiftShopActivity> implements Unbinder {
  protected T target;

  /**
   * Kept so that unbind can remove the listener from the Done button.
   */
  private View view2131689904;

  @UiThread
  public GiftShopActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Fails at once if the layout lacks this id or the view is not a RecyclerView.
    target.giftShopRecylerView = Utils.findRequiredViewAsType(source, R.id.giftShopRecylerView, "field 'giftShopRecylerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.giftShopDoneButton, "method 'giftShopDoneButtonClicked'");
    view2131689904 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.giftShopDoneButtonClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.giftShopRecylerView = null;

    view2131689904.setOnClickListener(null);
    view2131689904 = null;

    this.target = null;
  }
}
