/*
 * Lists the active members of one group in a three-column staggered grid, with the manager first,
 * and lets the group's manager toggle a delete mode on the member adapter. onCreate fetches the
 * group named by the "groupId" extra together with its manager. Only when that fetch succeeds does
 * setupView build the grid, attach the adapter and start the first member load. loadMoreUsers
 * queries active bookGroupUser rows, rebuilds the members list and memberIDs map from scratch, and
 * notifies the adapter. The loading and isQueryRunning flags, shared by the scroll listener and
 * the query callback, keep a single member query in flight at a time.
 */
package zone.lofo.bookloud.Group;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zone.lofo.bookloud.MyRefreshLayout;
import zone.lofo.bookloud.R;

public class GroupMemberBrowseActivity extends AppCompatActivity {

    /**
     * These fields are filled by ButterKnife.bind in onCreate and must not be used before it.
     */
    @BindView(R.id.recylerViewGroupMember)
    RecyclerView mRecyclerView;
    @BindView(R.id.swipe_container_groupmember)
    MyRefreshLayout swipeContainer;
    @BindView(R.id.deleteButton)
    Button deleteButton;

    private KProgressHUD hud;
    private GroupMemberDetailedViewAdapter mAdapter;

    private StaggeredGridLayoutManager userGridLayoutManager;
    /**
     * These scroll measurements are refreshed on each downward scroll and read by the load
     * condition in the scroll listener.
     */
    private int visibleItemCount;
    private int pastVisibleItem;
    private int totalItemCount;

    /**
     * The same list object is passed to the adapter, so the grid shows changes made here after
     * notifyDataSetChanged.
     */
    private ArrayList<ParseUser> members = new ArrayList<>();
    /**
     * Maps a user's objectId to 1 and is used as a set to skip users already added to members.
     */
    private HashMap<String, Integer> memberIDs = new HashMap<>();
    /**
     * Set by the scroll listener before it triggers a load and cleared by the query callback, so
     * further scrolling does not start another load.
     */
    private boolean loading = false;
    /**
     * Guards loadMoreUsers, so a call made while a query is in flight does nothing.
     */
    private boolean isQueryRunning = false;

