/*
 * Binds the event form's seven views into CreateBookGroupEventActivity's fields by id. It also
 * attaches a debounced listener that calls onViewClicked when the Done button is pressed. unbind
 * clears all seven fields and the listener, and may run only once.
 */
package zone.lofo.bookloud.Group;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import zone.lofo.bookloud.R;

public class CreateBookGroupEventActivity_ViewBinding<T extends CreateBookGroupEventActivity> implements Unbinder {
  protected T target;

  /**
   * Holds the Done button so unbind can detach its listener; the button itself is not stored on
   * the activity.
   */
  private View view2131689837;

  @UiThread
  public CreateBookGroupEventActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Required lookups fail immediately when a view is absent or of the wrong type, so the
    // activity never sees a null field after binding.
    target.eventName = Utils.findRequiredViewAsType(source, R.id.eventName, "field 'eventName'", EditText.class);
    target.eventLocation = Utils.findRequiredViewAsType(source, R.id.eventLocation, "field 'eventLocation'", EditText.class);
    target.eventFees = Utils.findRequiredViewAsType(source, R.id.eventFees, "field 'eventFees'", EditText.class);
    target.eventDescription = Utils.findRequiredViewAsType(source, R.id.eventDescription, "field 'eventDescription'", EditText.class);
    target.eventDatePicker = Utils.findRequiredViewAsType(source, R.id.eventDatePicker, "field 'eventDatePicker'", DatePicker.class);
    target.eventTimePicker = Utils.findRequiredViewAsType(source, R.id.eventTimePicker, "field 'eventTimePicker'", TimePicker.class);
    target.createEventLayout = Utils.findRequiredViewAsType(source, R.id.createEventLayout, "field 'createEventLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.buttonCreateEventDone, "method 'onViewClicked'");
    view2131689837 = view;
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
    // target is nulled at the end of the first call, so calling unbind twice throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.eventName = null;
    target.eventLocation = null;
    target.eventFees = null;
    target.eventDescription = null;
    target.eventDatePicker = null;
    target.eventTimePicker = null;
    target.createEventLayout = null;

    view2131689837.setOnClickListener(null);
    view2131689837 = null;

    this.target = null;
  }
}
