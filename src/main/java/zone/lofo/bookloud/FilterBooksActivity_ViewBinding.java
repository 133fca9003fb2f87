/*
 * Connects FilterBooksActivity's annotated fields and click handler to its layout. The constructor
 * looks up each view by id in the given root, casts it to the field's type, and stores it on the
 * target. It also routes apply-button clicks to onViewClicked. unbind reverses all of this and may
 * run only once.
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.hoang8f.android.segmented.SegmentedGroup;

public class FilterBooksActivity_ViewBinding<T extends FilterBooksActivity> implements Unbinder {
  protected T target;

  /**
   * Keeps the apply button so unbind can detach its click listener.
   */
  private View view2131689883;

  @UiThread
  public FilterBooksActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is absent or the view has another type. The text
    // argument names the field in that error.
    target.isbn = Utils.findRequiredViewAsType(source, R.id.isbn, "field 'isbn'", EditText.class);
    target.author = Utils.findRequiredViewAsType(source, R.id.author, "field 'author'", EditText.class);
    target.keywords = Utils.findRequiredViewAsType(source, R.id.keywords, "field 'keywords'", EditText.class);
    target.segmentedStatus = Utils.findRequiredViewAsType(source, R.id.segmentedStatus, "field 'segmentedStatus'", SegmentedGroup.class);
    target.segmentedLocation = Utils.findRequiredViewAsType(source, R.id.segmentedLocation, "field 'segmentedLocation'", SegmentedGroup.class);
    target.segmentedFilterType = Utils.findRequiredViewAsType(source, R.id.segmentedFilterType, "field 'segmentedFilterType'", SegmentedGroup.class);
    target.filterBookLayout = Utils.findRequiredViewAsType(source, R.id.filterBookLayout, "field 'filterBookLayout'", LinearLayout.class);
    target.bookloudID = Utils.findRequiredViewAsType(source, R.id.bookloudID, "field 'bookloudID'", EditText.class);
    target.displayName = Utils.findRequiredViewAsType(source, R.id.displayName, "field 'displayName'", EditText.class);
    target.filterUserLayout = Utils.findRequiredViewAsType(source, R.id.filterUserLayout, "field 'filterUserLayout'", LinearLayout.class);
    target.toolbarFilter = Utils.findRequiredViewAsType(source, R.id.toolbarFilter, "field 'toolbarFilter'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.buttonApply, "method 'onViewClicked'");
    view2131689883 = view;
    // A debouncing listener is used so rapid repeated clicks do not each reach onViewClicked.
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
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.isbn = null;
    target.author = null;
    target.keywords = null;
    target.segmentedStatus = null;
    target.segmentedLocation = null;
    target.segmentedFilterType = null;
    target.filterBookLayout = null;
    target.bookloudID = null;
    target.displayName = null;
    target.filterUserLayout = null;
    target.toolbarFilter = null;

    // Removing the listener drops the button's reference to the target.
    view2131689883.setOnClickListener(null);
    view2131689883 = null;

    this.target = null;
  }
}
