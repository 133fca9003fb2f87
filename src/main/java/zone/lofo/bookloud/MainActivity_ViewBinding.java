/*
 * Connects MainActivity's bound fields to views in the layout and attaches click listeners that
 * call its handlers. The constructor does all the lookups, and unbind undoes them. Each clicked
 * view is kept in its own field so unbind can remove its listener.
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.relex.circleindicator.CircleIndicator;

public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can remove this view's click listener.
   */
  private View view2131689973;

  private View view2131689974;

  private View view2131689994;

  private View view2131689997;

  @UiThread
  public MainActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from the layout; the description text names the
    // field and method for that error.
    view = Utils.findRequiredView(source, R.id.buttonRegister, "field 'buttonRegister' and method 'buttonRegisterClicked'");
    target.buttonRegister = Utils.castView(view, R.id.buttonRegister, "field 'buttonRegister'", Button.class);
    view2131689973 = view;
    // DebouncingOnClickListener drops further clicks until the main thread re-enables them, so a
    // quick double tap does not start two activities.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonRegisterClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonLogin, "field 'buttonLogin' and method 'buttonLoginClicked'");
    target.buttonLogin = Utils.castView(view, R.id.buttonLogin, "field 'buttonLogin'", Button.class);
    view2131689974 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonLoginClicked();
      }
    });
    target.introIndicator = Utils.findRequiredViewAsType(source, R.id.introIndicator, "field 'introIndicator'", CircleIndicator.class);
    target.titleViewPager = Utils.findRequiredViewAsType(source, R.id.titleViewPager, "field 'titleViewPager'", ViewPager.class);
    view = Utils.findRequiredView(source, R.id.buttonVisitor, "field 'buttonVisitor' and method 'buttonVisitorClicked'");
    target.buttonVisitor = Utils.castView(view, R.id.buttonVisitor, "field 'buttonVisitor'", Button.class);
    view2131689994 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonVisitorClicked();
      }
    });
    // buttonFB has no field on MainActivity, only a click handler, so just the view for the
    // listener is kept.
    view = Utils.findRequiredView(source, R.id.buttonFB, "method 'onButtonFBClicked'");
    view2131689997 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonFBClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target doubles as the "still bound" flag, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.buttonRegister = null;
    target.buttonLogin = null;
    target.introIndicator = null;
    target.titleViewPager = null;
    target.buttonVisitor = null;

    view2131689973.setOnClickListener(null);
    view2131689973 = null;
    view2131689974.setOnClickListener(null);
    view2131689974 = null;
    view2131689994.setOnClickListener(null);
    view2131689994 = null;
    view2131689997.setOnClickListener(null);
    view2131689997 = null;

    // Cleared last, after all fields and listeners, marking these bindings as released.
    this.target = null;
  }
}
