/*
 * Connects a LoginAnonymous instance to its inflated layout. The constructor looks up five
 * required views in source and stores them in the activity's fields. It also installs click
 * listeners on the three buttons that call the matching click methods. Those three views are kept
 * here as well, so that unbind can detach their listeners. unbind clears the activity's view
 * fields, removes the listeners and drops the target. A second call throws IllegalStateException
 * because target is already null.
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.relex.circleindicator.CircleIndicator;

public class LoginAnonymous_ViewBinding<T extends LoginAnonymous> implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind; a null value marks the bindings as already
   * cleared.
   */
  protected T target;

  /**
   * Register button, held only so unbind can remove its click listener; the next two fields do the
   * same for Login and Cancel.
   */
  private View view2131689973;

  private View view2131689974;

  private View view2131689975;

  @UiThread
  public LoginAnonymous_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // A missing id throws here, and the quoted text names the field and method in the error.
    view = Utils.findRequiredView(source, R.id.buttonRegister, "field 'buttonRegister' and method 'buttonRegisterClicked'");
    target.buttonRegister = Utils.castView(view, R.id.buttonRegister, "field 'buttonRegister'", Button.class);
    view2131689973 = view;
    // DebouncingOnClickListener ignores clicks that follow one another too closely, so a double
    // tap does not start the target activity twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonRegisterClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonLogin, "field 'buttonLogin' and method 'buttonLoginClicked'");
    target.buttonLogin = Utils.castView(view, R.id.buttonLogin, "field 'buttonLogin'", Button.class);
    view2131689974 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonLoginClicked();
      }
    });
    target.introIndicator = Utils.findRequiredViewAsType(source, R.id.introIndicator, "field 'introIndicator'", CircleIndicator.class);
    target.titleViewPager = Utils.findRequiredViewAsType(source, R.id.titleViewPager, "field 'titleViewPager'", ViewPager.class);
    view = Utils.findRequiredView(source, R.id.buttonCancel, "field 'buttonCancel' and method 'buttonCancelClicked'");
    target.buttonCancel = Utils.castView(view, R.id.buttonCancel, "field 'buttonCancel'", Button.class);
    view2131689975 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonCancelClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.buttonRegister = null;
    target.buttonLogin = null;
    target.introIndicator = null;
    target.titleViewPager = null;
    target.buttonCancel = null;

    view2131689973.setOnClickListener(null);
    view2131689973 = null;
    view2131689974.setOnClickListener(null);
    view2131689974 = null;
    view2131689975.setOnClickListener(null);
    view2131689975 = null;

    this.target = null;
  }
}
