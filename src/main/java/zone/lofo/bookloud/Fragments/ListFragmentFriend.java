/*
 * Lists the current user's friends from the Parse friendList class in a vertical list with
 * pull-to-refresh. Tapping the treasure image or label opens VirtualShopActivity2. onCreateView
 * inflates and binds the view, sets the refresh listener, builds the adapter over friendLists and
 * starts the first query. refreshTransactions reloads the whole list on each call, with no paging.
 * Its callback rewrites friendLists in place, then notifies the adapter.
 */
package zone.lofo.bookloud.Fragments;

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
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import zone.lofo.bookloud.Adapter.FriendViewData;
import zone.lofo.bookloud.Adapter.FriendsViewAdapter;
import zone.lofo.bookloud.MyRefreshLayout;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.VirtualShopActivity2;

public class ListFragmentFriend extends Fragment {


    private FriendsViewAdapter friendsViewAdapter;
    @BindView(R.id.swipe_containerListFriend)
    MyRefreshLayout swipeContainerListFriend;
    View view;

    /**
     * The adapter holds this same instance, so the list is refilled, not replaced, for updates to
     * show.
     */
    private ArrayList<FriendViewData> friendLists = new ArrayList<>();

    private String type = "";
    @BindView(R.id.recylerViewListFriend)
    RecyclerView recylerViewListFriend;

    public ListFragmentFriend() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        //Inflate the layout for this fragment
        if (view == null)
            view = inflater.inflate(R.layout.fragment_list_fragment_friend, container, false);
        // The view is released in onDestroyView, so each view creation inflates a new one, and
        // binding points the fields at it.
        ButterKnife.bind(this, view);

        // The instance, and with it friendLists, survives activity recreation, yet each new view
        // still queries again.
        setRetainInstance(true);


        swipeContainerListFriend.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshTransactions();
            }
        });

        recylerViewListFriend.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A new adapter is built for each new view, over the same retained list.
        friendsViewAdapter = new FriendsViewAdapter(getActivity(), friendLists);
        recylerViewListFriend.setAdapter(friendsViewAdapter);
        refreshTransactions();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }


    private void refreshTransactions(){

        // The spinner may already be on when a user pull started the refresh.
        if (!swipeContainerListFriend.isRefreshing()) {
            swipeContainerListFriend.setRefreshing(true);
        }


        ParseQuery<ParseObject> friendsQ = new ParseQuery<>("friendList");

        // The query matches records whose person is the current user. It includes the friend
        // pointer so each row's friend data comes back in the same response.
        friendsQ.whereEqualTo("person", ParseUser.getCurrentUser());
        friendsQ.include("friend");
        friendsQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objs, ParseException err) {
                swipeContainerListFriend.setRefreshing(false);

                // The list is cleared even on error, and the adapter is notified in both cases.
                friendLists.clear();
                if (err==null){
                    for (ParseObject obj: objs){
                        friendLists.add(new FriendViewData(obj));
                    }
                }
                friendsViewAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Both the image and its label open the shop the same way.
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

    private void goToGoodiesShop(){
        Intent vsa = new Intent(getActivity(),VirtualShopActivity2.class);
        startActivity(vsa);

    }
}
