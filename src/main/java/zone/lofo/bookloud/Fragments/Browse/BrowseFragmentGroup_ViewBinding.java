/*
 * Connects BrowseFragmentGroup to its layout. It fills the recylerViewListGroup and
 * swipeContainerListGroup fields and attaches click listeners that call onViewClicked for
 * buttonCreateGroup and onGoodiesShopClicked for layoutTreasure. The clicked views are held in
 * view2131690318 and view2131690319 so that unbind can detach their listeners. unbind also clears
 * the fields and then target, and a second unbind throws.
 */
package zone.lofo.bookloud.Fragments.Browse;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import zone.lofo.bookloud.MyRefreshLayout;
import zone.lofo.bookloud.R;

public class BrowseFragmentGroup_ViewBinding<T extends BrowseFragmentGroup> implements Unbinder {
    protected T target;

    /**
     * Held only so unbind can remove the click listener set on it.
     */
    private View view2131690318;

    private View view2131690319;

    @UiThread
    public BrowseFragmentGroup_ViewBinding(final T target, View source) {
        this.target = target;

        // Reused for each clicked view before it is stored in its field.
        View view;
        target.recylerViewListGroup = Utils.findRequiredViewAsType(source, R.id.recylerViewListGroup, "field 'recylerViewListGroup'", RecyclerView.class);
        target.swipeContainerListGroup = Utils.findRequiredViewAsType(source, R.id.swipe_containerListGroup, "field 'swipeContainerListGroup'", MyRefreshLayout.class);
        view = Utils.findRequiredView(source, R.id.buttonCreateGroup, "method 'onViewClicked'");
        view2131690318 = view;
        // The debouncing listener ignores a click that arrives right after another, so a double
        // tap does not start two activities.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.layoutTreasure, "method 'onGoodiesShopClicked'");
        view2131690319 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onGoodiesShopClicked();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.recylerViewListGroup = null;
        target.swipeContainerListGroup = null;

        // Listeners are removed so the views stop calling into the fragment.
        view2131690318.setOnClickListener(null);
        view2131690318 = null;
        view2131690319.setOnClickListener(null);
        view2131690319 = null;

        this.target = null;
    }
}