    /**
     * Stays null until the group fetch succeeds, and setupView reads it directly.
     */
    private ParseObject selectedGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_browse);
        // Fills the @BindView fields, so it must run before anything touches deleteButton or
        // mRecyclerView.
        ButterKnife.bind(this);

        hud = KProgressHUD.create(GroupMemberBrowseActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        Bundle argument = getIntent().getExtras();
        // Without a "groupId" extra, no query runs and the screen stays empty.
        if (argument != null && argument.containsKey("groupId")) {

            ParseQuery<ParseObject> q = new ParseQuery<>("bookGroup");
            q.whereEqualTo("objectId", getIntent().getExtras().getString("groupId"));
            // Fetching the manager along with the group lets getParseUser("manager") return its
            // objectId without another request.
            q.include("manager");
            q.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null && object != null) {
                        selectedGroup = object;
                        // The delete button is shown only when the current user's objectId matches
                        // the manager's, compared ignoring case.
                        if (selectedGroup.containsKey("manager") && selectedGroup.getParseUser("manager").getObjectId().equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())) {
                            deleteButton.setVisibility(View.VISIBLE);
                        } else {
                            deleteButton.setVisibility(View.GONE);
                        }
                        // Called only after selectedGroup is assigned, because setupView and
                        // loadMoreUsers depend on it.
                        setupView();
                    }
                }
            });
        }
    }

    private void setupView() {
        // Pull-to-refresh is turned off; loading is driven only by setupView and scrolling.
        swipeContainer.setEnabled(false);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls are checked for loading more.
                if (dy > 0) {

                    int[] firstVisibleItems = null;
                    visibleItemCount = userGridLayoutManager.getChildCount();
                    totalItemCount = userGridLayoutManager.getItemCount();
                    // The staggered grid reports one first-visible position per column, and only
                    // the first column's position is used.
                    firstVisibleItems = userGridLayoutManager.findFirstVisibleItemPositions(firstVisibleItems);
                    if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                        pastVisibleItem = firstVisibleItems[0];
                    }
                    // For example, with 40 items loaded, 12 on screen and the first visible at
                    // position 10: 40 − 12 = 28 ≤ 10 + 18 = 28, and 40 % 40 is 0, so a load
                    // starts. With 41 items the modulo test fails and no load starts.
                    if (loading == false && (totalItemCount - visibleItemCount) <= (pastVisibleItem + 18) && totalItemCount % 40 == 0) { //total so far is an exact multiple of viewable count and it just finished loading the next set
                        Log.i("scrolldebug", "TRUE -  (totalItemCount - visibleItemCount)  <= (pastVisibleItem + 18) --> " + totalItemCount + " - " + visibleItemCount + " <= " + pastVisibleItem + " + 18");
                        loading = true;
                        loadMoreUsers(40, totalItemCount);
                    } else {
                        Log.i("scrolldebug", "FALSE -  (totalItemCount - visibleItemCount)  <= (pastVisibleItem + 18) --> " + totalItemCount + " - " + visibleItemCount + " <= " + pastVisibleItem + " + 18");

                    }
                }
            }
        });

        // The listener reads this field only when a scroll happens, so assigning it after adding
        // the listener still sets it before any scroll.
        userGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(userGridLayoutManager);

        // The adapter gets the manager's objectId, or "" when the group has none, plus the group's
        // objectId.
        mAdapter = new GroupMemberDetailedViewAdapter(GroupMemberBrowseActivity.this, members, selectedGroup.containsKey("manager") ? selectedGroup.getParseUser("manager").getObjectId() : "", selectedGroup.getObjectId());
        mRecyclerView.setAdapter(mAdapter);
        // The first load asks for 40 users with nothing skipped.
        loadMoreUsers(40, 0);
    }

    private void loadMoreUsers(int numberOfUsers, int numberToSkip) {
        if (isQueryRunning == false) {

            isQueryRunning = true;
            // Members are queried only when the group has a manager, since the callback reads the
            // manager to put them first.
            if (selectedGroup != null && selectedGroup.containsKey("manager")) {
                // load the active members of the group
                ParseQuery<ParseObject> memberQ = new ParseQuery<>("bookGroupUser");
                memberQ.whereEqualTo("bookGroup", selectedGroup);
                memberQ.whereEqualTo("status", "active");
                memberQ.include("user");
                memberQ.orderByDescending("createdAt");
                // Memberships come newest first, at most 500 rows in one request.
                memberQ.setLimit(500); //get up to 500 members
                memberQ.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> results, ParseException resultErr) {
                        // The callback replaces the whole list rather than appending to it, and
                        // puts the manager first.
                        memberIDs.clear();
                        members.clear();
                        //load owner first
                        ParseUser manager = selectedGroup.getParseUser("manager");
                        String managerID = manager.getObjectId();
                        // Marking the manager here means a membership row for the manager is
                        // skipped later, so the manager appears only once.
                        memberIDs.put(managerID, 1);
                        members.add(manager);
                        if (resultErr == null && results != null) {

                            for (ParseObject result : results) {

                                ParseUser me = ParseUser.getCurrentUser();
                                String uid = me.getObjectId();
                                // Rows with no user or an empty user objectId are left out.
                                if (result.containsKey("user") && !result.getParseUser("user").getObjectId().isEmpty()) {

                                    ParseUser user = result.getParseUser("user");
                                    String userID = user.getObjectId();
                                    // A user already present in memberIDs is skipped, so duplicate
                                    // memberships add only one grid entry.
                                    if(memberIDs.get(userID) != null && memberIDs.get(userID) == 1){
                                        continue;
                                    }

                                    memberIDs.put(userID , 1);
                                    members.add(user);
                                }
                            }
                        } else {
                            isQueryRunning = false;
                            loading = false;
                            Log.i("cococo", "error loadind result from Parse (library query) " + resultErr.getLocalizedMessage());
                        }

                        if (mAdapter != null) {

                            mAdapter.notifyDataSetChanged();
                            // The flags are released only after the adapter has been told about
                            // the new data.
                            isQueryRunning = false;
                            loading = false;
                        }
                    }
                });
            }
        }
    }

    @OnClick(R.id.deleteButton)
    public void onViewClicked() {
        // The button's current label decides the toggle: the delete_member label switches to
        // cancel and turns delete mode on; any other label switches back and turns it off.
        if (deleteButton.getText().toString().equalsIgnoreCase(getString(R.string.delete_member))) {
            deleteButton.setText(getString(R.string.cancel));
            mAdapter.setInDeleteMode(true);
        } else {
            deleteButton.setText(getString(R.string.delete_member));
            mAdapter.setInDeleteMode(false);
        }

        // Every row is redrawn so its look matches the new delete mode.
        mAdapter.notifyDataSetChanged();
    }

}
