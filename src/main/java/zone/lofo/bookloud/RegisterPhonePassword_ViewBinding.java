/*
 * Binds RegisterPhonePassword's two password fields and its button to their views and routes
 * clicks on the button to buttonPasswordClicked through a debouncing listener. unbind clears the
 * fields and the listener and can run only once per binding.
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rengwuxian.materialedittext.MaterialEditText;

public class RegisterPhonePassword_ViewBinding<T extends RegisterPhonePassword> implements Unbinder {
  protected T target;

  /**
   * Keeps the button view so unbind can detach its click listener.
   */
  private View view2131690139;

  @UiThread
  public RegisterPhonePassword_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each findRequired lookup fails at bind time if the id is missing from the layout or the view
    // has the wrong type.
    target.registerPhonePassword = Utils.findRequiredViewAsType(source, R.id.registerPhonePassword, "field 'registerPhonePassword'", MaterialEditText.class);
    target.registerPhonePassword2 = Utils.findRequiredViewAsType(source, R.id.registerPhonePassword2, "field 'registerPhonePassword2'", MaterialEditText.class);
    view = Utils.findRequiredView(source, R.id.buttonPassword, "field 'buttonPassword' and method 'buttonPasswordClicked'");
    target.buttonPassword = Utils.castView(view, R.id.buttonPassword, "field 'buttonPassword'", Button.class);
    view2131690139 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonPasswordClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is null after the first unbind, so a second call throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.registerPhonePassword = null;
    target.registerPhonePassword2 = null;
    target.buttonPassword = null;

    view2131690139.setOnClickListener(null);
    view2131690139 = null;

    this.target = null;
  }
}
