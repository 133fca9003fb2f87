/*
 * Connects MeEditProfileActivity's bound fields and click handlers to the views under a given
 * root. The constructor looks up each view by ID, fails if a view is missing or of the wrong type,
 * and stores it on the target. It also attaches click listeners for the avatar, the location
 * button and the info icon. Those three views are kept so unbind can detach their listeners and
 * clear every reference.
 */
package zone.lofo.bookloud.Fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rengwuxian.materialedittext.MaterialEditText;

import de.hdodenhof.circleimageview.CircleImageView;

import info.hoang8f.android.segmented.SegmentedGroup;

import zone.lofo.bookloud.R;

public class MeEditProfileActivity_ViewBinding<T extends MeEditProfileActivity> implements Unbinder {
  /**
   * Set to null by unbind; a null target marks the bindings as already released.
   */
  protected T target;

  /**
   * Clickable views are kept only so unbind can remove their listeners.
   */
  private View view2131689998;

  private View view2131690009;

  private View view2131689703;

  @UiThread
  public MeEditProfileActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.ep_avatar, "field 'epAvatar' and method 'avatarClicked'");
    target.epAvatar = Utils.castView(view, R.id.ep_avatar, "field 'epAvatar'", CircleImageView.class);
    view2131689998 = view;
    // The debouncing listener filters out rapid repeat clicks, so a quick double tap opens the
    // picker once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.avatarClicked();
      }
    });
    target.epDisplayName = Utils.findRequiredViewAsType(source, R.id.ep_displayName, "field 'epDisplayName'", MaterialEditText.class);
    target.epActualName = Utils.findRequiredViewAsType(source, R.id.ep_actualName, "field 'epActualName'", MaterialEditText.class);
    target.epPhone = Utils.findRequiredViewAsType(source, R.id.ep_phone, "field 'epPhone'", MaterialEditText.class);
    target.epEmail = Utils.findRequiredViewAsType(source, R.id.ep_email, "field 'epEmail'", MaterialEditText.class);
    target.epCountry = Utils.findRequiredViewAsType(source, R.id.ep_country, "field 'epCountry'", MaterialEditText.class);
    target.epCity = Utils.findRequiredViewAsType(source, R.id.ep_city, "field 'epCity'", MaterialEditText.class);
    target.locationLabel = Utils.findRequiredViewAsType(source, R.id.locationLabel, "field 'locationLabel'", TextView.class);
    target.epUserDescription = Utils.findRequiredViewAsType(source, R.id.ep_userDescription, "field 'epUserDescription'", MaterialEditText.class);
    target.segmentedGender = Utils.findRequiredViewAsType(source, R.id.segmentedGender, "field 'segmentedGender'", SegmentedGroup.class);
    target.segmentedIntent = Utils.findRequiredViewAsType(source, R.id.segmentedIntent, "field 'segmentedIntent'", SegmentedGroup.class);
    view = Utils.findRequiredView(source, R.id.selectLocationButton, "method 'onChangeLocationClicked'");
    view2131690009 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangeLocationClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.infoIcon, "method 'onInfoIconClicked'");
    view2131689703 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onInfoIconClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call throws, because the first call set the target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.epAvatar = null;
    target.epDisplayName = null;
    target.epActualName = null;
    target.epPhone = null;
    target.epEmail = null;
    target.epCountry = null;
    target.epCity = null;
    target.locationLabel = null;
    target.epUserDescription = null;
    target.segmentedGender = null;
    target.segmentedIntent = null;

    // Each stored view has its listener removed before the reference to it is dropped.
    view2131689998.setOnClickListener(null);
    view2131689998 = null;
    view2131690009.setOnClickListener(null);
    view2131690009 = null;
    view2131689703.setOnClickListener(null);
    view2131689703 = null;

    this.target = null;
  }
}
