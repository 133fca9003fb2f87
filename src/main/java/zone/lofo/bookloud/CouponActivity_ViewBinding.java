/*
 * Binds the coupon field and button of CouponActivity and routes button clicks to its onClick.
 * unbind nulls both fields, removes the click listener from the kept button view and clears the
 * target, throwing if it runs twice.
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class CouponActivity_ViewBinding<T extends CouponActivity> implements Unbinder {
  protected T target;

  /**
   * The button view is kept separately so unbind can detach its listener after the target's field
   * has been nulled.
   */
  private View buttonCouponView;

  @UiThread
  public CouponActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.couponCode = Utils.findRequiredViewAsType(source, R.id.couponCode, "field 'couponCode'", EditText.class);
    // One lookup serves both the field and the click handler. The description names both, so an
    // error for a missing id points at either use.
    View view = Utils.findRequiredView(source, R.id.buttonCoupon, "field 'buttonCoupon' and method 'onClick'");
    target.buttonCoupon = Utils.castView(view, R.id.buttonCoupon, "field 'buttonCoupon'", Button.class);
    buttonCouponView = view;
    // The debouncing listener keeps rapid repeated taps from each calling onClick, which adds to
    // the button disabling inside onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.couponCode = null;
    target.buttonCoupon = null;

    // Removing the listener stops a late click from calling onClick on a target whose fields are
    // already null.
    buttonCouponView.setOnClickListener(null);
    buttonCouponView = null;

    this.target = null;
  }
}
