/*
 * Shows public, non-deleted auction records from Parse in a RecyclerView that can switch between a
 * two-column grid, a four-column grid and a single list. onActivityCreated builds the layout
 * managers, the base query, a scroll listener and the adapter, then loads the first page.
 * loadMoreAuctions fetches pages of 40 into books, rebuilds cards from them and calls
 * setupFollowedArray, which refills followedMap and notifies the adapter. The queryRunning and
 * loading flags keep fetches from overlapping. A filter screen answered through onActivityResult
 * replaces the base query with advancedSearchQuery until the filter button clears it.
 */
package zone.lofo.bookloud.Fragments.Browse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import zone.lofo.bookloud.Adapter.CardViewData;
import zone.lofo.bookloud.Adapter.MyCardViewAdapter;
import zone.lofo.bookloud.FilterBooksActivity;
import zone.lofo.bookloud.MyRefreshLayout;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.myutils.MyUtility;

/**
 * A simple {@link Fragment} subclass.
 */
public class BrowseFragment1 extends Fragment {


    /**
     * Filled by ButterKnife.bind in onCreateView, so none of these may be touched before that
     * call.
     */
    @BindView(R.id.recylerView) RecyclerView         mRecyclerView;
    @BindView(R.id.swipe_container) MyRefreshLayout  swipeContainer;
    @BindView(R.id.radioGrid) RadioButton            radioGrid;
    @BindView(R.id.radioList) RadioButton            radioList;
    @BindView(R.id.segmented2) SegmentedGroup        segmented2;
    @BindView(R.id.radioSmallImage) RadioButton      radioSmallImage;
    @BindView(R.id.button_filter) ImageView          buttonFilter;
    
    /**
     * Root view kept between onCreateView calls; cleared in onDestroyView so the next onCreateView
     * inflates a fresh layout.
     */
    private View              view;
    private MyCardViewAdapter mAdapter;
    /**
     * The list handed to the adapter; it is cleared and refilled in place rather than replaced,
     * after every successful fetch.
     */
    private ArrayList<CardViewData> cards                    = new ArrayList<>();
    /**
     * Every book loaded so far across pages, in query order (or distance order with a filter);
     * emptied only when a load starts at skip 0.
     */
    private ArrayList<ParseObject>  books                    = new ArrayList<>();
    /**
     * Base query built in onActivityCreated; it is never run itself, only copied by
     * loadMoreAuctions.
     */
    private ParseQuery<ParseObject> query;
    /**
     * True from the moment loadMoreAuctions starts a fetch until its callback runs; calls made in
     * between do nothing.
     */
    private boolean                 queryRunning             = false;
    /**
     * Keys are objectIds of auctions the current user follows; only containsKey is read here, so
     * the value is always true.
     */
    private HashMap<String, Boolean> followedMap             = new HashMap<>();
    /**
     * Non-null while a filter is active; this also turns on the distance sort and the clear icon
     * on the filter button.
     */
    private ParseQuery<ParseObject> advancedSearchQuery      = null;
    /**
     * Blocks scroll-triggered paging between a page request and the end of the follow query or a
     * failed fetch.
     */
    private boolean loading = false;
    /**
     * Written by the scroll listener each time the list moves down, then tested in the paging
     * condition.
     */
    private int pastVisibleItem, visibleItemCount, totalItemCount;
    private LinearLayoutManager linearLayoutManager;
    private StaggeredGridLayoutManager gridLayoutManager;
    private StaggeredGridLayoutManager smallGridLayoutManager;
    /**
     * 1 is the two-column staggered grid, 2 the four-column grid, 3 the linear list; the scroll
     * listener and the adapter both read it.
     */
    private int gridType = 1;         // init specifying the 2-column grid
    
    
    public BrowseFragment1() {
        // Required empty public constructor
    }
  
    
    
