/*
 * Inflates one fixed layout per page and adds it to the pager's container; the inflated view is
 * itself the page key, so isViewFromObject compares by identity and destroyItem removes that same
 * view.
 */
package zone.lofo.bookloud.Adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import zone.lofo.bookloud.R;

/**
 * The intro pages shown on the entry screens above the sign-in buttons, one layout per page.
 */
public class IntroViewPagerAdapter extends PagerAdapter {
    private static final int[] PAGE_LAYOUTS = {R.layout.intro_page_1, R.layout.intro_page_2, R.layout.intro_page_3};

    private Context mContext;

    public IntroViewPagerAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return PAGE_LAYOUTS.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Passing false for attachToRoot returns the view unattached, so it is added by hand on
        // the next line; position indexes PAGE_LAYOUTS directly, so the count and the layouts stay
        // in step.
        View page = LayoutInflater.from(mContext).inflate(PAGE_LAYOUTS[position], container, false);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
