/*
 * Supplies the four browse pages; tabTitles fixes both the page count and the title order, and
 * getItem must return fragments in that same order, so page i is titled tabTitles[i]. getItem
 * creates a new fragment on each call, and as a state pager adapter it keeps only the saved state
 * of pages that leave the pager, rebuilding their fragments when they come back.
 */
package zone.lofo.bookloud.Adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import zone.lofo.bookloud.Fragments.Browse.BrowseFragment1;
import zone.lofo.bookloud.Fragments.Browse.BrowseFragment2;
import zone.lofo.bookloud.Fragments.Browse.BrowseFragment5;
import zone.lofo.bookloud.Fragments.Browse.BrowseFragmentGroup;
import zone.lofo.bookloud.R;

/**
 * Pages of the browse tab: the latest books, the categories, the libraries and the groups.
 */
public class BrowseViewPagerAdapter extends FragmentStatePagerAdapter {

    private Context mContext;
    /**
     * String resource ids, not texts; adding a tab here also needs a matching case in getItem.
     */
    private int tabTitles[] = new int[]{R.string.tab_books, R.string.tab_categories, R.string.tab_libraries, R.string.tab_groups};

    public BrowseViewPagerAdapter(FragmentManager fm, Context c) {
        super(fm);
        mContext = c;
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        // Positions 0 to 3 follow tabTitles in order; any other position gives null.
        switch (position) {
            case 0:
                return new BrowseFragment1();
            case 1:
                return new BrowseFragment2();
            case 2:
                return new BrowseFragment5();
            case 3:
                return new BrowseFragmentGroup();
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Resolves the id with the context given at construction; a position outside 0 to 3 throws
        // an array index exception.
        return mContext.getString(tabTitles[position]);
    }
}
