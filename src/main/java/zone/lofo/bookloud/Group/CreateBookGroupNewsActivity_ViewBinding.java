/*
 * Wires a CreateBookGroupNewsActivity to its layout. The constructor looks up two EditText fields
 * and a RelativeLayout in the source view and stores them on the target. It also gives the done
 * button a debouncing click listener that calls the target's onViewClicked. unbind nulls those
 * fields and detaches the listener; it can run once, and a second call throws
 * IllegalStateException.
 */
package zone.lofo.bookloud.Group;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import zone.lofo.bookloud.R;

public class CreateBookGroupNewsActivity_ViewBinding<T extends CreateBookGroupNewsActivity> implements Unbinder {
  protected T target;

  private View view2131689855;

  @UiThread
  public CreateBookGroupNewsActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is absent from source or the view is not of the
    // given type, so a layout change surfaces here rather than as a later null.
    target.newsName = Utils.findRequiredViewAsType(source, R.id.newsName, "field 'newsName'", EditText.class);
    target.newsDescription = Utils.findRequiredViewAsType(source, R.id.newsDescription, "field 'newsDescription'", EditText.class);
    target.createNewsLayout = Utils.findRequiredViewAsType(source, R.id.createNewsLayout, "field 'createNewsLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.buttonCreateNewsDone, "method 'onViewClicked'");
    // The button is kept only so unbind can detach its listener; the activity has no field for it.
    view2131689855 = view;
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
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.newsName = null;
    target.newsDescription = null;
    target.createNewsLayout = null;

    view2131689855.setOnClickListener(null);
    view2131689855 = null;

    this.target = null;
  }
}
