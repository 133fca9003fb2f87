package zone.lofo.bookloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zone.lofo.bookloud.Adapter.CardViewData;
import zone.lofo.bookloud.Adapter.MyCardAndUserViewAdapter;

/**
 * Browses libraries (users) near a location and their books, shown as a big-image grid,
 * a small-image grid or a list of libraries.
 */
public class BrowseBooksByLocationActivity extends AppCompatActivity {


    @BindView(R.id.recylerView)
    RecyclerView mRecyclerView;

    @BindView((R.id.swipe_container))
    MyRefreshLayout swipeContainer;

    @BindView(R.id.segmented2)
    SegmentedGroup segmented2;

    @BindView(R.id.radioGrid)
    RadioButton radioGrid;

    @BindView(R.id.radioList)
    RadioButton radioList;

    @BindView(R.id.radioSmallImage)
    RadioButton radioSmallImage;

    @OnClick(R.id.filterButton)
    public void onFilterButtonClicked() {
        Intent intent = new Intent(this, FilterBooksActivity.class);

        Bundle argument = getIntent().getExtras();
        // The same location extras are passed on to the filter screen so it searches around the
        // same point.
        if (argument != null && argument.containsKey("lat") && argument.containsKey("lon")) {
            intent.putExtra("lat", argument.getDouble("lat"));
            intent.putExtra("lon", argument.getDouble("lon"));
            if (argument.containsKey("locationTitle")) {
                intent.putExtra("locationTitle", argument.getString("locationTitle"));
            }
        }

        startActivityForResult(intent, 23);
    }

    private MyCardAndUserViewAdapter mAdapter;
    private ArrayList<CardViewData> cards = new ArrayList<>();
    private ArrayList<ParseUser> libraries = new ArrayList<>();
    private HashMap<String, Boolean> followedMap = new HashMap<>();

    private boolean loading = false;

    private String searchText = "";
    private String hintText = "";
    private int gridType = 1;
    private boolean isQueryRunning  = false;

    // Manual grid
    private StaggeredGridLayoutManager gridLayoutManager;
    private StaggeredGridLayoutManager smallGridLayoutManager;
    private StaggeredGridLayoutManager userGridLayoutManager;
    private int pastVisibleItem, visibleItemCount, totalItemCount;

    private KProgressHUD hud;

