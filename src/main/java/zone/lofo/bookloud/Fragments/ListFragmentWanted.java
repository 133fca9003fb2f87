/*
 * Lists the signed-in user's private "wanted" auctions from the Parse "auction" class, newest
 * first, 40 per page, in a RecyclerView. All rows live in the shared cards list, which
 * DeletableCardViewAdapter reads. loadMoreAuctions runs the query and fills that list. It is
 * called on first start, on swipe refresh, on menu collapse while advancedSearchQuery is set,
 * after a delete, and when a downward scroll nears the end. The remove button first turns on the
 * adapter's edit mode, and a second tap soft-deletes the checked cards after the user confirms.
 * Three radio buttons switch between three layout managers, and gridType records which one the
 * scroll listener must read.
 */
package zone.lofo.bookloud.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zone.lofo.bookloud.Adapter.CardViewData;
import zone.lofo.bookloud.Adapter.DeletableCardViewAdapter;
import zone.lofo.bookloud.MyRefreshLayout;
import zone.lofo.bookloud.R;

public class ListFragmentWanted extends Fragment{
    @BindView(R.id.recylerViewList3) RecyclerView recylerViewList3;
    @BindView(R.id.swipe_containerList3) MyRefreshLayout swipeContainerList3;
    /**
     * Cached root view; onCreateView inflates only while this is null, and onDestroyView clears
     * it.
     */
    private View view;

    /**
     * Keyed by auction object id: a card is built as followed when its auction's id is a key here;
     * the same map is handed to the adapter.
     */
    private HashMap<String, Boolean> followedMap = new HashMap<>();
    /**
     * The same list instance is given to the adapter, so clearing or appending here followed by
     * notifyDataSetChanged is how the visible rows change.
     */
    ArrayList<CardViewData> cards = new ArrayList<>();
    /**
     * Set true just before a scroll-triggered page request and cleared in the query callback, so
     * further scrolling can't start a second overlapping request.
     */
    private boolean loading = false;
    private DeletableCardViewAdapter mAdapter;
    private ArrayList<ParseObject> toTransferObject = new ArrayList<>();

    /**
     * The three managers map to gridType values in onClick and the scroll listener: 1 is the
     * two-column grid, 2 the four-column grid, 3 the linear list.
     */
    private LinearLayoutManager linearLayoutManager;
    private StaggeredGridLayoutManager gridLayoutManager;
    private StaggeredGridLayoutManager smallGridLayoutManager;
    private int gridType = 1;

    @BindView(R.id.radioList) RadioButton radioList;
    @BindView(R.id.radioGrid) RadioButton radioGrid;
    @BindView(R.id.radioSmallImage) RadioButton radioSmallImage;
    @BindView(R.id.segmented3) SegmentedGroup segmented3;

    @BindView(R.id.buttonFab) FloatingActionsMenu buttonFab;
    @BindView(R.id.button_remove) FloatingActionButton buttonRemove;

    /**
     * Scroll metrics, recomputed from the active layout manager on every downward scroll before
     * the load-more test.
     */
    private int pastVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;
    private int previousTotal;
    /**
     * When non-null, collapsing the action menu also clears the activity title and reloads the
     * first page.
     */
    private ParseQuery<ParseObject> advancedSearchQuery = null;

    /**
     * Spinner shown only while the batch save of deleted cards is running.
     */
    private KProgressHUD hud;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // With setRetainInstance the same fragment instance survives activity recreation. The view
        // is released in onDestroyView, so each recreation inflates a new one here.
        if (this.view == null) {
            this.view = inflater.inflate(R.layout.fragment_list_fragment3, container, false);
        }
        // Binding runs on every call because each recreation supplies new views that the fields
        // must point to.
        ButterKnife.bind(this, view);
        setRetainInstance(true);

        // Must follow the bind call, since it checks the bound radio buttons and sets a manager on
        // the bound RecyclerView.
        prepareLayoutSegmentedControl();

