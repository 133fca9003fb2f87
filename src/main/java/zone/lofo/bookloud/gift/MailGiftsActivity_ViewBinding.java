/*
 * Connects MailGiftsActivity's fields and its send button to the views found under a source view,
 * and later undoes that connection. The constructor looks up each view by id and assigns it to the
 * matching field, then routes button clicks to the activity's onClick. unbind clears those fields
 * and the listener, and a binding can be unbound only once.
 */
package zone.lofo.bookloud.gift;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rengwuxian.materialedittext.MaterialEditText;

import zone.lofo.bookloud.R;

public class MailGiftsActivity_ViewBinding<T extends MailGiftsActivity> implements Unbinder {
  protected T target;

  /**
   * Kept so unbind can remove the click listener from the button.
   */
  private View viewButtonMailMeGifts;

  @UiThread
  public MailGiftsActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails with an error that names the field if the id is missing or the
    // view has the wrong type.
    target.mailingAddress = Utils.findRequiredViewAsType(source, R.id.mailingAddress, "field 'mailingAddress'", MaterialEditText.class);
    target.giftBankaccount = Utils.findRequiredViewAsType(source, R.id.gift_bankaccount, "field 'giftBankaccount'", MaterialEditText.class);
    target.giftBankcode = Utils.findRequiredViewAsType(source, R.id.gift_bankcode, "field 'giftBankcode'", MaterialEditText.class);
    target.giftBankaccountno = Utils.findRequiredViewAsType(source, R.id.gift_bankaccountno, "field 'giftBankaccountno'", MaterialEditText.class);
    target.notifyEmail = Utils.findRequiredViewAsType(source, R.id.notifyEmail, "field 'notifyEmail'", MaterialEditText.class);
    view = Utils.findRequiredView(source, R.id.buttonMailMeGifts, "method 'onClick'");
    viewButtonMailMeGifts = view;
    // DebouncingOnClickListener filters rapid repeat clicks, so one quick double tap does not run
    // onClick twice.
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
    // Calling unbind a second time throws, because target was set to null by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mailingAddress = null;
    target.giftBankaccount = null;
    target.giftBankcode = null;
    target.giftBankaccountno = null;
    target.notifyEmail = null;

    viewButtonMailMeGifts.setOnClickListener(null);
    viewButtonMailMeGifts = null;

    this.target = null;
  }
}
