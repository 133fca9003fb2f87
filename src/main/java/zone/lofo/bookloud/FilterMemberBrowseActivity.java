/*
 * Shows members matching an optional numeric ID and display name in a three-column staggered grid,
 * fetched from Parse 40 at a time. onCreate reads the criteria from extras, then setupView wires
 * the grid and requests the first page. A scroll listener requests the next page when the user
 * nears the end. The loading and isQueryRunning flags keep page requests from overlapping. Each
 * page is added to the members list the adapter displays.
 */
package zone.lofo.bookloud;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FilterMemberBrowseActivity extends AppCompatActivity {

    @BindView(R.id.recylerViewGroupMember)
    RecyclerView mRecyclerView;
    @BindView(R.id.swipe_container_groupmember)
    MyRefreshLayout swipeContainer;

    private String displayName = "";
    /**
     * 0 means no ID condition, because only values above 0 are used in the query.
     */
    private int bookloudID = 0;
    private StaggeredGridLayoutManager userGridLayoutManager;
    /**
     * Scroll metrics refreshed on each downward scroll, used only to decide when to fetch the next
     * page.
     */
    private int pastVisibleItem, visibleItemCount, totalItemCount;
    private FilterMemberBrowseAdapter mAdapter;
    /**
     * The same list instance is given to the adapter, so it is changed in place and the adapter is
     * then notified.
     */
    private ArrayList<ParseUser> members = new ArrayList<>();
    /**
     * The scroll listener sets loading, loadMoreUsers sets isQueryRunning, and every query
     * callback clears both.
     */
    private boolean loading = false;
    private boolean isQueryRunning = false;
    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_browse);

        ButterKnife.bind(this);

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("bookloudID")) {

            bookloudID = extras.getInt("bookloudID");
        }
        if (extras != null && extras.containsKey("displayName")) {

            displayName = extras.getString("displayName");
        }

        setupView();
    }

    private void setupView() {
        // Pull-to-refresh is turned off, so loading happens only through scrolling.
        swipeContainer.setEnabled(false);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = userGridLayoutManager
                            .getChildCount();
                    totalItemCount = userGridLayoutManager.getItemCount();
                    int[] firstVisibleItems = null;
                    // Passing null makes the manager allocate one entry per span; the first span's
                    // first visible position is used.
                    firstVisibleItems = userGridLayoutManager.findFirstVisibleItemPositions(firstVisibleItems);
                    if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                        pastVisibleItem = firstVisibleItems[0];
                    }

                    // Worked case: total 40, visible 12, first visible 10 gives 28 <= 28, so items
                    // are loaded from skip 40. The modulo test requires every page so far to be
                    // full. With 55 items, 55 % 40 = 15, so no further page is asked for.
                    if (!loading && (totalItemCount - visibleItemCount)
                            <= (pastVisibleItem + 18) && totalItemCount % 40 == 0) {
                        Log.i("qtrace", "TRUE -  (totalItemCount - visibleItemCount)  <= (pastVisibleItem + 18) --> " + totalItemCount + " - " + visibleItemCount + " <= " + pastVisibleItem + " + 18");
                        loading = true;


                        //End of list
                        loadMoreUsers(40, totalItemCount);
                    } else {
                        Log.i("qtrace", "FALSE -  (totalItemCount - visibleItemCount)  <= (pastVisibleItem + 18) --> " + totalItemCount + " - " + visibleItemCount + " <= " + pastVisibleItem + " + 18");
                    }
                }
            }
        });
        // The listener reads this manager, so it must be set before any scroll can happen; nothing
        // scrolls before setupView returns.
        userGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(userGridLayoutManager);
        mAdapter = new FilterMemberBrowseAdapter(this, members);
        mRecyclerView.setAdapter(mAdapter);

        // The first page uses skip 0, which makes the callback replace the list.
        loadMoreUsers(40, 0);
    }

    /**
     * numberOfUsers limits the page size and numberToSkip skips users already loaded; a skip of 0
     * replaces the list.
     */
    private void loadMoreUsers(int numberOfUsers, final int numberToSkip) {
        // A call made while a query runs is dropped, not queued. The running query's callback then
        // resets loading.
        if (!isQueryRunning) {
            isQueryRunning = true;
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.setLimit(numberOfUsers);
            query.setSkip(numberToSkip);

            if (bookloudID > 0) {

                query.whereEqualTo("userID", bookloudID);
            }
            if (!displayName.isEmpty()) {
                query.whereMatches("displayName", Pattern.quote(displayName), "i");
            }

            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> list, ParseException resultErr) {
                    // The list is cleared only when the first page loads successfully.
                    isQueryRunning = false;
                    loading = false;
                    if (resultErr == null && list != null) {
                        if (numberToSkip == 0) {
                            members.clear();
                        }
                        members.addAll(list);

                    } else {
                        // On error the members list is left as it was.
                        Log.i("cococo", "error loadind result from Parse (library query) " + resultErr.getLocalizedMessage());
                    }

                    // The adapter is notified even after an error, so the grid redraws from the
                    // unchanged list.
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                        isQueryRunning = false;
                        loading = false;
                    }
                }
            });
        }
    }


}
