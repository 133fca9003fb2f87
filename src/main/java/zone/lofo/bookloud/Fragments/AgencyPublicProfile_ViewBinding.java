/*
 * Connects an AgencyPublicProfile to the views inside a source view. The constructor looks up the
 * four display views by id and stores them in the target's fields, then routes clicks on the
 * listings button to the target's click method. unbind reverses all of this, and it can run only
 * once per binding object.
 */
package zone.lofo.bookloud.Fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import zone.lofo.bookloud.R;

public class AgencyPublicProfile_ViewBinding<T extends AgencyPublicProfile> implements Unbinder {
  protected T target;

  private View viewButtonAgencyAllListings;

  @UiThread
  public AgencyPublicProfile_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The quoted text names the field in the exception that is thrown when the id is absent from
    // the layout or the view has a different type.
    target.agencyImage = Utils.findRequiredViewAsType(source, R.id.agencyImage, "field 'agencyImage'", CircleImageView.class);
    target.valueRegion = Utils.findRequiredViewAsType(source, R.id.valueRegion, "field 'valueRegion'", TextView.class);
    target.valueDistrict = Utils.findRequiredViewAsType(source, R.id.valueDistrict, "field 'valueDistrict'", TextView.class);
    target.valueBranch = Utils.findRequiredViewAsType(source, R.id.valueBranch, "field 'valueBranch'", TextView.class);
    view = Utils.findRequiredView(source, R.id.buttonAgencyAllListings, "method 'buttonAgencyAllListingsClicked'");
    // The button is kept in a field so unbind can remove its listener later.
    viewButtonAgencyAllListings = view;
    // A debouncing listener drops further clicks that arrive in quick succession, so a double tap
    // starts only one search screen.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonAgencyAllListingsClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is set to null at the end of unbind, so a second call ends up here and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.agencyImage = null;
    target.valueRegion = null;
    target.valueDistrict = null;
    target.valueBranch = null;

    // Removing the listener releases the anonymous listener's reference to the target activity.
    viewButtonAgencyAllListings.setOnClickListener(null);
    viewButtonAgencyAllListings = null;

    this.target = null;
  }
}
