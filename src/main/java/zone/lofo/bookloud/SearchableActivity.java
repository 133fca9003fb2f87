/*
 * Shows a scrolling list of Parse "auction" records, narrowed by whichever intent extra is present
 * (a store owner, a group, an agency, an area, categories, or a set of filter criteria), plus an
 * optional title search from the action bar. onCreate builds one base query. loadMoreAuctions
 * copies that query for each page of 40, adds paging and the keyword, and appends results to the
 * cards list shared with the adapter. setupFollowedArray then rebuilds followedMap from the user's
 * "following" rows and redraws. Two flags stop overlapping work: queryRunning blocks concurrent
 * page fetches, and loading blocks the scroll listener until a page and its followed list have
 * finished.
 */
package zone.lofo.bookloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import zone.lofo.bookloud.Adapter.CardViewData;
import zone.lofo.bookloud.Adapter.MyCardViewAdapter;
import zone.lofo.bookloud.myutils.MyUtility;

/**
 * The adapter receives cards and followedMap at construction, so every change made to them below
 * must be followed by a notify call before the list redraws.
 */
public class SearchableActivity extends AppCompatActivity {

    @BindView(R.id.recylerView) RecyclerView mRecyclerView;
    private MyCardViewAdapter mAdapter;
    @BindView(R.id.button_filter) ImageView buttonFilter;

    /**
     * Backing list shared with mAdapter; emptied when a fetch starts at offset 0 and appended to
     * by each later page.
     */
    private ArrayList<CardViewData> cards = new ArrayList<>();
    /**
     * True from the moment a page fetch is issued until its callback runs; while set,
     * loadMoreAuctions does nothing, so a search submitted during a fetch is dropped.
     */
    private boolean queryRunning = false;
    /**
     * Ids of auctions the current user follows; only the keys are read through containsKey, and
     * every stored value is true.
     */
    private HashMap<String, Boolean> followedMap = new HashMap<>();
    /**
     * Set by the scroll listener just before it requests a page, so one scroll gesture does not
     * fire several requests.
     */
    private boolean loading = false;
    /**
     * Keyword from the action-bar search; empty means no title constraint. It is reused when
     * scrolling loads later pages, so they match the first page.
     */
    private String searchText = "";
    /**
     * Base query built once in onCreate; it is never run itself, only copied per page in
     * loadMoreAuctions.
     */
    private ParseQuery<ParseObject> query;
    private String hintText = "";

    private StaggeredGridLayoutManager gridLayoutManager, smallGridLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    @BindView(R.id.swipe_container) MyRefreshLayout swipeContainer;
    @BindView(R.id.segmented2) SegmentedGroup segmented2;
    @BindView(R.id.radioGrid) RadioButton radioGrid;
    @BindView(R.id.radioList) RadioButton radioList;
    @BindView(R.id.radioSmallImage) RadioButton radioSmallImage;
    /**
     * 1 is the two-column staggered grid, 2 the four-column grid, 3 the linear list; the scroll
     * listener picks its layout manager by this value.
     */
    private int gridType = 1;

