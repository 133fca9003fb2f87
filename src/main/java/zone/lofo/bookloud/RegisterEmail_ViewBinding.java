/*
 * Connects a RegisterEmail activity to its layout. The constructor finds the login field and both
 * password fields in the root view and assigns them to the target. OK-button clicks go through a
 * debouncing listener to registerEmailButtonClicked. unbind clears those fields and the listener,
 * and it can succeed only once.
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rengwuxian.materialedittext.MaterialEditText;

public class RegisterEmail_ViewBinding<T extends RegisterEmail> implements Unbinder {
  protected T target;

  /**
   * Held only so unbind can remove the click listener; the target keeps no field for this button.
   */
  private View buttonRegisterEmailOKView;

  @UiThread
  public RegisterEmail_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.registerEmail = Utils.findRequiredViewAsType(source, R.id.registerEmail, "field 'registerEmail'", MaterialEditText.class);
    target.registerEmailPW = Utils.findRequiredViewAsType(source, R.id.registerEmailPW, "field 'registerEmailPW'", MaterialEditText.class);
    target.registerEmailPW2 = Utils.findRequiredViewAsType(source, R.id.registerEmailPW2, "field 'registerEmailPW2'", MaterialEditText.class);
    view = Utils.findRequiredView(source, R.id.buttonRegisterEmailOK, "method 'registerEmailButtonClicked'");
    buttonRegisterEmailOKView = view;
    // The debouncing listener filters out clicks that arrive in quick succession, which limits
    // repeat sign-up or reset calls from a double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.registerEmailButtonClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is nulled at the end of unbind, so a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.registerEmail = null;
    target.registerEmailPW = null;
    target.registerEmailPW2 = null;

    buttonRegisterEmailOKView.setOnClickListener(null);
    buttonRegisterEmailOKView = null;

    this.target = null;
  }
}
