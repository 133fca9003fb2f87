/*
 * Fills the activity's bound view fields from an inflated layout, connects the avatar tap to
 * avatarClicked, and clears everything again in unbind. Every lookup is required, so a missing
 * view or a view of the wrong type fails during construction, with an error naming the quoted
 * field. The avatar view is kept so its click listener can be removed when unbinding.
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rengwuxian.materialedittext.MaterialEditText;

import de.hdodenhof.circleimageview.CircleImageView;

public class StoreEditProfileActivity_ViewBinding<T extends StoreEditProfileActivity> implements Unbinder {
  /**
   * Nulled by unbind, so calling unbind a second time throws IllegalStateException.
   */
  protected T target;

  /**
   * Held only so that unbind can detach the avatar click listener.
   */
  private View avatarView;

  @UiThread
  public StoreEditProfileActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.ep_avatar, "field 'epAvatar' and method 'avatarClicked'");
    target.epAvatar = Utils.castView(view, R.id.ep_avatar, "field 'epAvatar'", CircleImageView.class);
    avatarView = view;
    // The debouncing listener ignores a tap that arrives while an earlier one is still being
    // dispatched, so a quick double tap opens a single picker.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.avatarClicked();
      }
    });
    target.epPhone = Utils.findRequiredViewAsType(source, R.id.ep_phone, "field 'epPhone'", MaterialEditText.class);
    target.epEmail = Utils.findRequiredViewAsType(source, R.id.ep_email, "field 'epEmail'", MaterialEditText.class);
    target.epCountry = Utils.findRequiredViewAsType(source, R.id.ep_country, "field 'epCountry'", MaterialEditText.class);
    target.epUserDescription = Utils.findRequiredViewAsType(source, R.id.ep_userDescription, "field 'epUserDescription'", MaterialEditText.class);
    target.storeDisplayName = Utils.findRequiredViewAsType(source, R.id.storeDisplayName, "field 'storeDisplayName'", MaterialEditText.class);
    target.storeAddress = Utils.findRequiredViewAsType(source, R.id.storeAddress, "field 'storeAddress'", MaterialEditText.class);
    target.checkBox1 = Utils.findRequiredViewAsType(source, R.id.checkBox1, "field 'checkBox1'", CheckBox.class);
    target.checkBox2 = Utils.findRequiredViewAsType(source, R.id.checkBox2, "field 'checkBox2'", CheckBox.class);
    target.checkBox3 = Utils.findRequiredViewAsType(source, R.id.checkBox3, "field 'checkBox3'", CheckBox.class);
    target.remarks = Utils.findRequiredViewAsType(source, R.id.remarks, "field 'remarks'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Every bound field is nulled so the activity no longer refers to views of a layout that was
    // torn down.
    target.epAvatar = null;
    target.epPhone = null;
    target.epEmail = null;
    target.epCountry = null;
    target.epUserDescription = null;
    target.storeDisplayName = null;
    target.storeAddress = null;
    target.checkBox1 = null;
    target.checkBox2 = null;
    target.checkBox3 = null;
    target.remarks = null;

    // Removing the listener drops the view's reference to the anonymous listener, which holds the
    // target.
    avatarView.setOnClickListener(null);
    avatarView = null;

    this.target = null;
  }
}
