/*
 * Shows the current user's book groups in two lists, one of memberships and one of groups the user
 * manages, each fed to a MyGroupsViewAdapter over a list this fragment owns. refreshMyGroups
 * reloads both from Parse, running the managed-groups query only after the membership query
 * answers. It is started by view creation, the swipe gesture, a broadcast received while the
 * fragment is resumed, and a returning activity that reports an edit. The adapters launch group
 * screens through this fragment, so those results come back to onActivityResult here.
 */
package zone.lofo.bookloud.Group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import zone.lofo.bookloud.MyRefreshLayout;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.VirtualShopActivity2;

public class ListFragmentGroup extends Fragment {

    // views
    @BindView(R.id.recylerViewMyGroupsJoined)
    RecyclerView recylerViewMyGroupsJoined;
    @BindView(R.id.recylerViewMyGroupsStarted)
    RecyclerView recylerViewMyGroupsStarted;

    @BindView(R.id.swipe_containerMyGroupsJoined)
    MyRefreshLayout swipeContainerMyGroupsJoined;


    /**
     * The joined adapter is built with type 0 and reads each row as a membership object; the
     * started adapter uses type 1 and reads each row as a group object. Both are rebuilt every
     * time the view is created.
     */
    private MyGroupsViewAdapter groupsJoinedViewAdapter;
    private MyGroupsViewAdapter groupsStartedViewAdapter;
    /**
     * These lists are the adapters' datasets: they are cleared and refilled in place, never
     * replaced, so the adapters keep seeing the same instances.
     */
    private ArrayList<ParseObject> groupsJoined = new ArrayList<>();
    private ArrayList<ParseObject> groupsStarted = new ArrayList<>();

    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept until onDestroyView, so each new activity inflates its own.
        super.onCreateView(inflater, container, savedInstanceState);

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_list_fragment_group, container, false);
        }

        // bind views
        ButterKnife.bind(this, view);

        // Because the instance is retained, the lists persist across configuration changes.
        setRetainInstance(true);

        // Only the joined list's container has a swipe listener, and pulling it reloads both
        // lists.
        swipeContainerMyGroupsJoined.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshMyGroups();
            }
        });

        // Joined
        recylerViewMyGroupsJoined.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Passing the fragment lets the adapter call startActivityForResult on it, so a group
        // screen opened from a row reports back to onActivityResult here.
        groupsJoinedViewAdapter = new MyGroupsViewAdapter(getActivity(), this, groupsJoined,0);
        recylerViewMyGroupsJoined.setAdapter(groupsJoinedViewAdapter);

        // started
        recylerViewMyGroupsStarted.setLayoutManager(new LinearLayoutManager(getActivity()));
        groupsStartedViewAdapter = new MyGroupsViewAdapter(getActivity(), this, groupsStarted, 1);
        recylerViewMyGroupsStarted.setAdapter(groupsStartedViewAdapter);

        // Each view creation reloads both lists, even when retained lists already hold data.
        refreshMyGroups();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so refresh broadcasts sent
        // while the fragment is paused are not seen; the two calls must stay paired or
        // unregisterReceiver fails.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("zone.lofo.bookloud.refreshgrouprequest"));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            refreshMyGroups();
        }
    };

    /**
     * Shows the spinner, loads memberships and then, inside that callback, the groups the user
     * manages. The spinner is stopped only in the second callback, which runs whether or not the
     * first query failed.
     */
    private void refreshMyGroups() {

        if (!swipeContainerMyGroupsJoined.isRefreshing()) {
            swipeContainerMyGroupsJoined.setRefreshing(true);
        }
        ParseQuery<ParseObject> groupsQ = new ParseQuery<ParseObject>("bookGroupUser");
        groupsQ.whereEqualTo("status", "active");
        groupsQ.whereEqualTo("user", ParseUser.getCurrentUser());
        // Including the group fetches its fields with each membership; the availability check
        // below relies on this, and the adapter reads title, description and image from it.
        groupsQ.include("bookGroup");
        groupsQ.include("bookGroup.manager");
        groupsQ.orderByAscending("createdAt");

        groupsQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> bookGroupUsers, ParseException err) {

                if (err == null) {

                    // The list is cleared only on success, so a failed query leaves the earlier
                    // rows on screen.
                    groupsJoined.clear();
                    for (ParseObject bookGroupUser : bookGroupUsers) {
                        // may have deleted group
                        // check it
                        if (bookGroupUser.containsKey("bookGroup")) {
                            // A membership counts only when its group reference exists and its
                            // data came back with the query, so rows pointing at removed groups are left out.
                            if ( bookGroupUser.getParseObject("bookGroup").isDataAvailable() ) {
                                // The membership, not the group, is stored, because the joined
                                // adapter shows the membership's creation time and deletes the
                                // membership to leave the group.
                                groupsJoined.add(bookGroupUser);
                            }
                        }
                    }
                    groupsJoinedViewAdapter.notifyDataSetChanged();
                }

                // groups I started
                ParseQuery<ParseObject> owngroupsQ = new ParseQuery<ParseObject>("bookGroup");
                // Not-equal keeps groups whose deleted field is false or unset; the adapter's
                // delete action sets it to true, so a deleted group drops out here on the next
                // refresh.
                owngroupsQ.whereNotEqualTo("deleted", true);
                owngroupsQ.whereEqualTo("manager", ParseUser.getCurrentUser());
                owngroupsQ.orderByAscending("createdAt");

                owngroupsQ.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> ownedGroups, ParseException e) {

                        swipeContainerMyGroupsJoined.setRefreshing(false);
                        if (e == null) {
                            groupsStarted.clear();
                            groupsStarted.addAll(ownedGroups);
                            groupsStartedViewAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i("cococo", "onActivityResult, MyGroups ");
        // The request code is not checked, so any OK result whose edited extra is true triggers a
        // reload, including those from the adapter's group screens.
        if (data != null && resultCode == Activity.RESULT_OK ) {
            Log.i("cococo", "onActivityResult, MyGroups - got data");
            if (data.hasExtra("edited") && data.getBooleanExtra("edited",false) ) {
                Log.i("cococo", "onActivityResult, MyGroups - got data & edited - refreshing");
                refreshMyGroups();
            }
        }
    }

    /**
     * The image and its label both open the virtual shop.
     */
    @OnClick({R.id.imageTreasure, R.id.labelTreasure})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.imageTreasure:
                goToGoodiesShop();
                break;
            case R.id.labelTreasure:
                goToGoodiesShop();
                break;
        }
    }

    private void goToGoodiesShop() {
        Intent vsa = new Intent(getActivity(), VirtualShopActivity2.class);
        startActivity(vsa);
    }
}