    /**
     * This is the location used when the launching intent carries no lat/lon pair.
     */
    private ParseGeoPoint currentLocation = new ParseGeoPoint(25.043271, 121.543727);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browse_books_by_location);
        ButterKnife.bind(this);

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        // Initialize segmented control / RADIO button group
        prepareLayoutSegmentedControl();

        // Use the location passed in the extras, if any
        Bundle argument = getIntent().getExtras();
        // Both lat and lon must be present. With only one of them, the default location is kept.
        if (argument != null && argument.containsKey("lat") && argument.containsKey("lon")) {
            currentLocation = new ParseGeoPoint(argument.getDouble("lat"), argument.getDouble("lon"));
            if (argument.containsKey("locationTitle")) {
                hintText = argument.getString("locationTitle");
            } else {
                // Without a title, coordinates are shown to four decimals, for example "[25.0433,
                // 121.5437]".
                hintText = "[" + String.format("%.4f", currentLocation.getLatitude()) + ", " + String.format("%.4f", currentLocation.getLongitude()) + "]";
            }
            setTitle(hintText);
        }

        // Swipe controls
        swipeContainer.setEnabled(false);   // No 'swipe-down-to-see-new-data' here.

        // Add custom scroll detection for Staggered Grid
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Only downward scrolling is checked for paging.
                if (dy > 0){
                    switch (gridType){
                        case 1:
                            visibleItemCount = gridLayoutManager.getChildCount();
                            totalItemCount = gridLayoutManager.getItemCount();
                            int[] firstVisibleItems = null;
                            firstVisibleItems = gridLayoutManager.findFirstVisibleItemPositions(firstVisibleItems);
                            if(firstVisibleItems != null && firstVisibleItems.length > 0) {
                                pastVisibleItem = firstVisibleItems[0];
                            }
                            break;
                        case 2:
                            visibleItemCount = smallGridLayoutManager.getChildCount();
                            totalItemCount = smallGridLayoutManager.getItemCount();
                            int[] firstVisibleItems2 = null;
                            firstVisibleItems2 = smallGridLayoutManager.findFirstVisibleItemPositions(firstVisibleItems2);
                            if(firstVisibleItems2 != null && firstVisibleItems2.length > 0) {
                                pastVisibleItem = firstVisibleItems2[0];
                            }
                            break;
                        case 3:
                            visibleItemCount = userGridLayoutManager.getChildCount();
                            totalItemCount = userGridLayoutManager.getItemCount();
                            int[] firstVisibleItems3 = null;
                            firstVisibleItems3 = userGridLayoutManager.findFirstVisibleItemPositions(firstVisibleItems3);
                            if(firstVisibleItems3 != null && firstVisibleItems3.length > 0) {
                                pastVisibleItem = firstVisibleItems3[0];
                            }
                            break;
                        default:
                            break;
                    }
                    // This is the paging trigger. It fires when the first visible position is
                    // within 18 items of the last full screen, and only when the library count is
                    // an exact multiple of the batch size. Example: 40 items, 10 visible, first visible at 12
                    // gives 30 <= 30, so it loads. A count like 37 never triggers, so a short
                    // batch ends paging. The current library count is passed as the skip offset.
                    if (!loading && ((totalItemCount - visibleItemCount)  <= (pastVisibleItem + 18 )) && libraries.size() % (gridType == 3 ? 40 : 10) == 0) {
                        Log.i("browsedbg", "TRUE -  (totalItemCount - visibleItemCount)  <= (pastVisibleItem + 18) --> " + totalItemCount + " - " + visibleItemCount + " <= " + pastVisibleItem + " + 18");
                        // Set before the query starts so further scroll events do nothing until a
                        // callback clears it.
                        loading = true;
                        loadMoreLibraries((gridType == 3 ? 40: 10), libraries.size());
                    } else {
                        Log.i("browsedbg", "FALSE -  (totalItemCount - visibleItemCount)  <= (pastVisibleItem + 18) --> " + totalItemCount + " - " + visibleItemCount + " <= " + pastVisibleItem + " + 18");
                    }
                }
            }
        });

        // Initialize gridLayoutManager
        gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        // The adapter shares the cards, libraries and followedMap lists by reference. It sees
        // every later change once notified.
        mAdapter = new MyCardAndUserViewAdapter(this, this, cards, libraries, followedMap, 1);
        mRecyclerView.setAdapter(mAdapter);

        // Load data after the initialization phase of the UI;
        loadMoreLibraries(gridType == 3 ? 40: 10, 0);
    }

    /**
     * This sets up the three layout managers with 2, 4 and 3 columns and starts in big-image grid
     * mode. gridType is forced to 1 here, so the branch below always picks the 2-column grid.
     */
    private void prepareLayoutSegmentedControl() {
        // Initialize the layout view control
        gridType = 1;
        radioGrid.setChecked(true);
        radioList.setChecked(false);
        radioSmallImage.setChecked(false);

        this.gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        this.smallGridLayoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        this.userGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);

        if (gridType == 1) {
            mRecyclerView.setLayoutManager(gridLayoutManager);
        } else if (gridType == 2) {
            mRecyclerView.setLayoutManager(smallGridLayoutManager);
        } else {
            mRecyclerView.setLayoutManager(userGridLayoutManager);
        }
    }

    /**
     * Load a batch of libraries (User class) from Parse. Use skip as offset. The second batch load will start at skip (offset).
     * @param numberOfLibraries This is used as limit.
     * @param numberToSkip skip denotes the amount of db records to skip. It is the offset.
     */
    private void loadMoreLibraries(int numberOfLibraries, final int numberToSkip) {
        // Only one library query runs at a time. Later calls return without queuing anything. The
        // flag is cleared by the book callback, by a library error, or here in list mode once the
        // adapter is notified.
        if (isQueryRunning) {
            return;
        }
        isQueryRunning = true;

        ParseQuery<ParseUser> libraryQuery = ParseUser.getQuery();
        // This assumes a logged-in user. getObjectId is called directly on the current user.
        libraryQuery.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId()); // Get all the other users
        libraryQuery.whereNotEqualTo("group", "celebrity");
        // whereNear orders results by distance. This keeps skip/limit paging stable across
        // batches.
        libraryQuery.whereNear("location", currentLocation);
        // Only users with a positive userID count as libraries.
        libraryQuery.whereGreaterThan("userID", 0);
        libraryQuery.setLimit(numberOfLibraries);
        libraryQuery.setSkip(numberToSkip);
        libraryQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> libs, ParseException libErr) {
                if (libErr == null) {

                    // Clear the array if it is the very first library entity you have just loaded
                    if (numberToSkip == 0) {
                        libraries.clear();
                        cards.clear();
                    }

                    for (ParseUser lib : libs) {
                        // Store list of loaded libraries (users)
                        libraries.add(lib);
                    }

                    if (gridType < 3) {
                        // In the two image grids, books are fetched only for this batch of
                        // libraries. In list mode (3), the libraries themselves are the rows.
                        loadMoreBooks(libs, 100, 0);
                    } else {
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                            isQueryRunning = false;
                            loading = false;
                        }
                    }
                } else {
                    // Both the running flag and loading are reset on error.
                    isQueryRunning = false;
                    loading = false;
                    Log.i("cococo", "error loadind result from Parse (library query) " + libErr.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Load books / auctions from a given list of libraries (users). Use skip as offset. The second batch load will start at skip (offset).
     * @param libraries A list of libraries (users) to narrow the query results.
     * @param numberOfBooks This is used as limit.
     * @param numberToSkip skip denotes the amount of db records to skip. It is the offset.
     */
    private void loadMoreBooks(final List<ParseUser> libraries, final int numberOfBooks, final int numberToSkip) {
        ParseQuery<ParseObject> bookQuery = new ParseQuery<ParseObject>("auction");
        bookQuery.whereContainedIn("manager", libraries);
        bookQuery.setLimit(numberOfBooks);
        bookQuery.setSkip(numberToSkip);
        bookQuery.include("mainImageFile");
        bookQuery.include("stockImageFile");
        bookQuery.include("manager");
        bookQuery.whereNotEqualTo("deleted", true);
        bookQuery.whereNotEqualTo("isPrivate", true);

        hud.show();
        bookQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> books, ParseException bookErr) {
                // The HUD is dismissed and the running flag cleared before the error check, so a
                // failed book query does not block later loads.
                hud.dismiss();
                isQueryRunning = false;
                if (bookErr == null) {
                    // Group books by Manager ID
                    Map<String, ArrayList<ParseObject>> bucket = new HashMap<>();
                    for (ParseObject book : books) {
                        // Books with no manager, or with an empty manager id, are dropped and
                        // never become cards.
                        if (book.containsKey("manager") && book.getParseObject("manager") != null && !book.getParseObject("manager").getObjectId().isEmpty()) {
                            String mgrID = book.getParseObject("manager").getObjectId();
                            if (bucket.containsKey(mgrID)) {
                                bucket.get(mgrID).add(book);
                            } else {
                                ArrayList<ParseObject> list = new ArrayList<>();
                                list.add(book);
                                bucket.put(mgrID, list);
                            }
                        }
                    }

                    // Iterate through all the loaded libraries (users) and match them with the books
                    for (Iterator<ParseUser> iter = libraries.iterator(); iter.hasNext(); ) {
                        // Cards are appended in the order of the loaded libraries, which is
                        // nearest first, not in the order the books arrived.
                        ParseUser lib = iter.next();
                        String libID = lib.getObjectId();
                        if (!libID.isEmpty() && bucket.containsKey(libID) && bucket.get(libID) != null && !bucket.get(libID).isEmpty()) {
                            for (Iterator<ParseObject> iterBooks = bucket.get(libID).iterator(); iterBooks.hasNext(); ) {
                                ParseObject book = iterBooks.next();
                                // The followed flag comes from followedMap as it stands now.
                                // setupFollowedArray runs after this and refills the map, so each
                                // card carries the state from the previous follow fetch.
                                cards.add(new CardViewData(book, followedMap.containsKey(book.getObjectId())));
                            }
                        }
                    }

                    // Load the followed books based on the current user's profile from db
                    setupFollowedArray();

                    // A full page means there may be more books: load the next page
                    if (books.size() == numberOfBooks) {
                        // A full page of 100 means there may be more books, so the next page is
                        // requested with the books fetched so far as the offset. A shorter page, for example
                        // 73, stops the chain.
                        loadMoreBooks(libraries, numberOfBooks, numberToSkip + books.size());
                    }

                } else {
                    loading = false;
                    Log.e("browsedbg", "error from book query : " + bookErr.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Load the followed books from the db based on the current logged in user's profile.
     */
    private void setupFollowedArray() {
        // The map is cleared at once, but it is only refilled when the query returns. Until then,
        // every lookup reports "not followed".
        followedMap.clear();
        ParseQuery<ParseObject> followQuery = new ParseQuery<>("following");
        followQuery.whereEqualTo("watchingUser", ParseUser.getCurrentUser());
        followQuery.include("watchedAuction");
        followQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null && objects.size() > 0) {
                    for (ParseObject followObj : objects) {
                        if (followObj.getParseObject("watchedAuction") != null) {
                            followedMap.put(followObj.getParseObject("watchedAuction").getObjectId(), true);
                        }
                    }
                }
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                    // loading is reset here once books are shown (and on a library or book error),
                    // so scrolling can trigger another batch only after the follow data arrives.
                    loading = false;
                }
            }
        });
    }

    @OnClick({R.id.radioGrid,R.id.radioList,R.id.radioSmallImage})
    public void onClick(View view){
        switch (view.getId()){
            case R.id.radioGrid:
                gridType = 1;
                if (gridLayoutManager != null) {
                    mRecyclerView.setLayoutManager(gridLayoutManager);
                    // Re-attaching the adapter after changing the grid type makes all visible rows
                    // bind again with the new layout.
                    mAdapter.setGriType(gridType);
                    mRecyclerView.setAdapter(mAdapter);
                }
                break;
            case R.id.radioSmallImage:
                gridType = 2;
                if (smallGridLayoutManager != null) {
                    mRecyclerView.setLayoutManager(smallGridLayoutManager);
                    mAdapter.setGriType(gridType);
                    mRecyclerView.setAdapter(mAdapter);
                }
                break;
            case R.id.radioList:
                gridType = 3;
                if (userGridLayoutManager != null) {
                    mRecyclerView.setLayoutManager(userGridLayoutManager);
                    mAdapter.setGriType(gridType);
                    mRecyclerView.setAdapter(mAdapter);
                }
                break;
            default:
                break;
        }
        // Every mode switch reloads from offset 0. Because a zero offset clears the lists, the
        // previous data is replaced rather than mixed. List mode loads 40 libraries per batch; the
        // image grids load 10.
        loadMoreLibraries((gridType == 3 ? 40 : 10), 0);
    }
}
