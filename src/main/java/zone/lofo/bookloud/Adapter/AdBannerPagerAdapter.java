package zone.lofo.bookloud.Adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import zone.lofo.bookloud.myutils.Constants;

/**
 * Banner pages, one image per URL. With the infinite loop on, the pager gets a very large page
 * count and page n shows image n modulo the number of URLs, so it can keep moving forward.
 */
public class AdBannerPagerAdapter extends PagerAdapter {

    private Context context;
    private List<String> urlList;
    private boolean isInfiniteLoop = false;

    public AdBannerPagerAdapter(Context context, List<String> urlList) {
        this.context = context;
        this.urlList = urlList;
    }

    /**
     * Returns this adapter, so it can be set on the pager in the same statement.
     */
    public AdBannerPagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
        this.isInfiniteLoop = isInfiniteLoop;
        return this;
    }

    private int getRealCount() {
        return urlList == null ? 0 : urlList.size();
    }

    @Override
    public int getCount() {
        // An empty list gives no pages even in a loop.
        if (getRealCount() == 0) {
            return 0;
        }
        return isInfiniteLoop ? Integer.MAX_VALUE : getRealCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage(urlList.get(position % getRealCount()), imageView, Constants.imageLoaderOptions);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
