/*
 * Connects BrowseFragment2's two view fields to the views with ids recylerView and broadcastPager
 * inside the given root view, and unbind clears them again. The constructor fails if either view
 * is missing or of the wrong type. unbind may run only once; a second call throws.
 */
package zone.lofo.bookloud.Fragments.Browse;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import zone.lofo.bookloud.R;

public class BrowseFragment2_ViewBinding<T extends BrowseFragment2> implements Unbinder {
    protected T target;

    @UiThread
    public BrowseFragment2_ViewBinding(T target, View source) {
        this.target = target;

        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recylerView, "field 'mRecyclerView'", RecyclerView.class);
        target.broadcastPager = Utils.findRequiredViewAsType(source, R.id.broadcastPager, "field 'broadcastPager'", AutoScrollViewPager.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mRecyclerView = null;
        target.broadcastPager = null;

        // Clearing target marks the binding as released.
        this.target = null;
    }
}