    /**
     * Inflates only when no view is kept, binds the fields, retains the fragment instance across
     * configuration changes and preselects the two-column grid button.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
        container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        // The inflated view is kept until onDestroyView, so each new activity inflates its own.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_browse_fragment1, container, false);
        }
        ButterKnife.bind(this,view);
        // With the instance retained, books, cards and followedMap outlive a rotation while the
        // views are rebuilt around them.
        setRetainInstance(true);
        radioGrid.setChecked(true);
        radioSmallImage.setChecked(false);
        radioList.setChecked(false);
        segmented2.setTintColor(getResources().getColor(R.color.colorPrimary), Color.WHITE);
        
        return view;
    }
    
    /**
     * Order matters: the layout managers must exist before the scroll listener and onClick use
     * them, and query must be built before loadMoreAuctions copies it at the end.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i("jlai","onActivityCreated - (tab1)");
    
        // gridType is reset on every call, so a retained fragment comes back in the two-column
        // grid even if another layout had been chosen.
        gridType = 1;
        radioGrid.setChecked(true);
        radioList.setChecked(false);
        radioSmallImage.setChecked(false);
        
        gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        smallGridLayoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        // use a linear layout manager
        linearLayoutManager = new LinearLayoutManager(getActivity());
        

        // Since gridType was just set to 1, the grid manager is the one installed at this point.
        if (gridType == 1) {
            //If I use staggeredLayout
            mRecyclerView.setLayoutManager(gridLayoutManager);
        }
        else if (gridType == 2){
            mRecyclerView.setLayoutManager(smallGridLayoutManager);
        }
        else {
            mRecyclerView.setLayoutManager(linearLayoutManager);
        }
    
        // Pull-to-refresh reloads 40 items from skip 0, which empties cards and books first.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMoreAuctions("",40,0);
            }
        });
    
        // Related image and manager objects are included so cards and the distance sort can read
        // them from the same result.
        query = ParseQuery.getQuery("auction");
        query.include("mainImageFile");
        query.include("stockImageFile");
        query.include("manager");
        query.whereNotEqualTo("deleted", true);
        query.whereNotEqualTo("isPrivate", true);
        query.addDescendingOrder("createdAt");
    
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        
            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                // Only downward scrolls (positive dy) can trigger paging.
                if (dy > 0) //check for scroll down
                {
                    // Passing null lets findFirstVisibleItemPositions allocate one entry per span;
                    // only the first span's position is used.
                    int[] firstVisibleItems = null;
                    
                    switch (gridType) {
    
                        case 1:
                            visibleItemCount = gridLayoutManager.getChildCount();
                            totalItemCount = gridLayoutManager.getItemCount();
                            firstVisibleItems = gridLayoutManager.findFirstVisibleItemPositions(firstVisibleItems);
                            if(firstVisibleItems != null && firstVisibleItems.length > 0) {
                                pastVisibleItem = firstVisibleItems[0];
                            }
        
                            break;
    
                        case 2:
                            visibleItemCount = smallGridLayoutManager.getChildCount();
                            totalItemCount = smallGridLayoutManager.getItemCount();
                            firstVisibleItems = smallGridLayoutManager.findFirstVisibleItemPositions(firstVisibleItems);
                            if(firstVisibleItems != null && firstVisibleItems.length > 0) {
                                pastVisibleItem = firstVisibleItems[0];
                            }
        
                            break;
    
                        case 3:
                            visibleItemCount = linearLayoutManager.getChildCount();
                            totalItemCount = linearLayoutManager.getItemCount();
                            // The linear manager gives a single first-visible position directly,
                            // so no array is needed.
                            pastVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
        
                            break;
        
                    }
                    
                    // Example: after two full pages totalItemCount is 80; with 10 children shown
                    // and first visible position 52, 80-10=70 <= 52+18=70 and 80%40==0, so a page
                    // is requested with skip 80. A last page of 25 gives a total of 65, not a
                    // multiple of 40, and paging stops.
                    if (!loading) {
                        
                        /*  This is a formula for auto reloading contents if the following condition matches:
                         *
                         * 1. If I scrolled to the last item (totalItemCount - visibleItemCount <=  pastVisibleItem + visibleThreshold)
                         * 2. If the query isn't already running (loading)
                         * 3. If the prior query got the limit (which is 40 items per page).
                         *
                         */
                        if ((totalItemCount-visibleItemCount <=  pastVisibleItem + 18) && (totalItemCount%40==0))
                        {
                            // This flag is cleared in setupFollowedArray's callback when
                            // mAdapter is set, or when the query fails. If the adapter was never
                            // created, scroll paging stays blocked until a later successful load.
                            loading = true;
                            // Skipping totalItemCount asks for the next 40 rows after those
                            // already shown.
                            loadMoreAuctions("",40,totalItemCount);
                        }
                    }
                }
            }
        });
        
        //right Adapter
        if (getActivity() != null) {
            // If the fragment is not attached, mAdapter stays null and the notify calls in the
            // loaders are skipped.
            mAdapter = new MyCardViewAdapter(getActivity(), this, cards, followedMap, false, false, gridType);
            mRecyclerView.setAdapter(mAdapter);
        }
        else
        {
            Log.i("Error","getActivity() returns null");
        }
    
        // First load: up to 40 auctions from the start.
        loadMoreAuctions("",40,0);
    
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        Log.i("jlai","onResume - (tab1)");
    }
    
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }
    

    
    /**
     * The home (up) button closes the hosting activity; any other item goes to the default
     * handling, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn = true;
        
        switch (item.getItemId()) {
            
            case android.R.id.home:
                getActivity().finish();
                break;
    
            default: bReturn = super.onOptionsItemSelected(item); break;
        }
        return bReturn;
    }
    
    
    /**
     * Fetches up to numberOfAuctions rows after numberToSkip, keeps those whose title contains
     * every token of keyword (all rows when keyword is empty), sorts by distance while a filter is
     * active, rebuilds cards and reloads the follow list. A call made while a fetch is running is
     * dropped, not queued.
     */
    private void loadMoreAuctions(final String keyword, final int numberOfAuctions, final int numberToSkip) {
        
        if (!queryRunning) {
        
            // The spinner is shown for every load, including scroll paging and filter changes, and
            // turned off in the callback.
            if (!swipeContainer.isRefreshing()) {
                swipeContainer.setRefreshing(true);
            }
            // The copy keeps the shared base query or filter query from gaining a limit and skip.
            // The filter query replaces the base query entirely, so it carries its own deleted and
            // isPrivate conditions.
            ParseQuery<ParseObject> tempQuery = new ParseQuery<>(query);
            if (advancedSearchQuery != null)
                tempQuery = new ParseQuery<>(advancedSearchQuery);
            // advancedSearchQuery is built without includes, so they are added on the copy; for
            // the base query they repeat what it already has.
            tempQuery.include("mainImageFile");
            tempQuery.include("stockImageFile");
            tempQuery.include("manager");
            // Example: limit 40 with skip 80 returns rows 81 to 120 of the ordered result.
            tempQuery.setLimit(numberOfAuctions);
            tempQuery.setSkip(numberToSkip);
    
            // Set before the asynchronous call so that a second call issued before the callback
            // returns is ignored.
            queryRunning = true;
            // The lists are cleared before the fetch completes, and the adapter is notified
            // right away.
            if (numberToSkip == 0) {
                cards.clear();
                books.clear();
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
            }
    
            // On error only the spinner, queryRunning and loading are reset; books and cards keep
            // what they held, which after a skip-0 load is nothing.
            tempQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override public void done(List<ParseObject> objects, ParseException e)
                {
                    // Reset on both success and failure so the next load can proceed.
                    swipeContainer.setRefreshing(false);
                    queryRunning = false;
        
                    if (e == null) {
            
                        // An empty page leaves books and cards as they were; the follow list is
                        // still reloaded below.
                        if (objects.size() > 0) {
                
                            for (ParseObject book: objects)
                            {
                                // Every call in this class passes an empty keyword, so all rows
                                // are added; the token check only applies to a non-empty keyword.
                                if (keyword.isEmpty())
                                    books.add(book);
                                else {
                                    if (MyUtility.containsAllTokens(book.getString("title"), keyword))
                                        books.add(book);
                                }
                            }
    
                            //If we're doing advance search by distance to user, sort it by distance
                            if (advancedSearchQuery != null)
                            {
                                // Books whose manager has a location come first, nearest first;
                                // equal distances and missing locations compare consistently.
                                Collections.sort(books, new Comparator<ParseObject>() {
                                    // Reads the current user's location on each comparison;
                                    // without it every pair compares equal, and since
                                    // Collections.sort is stable the query order is kept.
                                    @Override
                                    public int compare(ParseObject p1, ParseObject p2) {
                                        //sorting logic, return 1, 0 or -1 as needed
                            
                                        ParseUser user = ParseUser.getCurrentUser();
                                        ParseGeoPoint s = user != null ? user.getParseGeoPoint("location") : null;
                                        if (s == null)
                                            return 0;
                                        ParseGeoPoint d1 = managerLocation(p1);
                                        ParseGeoPoint d2 = managerLocation(p2);
                                        // Example: p1 without a location and p2 with one returns
                                        // 1, so p1 goes after p2; both missing returns 0.
                                        if (d1 == null || d2 == null)
                                            return d1 == null ? (d2 == null ? 0 : 1) : -1;
                                        // Example: 3.2 miles against 1.5 miles gives a positive
                                        // result, so the nearer book comes first.
                                        return Double.compare(s.distanceInMilesTo(d1), s.distanceInMilesTo(d2));
                                    }
                                });
                            }
                
                            // books holds every loaded page, so rebuild the cards from it
                            cards.clear();
                            for (ParseObject book: books)
                            {
                                // The follow flag reflects followedMap at this moment, before
                                // setupFollowedArray refills it.
                                cards.add(new zone.lofo.bookloud.Adapter.CardViewData(book,followedMap.containsKey(book.getObjectId())));
                            }
                        }
            
                        // Runs after every successful fetch, even an empty one, since its callback
                        // is what clears loading.
                        setupFollowedArray();
            
                    } else {
                        // This path skips setupFollowedArray, so loading is cleared here directly.
                        Log.i("jlai","error from query : "+e.getLocalizedMessage());
                        loading = false;
                    }

                }
            });

        }
        
        
    }
    
    
    /**
     * Returns null when the book has no manager or the manager has no location; the comparator
     * sorts such books last.
     */
    private static ParseGeoPoint managerLocation(ParseObject book) {
        ParseUser manager = book.getParseUser("manager");
        return manager != null ? manager.getParseGeoPoint("location") : null;
    }
    
    
    /**
     * Clears followedMap, queries the current user's following records with their watchedAuction
     * included, and stores each followed auction's objectId. On an error or no results the map
     * stays empty, and the adapter is notified in either case.
     */
    private void setupFollowedArray() {
    
        // Cleared before the query returns, so cards bound in the meantime show no follows.
        followedMap.clear();
        ParseQuery<ParseObject> query = new ParseQuery<>("following");
        query.whereEqualTo("watchingUser", ParseUser.getCurrentUser());
        query.include("watchedAuction");
    
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override public void done(List<ParseObject> objects, ParseException e)
            {
                if (e == null && objects.size()>0) {
                    for (ParseObject followObj : objects)
                    {
                        // Follow records whose watchedAuction is missing are skipped.
                        if (followObj.getParseObject("watchedAuction") != null)
                            followedMap.put(followObj.getParseObject("watchedAuction").getObjectId(), true);
                    }
                }

                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                    // loading is reset here and on a failed auction query, which ties the end of
                    // paging to the follow query succeeding or failing with an adapter present.
                    loading = false;
                }
            }
        });
    }
    
    
    /**
     * Each button sets gridType, installs the matching layout manager, tells the adapter the new
     * type and sets it again so the items are laid out for that type. The null checks cover clicks
     * made before onActivityCreated has built the managers.
     */
    @OnClick({R.id.radioGrid, R.id.radioList, R.id.radioSmallImage})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.radioGrid:
                gridType = 1;
                if (gridLayoutManager != null) {
                    mRecyclerView.setLayoutManager(gridLayoutManager);
                    mAdapter.setGriType(gridType);
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.radioSmallImage:
                gridType = 2;
                if (smallGridLayoutManager != null) {
                    mRecyclerView.setLayoutManager(smallGridLayoutManager);
                    mAdapter.setGriType(gridType);
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.radioList:
                gridType = 3;
                if (linearLayoutManager != null) {
                    mRecyclerView.setLayoutManager(linearLayoutManager);
                    mAdapter.setGriType(gridType);
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }
    
    
    /**
     * Toggles the filter. With a filter active it clears the filter, restores the search icon and
     * title and reloads from the start; otherwise it opens the filter screen with request code 23.
     */
    @OnClick(R.id.button_filter)
    public void onFilterButtonClicked() {
        if (advancedSearchQuery != null) {            // this is cancellation button
    
            buttonFilter.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.search_50,null));
            advancedSearchQuery = null;
            getActivity().setTitle("");
    
            loadMoreAuctions("",40,0);

        }
        else {                              // open the filter screen
            Intent intent = new Intent(getActivity(), FilterBooksActivity.class);
            startActivityForResult(intent, 23);
        }
        
            
    }
    
    
    /**
     * Acts only on RESULT_OK with data. Code 23 builds a new filter from the extras; code 124
     * reloads the first page when the edited extra is true.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)  {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 23)      // coming from "filter books" activity
                {
                    
                    buttonFilter.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.search_50_clear,null));
                    boolean filterInputed = false;
                    // Built fresh on every result, so a new filter replaces the previous one
                    // rather than adding to it.
                    advancedSearchQuery = new ParseQuery<>("auction");
                    advancedSearchQuery.whereNotEqualTo("deleted", true);
                    advancedSearchQuery.whereNotEqualTo("isPrivate", true);
                    String title = "";
    
                    // The isbn, keywords and author extras are each checked with isEmpty, so the
                    // filter screen must supply all three, as empty strings when unused.
                    if (!data.getStringExtra("isbn").isEmpty()) {
                        filterInputed = true;
                        // Pattern.quote makes the input a literal substring match, so characters
                        // such as "." or "+" are not read as regex syntax; the ISBN match is
                        // case-sensitive.
                        advancedSearchQuery.whereMatches("ISBN", Pattern.quote(data.getStringExtra("isbn")));
                        title = "ISBN=" + data.getStringExtra("isbn");
                    }
                    if (!data.getStringExtra("keywords").isEmpty()) {
                        filterInputed = true;
                        // The "i" option makes the title match ignore case, unlike the ISBN and
                        // author matches.
                        advancedSearchQuery.whereMatches("title", Pattern.quote(data.getStringExtra("keywords")), "i");
                        // A keyword is appended to any ISBN title.
                        title += (title.isEmpty() ? "" : ", ");
                        title += getString(R.string.bookTitle) + data.getStringExtra("keywords");
                    }
                    if (!data.getStringExtra("author").isEmpty()) {
                        filterInputed = true;
                        advancedSearchQuery.whereMatches("author", Pattern.quote(data.getStringExtra("author")));
                        title += (title.isEmpty() ? "" : ", ");
                        title += getString(R.string.author) + "=" + data.getStringExtra("author");
        
                    }
                    // A default of -1 means no status was chosen. Values 0, 1 and 2 also add a
                    // label to the title; any other non-negative value filters without a label.
                    if (data.getIntExtra("statusBook", -1) >= 0) {
                        filterInputed = true;
                        advancedSearchQuery.whereEqualTo("statusBook", data.getIntExtra("statusBook", -1));
        
                        switch (data.getIntExtra("statusBook", -1)) {
            
                            case 0:
                                title = title  +
                                        " (" + getString(R.string.statusBorrow) + ")";
                                break;
            
                            case 1:
                                title = title  +
                                        " (" + getString(R.string.statusFree) + ")";
                                break;
            
                            case 2:
                                title = title  +
                                        " (" + getString(R.string.statusSale) + ")";
                                break;
        
                        }
        
                    }
                    
                    // 0 means any location. 1 keeps books whose manager has userType "store", 2
                    // those whose manager does not; any other positive value marks a filter but
                    // adds no condition. No title text is added here.
                    if (data.getIntExtra("bookLocation", 0) > 0) {
                        filterInputed = true;
                        
                        if (data.getIntExtra("bookLocation", 0) == 1) {
                            ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
                            userQuery.whereEqualTo("userType","store");
                            advancedSearchQuery.whereMatchesQuery("manager", userQuery);
                        }
                        else if (data.getIntExtra("bookLocation", 0) == 2) {
                            ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
                            userQuery.whereNotEqualTo("userType","store");
                            advancedSearchQuery.whereMatchesQuery("manager", userQuery);
                        }
                        
                        
                    }
    
                
                    // The title is set only when an ISBN, keyword, author or labelled status was
                    // chosen; a location-only filter leaves the previous title in place.
                    if (!title.isEmpty())
                        getActivity().setTitle(title);
    
                    // If no field was filled in, the filter is dropped and the search icon is
                    // restored.
                    if (!filterInputed) {
                        advancedSearchQuery = null;
                        buttonFilter.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.search_50,null));
                    } else
                        loadMoreAuctions("",40,0);
                }

                else if (requestCode == 124) {        // coming from "book detail" activity
                    if (data.hasExtra("edited") && data.getBooleanExtra("edited", false)) {
                        loadMoreAuctions("",40,0);
                    }
                }
                
            }
        }
    }
}
