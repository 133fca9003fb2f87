/*
 * Fills ClaimedActivity's view fields from a root view and later releases them. The constructor
 * looks up each id and casts it to the field's widget type. unbind nulls every field and then the
 * target, so a binding can be released only once.
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ClaimedActivity_ViewBinding<T extends ClaimedActivity> implements Unbinder {
  protected T target;

  /**
   * findRequiredViewAsType throws, with the quoted field name in the message, when the id is
   * missing from the layout or has another widget type. The layout must therefore hold all nine
   * views.
   */
  @UiThread
  public ClaimedActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.buttonPerson = Utils.findRequiredViewAsType(source, R.id.buttonPerson, "field 'buttonPerson'", ImageView.class);
    target.buttonID1 = Utils.findRequiredViewAsType(source, R.id.buttonID1, "field 'buttonID1'", ImageView.class);
    target.buttonID2 = Utils.findRequiredViewAsType(source, R.id.buttonID2, "field 'buttonID2'", ImageView.class);
    target.editTextPrivateNote = Utils.findRequiredViewAsType(source, R.id.editTextPrivateNote, "field 'editTextPrivateNote'", EditText.class);
    target.buttonOption1 = Utils.findRequiredViewAsType(source, R.id.buttonOption1, "field 'buttonOption1'", Button.class);
    target.buttonOption3 = Utils.findRequiredViewAsType(source, R.id.buttonOption3, "field 'buttonOption3'", Button.class);
    target.buttonOption2 = Utils.findRequiredViewAsType(source, R.id.buttonOption2, "field 'buttonOption2'", Button.class);
    target.editTextUserID = Utils.findRequiredViewAsType(source, R.id.editTextUserID, "field 'editTextUserID'", EditText.class);
    target.scrollView3 = Utils.findRequiredViewAsType(source, R.id.scrollView3, "field 'scrollView3'", ScrollView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // The target field acts as the bound flag: null means unbind has already run, and a second
    // call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.buttonPerson = null;
    target.buttonID1 = null;
    target.buttonID2 = null;
    target.editTextPrivateNote = null;
    target.buttonOption1 = null;
    target.buttonOption3 = null;
    target.buttonOption2 = null;
    target.editTextUserID = null;
    target.scrollView3 = null;

    // Dropping the reference also lets the activity be collected even if this binding object lives
    // on.
    this.target = null;
  }
}
