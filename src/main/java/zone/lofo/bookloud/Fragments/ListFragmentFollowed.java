/*
 * Shows the current user's followed auctions in a two-column staggered grid, paged 40 follow
 * records at a time from the Parse "following" class. onActivityCreated sets up the grid, the
 * pull-to-refresh and scroll listeners and the adapter, then starts the first load.
 * loadMoreAuctions queries one page; for each new auction it starts a fetch whose callback appends
 * a card. The cards list and followedMap are the same instances the adapter holds.
 * numFollowingLoaded and loading decide when a scroll may request the next page.
 */
package zone.lofo.bookloud.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zone.lofo.bookloud.Adapter.CardViewData;
import zone.lofo.bookloud.Adapter.MyCardViewAdapter;
import zone.lofo.bookloud.MyRefreshLayout;
import zone.lofo.bookloud.R;

public class ListFragmentFollowed extends Fragment {


    /**
     * Keys are object ids of auctions already queued for a card, so two follow records for the
     * same auction give one card; it is cleared on every reload from skip 0.
     */
    private HashMap<String,Boolean> followedMap = new HashMap<>();
    /**
     * The adapter renders this same list instance, so the code changes it in place and then calls
     * notifyDataSetChanged.
     */
    ArrayList<CardViewData> cards = new ArrayList<>();
    private StaggeredGridLayoutManager gridLayoutManager;
    private int previousTotal;
    /**
     * Set when a scroll triggers a page load and cleared when the query returns (on error, or with
     * the adapter set), so one scroll burst starts one request.
     */
    private boolean loading=false;
    private int visibleItemCount;
    private int totalItemCount;
    /**
     * Position of the first visible item in the first column, taken from the per-column array
     * below.
     */
    private int pastVisibleItems;
    // follow records loaded so far; pages are counted in these, not in cards
    private int numFollowingLoaded = 0;

    private MyCardViewAdapter mAdapter;
    private boolean isGrid=true;
    private int gridType = 1;
    @BindView(R.id.recylerViewList1)
    RecyclerView recylerViewList1;
    @BindView(R.id.swipe_containerList1)
    MyRefreshLayout swipeContainerList1;



    private View view;



