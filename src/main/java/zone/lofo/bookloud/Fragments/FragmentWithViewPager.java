/*
 * Fragment base type that only adds two public, initially null fields: a ViewPager and a
 * FragmentStatePagerAdapter.
 */
package zone.lofo.bookloud.Fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

public class FragmentWithViewPager extends Fragment {
    public ViewPager viewPager;
    public FragmentStatePagerAdapter pagerAdapter;
}