    // Scroll state kept between scroll events
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisibleItem;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchable);

        // Binding must come before prepareLayoutSegmentedControl and every other view access,
        // because the @BindView fields stay null until then.
        ButterKnife.bind(this);

        prepareLayoutSegmentedControl();

        Bundle argument = getIntent().getExtras();
        // Base filters shared by every mode: deleted and private auctions are excluded, and the
        // include calls fetch the image and manager pointers together with each row.
        query = ParseQuery.getQuery("auction");
        query.include("mainImageFile");
        query.include("stockImageFile");
        query.include("manager");
        query.whereNotEqualTo("deleted", true);
        query.whereNotEqualTo("isPrivate", true);

        if ((argument != null) && argument.containsKey("showFilter") && argument.getBoolean("showFilter"))
            buttonFilter.setVisibility(View.VISIBLE);

        // The extras are tested in this order and only the first match applies, so an intent
        // carrying both storeObjectId and groupId is filtered by store alone.
        if ((argument != null) && argument.containsKey("storeObjectId")) {
            // load all auctions for this user
            query.whereEqualTo("manager", ParseObject.createWithoutData("_User", argument.getString("storeObjectId")));
            query.addDescendingOrder("createdAt");

            hintText = getString(R.string.buttonSeeAllListings);
            setTitle(hintText);

        } else if ((argument != null) && argument.containsKey("groupId")) {
            // load the books that this group user has
            query.whereEqualTo("bookGroup", ParseObject.createWithoutData("bookGroup", argument.getString("groupId")));
            query.addDescendingOrder("createdAt");

            hintText = (argument.containsKey("bookGroupTitle")) ? argument.getString("bookGroupTitle") : "";

            setTitle(hintText);

        } else if ((argument != null) && argument.containsKey("agencyObjectId")) {
            // load the books handed over at this agency
            query.whereEqualTo("agency", ParseObject.createWithoutData("agency", argument.getString("agencyObjectId")));
            query.addDescendingOrder("createdAt");

            hintText = getString(R.string.buttonSeeAllListings);
            setTitle(hintText);

        } else if ((argument != null) && argument.containsKey("unit1_name")) {
            // load the books handed over at the agencies of this area
            ParseQuery<ParseObject> innerQuery = ParseQuery.getQuery("agency");
            String title = "";
            for (String unit : new String[]{"unit1_name", "unit2_name", "unit3_name"}) {
                if (!argument.getString(unit, "").isEmpty()) {
                    innerQuery.whereEqualTo(unit, argument.getString(unit));
                    title += ((title.isEmpty()) ? "" : ", ") + argument.getString(unit);
                }
            }
            query.whereMatchesQuery("agency", innerQuery);
            query.addDescendingOrder("createdAt");

            setTitle(title);

        } else if ((argument != null) && argument.containsKey("categories") && (!argument.getString("categories").isEmpty()) && !argument.containsKey("filter")) {
            // load the books that match with the categories
            query.whereMatches("categories", argument.getString("categories"));

            String categoryTitle = (argument.containsKey("categoryTitle")) ? argument.getString("categoryTitle") : getString(R.string.others);

            setTitle(categoryTitle);

        } else if ((argument != null) && argument.containsKey("filter")) {

            String title = "";
            if (!argument.getString("isbn").isEmpty()) {
                // Pattern.quote makes the ISBN match literally as a substring, so "978-3" matches
                // any ISBN containing those characters.
                query.whereMatches("ISBN", Pattern.quote(argument.getString("isbn")));
                title = "ISBN=" + argument.getString("isbn");
            }

            if (!argument.getString("keywords").isEmpty()) {
                // The "i" option makes the title match case-insensitive; the keywords are quoted,
                // so regex characters in them are matched literally.
                query.whereMatches("title", Pattern.quote(argument.getString("keywords")), "i");
                title += ((title.isEmpty()) ? "" : ", ") + getString(R.string.bookTitle) + argument.getString("keywords");
            }

            if (argument.containsKey("categories") && (!argument.getString("categories").isEmpty())) {
                // load the books that match with the categories
                query.whereMatches("categories", argument.getString("categories"));
                String categoryTitle = (argument.containsKey("categoryTitle")) ? argument.getString("categoryTitle") : getString(R.string.others);
                title += ((title.isEmpty()) ? "" : ", ");
                title += (categoryTitle);
            }

            if (argument.containsKey("lat") && argument.containsKey("lon")) {
                // Keeps auctions whose manager has a location within 30 km of the given point, and
                // drops the current user's own auctions.
                ParseGeoPoint location = new ParseGeoPoint(argument.getDouble("lat"), argument.getDouble("lon"));
                ParseQuery<ParseUser> innerQuery = ParseUser.getQuery();
                innerQuery.whereWithinKilometers("location", location, 30.0);

                query.whereMatchesQuery("manager", innerQuery);
                query.whereNotEqualTo("manager", ParseUser.getCurrentUser());

                String locTitle;
                if (argument.containsKey("locationTitle"))
                    locTitle = argument.getString("locationTitle");
                else {
                    // Without a locationTitle the coordinates are shown to two decimals, e.g. 52.5
                    // and 13.4049 become "[52.50, 13.40]".
                    DecimalFormat df = new DecimalFormat("#.00");
                    locTitle = "[" + df.format(location.getLatitude()) + ", " + df.format(location.getLongitude()) + "]";
                }

                // The "near" label is added only when earlier criteria already produced a title;
                // on its own the location text stands alone.
                title += ((title.isEmpty()) ? "" : ", " + getString(R.string.near));
                title += (locTitle);
            }

            if (!argument.getString("author").isEmpty()) {
                query.whereMatches("author", Pattern.quote(argument.getString("author")), "i");
                title += ((title.isEmpty()) ? "" : ", ");
                title += (getString(R.string.author) + "=" + argument.getString("author"));
            }

            // A default of -1 means the extra is absent. The values 0, 1 and 2 add the borrow,
            // free and sale labels; any other non-negative value still constrains the query but
            // adds no label.
            if (argument.getInt("statusBook", -1) >= 0) {
                query.whereEqualTo("statusBook", argument.getInt("statusBook", -1));

                // The status label is appended in parentheses with no comma separator, e.g.
                // "ISBN=123 (free)".
                switch (argument.getInt("statusBook", -1)) {
                    case 0:
                        title += " (" + getString(R.string.statusBorrow) + ")";
                        break;
                    case 1:
                        title += " (" + getString(R.string.statusFree) + ")";
                        break;
                    case 2:
                        title += " (" + getString(R.string.statusSale) + ")";
                        break;
                }
            }

            // 1 keeps managers whose userType is "store", 2 keeps all other managers, and 0 or
            // absent adds nothing. Either case also applies the 30 km radius when coordinates were
            // given.
            if (argument.getInt("bookLocation", 0) > 0) {
                if (argument.getInt("bookLocation", 0) == 1) {
                    // store
                    ParseQuery<ParseUser> innerQuery = ParseUser.getQuery();
                    innerQuery.whereEqualTo("userType", "store");
                    if (argument.containsKey("lat") && argument.containsKey("lon"))
                        innerQuery.whereWithinKilometers("location", new ParseGeoPoint(argument.getDouble("lat"), argument.getDouble("lon")), 30.0);
                    query.whereMatchesQuery("manager", innerQuery);
                } else if (argument.getInt("bookLocation", 0) == 2) {
                    ParseQuery<ParseUser> innerQuery = ParseUser.getQuery();
                    innerQuery.whereNotEqualTo("userType", "store");
                    if (argument.containsKey("lat") && argument.containsKey("lon"))
                        innerQuery.whereWithinKilometers("location", new ParseGeoPoint(argument.getDouble("lat"), argument.getDouble("lon")), 30.0);
                    query.whereMatchesQuery("manager", innerQuery);
                }
            }

            // The title is replaced only when some criterion produced text; otherwise the activity
            // keeps its default title.
            if (!title.isEmpty())
                setTitle(title);

            // Newest first; paging by skip needs this fixed order so that successive pages do not
            // overlap.
            query.addDescendingOrder("createdAt");
        }

        // Disable swipe new load
        swipeContainer.setEnabled(false);

        // Listener for loading more
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                // Only downward scrolling can trigger a load.
                if (dy > 0) //check for scroll down
                {
                    int[] firstVisibleItems = null;
                    switch (gridType) {
                        case 1:
                            visibleItemCount = gridLayoutManager.getChildCount();
                            totalItemCount = gridLayoutManager.getItemCount();
                            // Passing null lets the manager allocate an array with one entry per
                            // span; the first span's first visible position is used.
                            firstVisibleItems = gridLayoutManager.findFirstVisibleItemPositions(firstVisibleItems);
                            if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                                pastVisibleItem = firstVisibleItems[0];
                            }
                            break;
                        case 2:
                            visibleItemCount = smallGridLayoutManager.getChildCount();
                            totalItemCount = smallGridLayoutManager.getItemCount();
                            firstVisibleItems = smallGridLayoutManager.findFirstVisibleItemPositions(firstVisibleItems);
                            if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                                pastVisibleItem = firstVisibleItems[0];
                            }
                            break;

                        case 3:
                            visibleItemCount = linearLayoutManager.getChildCount();
                            totalItemCount = linearLayoutManager.getItemCount();
                            pastVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                            break;
                    }

                    // The loading flag is cleared in the callback of setupFollowedArray or on a query error, so
                    // while a page and its followed list are in flight, further scrolling requests
                    // nothing.
                    if (!loading) {

                        // Loads when the user is within 18 items of the end. Example: total 40,
                        // visible 10, first visible 13 gives 30 <= 31, so a page with skip 40 is
                        // requested.
                        if ((totalItemCount - visibleItemCount)
                                <= (pastVisibleItem + 18)) {
                            // A total that is a multiple of 40 means the last page came back full.
                            // A short page (for example, total 57), or a page thinned by the
                            // keyword token check, stops further loading.
                            if (totalItemCount % 40 == 0) {
                                loading = true;
                                loadMoreAuctions(searchText, 40, totalItemCount);
                            }
                        }
                    }
                }
            }
        });

        // Setting layout options here
        gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(gridLayoutManager);


        // The final argument 1 matches the initial gridType of the two-column grid.
        mAdapter = new MyCardViewAdapter(this, this, cards, followedMap, false, true, 1);
        mRecyclerView.setAdapter(mAdapter);

        // First page: offset 0 and no keyword, which also empties cards.
        loadMoreAuctions(searchText, 40, 0);
    }

    /**
     * All three managers are built up front so that switching layouts only swaps them. Because
     * gridType is set to 1 just before, the branch below always picks the grid.
     */
    private void prepareLayoutSegmentedControl() {
        gridType = 1;
        radioGrid.setChecked(true);
        radioList.setChecked(false);
        radioSmallImage.setChecked(false);

        // Two columns
        gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        smallGridLayoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        // The application context is used so that the manager keeps no reference to this activity.
        linearLayoutManager = new LinearLayoutManager(getApplicationContext());


        if (gridType == 1)
            mRecyclerView.setLayoutManager(gridLayoutManager);
        else if (gridType == 2)
            mRecyclerView.setLayoutManager(smallGridLayoutManager);
        else
            mRecyclerView.setLayoutManager(linearLayoutManager);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Bundle argument = getIntent().getExtras();
        // The search menu is inflated only when neither showFilter nor filter is true; filtered
        // screens get the filter button instead. The method returns true even when nothing is
        // inflated.
        if ((argument == null) || ((!argument.containsKey("showFilter") || (argument.getBoolean("showFilter") == false)) && (!argument.containsKey("filter") || (argument.getBoolean("filter") == false)))) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_seachable, menu);

            MenuItem searchItem = menu.findItem(R.id.my_search);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

            MenuItemCompat.setOnActionExpandListener(searchItem, new SearchViewExpandListener(this));

            // Now assign the view by calling MenuItemCompat.setActionView
            MenuItemCompat.setActionView(searchItem, searchView);

            //When search occurs
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String keyText) {
                    // Storing the keyword makes later scroll pages apply it too. Restarting at
                    // offset 0 clears the current cards, and returning false lets the SearchView
                    // perform its default action.
                    searchText = keyText;

                    loadMoreAuctions(searchText, 40, 0);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    return false;
                }
            });

            //when close button is hit, reload whole data
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Clearing the keyword and reloading from offset 0 restores the unsearched
                    // list.
                    searchText = "";

                    loadMoreAuctions(searchText, 40, 0);

                    return false;
                }
            });
        }

        return true;
    }

    // Open close menu
    private class SearchViewExpandListener implements MenuItemCompat.OnActionExpandListener {
        private Context context;

        public SearchViewExpandListener(Context c) {
            context = c;
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            ((AppCompatActivity) context).getSupportActionBar()
                    .setDisplayShowHomeEnabled(true);

            return false;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            ((AppCompatActivity) context).getSupportActionBar()
                    .setDisplayShowHomeEnabled(false);
            return false;
        }
    }

    /**
     * Fetches one page of at most numberOfAuctions rows after skipping numberToSkip rows. It
     * returns at once while another fetch is running. Results are appended to cards, and then the
     * followed list is refreshed.
     */
    private void loadMoreAuctions(String keyword, int numberOfAuctions, int numberToSkip) {

        if (!queryRunning) {
            if (!swipeContainer.isRefreshing())
                swipeContainer.setRefreshing(true);

            // Copying the query keeps this page's limit, skip and keyword off the base query, so
            // these constraints do not pile up across calls.
            ParseQuery tempQuery = new ParseQuery(query);
            tempQuery.setLimit(numberOfAuctions);
            tempQuery.setSkip(numberToSkip);

            if ((keyword != null) && !keyword.isEmpty()) {

                // Only the first non-empty token is sent to the server. For example, "  harry
                // potter" splits into "", "harry" and "potter", so "harry" is queried, and the
                // full keyword is checked again per row in the callback.
                String[] keywords = keyword.split("\\s+");
                String queryWord = "";
                for (String kw : keywords) {
                    if (!kw.isEmpty()) {
                        queryWord = kw;
                        break;
                    }
                }

                tempQuery.whereMatches("title", Pattern.quote(queryWord), "i");
            }

            queryRunning = true;
            // Clearing before the fetch empties the view at once for a fresh search or the first
            // load.
            if (numberToSkip == 0) {
                cards.clear();
                mAdapter.notifyDataSetChanged();
            }

            tempQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {

                    // The spinner and queryRunning are reset before the success or error branch,
                    // so a later fetch can start in either case.
                    swipeContainer.setRefreshing(false);
                    queryRunning = false;

                    if (e == null) {

                        if (objects.size() > 0) {
                            for (ParseObject auction : objects) {

                                // Process search again here.....
                                if ((keyword != null) && !keyword.isEmpty()) {
                                    // The followed flag comes from followedMap as it stands when
                                    // the card is made, which is the result of the previous
                                    // setupFollowedArray run, or empty on the first load.
                                    if (MyUtility.containsAllTokens(auction.getString("title"), keyword))
                                        cards.add(new CardViewData(auction, followedMap.containsKey(auction.getObjectId())));
                                } else
                                    cards.add(new CardViewData(auction, followedMap.containsKey(auction.getObjectId())));
                            }
                        }

                        // Called even when the page is empty, so the adapter is notified and
                        // loading is cleared.
                        setupFollowedArray();

                    } else {
                        // On error no cards are added and setupFollowedArray is not called, so the
                        // loading flag is cleared here.
                        Log.e("jlai", "error from query : " + e.getLocalizedMessage());
                        loading = false;
                        Toast.makeText(SearchableActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Empties followedMap, then fetches every "following" row of the current user in the
     * background. The map stays empty until that request returns, and rows whose watchedAuction is
     * null are skipped.
     */
    private void setupFollowedArray() {
        followedMap.clear();
        ParseQuery<ParseObject> tempQuery = new ParseQuery("following");
        tempQuery.whereEqualTo("watchingUser", ParseUser.getCurrentUser());
        tempQuery.include("watchedAuction");

        tempQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        for (ParseObject obj : objects) {
                            if (obj.getParseObject("watchedAuction") != null)
                                followedMap.put(obj.getParseObject("watchedAuction").getObjectId(), true);
                        }
                    }
                }

                // On a query error the map stays empty, but the adapter is still redrawn and
                // loading is cleared. mAdapter is set in onCreate before the first load.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                    loading = false;
                }
            }
        });
    }


    // When user clicks to the grid button or list button
    @OnClick({R.id.radioGrid, R.id.radioSmallImage, R.id.radioList})
    public void onClick(View v) {
        // Each button sets gridType, swaps in its layout manager and tells the adapter the type.
        // It then reattaches the adapter, so existing views are rebound for the new layout.
        switch (v.getId()) {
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

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @OnClick(R.id.button_filter)
    public void onFilterButtonClicked() {
        // Forwards the current category selection, so the filter screen opens already scoped to
        // it; the result comes back under request code 23.
        Intent intent = new Intent(this, FilterBooksActivity.class);
        Bundle argument = getIntent().getExtras();
        if ((argument != null) && argument.containsKey("categories")) {
            String categoryTitle = (argument.containsKey("categoryTitle")) ? argument.getString("categoryTitle") : getString(R.string.others);
            intent.putExtra("categories", argument.getString("categories"));
            intent.putExtra("categoryTitle", categoryTitle);
            intent.putExtra("showFilter", true);
        }
        startActivityForResult(intent, 23);
    }
}
