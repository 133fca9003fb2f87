/*
 * Shows one Parse "bookGroup" record picked by the "groupId" extra: its details, its auctions as
 * book cards, its active members, its news and its upcoming events. It also shows one action
 * button whose text records how the current user relates to the group (join, pending, leave,
 * rejected or edit). onCreate fetches the group with its manager and works out whether the current
 * user manages it. setUpView then installs the lists and calls updateContentWithGroup, which
 * starts the background queries that refill the shared lists and notify their adapters. Click
 * handlers branch on the button text, a manager whose groups exceed the member quota can be locked
 * out of editing, and three result flags make onBackPressed return an "edited" result.
 */
package zone.lofo.bookloud.Group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RefreshCallback;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import zone.lofo.bookloud.Adapter.CardViewData;
import zone.lofo.bookloud.LoginAnonymous;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.SearchableActivity;
import zone.lofo.bookloud.myutils.Constants;

/**
 * Asynchronous Parse callbacks change the fields below when their queries return. Each list handed
 * to an adapter is cleared and refilled in place, and the matching adapter is notified afterwards.
 */
public class GroupMainActivity extends AppCompatActivity {

    /**
     * Horizontal list of book cards, filled page by page through loadMoreBooks.
     */
    @BindView(R.id.bookRecylerView)
    RecyclerView bookRecylerView;

    private GroupBookViewAdapter bookAdapter;
    private LinearLayoutManager bookLayoutManager;
    private View view;

    @BindView(R.id.memberRecylerView)
    RecyclerView memberRecylerView;
    private GroupMemberViewAdapter memberAdapter;
    private LinearLayoutManager memberLayoutManager;

    @BindView(R.id.groupTitle)
    TextView groupTitle;

    @BindView(R.id.groupImage)
    CircleImageView groupImage;

    @BindView(R.id.groupLocation)
    TextView groupLocation;

    @BindView(R.id.groupDescription)
    TextView groupDescription;

    @BindView(R.id.headerGroupMembers)
    TextView headerGroupMembers;

    @BindView(R.id.newsRecyclerView)
    RecyclerView newsRecyclerView;

    private GroupNewsViewAdapter newsAdapter;
    /**
     * News rows for the group, newest first, replaced as a whole by each successful refreshNews
     * reply.
     */
    private ArrayList<ParseObject> annoucements = new ArrayList<>();

    @BindView(R.id.eventRecyclerView)
    RecyclerView eventRecyclerView;

    private GroupEventViewAdapter eventAdapter;
    /**
     * Upcoming events only, soonest first, replaced as a whole by each successful refreshEvents
     * reply.
     */
    private ArrayList<ParseObject> events = new ArrayList<>();

    @BindView(R.id.actionButton)
    Button actionButton;

    @BindView(R.id.buttonReviewMembers)
    Button buttonReviewMembers;

    @BindView(R.id.buttonCreateNews)
    Button buttonCreateNews;

    @BindView(R.id.buttonCreateEvent)
    Button buttonCreateEvent;

    /**
     * Rebuilt by refreshParticipation: the manager first, then each user with an active
     * bookGroupUser row, with no user listed twice.
     */
    private ArrayList<ParseUser> members = new ArrayList<>();
    private ArrayList<CardViewData> books = new ArrayList<>();
    /**
     * Used only as a set: a user's objectId maps to 1 once that user is in members. This stops the
     * manager, or a user with several rows, from being added twice.
     */
    private HashMap<String, Integer> memberIDs = new HashMap<>();
    /**
     * Guards loadMoreBooks so that a new page chain cannot start while a query is outstanding. A
     * call that arrives during a query is dropped, not queued.
     */
    private boolean queryRunning = false;
    /**
     * This flag and the next two are read only by onBackPressed. Any one of them set makes the
     * screen return RESULT_OK with "edited" = true.
     */
    private boolean joinStatusChanged = false;
    private boolean groupDetailsModified = false;
    private boolean joinRequestsReviewed = false;
    private boolean loading = false;

    private final ArrayList<ParseObject> groups = new ArrayList<>();
    private final ArrayList<String> groupTitles = new ArrayList<String>();

    /**
     * The fetched group with its manager pointer included. It stays null until onCreate's query
     * succeeds, and onButtonClicked ignores clicks until then.
     */
    private ParseObject selectedGroup = null;
    private String selectedGroupId = "";
    /**
     * The current user's own bookGroupUser row. refreshParticipation finds it or prompt_to_join
     * creates it, and the leave, cancel and re-join prompts act on it.
     */
    private ParseObject myBookGroupUserObject;
    /**
     * Count of pending rows seen in the latest membership query. It feeds the review button label
     * and the stored numPendingRequests.
     */
    private int numPendinRequests = 0;
    /**
     * True when the current user's objectId matches the manager's, compared case-insensitively in
     * onCreate.
     */
    private boolean isManager = false;
    /**
     * Set by checkManagerAllowance once the manager has 10 or more size warnings. It blocks
     * editing, creating news and events, and reviewing requests, but only for this activity
     * instance, since the value is not stored.
     */
    private boolean isManagerLocked = false;


