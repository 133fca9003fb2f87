/*
 * Supplies the pages of a tabbed ViewPager. The page count and tab titles both come from the
 * R.array.mine_cat string array, and getItem builds a fresh fragment for each of the first five
 * positions. Because the count follows the array length, the array and the switch in getItem must
 * stay in step.
 */
package zone.lofo.bookloud.Adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import zone.lofo.bookloud.Fragments.ListFragmentFollowed;
import zone.lofo.bookloud.Fragments.ListFragmentFriend;
import zone.lofo.bookloud.Fragments.ListFragmentUploaded;
import zone.lofo.bookloud.Fragments.ListFragmentWanted;
import zone.lofo.bookloud.Group.ListFragmentGroup;
import zone.lofo.bookloud.R;

public class ListViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Set once in the constructor from the title array's length.
     */
    private int PAGE_COUNT = 0;
    private Context mContext;
    private String tabTitles[];


    public ListViewPagerAdapter(FragmentManager fm, Context c) {
        super(fm);
        mContext = c;
        tabTitles = mContext.getResources().getStringArray(R.array.mine_cat);
        PAGE_COUNT = tabTitles.length;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        // Each call creates a new fragment; FragmentStatePagerAdapter keeps and restores saved
        // state for pages as they come and go.
        switch (position) {
            case 0:
                Fragment fragmenttab1 = new ListFragmentUploaded();
                return fragmenttab1;
            case 1:
                ListFragmentFollowed fragmenttab2 = new ListFragmentFollowed();
                return fragmenttab2;
            case 2:
                ListFragmentWanted fragmenttab3 = new ListFragmentWanted();
                return fragmenttab3;
            case 3:
                ListFragmentFriend fragmentFriend = new ListFragmentFriend();
                return fragmentFriend;
            case 4:
                ListFragmentGroup fragmentGroup = new ListFragmentGroup();
                return fragmentGroup;
            // Positions 5 and above have no fragment, so a title array longer than five entries
            // produces null pages.
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The position must be a valid index into the title array.
        return tabTitles[position];
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager recreate its pages when the data changes
        return POSITION_NONE;
    }
}
