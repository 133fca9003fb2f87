/*
 * Wires LofoCoinDeductActivity's views and click handlers. The constructor finds each required
 * view in source by id, failing if one is missing or has the wrong type, stores it in the target's
 * field, and attaches debouncing listeners to the two buttons that call the target's click
 * methods. The clicked views are kept so unbind can remove their listeners. unbind clears every
 * reference and throws if the bindings are already cleared.
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class LofoCoinDeductActivity_ViewBinding<T extends LofoCoinDeductActivity> implements Unbinder {
  protected T target;

  private View view2131689967;

  private View view2131689965;

  @UiThread
  public LofoCoinDeductActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Throws with the quoted description if the view is missing or is not a TextView.
    target.labelLofoCoins = Utils.findRequiredViewAsType(source, R.id.labelLofoCoins, "field 'labelLofoCoins'", TextView.class);
    view = Utils.findRequiredView(source, R.id.buttonDeduct, "field 'buttonDeduct' and method 'buttonDeductOnClick'");
    target.buttonDeduct = Utils.castView(view, R.id.buttonDeduct, "field 'buttonDeduct'", Button.class);
    view2131689967 = view;
    // DebouncingOnClickListener passes repeated rapid taps on to the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonDeductOnClick();
      }
    });
    target.labelInsufficientMessage = Utils.findRequiredViewAsType(source, R.id.labelInsufficientMessage, "field 'labelInsufficientMessage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.buttonRefill, "method 'buttonRefillOnClick'");
    view2131689965 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonRefillOnClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.labelLofoCoins = null;
    target.buttonDeduct = null;
    target.labelInsufficientMessage = null;

    // Removing the listeners stops the views from keeping the activity reachable through the
    // anonymous listener classes.
    view2131689967.setOnClickListener(null);
    view2131689967 = null;
    view2131689965.setOnClickListener(null);
    view2131689965 = null;

    this.target = null;
  }
}
