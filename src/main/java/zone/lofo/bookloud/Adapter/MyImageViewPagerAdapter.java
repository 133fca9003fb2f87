package zone.lofo.bookloud.Adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import zone.lofo.bookloud.R;
import zone.lofo.bookloud.myutils.Constants;

/**
 * Image pages of a listing on the book pages: first the cover found for the book (imageURL, else
 * thumbnailURL), then the photos its owner added, the "imageFile" rows of the listing in "index"
 * order. The photos arrive later from the server, and the pager is told when they do.
 */
public class MyImageViewPagerAdapter extends PagerAdapter {
    private Context mContext;
    private ArrayList<String> imageUrls = new ArrayList<>();

    public MyImageViewPagerAdapter(Context context, ParseObject auction) {
        mContext = context;

        if (auction.containsKey("imageURL") && !auction.getString("imageURL").isEmpty()) {
            imageUrls.add(auction.getString("imageURL"));
        } else if (auction.containsKey("thumbnailURL") && !auction.getString("thumbnailURL").isEmpty()) {
            imageUrls.add(auction.getString("thumbnailURL"));
        }

        loadImageFiles(auction.getObjectId());
    }

    private void loadImageFiles(String auctionObjectId) {
        ParseQuery<ParseObject> imgQ = new ParseQuery<ParseObject>("imageFile");
        imgQ.whereEqualTo("associatedObjectId", auctionObjectId);
        imgQ.whereEqualTo("type", "auction");
        imgQ.orderByAscending("index");
        imgQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> imgObjs, ParseException e) {
                if (e == null && imgObjs != null && imgObjs.size() > 0) {
                    for (ParseObject imgObj : imgObjs) {
                        // a page shows the full file, the small one only when there is no full one
                        ParseFile file = imgObj.getParseFile("file");
                        if (file == null || file.getUrl() == null || file.getUrl().isEmpty()) {
                            file = imgObj.getParseFile("fileSmall");
                        }
                        if (file != null && file.getUrl() != null && !file.getUrl().isEmpty()) {
                            imageUrls.add(file.getUrl());
                        }
                    }
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(mContext).inflate(R.layout.image_pager_item, container, false);
        ImageView imageView = (ImageView) page.findViewById(R.id.pagerImage);
        ImageLoader.getInstance().displayImage(imageUrls.get(position), imageView, Constants.imageLoaderOptions);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
