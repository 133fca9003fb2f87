/*
 * Binds a GroupEventPageActivity to its layout. The constructor finds the event text views, the
 * two attendance buttons, the member RecyclerView and the page layout in the source view, and
 * assigns them to the target's fields. Each of the three buttons gets a debouncing listener that
 * forwards the clicked view to onViewClicked, where the view id selects the action. unbind nulls
 * every field and detaches the listeners; it can run once and throws IllegalStateException if
 * called again.
 */
package zone.lofo.bookloud.Group;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import zone.lofo.bookloud.R;

public class GroupEventPageActivity_ViewBinding<T extends GroupEventPageActivity> implements Unbinder {
  protected T target;

  /**
   * Clicked views are kept so unbind can remove their listeners.
   */
  private View view2131689930;
  private View view2131689931;
  private View view2131689932;

  @UiThread
  public GroupEventPageActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.eventName = Utils.findRequiredViewAsType(source, R.id.eventName, "field 'eventName'", TextView.class);
    target.eventFees = Utils.findRequiredViewAsType(source, R.id.eventFees, "field 'eventFees'", TextView.class);
    target.eventLocation = Utils.findRequiredViewAsType(source, R.id.eventLocation, "field 'eventLocation'", TextView.class);
    target.eventTime = Utils.findRequiredViewAsType(source, R.id.eventTime, "field 'eventTime'", TextView.class);
    target.eventDescription = Utils.findRequiredViewAsType(source, R.id.eventDescription, "field 'eventDescription'", TextView.class);
    // One lookup serves both the field cast and the listener; the description text names what was
    // missing if the view is not found.
    view = Utils.findRequiredView(source, R.id.buttonEventComing, "field 'buttonEventComing' and method 'onViewClicked'");
    target.buttonEventComing = Utils.castView(view, R.id.buttonEventComing, "field 'buttonEventComing'", Button.class);
    view2131689930 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Passing the view lets onViewClicked switch on its id.
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonEventNotComing, "field 'buttonEventNotComing' and method 'onViewClicked'");
    target.buttonEventNotComing = Utils.castView(view, R.id.buttonEventNotComing, "field 'buttonEventNotComing'", Button.class);
    view2131689931 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.memberRecylerView = Utils.findRequiredViewAsType(source, R.id.memberRecylerView, "field 'memberRecylerView'", RecyclerView.class);
    target.eventPageLayout = Utils.findRequiredViewAsType(source, R.id.eventPageLayout, "field 'eventPageLayout'", LinearLayout.class);
    // The share button gets a listener but no field on the activity.
    view = Utils.findRequiredView(source, R.id.buttonShareEvent, "method 'onViewClicked'");
    view2131689932 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.eventName = null;
    target.eventFees = null;
    target.eventLocation = null;
    target.eventTime = null;
    target.eventDescription = null;
    target.buttonEventComing = null;
    target.buttonEventNotComing = null;
    target.memberRecylerView = null;
    target.eventPageLayout = null;

    view2131689930.setOnClickListener(null);
    view2131689930 = null;
    view2131689931.setOnClickListener(null);
    view2131689931 = null;
    view2131689932.setOnClickListener(null);
    view2131689932 = null;

    // Clearing target marks the bindings as released, so a later unbind throws.
    this.target = null;
  }
}
