/*
 * Binds a FragmentChat's three message lists, three header labels and a refresh button to views
 * found by id in an inflated layout. The constructor assigns the fields and hooks a debounced
 * click on the refresh button to onRefreshButtonClicked; unbind clears the fields and the listener
 * and must be called only once.
 */
package zone.lofo.bookloud.Fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import zone.lofo.bookloud.R;

public class FragmentChat_ViewBinding<T extends FragmentChat> implements Unbinder {
  protected T target;

  /**
   * The refresh button has no field on the fragment, so this reference is what lets unbind remove
   * its listener.
   */
  private View refreshButtonView;

  @UiThread
  public FragmentChat_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.messageListUser = Utils.findRequiredViewAsType(source, R.id.messageListUser, "field 'messageListUser'", ListView.class);
    target.messageListBookloud = Utils.findRequiredViewAsType(source, R.id.messageListBookloud, "field 'messageListBookloud'", ListView.class);
    target.messageListGroup = Utils.findRequiredViewAsType(source, R.id.messageListGroup, "field 'messageListGroup'", ListView.class);
    target.header1 = Utils.findRequiredViewAsType(source, R.id.header1, "field 'header1'", TextView.class);
    target.header2 = Utils.findRequiredViewAsType(source, R.id.header2, "field 'header2'", TextView.class);
    target.header3 = Utils.findRequiredViewAsType(source, R.id.header3, "field 'header3'", TextView.class);
    // Still required: a layout lacking refreshButton makes binding fail here with an exception
    // naming onRefreshButtonClicked.
    view = Utils.findRequiredView(source, R.id.refreshButton, "method 'onRefreshButtonClicked'");
    refreshButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRefreshButtonClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran, so repeated calls fail instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.messageListUser = null;
    target.messageListBookloud = null;
    target.messageListGroup = null;
    target.header1 = null;
    target.header2 = null;
    target.header3 = null;

    // Removing the listener stops the button from holding the fragment through the anonymous
    // listener it captured.
    refreshButtonView.setOnClickListener(null);
    refreshButtonView = null;

    this.target = null;
  }
}
