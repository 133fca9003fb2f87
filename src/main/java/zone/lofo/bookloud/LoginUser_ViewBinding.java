/*
 * Connects a LoginUser instance to its layout. The constructor assigns the two text fields and
 * puts click listeners on loginOK, labelForgotPW and labelResendVerification, each calling the
 * matching handler on target. Those three views have no activity field, so they are held here only
 * so that unbind can remove their listeners. unbind nulls the text fields, detaches the listeners
 * and clears target. Calling it twice throws IllegalStateException.
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rengwuxian.materialedittext.MaterialEditText;

public class LoginUser_ViewBinding<T extends LoginUser> implements Unbinder {
  protected T target;

  private View view2131689981;

  private View view2131689982;

  private View view2131689983;

  @UiThread
  public LoginUser_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.loginUsername = Utils.findRequiredViewAsType(source, R.id.loginUsername, "field 'loginUsername'", MaterialEditText.class);
    target.loginPW = Utils.findRequiredViewAsType(source, R.id.loginPW, "field 'loginPW'", MaterialEditText.class);
    // The description names only the method because no field is bound to this view. It appears in
    // the exception if the id is missing from the layout.
    view = Utils.findRequiredView(source, R.id.loginOK, "method 'loginOKClicked'");
    view2131689981 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loginOKClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.labelForgotPW, "method 'forgotPasswordClicked'");
    view2131689982 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.forgotPasswordClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.labelResendVerification, "method 'resendVerificationClicked'");
    view2131689983 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resendVerificationClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.loginUsername = null;
    target.loginPW = null;

    view2131689981.setOnClickListener(null);
    view2131689981 = null;
    view2131689982.setOnClickListener(null);
    view2131689982 = null;
    view2131689983.setOnClickListener(null);
    view2131689983 = null;

    this.target = null;
  }
}
