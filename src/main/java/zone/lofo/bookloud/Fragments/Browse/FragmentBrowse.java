/*
 * Shows the browse section as a tab strip over a non-swipeable view pager whose pages come from
 * BrowseViewPagerAdapter. onCreateView styles the tabs and creates the adapter with the child
 * fragment manager. In a posted runnable, it then attaches the adapter to the pager and links the
 * strip to the pager.
 */
package zone.lofo.bookloud.Fragments.Browse;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;

import zone.lofo.bookloud.Adapter.BrowseViewPagerAdapter;
import zone.lofo.bookloud.Fragments.FragmentWithViewPager;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.model.UnswipableViewPager;

public class FragmentBrowse extends FragmentWithViewPager {
    @BindView(R.id.browserTabs)
    PagerSlidingTabStrip browserTabs;
    @BindView(R.id.browsePager)
    UnswipableViewPager viewPager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("mreed", "onCreateView - tab1");
        View view = inflater.inflate(R.layout.fragment_browse, container, false);
        ButterKnife.bind(this, view);
        setRetainInstance(true);

        browserTabs.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        browserTabs.setTextColor(Color.WHITE);
        browserTabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.menu_text_size));
        browserTabs.setIndicatorColor(Color.WHITE);
        browserTabs.setIndicatorHeight(10);

        // The child fragment manager makes the page fragments belong to this fragment;
        // pagerAdapter is inherited from FragmentWithViewPager.
        pagerAdapter = new BrowseViewPagerAdapter(getChildFragmentManager(), getContext());
        // Attaching runs after onCreateView returns. The strip is linked only once the pager has
        // its adapter, because the strip builds its tabs from that adapter.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setAdapter(pagerAdapter);
                browserTabs.setViewPager(viewPager);
            }
        });

        return view;
    }
}
