/*
 * Binds MePublicProfile's layout to its fields and click handlers. The constructor looks up each
 * required view in the source view by id, casts it to the declared widget type and stores it on
 * the target. It also attaches a debounced click listener to four of those views, each calling the
 * matching target method. The four clickable views are kept here as well, so unbind can detach
 * their listeners. unbind undoes the constructor by clearing the target's fields, the listeners
 * and the kept views, and it can run only once per binding.
 */
package zone.lofo.bookloud.Fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.like.LikeButton;

import de.hdodenhof.circleimageview.CircleImageView;

import zone.lofo.bookloud.R;

public class MePublicProfile_ViewBinding<T extends MePublicProfile> implements Unbinder {
  /**
   * The object whose fields are filled in; it is set to null at the end of unbind, and that null
   * is what marks the binding as already cleared.
   */
  protected T target;

  /**
   * These four views are held apart from the target's fields because infoIcon has no field on the
   * target, so without them unbind could not reach the views to remove their click listeners.
   */
  private View profileImageView;
  private View buttonAllListingsView;
  private View buttonAddFriendView;
  private View infoIconView;

  @UiThread
  public MePublicProfile_ViewBinding(T target, View source) {
    this.target = target;

    // A single temporary is reused for each clickable view, so one lookup feeds both the cast
    // stored on the target and the listener attached below.
    View view;
    // findRequiredView throws if the id is missing from the source view, and castView throws if
    // the view is not a CircleImageView; the description strings name the field and method in
    // those error messages.
    target.profileImage = Utils.castView(view = Utils.findRequiredView(
        source, R.id.profileImage, "field 'profileImage' and method 'onProfileImageClicked'"), R.id.profileImage, "field 'profileImage'", CircleImageView.class);
    profileImageView = view;
    // DebouncingOnClickListener drops further clicks until the current one has been handled, so a
    // rapid double tap calls onProfileImageClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProfileImageClicked();
      }
    });
    target.valueEmail = Utils.findRequiredViewAsType(source, R.id.valueEmail, "field 'valueEmail'", TextView.class);
    target.valuePhone = Utils.findRequiredViewAsType(source, R.id.valuePhone, "field 'valuePhone'", TextView.class);
    target.valueAddress = Utils.findRequiredViewAsType(source, R.id.valueAddress, "field 'valueAddress'", TextView.class);
    target.buttonAllListings = Utils.castView(view = Utils.findRequiredView(
        source, R.id.buttonAllListings, "field 'buttonAllListings' and method 'buttonAllListingsClicked'"), R.id.buttonAllListings, "field 'buttonAllListings'", Button.class);
    buttonAllListingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonAllListingsClicked();
      }
    });
    target.valuePerson = Utils.findRequiredViewAsType(source, R.id.valuePerson, "field 'valuePerson'", TextView.class);
    target.valuePoints = Utils.findRequiredViewAsType(source, R.id.valuePoints, "field 'valuePoints'", TextView.class);
    target.valueJoined = Utils.findRequiredViewAsType(source, R.id.valueJoined, "field 'valueJoined'", TextView.class);
    target.numLikes = Utils.findRequiredViewAsType(source, R.id.numLikes, "field 'numLikes'", TextView.class);
    target.numDislikes = Utils.findRequiredViewAsType(source, R.id.numDislikes, "field 'numDislikes'", TextView.class);
    target.buttonLike = Utils.findRequiredViewAsType(source, R.id.buttonLike, "field 'buttonLike'", LikeButton.class);
    target.buttonDislike = Utils.findRequiredViewAsType(source, R.id.buttonDislike, "field 'buttonDislike'", LikeButton.class);
    target.headerReview = Utils.findRequiredViewAsType(source, R.id.headerReview, "field 'headerReview'", TextView.class);
    target.userDescription = Utils.findRequiredViewAsType(source, R.id.userDescription, "field 'userDescription'", TextView.class);
    target.intentIcon = Utils.findRequiredViewAsType(source, R.id.intentIcon, "field 'intentIcon'", TextView.class);
    target.valueCity = Utils.findRequiredViewAsType(source, R.id.valueCity, "field 'valueCity'", TextView.class);
    target.valueIntent = Utils.findRequiredViewAsType(source, R.id.valueIntent, "field 'valueIntent'", TextView.class);
    target.buttonAddFriend = Utils.castView(view = Utils.findRequiredView(
        source, R.id.buttonAddFriend, "field 'buttonAddFriend' and method 'onbuttonAddFriendClicked'"), R.id.buttonAddFriend, "field 'buttonAddFriend'", ImageView.class);
    buttonAddFriendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onbuttonAddFriendClicked();
      }
    });
    // infoIcon is looked up only for its click handler; nothing on the target stores it, which is
    // why infoIconView is the only reference unbind has.
    view = Utils.findRequiredView(source, R.id.infoIcon, "method 'onInfoIconClicked'");
    infoIconView = view;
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
    // A second call to unbind fails here, because the first call left target null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.profileImage = null;
    target.valueEmail = null;
    target.valuePhone = null;
    target.valueAddress = null;
    target.buttonAllListings = null;
    target.valuePerson = null;
    target.valuePoints = null;
    target.valueJoined = null;
    target.numLikes = null;
    target.numDislikes = null;
    target.buttonLike = null;
    target.buttonDislike = null;
    target.headerReview = null;
    target.userDescription = null;
    target.intentIcon = null;
    target.valueCity = null;
    target.valueIntent = null;
    target.buttonAddFriend = null;

    // Removing the listeners stops the views from holding anonymous classes that reference the
    // target after unbinding.
    profileImageView.setOnClickListener(null);
    profileImageView = null;
    buttonAllListingsView.setOnClickListener(null);
    buttonAllListingsView = null;
    buttonAddFriendView.setOnClickListener(null);
    buttonAddFriendView = null;
    infoIconView.setOnClickListener(null);
    infoIconView = null;

    // Cleared last, so the check above only passes while every field is still bound.
    this.target = null;
  }
}
