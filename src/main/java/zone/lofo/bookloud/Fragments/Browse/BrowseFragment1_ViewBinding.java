/*
 * Connects BrowseFragment1's layout views to its bound fields and click handlers, and undoes that
 * in unbind. The constructor looks up each required view in source, casts it to the field's type
 * and stores it on target. The three radio buttons send clicks to onClick and the filter image to
 * onFilterButtonClicked. The views that carry listeners are also kept here so unbind can remove
 * them.
 */
package zone.lofo.bookloud.Fragments.Browse;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.hoang8f.android.segmented.SegmentedGroup;

import zone.lofo.bookloud.MyRefreshLayout;
import zone.lofo.bookloud.R;

public class BrowseFragment1_ViewBinding<T extends BrowseFragment1> implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; a second unbind finds it null and throws.
   */
  protected T target;

  /**
   * Holds the radioGrid view so unbind can remove its click listener; the next three fields do the
   * same for radioList, radioSmallImage and the filter button.
   */
  private View view2131689779;

  private View view2131689781;

  private View view2131689780;

  private View view2131689784;

  @UiThread
  public BrowseFragment1_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Fails, using the given description in its message, if the view is absent or is not of the
    // requested type.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recylerView, "field 'mRecyclerView'", RecyclerView.class);
    target.swipeContainer = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'swipeContainer'", MyRefreshLayout.class);
    view = Utils.findRequiredView(source, R.id.radioGrid, "field 'radioGrid' and method 'onClick'");
    target.radioGrid = Utils.castView(view, R.id.radioGrid, "field 'radioGrid'", RadioButton.class);
    view2131689779 = view;
    // The debouncing listener ignores further clicks until the main thread re-enables it, so a
    // quick double tap calls onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.radioList, "field 'radioList' and method 'onClick'");
    target.radioList = Utils.castView(view, R.id.radioList, "field 'radioList'", RadioButton.class);
    view2131689781 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.segmented2 = Utils.findRequiredViewAsType(source, R.id.segmented2, "field 'segmented2'", SegmentedGroup.class);
    view = Utils.findRequiredView(source, R.id.radioSmallImage, "field 'radioSmallImage' and method 'onClick'");
    target.radioSmallImage = Utils.castView(view, R.id.radioSmallImage, "field 'radioSmallImage'", RadioButton.class);
    view2131689780 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_filter, "field 'buttonFilter' and method 'onFilterButtonClicked'");
    target.buttonFilter = Utils.castView(view, R.id.button_filter, "field 'buttonFilter'", ImageView.class);
    view2131689784 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFilterButtonClicked();
      }
    });
  }

  /**
   * Nulls every bound field and detaches the four click listeners, so the fragment's view fields
   * are null afterwards.
   */
  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRecyclerView = null;
    target.swipeContainer = null;
    target.radioGrid = null;
    target.radioList = null;
    target.segmented2 = null;
    target.radioSmallImage = null;
    target.buttonFilter = null;

    view2131689779.setOnClickListener(null);
    view2131689779 = null;
    view2131689781.setOnClickListener(null);
    view2131689781 = null;
    view2131689780.setOnClickListener(null);
    view2131689780 = null;
    view2131689784.setOnClickListener(null);
    view2131689784 = null;

    // Clearing target is what makes a repeated unbind throw instead of running twice.
    this.target = null;
  }
}
