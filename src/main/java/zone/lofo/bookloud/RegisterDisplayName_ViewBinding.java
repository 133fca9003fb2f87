/*
 * Connects a RegisterDisplayName screen to its layout. The constructor finds the display-name text
 * field and the OK button in the given root view. It stores the field on the target and routes
 * button clicks to displayNameOKClicked. unbind undoes all of this.
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rengwuxian.materialedittext.MaterialEditText;

public class RegisterDisplayName_ViewBinding<T extends RegisterDisplayName> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can detach the click listener, since the target has no field for this
   * button.
   */
  private View buttonDisplayNameOKView;

  @UiThread
  public RegisterDisplayName_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.registerDisplayName = Utils.findRequiredViewAsType(source, R.id.registerDisplayName, "field 'registerDisplayName'", MaterialEditText.class);
    view = Utils.findRequiredView(source, R.id.buttonDisplayNameOK, "method 'displayNameOKClicked'");
    buttonDisplayNameOKView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.displayNameOKClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // The first unbind sets target to null, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.registerDisplayName = null;

    buttonDisplayNameOKView.setOnClickListener(null);
    buttonDisplayNameOKView = null;

    this.target = null;
  }
}
