/*
 * Connects ListFragmentUploaded's fields to views found by id in the source view and sends clicks
 * on its three radio buttons to the fragment's onClick. The constructor looks up each view and
 * checks its type, failing when one is missing. For the radio buttons it also keeps the raw View,
 * so unbind can detach the listener later. unbind nulls every bound field, removes the three click
 * listeners and clears target, so it can run only once; a second call throws
 * IllegalStateException.
 */
package zone.lofo.bookloud.Fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import info.hoang8f.android.segmented.SegmentedGroup;

import zone.lofo.bookloud.MyRefreshLayout;
import zone.lofo.bookloud.R;

public class ListFragmentUploaded_ViewBinding<T extends ListFragmentUploaded> implements Unbinder {
  protected T target;

  /**
   * These raw views are kept only so unbind can remove their click listeners.
   */
  private View radioGridView;

  private View radioSmallImageView;

  private View radioListView;

  @UiThread
  public ListFragmentUploaded_ViewBinding(final T target, View source) {
    this.target = target;

    target.recylerViewList2 = Utils.findRequiredViewAsType(source, R.id.recylerViewList2, "field 'recylerViewList2'", RecyclerView.class);
    target.swipeContainerList2 = Utils.findRequiredViewAsType(source, R.id.swipe_containerList2, "field 'swipeContainerList2'", MyRefreshLayout.class);
    target.buttonFilter = Utils.findRequiredViewAsType(source, R.id.button_filter, "field 'buttonFilter'", FloatingActionButton.class);
    target.buttonRemove = Utils.findRequiredViewAsType(source, R.id.button_remove, "field 'buttonRemove'", FloatingActionButton.class);
    target.buttonFab = Utils.findRequiredViewAsType(source, R.id.buttonFab, "field 'buttonFab'", FloatingActionsMenu.class);
    View view;
    // One lookup serves both the field and the click handler, and the message names both uses in
    // case the view is missing.
    view = Utils.findRequiredView(source, R.id.radioGrid, "field 'radioGrid' and method 'onClick'");
    target.radioGrid = Utils.castView(view, R.id.radioGrid, "field 'radioGrid'", RadioButton.class);
    radioGridView = view;
    // ButterKnife's debouncing listener drops rapid repeat clicks instead of calling onClick for
    // each one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All three buttons call the same onClick, which tells them apart by the view passed in.
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.radioSmallImage, "field 'radioSmallImage' and method 'onClick'");
    target.radioSmallImage = Utils.castView(view, R.id.radioSmallImage, "field 'radioSmallImage'", RadioButton.class);
    radioSmallImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.radioList, "field 'radioList' and method 'onClick'");
    target.radioList = Utils.castView(view, R.id.radioList, "field 'radioList'", RadioButton.class);
    radioListView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.segmented2 = Utils.findRequiredViewAsType(source, R.id.segmented2, "field 'segmented2'", SegmentedGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.recylerViewList2 = null;
    target.swipeContainerList2 = null;
    target.buttonFilter = null;
    target.buttonRemove = null;
    target.buttonFab = null;
    target.radioGrid = null;
    target.radioSmallImage = null;
    target.radioList = null;
    target.segmented2 = null;

    // Removing the listeners drops their references to the target fragment, which the anonymous
    // classes captured.
    radioGridView.setOnClickListener(null);
    radioGridView = null;
    radioSmallImageView.setOnClickListener(null);
    radioSmallImageView = null;
    radioListView.setOnClickListener(null);
    radioListView = null;

    // With target cleared, a later unbind call hits the IllegalStateException check.
    this.target = null;
  }
}