    public ListFragmentFollowed() {
        super();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // With setRetainInstance the same fragment instance survives activity recreation. The view
        // is released in onDestroyView, so each recreation inflates a new one here.
        if (view== null)
            view= inflater.inflate(R.layout.fragment_list_fragment1,container,false);
        ButterKnife.bind(this, view);
        // Retaining the instance keeps these fields across recreation, but onActivityCreated still
        // reloads from skip 0, which clears them.
        setRetainInstance(true);


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        gridLayoutManager = new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
        recylerViewList1.setLayoutManager(gridLayoutManager);

        swipeContainerList1.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts at skip 0, which clears the current cards first.
                loadMoreAuctions("",40,0);
            }
        });



        recylerViewList1.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging.
                if (dy > 0) {

                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();

                    int[] firstVisibleItems = null;
                    // Passing null lets the layout manager allocate the array, one entry per
                    // column (two here).
                    firstVisibleItems = ((StaggeredGridLayoutManager) gridLayoutManager).findFirstVisibleItemPositions(firstVisibleItems);
                    if(firstVisibleItems != null && firstVisibleItems.length > 0) {
                        pastVisibleItems = firstVisibleItems[0];
                    }

                    // load the next page when close to the end and the last page was full
                    if (!loading){
                        // Example: 40 items, 10 visible, first visible at 12 gives 30 <= 30, so
                        // the next page loads.
                        if ((totalItemCount - visibleItemCount)  <= (pastVisibleItems + 18)){
                            // A record count that is not a multiple of 40 means the last page came
                            // back short, so there is nothing more to fetch. A count of 0 also passes.
                            if ((numFollowingLoaded % 40) == 0) {
                                Log.i("jlai", "TRUE -  (totalItemCount - visibleItemCount)  <= (pastVisibleItems + 5) --> " + totalItemCount + " - " + visibleItemCount + " <= " + pastVisibleItems + " + 5");
                                loading = true;
                                // The skip is the record count so far, e.g. 40 after one full
                                // page, so this requests records 41 to 80.
                                loadMoreAuctions("", 40, numFollowingLoaded);
                            }
                        }
                    }

                }
            }
        });


        //if activity is not null
    if (getActivity() != null){

        Log.i("jlai","initializing adapter with " + cards.size() + " cards");

        // If there is no activity the adapter stays null, and the null checks in the callbacks
        // skip notifying it.
        mAdapter = new MyCardViewAdapter(getActivity(), this, cards, followedMap,true,false, gridType);
        recylerViewList1.setAdapter(mAdapter);
    }else{
        Log.i("Error","getActivity() returns null");
    }


        loadMoreAuctions("",40, 0);
    }


    /**
     * Fetches up to numberOfAuctions follow records for the current user, newest first, after
     * skipping numberToSkip.
     */
    private void loadMoreAuctions(String keyword, int numberOfAuctions, int numberToSkip){

        // The spinner may already be showing when a user pull started this call.
        if (!swipeContainerList1.isRefreshing()) {
            swipeContainerList1.setRefreshing(true);
        }

        ParseQuery<ParseObject> followingQ = ParseQuery.getQuery("following");
        followingQ.whereEqualTo("watchingUser", ParseUser.getCurrentUser());
        followingQ.addDescendingOrder("createdAt");
        // Including the pointers loads each auction and its main image with the follow records, so
        // the later fetchIfNeeded call often has the data already.
        followingQ.include("watchedAuction");
        followingQ.include("watchedAuction.mainImageFile");
        followingQ.setLimit(numberOfAuctions);
        followingQ.setSkip(numberToSkip);
        // A skip of 0 is a full reload. State is cleared before the query, so stale cards
        // disappear at once.
        if (numberToSkip == 0) {
            cards.clear();
            followedMap.clear();
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
        }

        followingQ.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> followingObjs, ParseException e) {
                    // The spinner is hidden on both success and error.
                    swipeContainerList1.setRefreshing(false);

                    if (e == null) {
                        Log.i("jlai", "found " + followingObjs.size() + " following relationship");
                        // This counts raw follow records, including those without an auction or
                        // with a duplicate one, so it matches the server-side skip. Example: skip
                        // 40 and 25 returned gives 65, which is not a multiple of 40, so scrolling
                        // stops paging.
                        numFollowingLoaded = numberToSkip + followingObjs.size();
                        if (followingObjs.size() > 0) {

                            for (final ParseObject followingObj : followingObjs) {
                                // A record with an empty auction pointer adds no card but still
                                // counts toward numFollowingLoaded.
                                if (followingObj.getParseObject("watchedAuction") != null) {
                                    if (!(followedMap.containsKey(followingObj.getParseObject("watchedAuction").getObjectId()))) {
                                        // Cards are added in this later callback, in any order,
                                        // not in createdAt order; each one refreshes the list.
                                        followingObj.getParseObject("watchedAuction").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                            @Override
                                            public void done(ParseObject auction, ParseException e) {
                                                // A failed fetch adds no card. Its id stays in
                                                // followedMap, so it is not retried until a full
                                                // reload.
                                                if (e != null || auction == null) return;
                                                cards.add(
                                                        new CardViewData(auction, true)
                                                );
                                                if (mAdapter != null) mAdapter.notifyDataSetChanged();
                                            }
                                        });
                                        // The id is marked before the fetch returns, so a later
                                        // record in this page for the same auction is skipped
                                        // while the first fetch is still pending.
                                        followedMap.put(followingObj.getParseObject("watchedAuction").getObjectId(), true);
                                    }
                                }
                            }
                        }
                        // Cards from the fetch callbacks arrive after this point and notify the
                        // adapter themselves.
                        if (mAdapter != null) {
                            Log.i("jlai", " notifyDataChanges");
                            mAdapter.notifyDataSetChanged();
                            loading = false;
                        }else{
                            Log.i("jlai", " adapter is still NULL");
                        }
                    } else {
                        // Clearing the flag on error lets the next scroll try the same page again.
                        loading = false;
                    }
                }
            });


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A full reload runs whenever the returned intent carries edited=true. requestCode and
        // resultCode are not checked.
        if (data!=null){
            if (data.hasExtra("edited")&&data.getBooleanExtra("edited", false)){
                loadMoreAuctions("", 40, 0);
            }
        }
    }
}
