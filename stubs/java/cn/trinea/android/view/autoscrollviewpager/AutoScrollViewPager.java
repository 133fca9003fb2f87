// Stand-in for AutoScrollViewPager (cn.trinea.android.view.autoscrollviewpager:android-auto-scroll-view-pager),
// which no registry here serves: only the members this app calls. A support ViewPager that, once startAutoScroll
// is called, moves to the next page every interval milliseconds (back to the first after the last).
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class AutoScrollViewPager extends ViewPager {

    private long interval = 1500L;
    private boolean autoScrolling = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scrollToNext = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                int next = getCurrentItem() + 1;
                setCurrentItem(next < adapter.getCount() ? next : 0, next < adapter.getCount());
            }
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void startAutoScroll() {
        autoScrolling = true;
        handler.removeCallbacks(scrollToNext);
        handler.postDelayed(scrollToNext, interval);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScrolling) {
            handler.removeCallbacks(scrollToNext);
            handler.postDelayed(scrollToNext, interval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // No scrolling while off screen, so the pending step does not keep a detached view alive.
        handler.removeCallbacks(scrollToNext);
        super.onDetachedFromWindow();
    }
}
