/*
 * Binds RegisterPhone's phone box (layout id registerEmail), passcode box, timer label and two
 * buttons. Clicks on the send and done buttons go to buttonSendCodeClicked and onViewClicked
 * through debouncing listeners. Each lookup fails if its view is missing from the layout. unbind
 * clears every field and listener and can run only once per binding.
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

import com.rengwuxian.materialedittext.MaterialEditText;

public class RegisterPhone_ViewBinding<T extends RegisterPhone> implements Unbinder {
  protected T target;

  /**
   * Send-code button view, kept so unbind can remove its listener.
   */
  private View view2131690131;

  /**
   * Done-code button view, kept for the same reason.
   */
  private View view2131690133;

  @UiThread
  public RegisterPhone_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.registerPhone = Utils.findRequiredViewAsType(source, R.id.registerEmail, "field 'registerPhone'", MaterialEditText.class);
    target.registerPhonePasscode = Utils.findRequiredViewAsType(source, R.id.registerPhonePasscode, "field 'registerPhonePasscode'", MaterialEditText.class);
    view = Utils.findRequiredView(source, R.id.buttonSendCode, "field 'buttonSendCode' and method 'buttonSendCodeClicked'");
    target.buttonSendCode = Utils.castView(view, R.id.buttonSendCode, "field 'buttonSendCode'", Button.class);
    view2131690131 = view;
    // The debouncing listener lets rapid repeat taps through only once, so a quick double tap does
    // not start two sends.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonSendCodeClicked();
      }
    });
    target.timerLabel = Utils.findRequiredViewAsType(source, R.id.timerLabel, "field 'timerLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.buttonDoneCode, "field 'buttonDoneCode' and method 'onViewClicked'");
    target.buttonDoneCode = Utils.castView(view, R.id.buttonDoneCode, "field 'buttonDoneCode'", Button.class);
    view2131690133 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target was set to null by the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.registerPhone = null;
    target.registerPhonePasscode = null;
    target.buttonSendCode = null;
    target.timerLabel = null;
    target.buttonDoneCode = null;

    view2131690131.setOnClickListener(null);
    view2131690131 = null;
    view2131690133.setOnClickListener(null);
    view2131690133 = null;

    this.target = null;
  }
}
