/*
 * Connects StorePublicProfileActivity's annotated fields and click methods to views inside a given
 * source view, and undoes that on unbind. The constructor finds each view by id, casts it to the
 * field's type and assigns it. Three views also get debounced click listeners that call
 * onProfileImageClicked, onbuttonAddFriendClicked and buttonAllListingsClicked. Those three views
 * are kept in fields so unbind can remove their listeners. unbind nulls every field it set and
 * then the target, so a second call throws.
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

public class StorePublicProfileActivity_ViewBinding<T extends StorePublicProfileActivity> implements Unbinder {
  /**
   * Set to null by unbind; a null value marks the bindings as already cleared.
   */
  protected T target;

  /**
   * Held only so unbind can detach the click listener from this view.
   */
  private View view2131690021;

  private View view2131690023;

  private View view2131690042;

  @UiThread
  public StorePublicProfileActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // A required lookup that fails with a message naming the field and method when the id is
    // absent from source.
    view = Utils.findRequiredView(source, R.id.profileImage, "field 'profileImage' and method 'onProfileImageClicked'");
    target.profileImage = Utils.castView(view, R.id.profileImage, "field 'profileImage'", CircleImageView.class);
    view2131690021 = view;
    // The debouncing listener drops clicks arriving in quick succession, so one burst of taps runs
    // the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProfileImageClicked();
      }
    });
    target.valueEmail = Utils.findRequiredViewAsType(source, R.id.valueEmail, "field 'valueEmail'", TextView.class);
    target.valuePhone = Utils.findRequiredViewAsType(source, R.id.valuePhone, "field 'valuePhone'", TextView.class);
    target.userDescription = Utils.findRequiredViewAsType(source, R.id.userDescription, "field 'userDescription'", TextView.class);
    target.valueStoreName = Utils.findRequiredViewAsType(source, R.id.valueStoreName, "field 'valueStoreName'", TextView.class);
    target.valueStoreAddress = Utils.findRequiredViewAsType(source, R.id.valueStoreAddress, "field 'valueStoreAddress'", TextView.class);
    target.valueNumBooks = Utils.findRequiredViewAsType(source, R.id.valueNumBooks, "field 'valueNumBooks'", TextView.class);
    target.checkkbox1 = Utils.findRequiredViewAsType(source, R.id.checkkbox1, "field 'checkkbox1'", ImageView.class);
    target.checkkbox2 = Utils.findRequiredViewAsType(source, R.id.checkkbox2, "field 'checkkbox2'", ImageView.class);
    target.checkkbox3 = Utils.findRequiredViewAsType(source, R.id.checkkbox3, "field 'checkkbox3'", ImageView.class);
    target.valueRemarks = Utils.findRequiredViewAsType(source, R.id.valueRemarks, "field 'valueRemarks'", TextView.class);
    target.rowRemarks = Utils.findRequiredViewAsType(source, R.id.rowRemarks, "field 'rowRemarks'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.buttonAddFriend, "field 'buttonAddFriend' and method 'onbuttonAddFriendClicked'");
    target.buttonAddFriend = Utils.castView(view, R.id.buttonAddFriend, "field 'buttonAddFriend'", ImageView.class);
    view2131690023 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onbuttonAddFriendClicked();
      }
    });
    // This view has no field on the activity, so only its listener is bound and kept for unbind.
    view = Utils.findRequiredView(source, R.id.buttonAllListings, "method 'buttonAllListingsClicked'");
    view2131690042 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonAllListingsClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against unbinding twice, since the fields and stored views below are already null
    // after the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.profileImage = null;
    target.valueEmail = null;
    target.valuePhone = null;
    target.userDescription = null;
    target.valueStoreName = null;
    target.valueStoreAddress = null;
    target.valueNumBooks = null;
    target.checkkbox1 = null;
    target.checkkbox2 = null;
    target.checkkbox3 = null;
    target.valueRemarks = null;
    target.rowRemarks = null;
    target.buttonAddFriend = null;

    // Listeners are removed before the references are dropped, so the views no longer call back
    // into the activity.
    view2131690021.setOnClickListener(null);
    view2131690021 = null;
    view2131690023.setOnClickListener(null);
    view2131690023 = null;
    view2131690042.setOnClickListener(null);
    view2131690042 = null;

    this.target = null;
  }
}
