/*
 * Builds a browse screen with a two-column staggered grid of category cards and an auto-scrolling
 * image banner above it. onCreateView binds the views, attaches a MyCategoryAdapter over the
 * shared cards list, fills that list from string and drawable resource arrays, and starts a
 * background query for banner images. onActivityCreated then gives the grid its layout manager.
 * The banner query runs on each view creation and replaces urlList with the image URLs of
 * non-deleted bookloudAd rows, highest rank first, before handing them to a new pager adapter.
 */
package zone.lofo.bookloud.Fragments.Browse;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import zone.lofo.bookloud.Adapter.AdBannerPagerAdapter;
import zone.lofo.bookloud.Adapter.CategoryCardViewData;
import zone.lofo.bookloud.Adapter.MyCategoryAdapter;
import zone.lofo.bookloud.R;

public class BrowseFragment2 extends Fragment {

    /**
     * Wraps the cards list; it is recreated in each onCreateView and must exist before
     * populateCategoryCards notifies it.
     */
    private MyCategoryAdapter mAdapter;
    private StaggeredGridLayoutManager gridLayoutManager;

    private View view;

    /**
     * Passed to the adapter; populateCategoryCards clears and refills this same list rather than
     * replacing it.
     */
    private ArrayList<CategoryCardViewData> cards = new ArrayList<>();
    /**
     * Banner image URLs, rebuilt on each successful ad query and passed to the pager adapter.
     */
    private List<String> urlList = new ArrayList<>();

    @BindView(R.id.recylerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.broadcastPager)
    AutoScrollViewPager broadcastPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept until onDestroyView, so each new activity inflates its own.
        if (view == null)
            view = inflater.inflate(R.layout.fragment_browse_fragment2, container, false);

        ButterKnife.bind(this, view);
        // Retaining the instance keeps cards and urlList across configuration changes.
        setRetainInstance(true);

        if (getActivity() != null) {
            // specify an adapter
            mAdapter = new MyCategoryAdapter(getActivity(), cards);
            mRecyclerView.setAdapter(mAdapter);
        } else
            Log.i("Error", "getActivity() returns null");
        // Runs after the adapter is created because it ends by notifying mAdapter.
        populateCategoryCards();

        refreshAds();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }

    private void refreshAds() {
        ParseQuery<ParseObject> bookloudAdQ = new ParseQuery<>("bookloudAd");
        // whereNotEqualTo also matches rows with no isDeleted value, so only rows explicitly
        // marked true are excluded.
        bookloudAdQ.whereNotEqualTo("isDeleted", true);
        bookloudAdQ.orderByDescending("rank");
        bookloudAdQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects != null) {
                        urlList.clear();
                        for (ParseObject object : objects) {
                            ParseFile imageFile = object.getParseFile("imageFile");
                            // Rows without an image file or with an empty URL are skipped, so
                            // urlList can be shorter than objects.
                            if (imageFile != null && !imageFile.getUrl().isEmpty()) {
                                urlList.add(imageFile.getUrl());
                            }
                        }

                        // A new adapter is built over the refilled urlList on each successful
                        // result.
                        broadcastPager.setAdapter(new AdBannerPagerAdapter(getActivity(), urlList).setInfiniteLoop(true));
                        // 启动自动播放
                        broadcastPager.setInterval(5000L);
                        broadcastPager.startAutoScroll();
                        // 设置ViewPager的默认项
                        broadcastPager.setCurrentItem(0);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Two columns scrolling vertically; set here, after onCreateView has attached the adapter.
        gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(gridLayoutManager);
    }


    private void populateCategoryCards() {
        // The three arrays are read by position: card i takes name i, index i and image i.
        String categories[] = getResources().getStringArray(R.array.categories);
        String categories_index[] = getResources().getStringArray(R.array.categories_index);
        TypedArray imgs = getResources().obtainTypedArray(R.array.categories_img_resourceid);

        cards.clear();
        for (int i = 0; i < categories.length; ++i) {
            // Only positions present in both categories and categories_index become cards; for
            // example 5 names and 4 index entries give 4 cards.
            if (categories_index.length > i) {
                // A missing image resource at position i falls back to dummy_img.
                CategoryCardViewData card = new CategoryCardViewData(
                        categories[i],
                        imgs.getResourceId(i, R.drawable.dummy_img),
                        i, categories_index[i]
                );
                cards.add(card);
            }
        }
        // The TypedArray must be recycled after its last read.
        imgs.recycle();

        mAdapter.notifyDataSetChanged();
    }
}
