/*
 * Connects GiftShopCheckout's annotated fields and buy-button handler to views in the given
 * layout, and undoes that in unbind. The constructor looks up both fields and the button, failing
 * if any is missing, and routes debounced clicks to target.onClick().
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class GiftShopCheckout_ViewBinding<T extends GiftShopCheckout> implements Unbinder {
  protected T target;

  /**
   * Kept so that unbind can detach the click listener from the button.
   */
  private View view2131689908;

  @UiThread
  public GiftShopCheckout_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.myTipsLabelCheckout = Utils.findRequiredViewAsType(source, R.id.myTipsLabelCheckout, "field 'myTipsLabelCheckout'", TextView.class);
    target.tableGiftsPurchased = Utils.findRequiredViewAsType(source, R.id.tableGiftsPurchased, "field 'tableGiftsPurchased'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.buttonBuyGifts, "method 'onClick'");
    view2131689908 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target was already set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.myTipsLabelCheckout = null;
    target.tableGiftsPurchased = null;

    view2131689908.setOnClickListener(null);
    view2131689908 = null;

    this.target = null;
  }
}
