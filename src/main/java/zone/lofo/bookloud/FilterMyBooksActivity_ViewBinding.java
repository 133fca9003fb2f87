/*
 * Connects FilterMyBooksActivity to its layout. The constructor looks up the five input views into
 * the activity's fields and wires the buttonApply click to onViewClicked, and unbind releases all
 * of them. Views are fetched with findRequiredViewAsType, which fails when an id is missing or has
 * the wrong type. Clicks pass through a debouncing listener that drops rapid repeats.
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.hoang8f.android.segmented.SegmentedGroup;

public class FilterMyBooksActivity_ViewBinding<T extends FilterMyBooksActivity> implements Unbinder {
  protected T target;

  /**
   * Kept so that unbind can detach the click listener from the apply button.
   */
  private View view2131689883;

  @UiThread
  public FilterMyBooksActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.notePrivate = Utils.findRequiredViewAsType(source, R.id.notePrivate, "field 'notePrivate'", EditText.class);
    target.bookTitle = Utils.findRequiredViewAsType(source, R.id.bookTitle, "field 'bookTitle'", EditText.class);
    target.segmentedStatus = Utils.findRequiredViewAsType(source, R.id.segmentedStatus, "field 'segmentedStatus'", SegmentedGroup.class);
    target.segmentedReading = Utils.findRequiredViewAsType(source, R.id.segmentedReading, "field 'segmentedReading'", SegmentedGroup.class);
    target.segmentedLentOut = Utils.findRequiredViewAsType(source, R.id.segmentedLentOut, "field 'segmentedLentOut'", SegmentedGroup.class);
    view = Utils.findRequiredView(source, R.id.buttonApply, "method 'onViewClicked'");
    view2131689883 = view;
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
    // A second unbind throws, because the first one clears the target at its end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.notePrivate = null;
    target.bookTitle = null;
    target.segmentedStatus = null;
    target.segmentedReading = null;
    target.segmentedLentOut = null;

    // Removing the listener cuts the link from the button back to the activity.
    view2131689883.setOnClickListener(null);
    view2131689883 = null;

    this.target = null;
  }
}
