/*
 * Connects the activity's input and scroll fields to layout views and sends taps on the send
 * button to its onViewClicked; unbind undoes both.
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ReportBugsActivity_ViewBinding<T extends ReportBugsActivity> implements Unbinder {
  protected T target;

  /**
   * Held so that unbind can remove the click listener from the button.
   */
  private View view2131690143;

  @UiThread
  public ReportBugsActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is absent or the view has another type, and the quoted text
    // names the member in that error.
    target.inputedBug = Utils.findRequiredViewAsType(source, R.id.inputedBug, "field 'inputedBug'", EditText.class);
    target.scrollViewgug = Utils.findRequiredViewAsType(source, R.id.scrollViewgug, "field 'scrollViewgug'", ScrollView.class);
    view = Utils.findRequiredView(source, R.id.buttonSendBug, "method 'onViewClicked'");
    view2131690143 = view;
    // The debouncing listener filters rapid repeated clicks before calling doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Bindings can be cleared only once: the target is nulled at the end, so a second call throws
    // here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.inputedBug = null;
    target.scrollViewgug = null;

    view2131690143.setOnClickListener(null);
    view2131690143 = null;

    this.target = null;
  }
}
