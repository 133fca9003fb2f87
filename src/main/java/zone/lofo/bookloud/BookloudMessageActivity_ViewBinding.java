/*
 * Butter Knife binding for BookloudMessageActivity: the constructor finds the three views in the
 * given source and assigns them to the activity's fields, and unbind clears them again.
 */
package zone.lofo.bookloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class BookloudMessageActivity_ViewBinding<T extends BookloudMessageActivity> implements Unbinder {
    protected T target;

    @android.support.annotation.UiThread
    public BookloudMessageActivity_ViewBinding(T target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing from the layout or the view has
        // another type, naming the field in the message.
        target.msgImage = Utils.findRequiredViewAsType(source, R.id.msgImage, "field 'msgImage'", ImageView.class);
        target.msgTitle = Utils.findRequiredViewAsType(source, R.id.msgTitle, "field 'msgTitle'", TextView.class);
        target.msgDescription = Utils.findRequiredViewAsType(source, R.id.msgDescription, "field 'msgDescription'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind call throws, since the first one nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.msgImage = null;
        target.msgTitle = null;
        target.msgDescription = null;

        this.target = null;
    }
}
