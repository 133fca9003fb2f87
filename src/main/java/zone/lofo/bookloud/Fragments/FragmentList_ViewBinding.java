/*
 * Binds FragmentList's ViewPager and tab strip fields to views found by id in the inflated layout,
 * and clears them again when unbind is called once.
 */
package zone.lofo.bookloud.Fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.astuetz.PagerSlidingTabStrip;

import zone.lofo.bookloud.R;

public class FragmentList_ViewBinding<T extends FragmentList> implements Unbinder {
  protected T target;

  /**
   * Fails immediately, naming the field, if either id is missing from source or has a different
   * view type.
   */
  @UiThread
  public FragmentList_ViewBinding(T target, View source) {
    this.target = target;

    target.viewPager = Utils.findRequiredViewAsType(source, R.id.listPager, "field 'viewPager'", ViewPager.class);
    target.listTabs = Utils.findRequiredViewAsType(source, R.id.listTabs, "field 'listTabs'", PagerSlidingTabStrip.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.viewPager = null;
    target.listTabs = null;

    this.target = null;
  }
}
