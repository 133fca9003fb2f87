/*
 * Binds the two views a FragmentBrowse needs from an inflated layout, looking each up by id and
 * casting it to the expected type, and nulls them again on unbind so the fragment holds no view
 * references.
 */
package zone.lofo.bookloud.Fragments.Browse;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.astuetz.PagerSlidingTabStrip;

import zone.lofo.bookloud.R;
import zone.lofo.bookloud.model.UnswipableViewPager;

public class FragmentBrowse_ViewBinding<T extends FragmentBrowse> implements Unbinder {
  protected T target;

  @UiThread
  public FragmentBrowse_ViewBinding(T target, View source) {
    this.target = target;

    target.browserTabs = Utils.findRequiredViewAsType(source, R.id.browserTabs, "field 'browserTabs'", PagerSlidingTabStrip.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.browsePager, "field 'viewPager'", UnswipableViewPager.class);
  }

  @Override
  @CallSuper public void unbind() {
    T target = this.target;
    // A second unbind call fails here, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.browserTabs = null;
    target.viewPager = null;

    this.target = null;
  }
}
