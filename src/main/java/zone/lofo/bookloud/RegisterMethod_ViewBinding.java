/*
 * Connects a RegisterMethod activity to its layout. For each of the two buttons, the constructor
 * finds the view, casts it to Button for the target's field, keeps the plain view and attaches a
 * debouncing click listener that calls the matching handler. unbind nulls the target's fields,
 * removes both listeners and marks the binding as cleared.
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class RegisterMethod_ViewBinding<T extends RegisterMethod> implements Unbinder {
  protected T target;

  private View buttonPhoneView;

  private View buttonEmailView;

  @UiThread
  public RegisterMethod_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // One lookup serves both the field and the click handler, so the description names both for
    // the error raised if the view is missing.
    view = Utils.findRequiredView(source, R.id.buttonPhone, "field 'buttonPhone' and method 'buttonPhoneClicked'");
    // castView fails if the view under this id is not a Button.
    target.buttonPhone = Utils.castView(view, R.id.buttonPhone, "field 'buttonPhone'", Button.class);
    buttonPhoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonPhoneClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonEmail, "field 'buttonEmail' and method 'buttonEmailClicked'");
    target.buttonEmail = Utils.castView(view, R.id.buttonEmail, "field 'buttonEmail'", Button.class);
    buttonEmailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonEmailClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is null after the first unbind, so a repeated call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.buttonPhone = null;
    target.buttonEmail = null;

    buttonPhoneView.setOnClickListener(null);
    buttonPhoneView = null;
    buttonEmailView.setOnClickListener(null);
    buttonEmailView = null;

    this.target = null;
  }
}
