/*
 * Shows tabbed lists in a ViewPager with a sliding tab strip; the views are bound in onCreateView,
 * and the adapter is created and attached in onActivityCreated. When the user settles on tab 0 to
 * 3, a matching boolean in the default shared preferences is checked; if set, it is cleared and
 * the pager's adapter is told its data changed. Scrolling between tabs also pops one entry from
 * the parent fragment manager's back stack per scroll callback while entries remain.
 */
package zone.lofo.bookloud.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;

import zone.lofo.bookloud.Adapter.ListViewPagerAdapter;
import zone.lofo.bookloud.R;

public class FragmentList extends FragmentWithViewPager {

    @BindView(R.id.listPager)
    ViewPager viewPager;

    @BindView(R.id.listTabs)
    PagerSlidingTabStrip listTabs;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ButterKnife.bind(this, view);
        // The fragment instance survives configuration changes, so fields such as the pager
        // adapter are kept rather than rebuilt.
        setRetainInstance(true); //retain the data for fragments
        listTabs.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        listTabs.setTextColor(Color.WHITE);
        // getDimensionPixelSize gives a size already converted to pixels, which the tab strip
        // applies as its text size.
        listTabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.menu_text_size));

        listTabs.setIndicatorColor(Color.WHITE);
        // A raw pixel value, not density-scaled, so the indicator looks thinner on denser screens.
        listTabs.setIndicatorHeight(10);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child fragment manager is used because the pages are fragments nested in this one.
        pagerAdapter = new ListViewPagerAdapter(getChildFragmentManager(),getContext());
        // Posted so both calls run later on the UI thread; the tab strip builds its tabs from the
        // pager's adapter, so the adapter must be set before setViewPager.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setAdapter(pagerAdapter);
                listTabs.setViewPager(viewPager);
            }
        });


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.i("jlai","onPageScrolled - "+position);
                // onPageScrolled fires on every frame of a scroll, so any detail fragments on the
                // parent back stack are popped one per call until the stack is empty.
                if(getFragmentManager().getBackStackEntryCount()>0) {
                    // leave any opened detail fragment before showing another tab
                    Log.i("jlai"," here popBackStackImmediate()");
                    getFragmentManager().popBackStackImmediate();
                }
            }

            @Override
            public void onPageSelected(int position){
                // Fires once the new page is chosen, so the refresh check runs per tab switch
                // rather than per scroll frame.
                refreshChildViewIfNecessary(position,getActivity());
            }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });

    }

    /**
     * Maps tab positions to preference flags: 0 myBookListModified, 1 myBookLikeModified, 2
     * myBookWantModified, 3 myFriendListModified. For example, selecting position 2 while
     * myBookWantModified is true sets it to false and notifies the adapter; if the flag is false
     * or missing, or the position is above 3, nothing happens.
     */
    private void refreshChildViewIfNecessary(int position, Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        switch (position){
            case 0 :
                if(sharedPref.getBoolean("myBookListModified",false)){
                    // The flag is cleared before notifying, so the same change is not acted on
                    // again at the next visit to this tab.
                    resetPreference(c,"myBookListModified");
                    viewPager.getAdapter().notifyDataSetChanged();
                }
                break;
            case 1 :
                if(sharedPref.getBoolean("myBookLikeModified",false)){
                    resetPreference(c,"myBookLikeModified");
                    viewPager.getAdapter().notifyDataSetChanged();
                }
                break;
            case 2 : if(sharedPref.getBoolean("myBookWantModified",false)){
                resetPreference(c,"myBookWantModified");
                viewPager.getAdapter().notifyDataSetChanged();
            }
                break;
            case 3 :
                if(sharedPref.getBoolean("myFriendListModified",false)){
                    resetPreference(c,"myFriendListModified");
                    viewPager.getAdapter().notifyDataSetChanged();
                }
                break;
            default : break;
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so the
     * next getBoolean already sees false.
     */
    private void resetPreference(Context context,String field) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(field,false);
        editor.apply();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("cococo","FragmentList onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }
}
