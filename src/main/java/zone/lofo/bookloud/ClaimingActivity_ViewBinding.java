/*
 * Binds the account ID label and QR image of ClaimingActivity by id and clears them in unbind,
 * which throws if called again after the target was cleared.
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ClaimingActivity_ViewBinding<T extends ClaimingActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ClaimingActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws when the layout lacks the id or holds a different widget type there.
    target.claimingAccountID = Utils.findRequiredViewAsType(source, R.id.claimingAccountID, "field 'claimingAccountID'", TextView.class);
    target.claimingQrCode = Utils.findRequiredViewAsType(source, R.id.claimingQrCode, "field 'claimingQrCode'", ImageView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.claimingAccountID = null;
    target.claimingQrCode = null;

    this.target = null;
  }
}