        // Built against the current activity each time the view is created, so it never holds an
        // older activity.
        hud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference lets the next onCreateView inflate a fresh view for the new
        // activity.
        this.view = null;
    }


    /**
     * Wires the menu, remove button, refresh and scroll listeners, creates the adapter over cards,
     * and starts the first load.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recylerViewList3.setLayoutManager(gridLayoutManager);

        buttonFab.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {

            }

            @Override
            public void onMenuCollapsed() {
                // Any collapse, including the one after a delete or a cancel, turns edit mode off,
                // so a later tap on remove starts a new selection.
                mAdapter.setInEditMode(false);
                if (advancedSearchQuery != null) {
                    getActivity().setTitle("");
                    loadMoreAuctions("", 40, 0);
                }
            }
        });

        buttonRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mAdapter.isInEditMode()) {
                    // Checked cards are marked "deleted" only once the user confirms. The query
                    // filters on that flag, so saving it is a soft delete rather than a row
                    // removal.
                    final ArrayList<ParseObject> toDelete = new ArrayList<ParseObject>();
                    // get the object to delete
                    for (CardViewData mData : mAdapter.mDataset) {
                        // Only cards the user checked in edit mode are collected; their backing
                        // ParseObjects are what get saved.
                        if (mData.getChecked()) {
                            toDelete.add(mData.getAuctionObject());
                        }
                    }

                    // With nothing checked, a warning is shown and edit mode stays on, so the user
                    // can still pick cards.
                    if (toDelete.size() == 0) {
                        new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(getString(R.string.oops))
                                .setContentText(getString(R.string.err_empty_delete))
                                .show();
                    } else {
                        // The message is formatted with the count; for example, three checked
                        // cards give a confirmation about 3 items.
                        new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(getString(R.string.confirmagain))
                                .setContentText(getString(R.string.msg_remove_confirmation, toDelete.size()))
                                .setCancelText(getString(R.string.cancel))
                                .setConfirmText(getString(R.string.yes))
                                .showCancelButton(true)
                                .setCancelClickListener(null)
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(final SweetAlertDialog sDialog) {
                                        // The same dialog is dismissed here and shown again in the
                                        // save callback as the success notice.
                                        sDialog.dismiss();
                                        for (ParseObject obj : toDelete) {
                                            obj.put("deleted", true);
                                        }
                                        hud.show();
                                        // The checked objects are saved as one batch, and the
                                        // callback gets a single error for the whole batch.
                                        ParseObject.saveAllInBackground(toDelete, new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                hud.dismiss();
                                                if (e == null) {
                                                    ParseUser cu = ParseUser.getCurrentUser();
                                                    // The upload counter on the user is lowered by the
                                                    // number deleted only when the key exists and is
                                                    // above zero; for example, 5 with 2 deleted becomes
                                                    // 3.
                                                    if (cu.containsKey("numUpload") && cu.getInt("numUpload") > 0) {
                                                        cu.put("numUpload", cu.getInt("numUpload") - toDelete.size());
                                                        cu.saveInBackground();
                                                    }
                                                    // The reused dialog becomes a success notice, and
                                                    // its OK button reloads from offset 0. The query
                                                    // skips deleted rows, so the removed cards vanish.
                                                    sDialog.show();
                                                    sDialog.setTitleText(getString(R.string.deleted))
                                                            .setContentText(getString(R.string.msg_deleted))
                                                            .setConfirmText(getString(R.string.ok))
                                                            .showCancelButton(false)
                                                            .setCancelClickListener(null)
                                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                @Override
                                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                    sweetAlertDialog.dismiss();
                                                                    loadMoreAuctions("", 40, 0);
                                                                }
                                                            })
                                                            .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                                                } else {
                                                    // On failure, the local "deleted" change is reverted
                                                    // so the in-memory objects no longer carry the
                                                    // unsaved flag.
                                                    for (ParseObject obj : toDelete) {
                                                        obj.revert("deleted");
                                                    }
                                                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                            .setTitleText(getString(R.string.oops))
                                                            .setContentText(e.getLocalizedMessage())
                                                            .show();
                                                }
                                                // Collapsing after either outcome fires
                                                // onMenuCollapsed, which leaves edit mode.
                                                buttonFab.collapse();
                                            }
                                        });
                                    }
                                })
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        // Cancelling also collapses the menu, so edit mode ends
                                        // without any change.
                                        buttonFab.collapse();
                                        sweetAlertDialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } else {
                    // The first tap only enters edit mode and prompts the user to pick cards;
                    // deletion needs a second tap.
                    Toast.makeText(getActivity(), getString(R.string.msg_select_action), Toast.LENGTH_SHORT).show();
                    mAdapter.setInEditMode(true);
                }
            }
        });

        swipeContainerList3.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh always restarts from the first page, and loadMoreAuctions
                // clears the list first.
                loadMoreAuctions("", 40, 0);
            }
        });

        recylerViewList3.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Upward scrolls and pure horizontal movement never trigger paging.
                if (dy > 0) //check for scroll down
                {

                    // gridType picks which manager to query, and it must match the manager
                    // attached in onClick, or the counts come from a detached manager.
                    switch (gridType) {
                        case 1:
                            int[] firstVisibleItems = null;
                            visibleItemCount = gridLayoutManager.getChildCount();
                            totalItemCount = gridLayoutManager.getItemCount();
                            // A staggered grid returns one first-visible position per span; the
                            // first span's value stands for the top of the list.
                            firstVisibleItems = gridLayoutManager.findFirstVisibleItemPositions(firstVisibleItems);
                            if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                                pastVisibleItem = firstVisibleItems[0];
                            }
                            break;
                        case 2:
                            int[] firstVisibleItemsSmallGrid = null;
                            visibleItemCount = smallGridLayoutManager.getChildCount();
                            totalItemCount = smallGridLayoutManager.getItemCount();
                            firstVisibleItemsSmallGrid = smallGridLayoutManager.findFirstVisibleItemPositions(firstVisibleItemsSmallGrid);
                            if (firstVisibleItemsSmallGrid != null && firstVisibleItemsSmallGrid.length > 0) {
                                pastVisibleItem = firstVisibleItemsSmallGrid[0];
                            }
                            break;
                        case 3:
                            visibleItemCount = linearLayoutManager.getChildCount();
                            totalItemCount = linearLayoutManager.getItemCount();
                            pastVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                            break;
                    }

                    // request the next page before the end of the list is reached
                    if (!loading && ((totalItemCount - visibleItemCount) <= (pastVisibleItem + 18))) {
                        // A full page is always 40 rows, so a total that is a multiple of 40 means
                        // more may exist. For example, 80 loaded requests rows from offset 80,
                        // while 95 loaded requests nothing.
                        if (totalItemCount % 40 == 0) {
                            loading = true;
                            loadMoreAuctions("", 40, totalItemCount);
                        }
                    }


                }
            }
        });

        // This instance replaces the one from prepareLayoutSegmentedControl, and it is the one the
        // scroll listener reads while gridType is 1.
        gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recylerViewList3.setLayoutManager(gridLayoutManager);
        // The adapter needs the activity as its context, so it is built only while one is
        // attached.
        if (getActivity() != null) {
            mAdapter = new DeletableCardViewAdapter(getActivity(), this, cards, followedMap, false);
            recylerViewList3.setAdapter(mAdapter);
        } else {
            Log.i("Error", "getActivity() returns null");
        }

        loadMoreAuctions("", 40, 0);
    }

    /**
     * Resets the view to the two-column grid and creates all three managers, so onClick and the
     * scroll listener have non-null managers to use.
     */
    private void prepareLayoutSegmentedControl() {
        gridType = 1;
        radioGrid.setChecked(true);
        radioList.setChecked(false);
        radioSmallImage.setChecked(false);

        gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        smallGridLayoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        linearLayoutManager = new LinearLayoutManager(getActivity());

        // gridType was just set to 1, so this always attaches the two-column grid.
        if (gridType == 1) {
            recylerViewList3.setLayoutManager(gridLayoutManager);
        } else if (gridType == 3) {
            recylerViewList3.setLayoutManager(smallGridLayoutManager);
        } else {
            recylerViewList3.setLayoutManager(linearLayoutManager);
        }
    }

    /**
     * Reads the long-pressed position from the adapter. If that throws, the error is logged and
     * the event is passed to the superclass untouched.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = 0;
        try {
            position = mAdapter.getPosition();
        } catch (Exception e) {

            Log.i("jlai", e.getLocalizedMessage(), e);

            return super.onContextItemSelected(item);
        }

        switch (item.getItemId()) {
            // For item id 12345, the card at that position is looked up and logged; no data is
            // changed.
            case 12345:

                CardViewData toDelete = cards.get(position);
                Log.i("jlai", "Deleting item " + toDelete.getAuctionObjectId() + " with title " + toDelete.getTitle());

                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Runs one page query of up to numberOfAuctions rows starting at numberToSkip and appends the
     * results to cards. The keyword argument is not read.
     */
    private void loadMoreAuctions(String keyword, final int numberOfAuctions, final int numberToSkip) {

        // Shows the refresh spinner for loads that did not come from a swipe; the check avoids
        // restarting an animation already running.
        if (!swipeContainerList3.isRefreshing())
            swipeContainerList3.setRefreshing(true);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("auction");
        // Soft-deleted rows are filtered out here, which is why setting "deleted" to true in the
        // remove flow hides a card.
        query.whereNotEqualTo("deleted", true);
        query.whereEqualTo("isPrivate", true);
        query.whereEqualTo("isWanted", true);
        // Restricts results to auctions whose manager pointer is the signed-in user.
        query.whereEqualTo("manager", ParseUser.getCurrentUser());
        // Included pointers arrive as full objects, so the cards can read images, manager and
        // review without separate fetches.
        query.include("mainImageFile");
        query.include("stockImageFile");
        query.include("manager");
        query.include("bookReview");
        query.addDescendingOrder("createdAt");
        // Limit and skip page through the createdAt-descending order; for example, (40, 80)
        // returns the 81st to 120th newest rows.
        query.setLimit(numberOfAuctions);
        query.setSkip(numberToSkip);

        // An offset of 0 means a fresh load, so the shared list is emptied before the query runs.
        // The adapter is notified right away so it never shows rows that are gone.
        if (numberToSkip == 0) {
            cards.clear();
            mAdapter.notifyDataSetChanged();
        }

        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // The spinner is stopped and the loading flag cleared on both success and error,
                // so a failed page can be requested again.
                swipeContainerList3.setRefreshing(false);
                loading = false;
                if (e == null) {
                    // An empty page adds nothing but still notifies, so a cleared list is shown as
                    // empty.
                    if (objects.size() > 0) {
                        for (ParseObject auction : objects) {
                            // Each card's followed state is taken from whether its auction id is a
                            // key in followedMap.
                            cards.add(new CardViewData(auction, followedMap.containsKey(auction.getObjectId())));
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes the whole host activity, not just this fragment.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each radio button sets gridType, attaches the matching manager, and tells the adapter the
     * type. Each guard skips the switch if its manager was never created.
     */
    @OnClick({R.id.radioGrid, R.id.radioSmallImage, R.id.radioList})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.radioGrid:
                gridType = 1;
                if (gridLayoutManager != null) {
                    recylerViewList3.setLayoutManager(gridLayoutManager);
                    mAdapter.setGriType(gridType);
                    // Setting the adapter again makes the RecyclerView drop its current view
                    // holders, so rows are rebuilt for the new layout type.
                    recylerViewList3.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.radioSmallImage:
                gridType = 2;
                if (smallGridLayoutManager != null) {
                    recylerViewList3.setLayoutManager(smallGridLayoutManager);
                    mAdapter.setGriType(gridType);
                    recylerViewList3.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.radioList:
                gridType = 3;
                if (linearLayoutManager != null) {
                    recylerViewList3.setLayoutManager(linearLayoutManager);
                    mAdapter.setGriType(gridType);
                    recylerViewList3.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }
}