    /**
     * Reloads membership when the "refreshgrouprequest" broadcast arrives. It is registered only
     * between onResume and onPause, so broadcasts sent while the screen is paused are missed.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshParticipation();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_main);
        ButterKnife.bind(this);

        actionButton.setText(getString(R.string.group_join));

        // The launching intent must carry a "groupId" string extra. With an empty id nothing is
        // queried, and the screen keeps the initial "join" text with no content.
        selectedGroupId = getIntent().getExtras().getString("groupId");
        if (!selectedGroupId.isEmpty()){
            // Looks the group up by objectId. include("manager") fetches the manager's user
            // fields, not just the pointer, so later code can read the manager's objectId
            // directly.
            ParseQuery<ParseObject> q = ParseQuery.getQuery("bookGroup");
            q.include("manager");
            q.whereEqualTo("objectId", selectedGroupId);
            q.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject group, ParseException e) {
                    if (e==null && group != null){
                        selectedGroup = group;
                        // The manager check needs a manager pointer with a non-empty id. When it
                        // is missing, neither branch runs and the three manager buttons keep their
                        // layout visibility.
                        if (group.containsKey("manager") && group.getParseUser("manager") != null && !group.getParseUser("manager").getObjectId().isEmpty()){
                            if (group.getParseUser("manager").getObjectId().equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())){
                                isManager = true;
                                // Only the manager gets the quota refresh, which then chains into
                                // checkManagerAllowance.
                                updateGroupLeaderMemberStats();
                                actionButton.setText(getString(R.string.group_edit));
                                buttonReviewMembers.setVisibility(View.VISIBLE);
                                buttonCreateEvent.setVisibility(View.VISIBLE);
                                buttonCreateNews.setVisibility(View.VISIBLE);
                            } else {
                                buttonReviewMembers.setVisibility(View.GONE);
                                buttonCreateEvent.setVisibility(View.GONE);
                                buttonCreateNews.setVisibility(View.GONE);
                            }
                        }
                        // setUpView is called only from here, after a successful fetch, so the
                        // adapters are created only once selectedGroup is set.
                        setUpView();
                    }
                }
            });
        }
    }

    /**
     * Registration here is paired with unregisterReceiver in onPause, so the receiver is live only
     * while the screen is in the foreground.
     */
    protected void onResume() {
        super.onResume();
        // register for the new update broadcast event
        registerReceiver(broadcastReceiver, new IntentFilter("zone.lofo.bookloud.refreshgrouprequest"));
    }

    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Works out the manager's member quota from their highest non-expired "subscription" record in
     * groupMemberQuota and caches it in the user field numGroupMemberQuota. For example, amount 3
     * keeps the base of 5, amount 20 gives 20, and -1 stays -1, meaning unlimited. When the query
     * fails or finds no record, the cached field is left as it is.
     */
    private void updateGroupLeaderMemberStats() {
        final ParseUser me = ParseUser.getCurrentUser();
        ParseQuery<ParseObject> transactionQ = new ParseQuery<ParseObject>("groupMemberQuota");
        transactionQ.whereEqualTo("codeEntered", me);
        transactionQ.whereContainedIn("type", Arrays.asList("subscription"));
        transactionQ.whereNotEqualTo("status", "expired");
        transactionQ.orderByDescending("amount");
        transactionQ.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject tran, ParseException e) {
                if (e == null && tran != null){
                    int sum = 5;
                    if (tran.containsKey("amount")){
                        int amount = tran.getInt("amount");
                        if (amount == -1)
                            sum = -1; // unlimited
                        else if (amount > sum)
                            sum = amount;
                    }
                    // Saves only when the field is missing or differs from the computed sum, which
                    // avoids a save on every visit.
                    if (!(me.containsKey("numGroupMemberQuota") && me.getInt("numGroupMemberQuota") == sum)) {
                        me.put("numGroupMemberQuota", sum);
                        me.saveInBackground();
                    }
                }
                // Runs whether or not a subscription record was found, so the allowance check uses
                // whatever quota is cached on the user.
                checkManagerAllowance();
            }
        });
    }

    /**
     * Adds up numMember over every non-deleted group this user manages and compares the total with
     * the cached quota. Staying over it raises a warning counter, and reaching 10 warnings locks
     * manager actions on this screen.
     */
    private void checkManagerAllowance(){
        final ParseUser me = ParseUser.getCurrentUser();
        ParseQuery<ParseObject> groupsQ = new ParseQuery<>("bookGroup");
        groupsQ.whereEqualTo("manager", me);
        groupsQ.whereNotEqualTo("deleted", true);
        groupsQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> groups, ParseException groupErr) {
                // Groups with a missing or non-positive numMember add nothing. If the query fails,
                // the total stays 0 and so counts as within the limit.
                int totalMember = 0;
                if (groupErr == null && groups != null){
                    for (ParseObject group:groups){
                        if (group.containsKey("numMember") && group.getInt("numMember") > 0)
                            totalMember += group.getInt("numMember");
                    }
                }

                // The limit defaults to 5. A quota of -1 becomes 10000000 (effectively unlimited),
                // a larger quota replaces 5, and a smaller one is ignored, so a quota of 3 still
                // gives 5.
                int limit = 5;
                if (me.containsKey("numGroupMemberQuota")){
                    int myQuota = me.getInt("numGroupMemberQuota");
                    if (myQuota == -1)
                        limit = 10000000;
                    else if (myQuota > limit)
                        limit = myQuota;
                }

                Log.i("cococo", "comparing existing members of "+totalMember+" with quota "+limit);

                // The comparison is strict, so a total equal to the limit passes. Example: a total
                // of 12 against a limit of 5 with 4 stored warnings stores 5 warnings and shows a
                // warning dialog reporting 5.
                if (totalMember > limit){
                    int numGroupSizeWarning = 0;
                    if (me.containsKey("numGroupSizeWarning"))
                        numGroupSizeWarning = me.getInt("numGroupSizeWarning");

                    // At 10 or more stored warnings the counter is no longer raised. The error
                    // dialog is shown and manager actions are locked instead.
                    if (numGroupSizeWarning >= 10){
                        new SweetAlertDialog(GroupMainActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.warning_passed))
                                .setContentText(getString(R.string.warning_passed_10_msg, totalMember, limit, numGroupSizeWarning))
                                .show();
                        isManagerLocked = true;
                    } else {
                        // The raised count is saved in the background. The dialog shows the same
                        // locally computed value, so it does not wait for the save.
                        me.put("numGroupSizeWarning", numGroupSizeWarning + 1);
                        me.saveInBackground();

                        new SweetAlertDialog(GroupMainActivity.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(getString(R.string.warning_incremented))
                                .setContentText(getString(R.string.warning_incremented_msg, totalMember, limit, (numGroupSizeWarning + 1)))
                                .show();
                    }
                } else if (me.containsKey("numGroupSizeWarning") && me.getInt("numGroupSizeWarning") > 0){
                    // Back within the limit with outstanding warnings: the counter resets to 0 and
                    // a confirmation dialog is shown. With no stored warnings, nothing happens.
                    me.put("numGroupSizeWarning", 0);
                    me.saveInBackground();

                    new SweetAlertDialog(GroupMainActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText(getString(R.string.warning_reseted))
                            .setContentText(getString(R.string.warning_reseted_msg))
                            .show();

                }

            }
        });
    }

    /**
     * Books and members scroll horizontally, news and events vertically. updateContentWithGroup
     * only starts background queries, and their callbacks call notifyDataSetChanged on the
     * adapters assigned just below.
     */
    public void setUpView(){
        bookLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        bookRecylerView.setLayoutManager(bookLayoutManager);

        memberLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        memberRecylerView.setLayoutManager(memberLayoutManager);

        newsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        eventRecyclerView.setLayoutManager(new LinearLayoutManager(this));


        if (selectedGroup != null) {
            updateContentWithGroup(selectedGroup);
        }


        if (this!= null) {
            bookAdapter = new GroupBookViewAdapter(getApplicationContext(), this, books);
            bookRecylerView.setAdapter(bookAdapter);

            // The member adapter gets the manager's objectId, or an empty string when the group
            // has no "manager" key.
            memberAdapter = new GroupMemberViewAdapter(this, members, (selectedGroup.containsKey("manager") ? selectedGroup.getParseUser("manager").getObjectId() : ""));
            memberRecylerView.setAdapter(memberAdapter);

            // The news and event adapters receive isManager as onCreate's check left it.
            newsAdapter = new GroupNewsViewAdapter(this, annoucements, isManager);
            newsRecyclerView.setAdapter(newsAdapter);

            eventAdapter = new GroupEventViewAdapter(this, events, isManager);
            eventRecyclerView.setAdapter(eventAdapter);

        } else {
            Log.i("Error", "this returns null");
        }
    }

    /**
     * Only the first extra found true is handled, in this order: edited, eventAdded, newsAdded,
     * groupAdded, memberApproved. A result with no data and request code 1688 (the member browser
     * started by seeMoreMembersPressed) reloads membership, but only for a manager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("cococo", "onActivityResult in GroupMain");
        if (data != null) {
            if (data.hasExtra("edited") && data.getBooleanExtra("edited", false)) {
                // Repaints the details from the group object already in memory without refetching
                // it, then reloads books, membership, news and events.
                updateContentWithGroup(selectedGroup);
                groupDetailsModified = true;
            } else if (data.hasExtra("eventAdded") && data.getBooleanExtra("eventAdded", false)){
                refreshEvents();
            } else if (data.hasExtra("newsAdded") && data.getBooleanExtra("newsAdded", false)){
                refreshNews();
            } else if (data.hasExtra("groupAdded") && data.getBooleanExtra("groupAdded", false)){
                groupDetailsModified = true;
                Log.i("cococo", "refreshing group details");
                // refreshInBackground pulls the group's current server fields before the header is
                // repainted. A failure leaves the old details on screen.
                selectedGroup.refreshInBackground(new RefreshCallback() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        if (e == null){
                            selectedGroup = object;
                            populateGroupDetails(selectedGroup);
                        }
                    }
                });

            } else if (data.hasExtra("memberApproved") && data.getBooleanExtra("memberApproved", false)){
                Log.i("cococo", "onActivityResult in GroupMain --- received memberApproved");
                // Marks the change so the back press reports it, then rebuilds the member list and
                // pending count.
                joinRequestsReviewed = true;
                refreshParticipation();
            }
        } else if (requestCode == 1688 && isManager){
            refreshParticipation();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // finish() does not go through onBackPressed, so leaving by the home arrow sets no
        // "edited" result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Needs a non-null group with a non-empty objectId, otherwise nothing loads. The four loads
     * that follow are independent and may finish in any order.
     */
    private void updateContentWithGroup(ParseObject g){
        selectedGroup = g;
        if (g != null && !g.getObjectId().isEmpty()){

            populateGroupDetails(g);

            // load the group's books, news and events
            loadMoreBooks("", 40, 0);
            refreshParticipation();
            refreshNews();
            refreshEvents();
        }
    }

    /**
     * Fields missing from the group leave their views with the previous text.
     */
    private void populateGroupDetails(ParseObject g) {
        if (g.containsKey("title"))
            groupTitle.setText(g.getString("title"));

        if (g.containsKey("description"))
            groupDescription.setText(g.getString("description"));

        if (g.containsKey("location"))
            groupLocation.setText(getString(R.string.meetup_loc_is) + g.getString("location"));

        // The placeholder is set first, so a group without an image, or one whose image is still
        // loading, does not keep an earlier picture.
        groupImage.setImageDrawable(getResources().getDrawable(R.drawable.friends));
        if (g.containsKey("imageFile") && g.getParseFile("imageFile") != null && !g.getParseFile("imageFile").getUrl().isEmpty()) {
            String url = g.getParseFile("imageFile").getUrl();


            ImageLoader.getInstance().displayImage(url, groupImage, Constants.imageLoaderOptions);
        }
    }

    /**
     * Requires the group and its manager to be loaded. It reads up to 500 bookGroupUser rows for
     * the group, newest first, then rebuilds the member list and pending count and sets the action
     * button from the current user's own row.
     */
    private void refreshParticipation(){
        if (selectedGroup != null && !selectedGroup.getObjectId().isEmpty() && selectedGroup.getParseUser("manager") != null && !selectedGroup.getParseUser("manager").getObjectId().isEmpty()){
            ParseQuery<ParseObject> memberQ = new ParseQuery<>("bookGroupUser");
            memberQ.whereEqualTo("bookGroup", selectedGroup);
            memberQ.include("user"); // make sure the query doesn't return only the pointer
            memberQ.orderByDescending("createdAt");
            memberQ.setLimit(500);
            memberQ.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> results, ParseException resultErr) {
                    // The state is rebuilt from scratch on every reply. The manager is added even
                    // when the query fails, so the list holds at least one entry.
                    memberIDs.clear();
                    members.clear();
                    numPendinRequests = 0;

                    // put the manager himself first in the list
                    ParseUser manager = selectedGroup.getParseUser("manager");
                    String managerID = manager.getObjectId();
                    // Marking the manager here stops an active row for the manager from adding
                    // them a second time.
                    memberIDs.put(managerID, 1);
                    members.add(manager);

                    if (resultErr == null && results != null){
                        for (ParseObject result:results){
                            ParseUser me = ParseUser.getCurrentUser();
                            String meID = me.getObjectId();
                            // Rows without a user, or whose user has an empty objectId, are
                            // skipped entirely.
                            if (result.containsKey("user") && !result.getParseUser("user").getObjectId().isEmpty()) {
                                ParseUser user = result.getParseUser("user");
                                String userID = user.getObjectId();
                                String status = result.getString("status");

                                // When no row belongs to the current user, or that row has some
                                // other status, the button keeps its previous text, such as "edit"
                                // or the initial "join".
                                if (meID.equalsIgnoreCase(userID)){
                                    myBookGroupUserObject = result;
                                    if (status.equalsIgnoreCase("pending")){
                                        actionButton.setText(getString(R.string.group_pending));
                                    } else if (status.equalsIgnoreCase("active")) {
                                        actionButton.setText(getString(R.string.group_leave));
                                    } else if (status.equalsIgnoreCase("rejected")){
                                        actionButton.setText(getString(R.string.group_rejected));
                                    }
                                }

                                // Example: rows [A active, B pending, A active, manager active]
                                // give members [manager, A] and numPendinRequests 1.
                                if (status.equalsIgnoreCase("active")){
                                    if (memberIDs.get(userID) == null || memberIDs.get(userID) != 1){
                                        memberIDs.put(userID, 1);
                                        members.add(user);
                                    }
                                } else if (status.equalsIgnoreCase("pending")){
                                    numPendinRequests += 1;
                                }
                            }
                        }

                        // Events are viewable only when the button text equals the "leave" string,
                        // that is, when the current user's own row is active.
                        eventAdapter.setCanViewEvent(actionButton.getText().toString().equalsIgnoreCase(getString(R.string.group_leave)));
                    }

                    // The stored numMember is written only after a successful query, and only when
                    // it is zero or missing or differs from members.size(), which includes the
                    // manager. Example: stored 3 with 4 listed writes 4 and also sets
                    // groupListModified in the default shared preferences.
                    if (resultErr != null || results == null || (selectedGroup.getInt("numMember") > 0 && selectedGroup.getInt("numMember") == members.size())){

                    } else {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(GroupMainActivity.this);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("groupListModified", true);
                        editor.apply();

                        selectedGroup.put("numMember", members.size());
                        selectedGroup.saveInBackground();
                    }

                    // The same rule applies to numPendingRequests. Because the skip needs a
                    // positive stored value, a stored 0 with 0 counted still triggers a save.
                    if (resultErr != null || results == null || (selectedGroup.getInt("numPendingRequests") > 0 && selectedGroup.getInt("numPendingRequests") == numPendinRequests)){

                    } else {
                        selectedGroup.put("numPendingRequests", numPendinRequests);
                        selectedGroup.saveInBackground();
                    }

                    // The labels are updated even after a failed query, and then show 0 pending
                    // and one member.
                    buttonReviewMembers.setText(getString(R.string.reviewJoinRequests) + " (" + numPendinRequests + ")");

                    headerGroupMembers.setText(getString(R.string.groupMembers) + " (" + members.size() + ")");
                    memberAdapter.notifyDataSetChanged();
                }
            });

        }
    }

    /**
     * Adjusts the group's stored pending count by num on the local copy and saves it. Zero is
     * ignored, and so is a group with no numPendingRequests field yet. Example: stored 2 with num
     * -1 saves 1.
     */
    private void adjustGroupPendingNumber(int num){
        if (num != 0 && selectedGroup.containsKey("numPendingRequests")){
            int currentNum = selectedGroup.getInt("numPendingRequests") + num;
            selectedGroup.put("numPendingRequests", currentNum);
            selectedGroup.saveInBackground();
        }
    }
    /**
     * Pages through "auction" rows linked to the group, leaving out deleted and private ones,
     * newest first, numberOfAuctions at a time. keyword is only passed on to the next call.
     * Example with 95 auctions and a page of 40: skip 0 loads 40 after clearing, skip 40 loads 40
     * and skip 80 loads 15, then the adapter is notified once for all 95.
     */
    private void loadMoreBooks(final String keyword, final int numberOfAuctions, final int numberToSkip) {

        if (selectedGroup != null && !queryRunning) {

            ParseQuery<ParseObject> bookQuery = new ParseQuery<>("auction");
            bookQuery.setLimit(numberOfAuctions);
            bookQuery.setSkip(numberToSkip);
            bookQuery.include("mainImageFile");
            bookQuery.include("stockImageFile");
            bookQuery.include("manager");

            bookQuery.whereNotEqualTo("deleted", true);
            bookQuery.whereNotEqualTo("isPrivate", true);
            bookQuery.whereEqualTo("bookGroup", selectedGroup);
            bookQuery.addDescendingOrder("createdAt");

            queryRunning = true;

            bookQuery.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> objects, ParseException e) {
                    // The flag is cleared before the recursive call so that the chained page
                    // passes the guard.
                    queryRunning = false;
                    if (e == null && objects != null) {

                        // A skip of 0 marks a fresh load, so the earlier cards are dropped before
                        // the first page is added.
                        if (numberToSkip == 0) {
                            books.clear();
                        }

                        for (ParseObject oneBook : objects) {
                            books.add( new CardViewData(oneBook, false));
                        }

                        if (objects.size() == numberOfAuctions) {
                            /// load another set of numberOfAuctions
                            loadMoreBooks(keyword, numberOfAuctions, books.size());
                        } else {
                            bookAdapter.notifyDataSetChanged();
                        }

                    } else {
                        // An error ends the chain and is only logged.
                        Log.i("jlai", "error from query : " + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * Loads every non-deleted news row for the group, newest first, with no explicit limit. On
     * error the previous list stays on screen.
     */
    private void refreshNews(){
        ParseQuery<ParseObject> query = new ParseQuery<>("bookGroupNews");
        query.whereNotEqualTo("deleted", true);
        query.whereEqualTo("bookGroup", selectedGroup);
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> news, ParseException newsErr) {
                if (newsErr==null) {
                    annoucements.clear();
                    annoucements.addAll(news);
                    newsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Only events whose eventTime is later than the device's current time are loaded, soonest
     * first. Past events drop off on the next refresh.
     */
    private void refreshEvents(){
        ParseQuery<ParseObject> query = new ParseQuery<>("bookEvent");
        query.whereNotEqualTo("deleted", true);
        query.whereEqualTo("bookGroup", selectedGroup);
        query.whereGreaterThan("eventTime", new Date());
        query.orderByAscending("eventTime");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> returnedEvents, ParseException eventsErr) {
                if (eventsErr==null) {
                    events.clear();
                    events.addAll(returnedEvents);
                    eventAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Every button is ignored until the group has loaded. The lock checks below matter only when
     * the current user is the manager.
     */
    @OnClick({R.id.actionButton, R.id.buttonMsg, R.id.seeMoreBooks, R.id.buttonCreateNews, R.id.buttonCreateEvent, R.id.seeMoreMembers, R.id.buttonReviewMembers})
     public void onButtonClicked(View v) {
        if (selectedGroup != null) {
            switch (v.getId()) {
                case R.id.buttonCreateNews:
                    if (isManager && isManagerLocked){
                        prompt_group_locked();
                    } else if (!selectedGroup.getObjectId().isEmpty()){
                        Intent f = new Intent(getApplicationContext(), CreateBookGroupNewsActivity.class);
                        f.putExtra("groupId", selectedGroup.getObjectId());
                        // Results come back through onActivityResult, which dispatches on the
                        // returned extras rather than on these request codes.
                        startActivityForResult(f, 4568);
                    }
                    break;

                case R.id.buttonCreateEvent:
                    if (isManager && isManagerLocked){
                        prompt_group_locked();
                    } else if (!selectedGroup.getObjectId().isEmpty()){
                        Intent f = new Intent(getApplicationContext(), CreateBookGroupEventActivity.class);
                        f.putExtra("groupId", selectedGroup.getObjectId());
                        startActivityForResult(f, 4569);
                    }
                    break;

                case R.id.buttonMsg:
                    // Anonymous users are sent to login before any chat can start.
                    if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())){
                        prompt_login();
                    } else if (selectedGroup != null && !selectedGroup.getObjectId().isEmpty() && selectedGroup.containsKey("manager") && !selectedGroup.getParseUser("manager").getObjectId().isEmpty()){
                        ParseUser manager = selectedGroup.getParseUser("manager");
                        // A manager opening chat on their own group gets a dialog instead of a
                        // chat with themselves.
                        if (manager.getObjectId().equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())){
                            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(getString(R.string.oops))
                                    .setContentText(getString(R.string.chat_self_not_available))
                                    .show();
                        } else{
                            // The chat is always between the current user and the group's manager,
                            // keyed by the group id.
                            Intent c = new Intent(getApplicationContext(), ChatGroup.class);
                            c.putExtra("groupId", selectedGroup.getObjectId());
                            c.putExtra("senderObjectId", ParseUser.getCurrentUser().getObjectId());
                            c.putExtra("receiverObjectId", manager.getObjectId());
                            startActivity(c);
                        }
                    }
                    break;

                case R.id.seeMoreBooks:
                    seeMoreBooksPressed();
                    break;

                case R.id.seeMoreMembers:
                    seeMoreMembersPressed();
                    break;

                case R.id.buttonReviewMembers:
                    if (isManager && isManagerLocked){
                        prompt_group_locked();
                    } else if (!selectedGroup.getObjectId().isEmpty()) {
                        Intent f = new Intent(getApplicationContext(), ReviewJoinRequestsActivity.class);
                        f.putExtra("groupId", selectedGroup.getObjectId());
                        startActivityForResult(f, 4571);
                    }
                    break;

                case R.id.actionButton:
                    // What this button does depends on its current text, which
                    // refreshParticipation and the join, leave and cancel flows keep updated.
                    editButtonPressed();
                    break;
            }
        }
    }

    /**
     * Access to the group's book search is gated by the button text. Join, rejected and pending
     * each get their own prompt, and any other text (leave or edit) opens the search.
     */
    private void seeMoreBooksPressed(){
        if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())){
            prompt_login();
        } else {
            String title = actionButton.getText().toString();
            if (title.equalsIgnoreCase(getString(R.string.group_join))){
                prompt_to_join();
            } else if (title.equalsIgnoreCase(getString(R.string.group_rejected))){
                prompt_denied();
            } else if (title.equalsIgnoreCase(getString(R.string.group_pending))){
                prompt_action_not_available_for_pending();
            } else {
                if (!selectedGroup.getObjectId().isEmpty()) {
                    Intent f = new Intent(getApplicationContext(), SearchableActivity.class);
                    f.putExtra("groupId", selectedGroup.getObjectId());
                    startActivityForResult(f, 4567);
                }
            }
        }
    }

    /**
     * Uses the same text-based gate as the book search. Request code 1688 is the one
     * onActivityResult checks when the browser returns no data.
     */
    private void seeMoreMembersPressed(){
        if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())){
            prompt_login();
        } else {
            String title = actionButton.getText().toString();
            if (title.equalsIgnoreCase(getString(R.string.group_join))){
                prompt_to_join();
            } else if (title.equalsIgnoreCase(getString(R.string.group_rejected))){
                prompt_denied();
            } else if (title.equalsIgnoreCase(getString(R.string.group_pending))){
                prompt_action_not_available_for_pending();
            } else {
                if (!selectedGroup.getObjectId().isEmpty()) {
                    Intent f = new Intent(getApplicationContext(), GroupMemberBrowseActivity.class);
                    f.putExtra("groupId", selectedGroup.getObjectId());
                    startActivityForResult(f, 1688);
                }
            }
        }
    }

    /**
     * Uses the same gate to explain why an event cannot be opened. With leave or edit text, none
     * of the branches runs.
     */
    public void userNotAllowedToSeeEvent(){
        if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())){
            prompt_login();
        } else {
            String title = actionButton.getText().toString();
            if (title.equalsIgnoreCase(getString(R.string.group_join))){
                prompt_to_join();
            } else if (title.equalsIgnoreCase(getString(R.string.group_rejected))){
                prompt_denied();
            } else if (title.equalsIgnoreCase(getString(R.string.group_pending))){
                prompt_action_not_available_for_pending();
            }
        }
    }

    /**
     * Maps the button text to an action, for example pending leads to the cancel prompt and edit
     * opens the group editor. The comparisons use localized string resources, so the text must be
     * set from those same resources.
     */
    private void editButtonPressed(){
        if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())){
            prompt_login();
        } else {
            String title = actionButton.getText().toString();
            if (title.equalsIgnoreCase(getString(R.string.group_join))){
                prompt_to_join();
            } else if (title.equalsIgnoreCase(getString(R.string.group_pending))){
                prompt_to_cancel_join();
            } else if (title.equalsIgnoreCase(getString(R.string.group_leave))){
                prompt_to_leave();
            } else if (title.equalsIgnoreCase(getString(R.string.group_rejected))){
                prompt_denied();
            } else if (title.equalsIgnoreCase(getString(R.string.group_edit))){
                // The lock blocks editing only. Joining, leaving and cancelling are unaffected.
                if (isManagerLocked){
                    prompt_group_locked();
                } else if (!selectedGroup.getObjectId().isEmpty()) {
                    Intent intent = new Intent(getApplicationContext(), CreateBookGroupActivity.class);
                    intent.putExtra("groupId", selectedGroup.getObjectId());
                    startActivityForResult(intent, 4767);
                }
            }
        }
    }

    private void prompt_group_locked(){
        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getString(R.string.group_locked))
                .setContentText(getString(R.string.group_locked_msg))
                .show();
    }

    /**
     * On confirm, deletes the current user's own row with deleteEventually. On success it removes
     * the user locally, resets the button to join and sets joinStatusChanged. With no loaded row,
     * confirming just closes the dialog.
     */
    private void prompt_to_leave(){
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.title_wanna_leave))
                .setContentText(getString(R.string.msg_wanna_leave))
                .setConfirmText(getString(R.string.group_leave))
                .setCancelText(getString(R.string.cancel))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        if(myBookGroupUserObject != null && myBookGroupUserObject.containsKey("user")) {
                            final ParseUser toDeleteUser = myBookGroupUserObject.getParseUser("user");
                            myBookGroupUserObject.deleteEventually(new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        deleteMemberToGroupLocally(toDeleteUser);
                                        actionButton.setText(getString(R.string.group_join));
                                        Toast.makeText(GroupMainActivity.this, R.string.result_leave_success, Toast.LENGTH_SHORT).show();
                                        joinStatusChanged = true;
                                    } else {
                                        Toast.makeText(GroupMainActivity.this, R.string.result_leave_fail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                })
                .show();
    }

    /**
     * Removes the user's id from memberIDs and the user object from members, then redraws the
     * member list. The header count is not changed here.
     */
    private void deleteMemberToGroupLocally(ParseUser toDeleteUser){
        memberIDs.remove(toDeleteUser.getObjectId());
        members.remove(toDeleteUser);
        memberAdapter.notifyDataSetChanged();
    }

    /**
     * Deletes the current user's row only while its stored status is still pending. On success the
     * button returns to join and the group's pending count drops by one.
     */
    private void prompt_to_cancel_join(){
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.title_wanna_cancel_join))
                .setContentText(getString(R.string.msg_wanna_cancel_join))
                .setConfirmText(getString(R.string.yes_im_sure))
                .setCancelText(getString(R.string.no_cancel))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        if (myBookGroupUserObject != null && myBookGroupUserObject.containsKey("status") && myBookGroupUserObject.getString("status").equalsIgnoreCase("pending")) {
                            myBookGroupUserObject.deleteEventually(new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        actionButton.setText(getString(R.string.group_join));
                                        adjustGroupPendingNumber(-1);
                                    } else {
                                        Toast.makeText(GroupMainActivity.this, R.string.result_cancel_join_fail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(GroupMainActivity.this, R.string.result_cancel_join_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
    }

    private void prompt_action_not_available_for_pending(){
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.status_pending))
                .setContentText(getString(R.string.action_wait_for_approval))
                .show();
    }

    /**
     * On confirm, creates a pending bookGroupUser row for the current user. On success it records
     * the row, shows pending, adds one to the group's pending count and calls the
     * "notifyGroupOwner" cloud function with the manager's id.
     */
    private void prompt_to_join(){
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
            .setTitleText(getString(R.string.title_wanna_join))
            .setContentText(getString(R.string.msg_wanna_join))
            .setConfirmText(getString(R.string.group_join))
            .setCancelText(getString(R.string.cancel))
            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                    final ParseObject bookGroupUser = new ParseObject("bookGroupUser");
                    bookGroupUser.put("user", ParseUser.getCurrentUser());
                    bookGroupUser.put("bookGroup", selectedGroup);
                    bookGroupUser.put("status", "pending");
                    // new ParseACL(user) grants that user read and write. Public read is added,
                    // and the manager gets write access below so the row's status can be changed
                    // from the manager's side.
                    final ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
                    acl.setPublicReadAccess(true);
                    ParseUser groupManager = selectedGroup.getParseUser("manager");
                    if (groupManager != null) {
                        acl.setWriteAccess(groupManager, true);
                    }
                    bookGroupUser.setACL(acl);
                    bookGroupUser.saveInBackground(new SaveCallback() {
                       @Override
                        public void done(ParseException e) {
                           if (e == null) {
                               myBookGroupUserObject = bookGroupUser;
                               actionButton.setText(getString(R.string.group_pending));
                               Toast.makeText(GroupMainActivity.this, R.string.result_joined_success, Toast.LENGTH_SHORT).show();
                               adjustGroupPendingNumber(1);
                               if (selectedGroup.containsKey("manager") && !selectedGroup.getParseUser("manager").getObjectId().isEmpty()){
                                   String managerID = selectedGroup.getParseUser("manager").getObjectId();
                                   HashMap<String, Object> params = new HashMap<>();
                                   params.put("userID", managerID);
                                   ParseCloud.callFunctionInBackground("notifyGroupOwner", params, new FunctionCallback<Object>() {
                                       public void done(Object ratings, ParseException e) {
                                           // A failed notification is only logged, and the join
                                           // itself still stands.
                                           if (e != null){
                                               Log.i("cococo", "error calling Cloud function "+e.getLocalizedMessage());
                                           }
                                       }
                                   });

                               }
                           } else {
                               Toast.makeText(GroupMainActivity.this, R.string.result_joined_fail, Toast.LENGTH_SHORT).show();
                           }
                       }
                    });
                }
            })
            .show();
    }
    
    /**
     * Lets a rejected user ask again by setting their existing row back to pending, instead of
     * creating a new one. The notification and pending count then follow the same path as
     * prompt_to_join. With no loaded rejected row, confirming does nothing.
     */
    private void prompt_denied(){
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.oops))
                .setContentText(getString(R.string.group_denied_msg))
                .setConfirmText(getString(R.string.group_join_again))
                .setCancelText(getString(R.string.cancel))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        if (myBookGroupUserObject != null && myBookGroupUserObject.containsKey("status") && myBookGroupUserObject.getString("status").equalsIgnoreCase("rejected")) {
                            myBookGroupUserObject.put("status", "pending");
                            myBookGroupUserObject.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        actionButton.setText(getString(R.string.group_pending));
                                        Toast.makeText(GroupMainActivity.this, R.string.result_joined_success, Toast.LENGTH_SHORT).show();
                                        adjustGroupPendingNumber(1);
                                        if (selectedGroup.containsKey("manager") && !selectedGroup.getParseUser("manager").getObjectId().isEmpty()){
                                            String managerID = selectedGroup.getParseUser("manager").getObjectId();
                                            HashMap<String, Object> params = new HashMap<String, Object>();
                                            params.put("userID", managerID);
                                            ParseCloud.callFunctionInBackground("notifyGroupOwner", params, new FunctionCallback<Object>() {
                                                public void done(Object ratings, ParseException e) {
                                                    if (e != null){
                                                        Log.i("cococo", "error calling Cloud function "+e.getLocalizedMessage());
                                                    }
                                                }
                                            });

                                        }
                                    } else {
                                        Toast.makeText(GroupMainActivity.this, R.string.result_joined_fail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }

                    }
                })
                .show();
    }

    /**
     * Opens the login screen without waiting for a result, so the button state is not recomputed
     * here when it returns.
     */
    private void prompt_login(){
        Intent i = new Intent(getApplicationContext(), LoginAnonymous.class);
        startActivity(i);
    }


    /**
     * Returns RESULT_OK with "edited" = true when the group was edited, the user left, or requests
     * were reviewed. Otherwise the caller gets the default canceled result with no data.
     */
    public void onBackPressed() {
        Log.i("cococo", "onBackPressed, GroupMain ");

        if (groupDetailsModified || joinStatusChanged || joinRequestsReviewed){
            Log.i("cococo", "onBackPressed, GroupMain --- groupDetailsModified || joinStatusChanged || joinRequestsReviewed");

            Intent mIntent = new Intent();
            mIntent.putExtra("edited", true);
            setResult(RESULT_OK, mIntent);
        }

        super.onBackPressed();
    }

}
