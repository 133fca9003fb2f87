/*
 * Lists public, non-deleted book groups in a vertical list with pull-to-refresh, and offers
 * buttons to create a group or open the shop. Each onCreateView wires the refresh listener and a
 * GroupsViewAdapter over groupLists, then starts a load. refreshGroups queries up to 500 bookGroup
 * rows with their manager included and replaces the list contents in its callback. After
 * CreateBookGroupActivity returns with groupAdded set, the list is loaded again.
 */
package zone.lofo.bookloud.Fragments.Browse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import java.util.ArrayList;
import java.util.List;

import zone.lofo.bookloud.Group.CreateBookGroupActivity;
import zone.lofo.bookloud.Group.GroupViewData;
import zone.lofo.bookloud.Group.GroupsViewAdapter;
import zone.lofo.bookloud.MyRefreshLayout;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.VirtualShopActivity2;

public class BrowseFragmentGroup extends Fragment {

    /**
     * Inflated root, kept while the fragment's view exists and dropped in onDestroyView.
     */
    View view;

    @BindView(R.id.swipe_containerListGroup)
    MyRefreshLayout swipeContainerListGroup;
    @BindView(R.id.recylerViewListGroup)
    RecyclerView recylerViewListGroup;

    private String type = "";

    private GroupsViewAdapter groupsViewAdapter;
    /**
     * Filled only by the refreshGroups callback; the adapter is built over this same list, which
     * is cleared and refilled in place.
     */
    private ArrayList<GroupViewData> groupLists = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view is kept until onDestroyView, so each new activity inflates its own; the
        // listener, layout manager and adapter are attached again each time.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_browse_fragment_group, container, false);
        }

        ButterKnife.bind(this, view);
        // Retained so groupLists survives configuration changes.
        setRetainInstance(true);

        swipeContainerListGroup.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshGroups();
            }
        });

        recylerViewListGroup.setLayoutManager(new LinearLayoutManager(getActivity()));
        groupsViewAdapter = new GroupsViewAdapter(getActivity(), groupLists);
        recylerViewListGroup.setAdapter(groupsViewAdapter);

        refreshGroups();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }


    private void refreshGroups() {
        // Turns the indicator on for loads not started by a swipe, such as the first load or a
        // reload after creating a group.
        if (!swipeContainerListGroup.isRefreshing())
            swipeContainerListGroup.setRefreshing(true);
        ParseQuery<ParseObject> groupQ = new ParseQuery<ParseObject>("bookGroup");
        groupQ.include("manager");
        // whereNotEqualTo keeps rows where the field is missing as well as rows where it is false.
        groupQ.whereNotEqualTo("deleted", true);
        groupQ.whereNotEqualTo("isPrivate", true);
        // At most 500 groups are shown; no further pages are requested.
        groupQ.setLimit(500);
        // Sorts by numMember first, then createdAt, both descending.
        groupQ.orderByDescending("numMember").addDescendingOrder("createdAt");
        groupQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objs, ParseException err) {
                // The indicator stops whether the query succeeded or failed.
                swipeContainerListGroup.setRefreshing(false);
                // The list is cleared before the error check, and the adapter is notified in both
                // cases.
                groupLists.clear();
                if (err == null) {
                    for (ParseObject obj : objs) {
                        // Each row becomes a GroupViewData; the manager pointer was included, so
                        // its object is fetched with the row.
                        groupLists.add(new GroupViewData(obj));
                    }
                }
                groupsViewAdapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // Only RESULT_OK with data carrying groupAdded true triggers a reload; any other
            // result or request code is ignored.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    switch (requestCode) {
                        case 800: // new group created
                            if (data.hasExtra("groupAdded") && data.getBooleanExtra("groupAdded", false)) {
                                refreshGroups();
                            }
                            break;
                    }
                    break;
            }
        }
    }

    @OnClick(R.id.buttonCreateGroup)
    public void onViewClicked() {
        Intent intent = new Intent(getActivity(), CreateBookGroupActivity.class);
        // Request code 800 is what onActivityResult matches to recognize the create-group result.
        startActivityForResult(intent, 800);
    }

    @OnClick(R.id.layoutTreasure)
    public void onGoodiesShopClicked() {
        Intent vsa = new Intent(getActivity(), VirtualShopActivity2.class);
        startActivity(vsa);
    }
}
