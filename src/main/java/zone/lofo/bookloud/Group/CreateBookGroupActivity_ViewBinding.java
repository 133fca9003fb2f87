/*
 * Connects CreateBookGroupActivity to its layout. The constructor looks up each view by id, stores
 * it in the activity's fields, and wires debounced click listeners on the image and the Done
 * button to onGroupImageClicked and onViewClicked. unbind undoes this once, clearing the fields
 * and listeners so the views can be dropped.
 */
package zone.lofo.bookloud.Group;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import zone.lofo.bookloud.R;

public class CreateBookGroupActivity_ViewBinding<T extends CreateBookGroupActivity> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can remove the click listener from the image view.
   */
  private View view2131689849;

  /**
   * Holds the Done button for the same reason; the button is not stored on the activity.
   */
  private View view2131689850;

  @UiThread
  public CreateBookGroupActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails right away if the layout lacks the id or the view has another
    // type, rather than leaving a null field.
    target.groupName = Utils.findRequiredViewAsType(source, R.id.groupName, "field 'groupName'", EditText.class);
    target.groupDescription = Utils.findRequiredViewAsType(source, R.id.groupDescription, "field 'groupDescription'", EditText.class);
    target.groupLocation = Utils.findRequiredViewAsType(source, R.id.groupLocation, "field 'groupLocation'", EditText.class);
    view = Utils.findRequiredView(source, R.id.groupImage, "field 'groupImage' and method 'onGroupImageClicked'");
    target.groupImage = Utils.castView(view, R.id.groupImage, "field 'groupImage'", ImageView.class);
    view2131689849 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGroupImageClicked();
      }
    });
    target.createBookLayout = Utils.findRequiredViewAsType(source, R.id.createBookLayout, "field 'createBookLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.buttonCreateGroupDone, "method 'onViewClicked'");
    view2131689850 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // target is cleared at the end of the first call, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.groupName = null;
    target.groupDescription = null;
    target.groupLocation = null;
    target.groupImage = null;
    target.createBookLayout = null;

    view2131689849.setOnClickListener(null);
    view2131689849 = null;
    view2131689850.setOnClickListener(null);
    view2131689850 = null;

    this.target = null;
  }
}
