package zone.lofo.bookloud.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import zone.lofo.bookloud.Fragments.Browse.FragmentBrowse;
import zone.lofo.bookloud.Fragments.FragmentChat;
import zone.lofo.bookloud.Fragments.FragmentList;
import zone.lofo.bookloud.Fragments.FragmentMe;
import zone.lofo.bookloud.Fragments.FragmentPlus;

/**
 * The five pages of the home screen: browse, my lists, post, chat and me. Each page is created
 * once, so getItem always hands back the same fragment for a position.
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

    private String[] titles;
    private Fragment[] fragments;

    public MyFragmentPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        this.titles = titles;
        fragments = new Fragment[]{
                new FragmentBrowse(),
                new FragmentList(),
                new FragmentPlus(),
                new FragmentChat(),
                new FragmentMe()
        };
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager rebuild the page views when the data changes
        return POSITION_NONE;
    }
}
