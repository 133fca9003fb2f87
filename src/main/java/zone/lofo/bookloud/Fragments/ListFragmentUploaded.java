/*
 * Shows the signed-in user's own book auctions from the Parse "auction" class as collapsible
 * category sections in a RecyclerView, and lets the user filter, soft-delete, transfer and open
 * them. Every load goes through loadMoreAuctions: swipe refresh, layout switches, filter and page
 * results, section collapses and binding near the end of a section all call it. It fills
 * cardsByCat, whose per-category lists each ExpandableBookSection holds by reference and displays.
 * Paging uses skip and limit over rows ordered by categoryIndex and then objectId, with the skip
 * worked out from cards already held in visible categories. The flags isQueryRunning,
 * hasQueriedAll and hasQueriedAllExpanded and the per-category maps collapsed, loadedSection and
 * refreshAllowance decide whether another request may start, and a reload resets all of them.
 */
package zone.lofo.bookloud.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import info.hoang8f.android.segmented.SegmentedGroup;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import zone.lofo.bookloud.Adapter.CardViewData;
import zone.lofo.bookloud.FilterMyBooksActivity;
import zone.lofo.bookloud.MyRefreshLayout;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.myutils.Constants;

public class ListFragmentUploaded extends Fragment {
    @BindView(R.id.radioSmallImage)
    RadioButton radioSmallImage;
    @BindView(R.id.radioGrid)
    RadioButton radioGrid;
    @BindView(R.id.radioList)
    RadioButton radioList;
    @BindView(R.id.button_filter)
    FloatingActionButton buttonFilter;
    @BindView(R.id.button_remove)
    FloatingActionButton buttonRemove;
    @BindView(R.id.buttonFab)
    FloatingActionsMenu buttonFab;
    @BindView(R.id.segmented2)
    SegmentedGroup segmented2;
    @BindView(R.id.recylerViewList2)
    RecyclerView recylerViewList2;
    @BindView(R.id.swipe_containerList2)
    MyRefreshLayout swipeContainerList2;
    /**
     * Cached inflated root. It is inflated only while null, so a retained instance reuses the same
     * view tree each time onCreateView runs.
     */
    private View view;
    private SectionedRecyclerViewAdapter sectionAdapter;
    private KProgressHUD hud;
    /**
     * Read when each CardViewData is built: the card is marked followed when the auction's
     * objectId is a key here.
     */
    private HashMap<String, Boolean> followedMap = new HashMap<>();
    ArrayList<CardViewData> cards = new ArrayList<>();
    /**
     * These counters are refreshed by the scroll listener from whichever layout manager matches
     * gridType, and only on downward scrolls.
     */
    private int pastVisibleItem;
    private int visibleItemCount, totalItemCount, previousTotal;
    /**
     * Auctions that a requestCode 12 result updates. The list is cleared after each such result,
     * so a repeated result changes nothing.
     */
    private ArrayList<ParseObject> toTransferObject = new ArrayList<>();
    /**
     * Selects both the RecyclerView layout manager and, when a section is built, the row layout
     * the section inflates.
     */
    private int gridType = GRID_TYPE_DETAIL;//default
    private GridLayoutManager gridLayoutManager, smallGridLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Non-null while a filter is active. loadMoreAuctions builds its query from it, and clearing
     * it (through the filter button or by collapsing the menu) is always followed by a reload.
     */
    private ParseQuery<ParseObject> advancedSearchQuery = null;
    /**
     * Set just before findInBackground and cleared first thing in its callback. While it is true,
     * every loadMoreAuctions call returns at once, reloads included, so only one request is in
     * flight.
     */
    private boolean isQueryRunning = false;
    /**
     * Set when a page returns fewer rows than were asked for. Non-reload loads then stop until a
     * reload or a section toggle clears it.
     */
    private boolean hasQueriedAll = false;
    /**
     * Set together with hasQueriedAll, but only when no category is collapsed. Only a reload
     * clears it, so it also blocks loads that a section toggle would otherwise let through.
     */
    private boolean hasQueriedAllExpanded = false;
    /**
     * Values of gridType: a two-column grid with details, a four-column image grid, and a text
     * list.
     */
    public static final int GRID_TYPE_DETAIL = 1;
    public static final int GRID_TYPE_IMAGE = 2;
    public static final int GRID_TYPE_TEXT = 3;
    /**
     * Section titles from the categories array. An auction's categoryIndex is a position in this
     * array, and the title doubles as the section tag in the adapter.
     */
    private String[] categories;
    /**
     * categoryIndex values of the collapsed sections. The query excludes them with
     * whereNotContainedIn, so a collapsed category is not fetched again.
     */
    private ArrayList<Integer> excludedCats = new ArrayList<>();

    //for json expanding collapsing
    private Map<Integer, Boolean> collapsed = new HashMap<>();
    /**
     * True once a category's header shows a final count without "+". After that, binding near the
     * end of its list no longer asks for more rows.
     */
    private Map<Integer, Boolean> loadedSection = new HashMap<>();
    /**
     * Number of non-reload requests each category may still start. Each call takes one, and every
     * reload sets all twenty back to 39.
     */
    private Map<Integer, Integer> refreshAllowance = new HashMap<>();
    /**
     * Cards grouped by categoryIndex. Each list is handed to its section as that section's backing
     * list, so rows appended here appear once the adapter is notified.
     */
    private Map<Integer, ArrayList<CardViewData>> cardsByCat = new HashMap<>();
    /**
     * objectIds already turned into cards. Overlapping pages re-fetch some rows, and this set
     * keeps those rows from being added twice.
     */
    private Map<String, Boolean> entryIds = new HashMap<>();
    /**
     * Maps a category title back to its index, because header clicks report the section tag, which
     * is the title.
     */
    private Map<String, Integer> sectionIndexes = new HashMap<>();
    /**
     * While true, the remove button deletes the checked cards, the filter button does nothing and
     * item taps toggle selection.
     */
    private boolean sectionsInEditMode = false;
    /**
     * Mirrors the floating menu's expanded state. Each section keeps its own copy for its item
     * clicks.
     */
    private boolean actionMenuExpanded = false;

    /**
     * Inflates the layout, binds views, builds the three layout managers and resets the
     * per-category state. The adapter itself is created later, in onActivityCreated.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_list_fragment2, container, false);
        }

        ButterKnife.bind(this, view);
        // Retaining the instance keeps cardsByCat, the flags and the cached view across
        // configuration changes instead of starting over.
        setRetainInstance(true);
        // Has to run after bind, because it checks the radio buttons and sets the RecyclerView's
        // layout manager.
        prepareLayoutSegmentedControl();
        hud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        // Indices 0 through 19 are the twenty category slots that the whole class assumes. Slot 19
        // is the fallback for auctions without a usable categoryIndex, and 39 is the same starting
        // allowance that a reload restores.
        for (int i = 0; i <= 19; i++) {
            this.collapsed.put(i, false);
            this.loadedSection.put(i, false);
            this.refreshAllowance.put(i, 39);
        }

        setupCategories();

        return view;
    }

    /**
     * Builds the title-to-index map from the resource array. If two titles were equal, the later
     * index would win and the header of the earlier category would toggle the wrong slot.
     */
    private void setupCategories() {
        this.categories = getResources().getStringArray(R.array.categories);
        for (int i = 0; i < this.categories.length; i++) {
            this.sectionIndexes.put(this.categories[i], i);
        }
    }

    /**
     * Wires the floating menu, filter, remove, refresh and scroll listeners, creates the sectioned
     * adapter and its grid manager, and then starts the first full load.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This is the grid manager built in prepareLayoutSegmentedControl. Further down, once the
        // adapter exists, it is replaced by a fresh two-column manager.
        recylerViewList2.setLayoutManager(gridLayoutManager);

        // Expanding the floating menu makes item taps show a hint instead of opening a book.
        // Collapsing it also leaves edit mode and drops any active filter.
        buttonFab.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                setSectionsActionMenuExpanded(true);
            }

            @Override
            public void onMenuCollapsed() {
                // Leaving edit mode unchecks every card in every section and redraws, so
                // selections never survive a menu collapse.
                setSectionsInEditMode(false);
                setSectionsActionMenuExpanded(false);
                // A filter is cleared on collapse only if one is active. That avoids a needless
                // reload on every collapse.
                if (advancedSearchQuery != null) {
                    buttonFilter.setIconDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.search_50, null));
                    advancedSearchQuery = null;
                    getActivity().setTitle("");
                    loadMoreAuctions("", 40, 0, 0, true);
                }
            }
        });

        // Does nothing in edit mode. Otherwise it either clears the active filter and reloads, or
        // opens the filter screen with request code 23, whose result onActivityResult turns into
        // advancedSearchQuery.
        buttonFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sectionsInEditMode == false) {
                    if (advancedSearchQuery != null) {
                        buttonFilter.setIcon(R.drawable.search_50);
                        advancedSearchQuery = null;
                        getActivity().setTitle("");
                        loadMoreAuctions("", 40, 0, 0, true);
                    } else {
                        buttonFab.collapse();
                        Intent c = new Intent(getActivity(), FilterMyBooksActivity.class);
                        startActivityForResult(c, 23);
                    }
                }
            }
        });

        // The first press enters edit mode so cards can be picked. A press while already in edit
        // mode collects the checked cards from all sections and asks for confirmation before
        // removing them.
        buttonRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSectionsInEditMode()) {
                    final ArrayList<ParseObject> toDelete = new ArrayList<ParseObject>();
                    //gather all checked items in all sections
                    for (Map.Entry<String, Section> entry : sectionAdapter.getCopyOfSectionsMap().entrySet()) {
                        Section oneSection = entry.getValue();
                        if (oneSection instanceof ExpandableBookSection) {
                            ExpandableBookSection ebs = (ExpandableBookSection) oneSection;
                            for (CardViewData item : ebs.list) {
                                if (item.getChecked()) {
                                    // Removal is a soft delete: the auction is flagged once confirmed
                                    // and saved, and the page query filters out flagged auctions.
                                    toDelete.add(item.getAuctionObject());
                                }
                            }
                        }
                    }

                    // An empty selection only shows a warning. Edit mode stays on, so the user can
                    // still pick cards.
                    if (toDelete.size() == 0) {
                        final SweetAlertDialog errDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                        errDialog
                                .setTitleText(getString(R.string.oops))
                                .setContentText(getString(R.string.err_empty_delete))
                                .show();
                    } else {
                        // The count fills the placeholder in the confirmation message, for example
                        // three checked cards produce a message about 3 books.
                        final int numBooks = toDelete.size();
                        final SweetAlertDialog sDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                        sDialog
                                .setTitleText(getString(R.string.confirmagain))
                                .setContentText(getString(R.string.msg_remove_confirmation, numBooks))
                                .setCancelText(getString(R.string.cancel))
                                .setConfirmText(getString(R.string.yes))
                                .showCancelButton(true)
                                .setCancelClickListener(null)
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismiss();
                                        //proceed with removing book auction
                                        for (ParseObject oneObject : toDelete) {
                                            oneObject.put("deleted", true);
                                        }
                                        hud.show();
                                        // All flagged auctions are saved in one background batch
                                        // while the progress HUD is shown, and the HUD is
                                        // dismissed whatever the outcome.
                                        ParseObject.saveAllInBackground(toDelete, new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                hud.dismiss();
                                                if (e == null) {
                                                    ParseUser cu = ParseUser.getCurrentUser();
                                                    // The user's numUpload is lowered by the number
                                                    // removed, but only when the field exists and is
                                                    // above zero. For example, 5 uploads with 2 removed
                                                    // becomes 3.
                                                    if (cu.containsKey("numUpload") && cu.getInt("numUpload") > 0) {
                                                        cu.put("numUpload", cu.getInt("numUpload") - toDelete.size());//update user's numUpload if more than 0
                                                        cu.saveInBackground();
                                                    }

                                                    new SweetAlertDialog(getContext(), SweetAlertDialog.SUCCESS_TYPE)
                                                            .setTitleText(getString(R.string.deleted))
                                                            .setContentText(getString(R.string.msg_deleted))
                                                            .setConfirmText(getString(R.string.ok))
                                                            .showCancelButton(false)
                                                            .setCancelClickListener(null)
                                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                @Override
                                                                public void onClick(SweetAlertDialog sDialog) {
                                                                    Log.i("cococo", "delete success dialog");
                                                                    sDialog.dismiss();
                                                                    // The reload runs only after the success dialog is
                                                                    // confirmed. Because the query skips rows with
                                                                    // deleted set to true, the removed books drop out of
                                                                    // the list.
                                                                    loadMoreAuctions("", 40, 0, 0, true);//get rid of the deleted objects
                                                                }
                                                            }).show();
                                                    // Collapsing the menu fires the collapse listener,
                                                    // which leaves edit mode and clears every check
                                                    // mark.
                                                    buttonFab.collapse();
                                                } else {
                                                    Log.i("cococo", "delete error " + e.getLocalizedMessage());
                                                    // On failure the local unsaved "deleted" change is
                                                    // reverted, so a later save of the same objects does
                                                    // not carry the flag.
                                                    for (ParseObject oneObject : toDelete) {
                                                        oneObject.revert("deleted");
                                                    }
                                                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                            .setTitleText(getString(R.string.oops))
                                                            .setContentText(e.getLocalizedMessage())
                                                            .show();
                                                    buttonFab.collapse();
                                                }

                                            }
                                        });
                                    }
                                })

                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        // Cancelling the confirmation also collapses the menu,
                                        // which ends edit mode and unchecks every card.
                                        buttonFab.collapse();
                                        sweetAlertDialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } else {
                    // First press: explains what to do and switches every section into edit mode,
                    // where tapping a card checks it.
                    Toast.makeText(getActivity(), getString(R.string.msg_select_action), Toast.LENGTH_SHORT).show();
                    setSectionsInEditMode(true);
                }
            }
        });

        // Pull-to-refresh always performs a full reload from the first category.
        swipeContainerList2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMoreAuctions("", 40, 0, 0, true);
            }
        });

        //RecyclerView Scroll Listener
        recylerViewList2.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Reads child count, item count and first visible position from the layout manager
            // that matches gridType. Further loading is triggered while binding items, not from
            // here.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //check for scroll down
                if (dy > 0) {
                    switch (gridType) {
                        case GRID_TYPE_DETAIL:
                            visibleItemCount = gridLayoutManager.getChildCount();
                            totalItemCount = gridLayoutManager.getItemCount();
                            pastVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
                            break;
                        case GRID_TYPE_IMAGE:
                            visibleItemCount = smallGridLayoutManager.getChildCount();
                            totalItemCount = smallGridLayoutManager.getItemCount();
                            pastVisibleItem = smallGridLayoutManager.findFirstVisibleItemPosition();
                            break;
                        case GRID_TYPE_TEXT:
                            visibleItemCount = linearLayoutManager.getChildCount();
                            totalItemCount = linearLayoutManager.getItemCount();
                            pastVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        // The adapter and its grid manager are created only while the fragment is attached.
        // Without an activity, only an error is logged.
        if (getActivity() != null) {
            sectionAdapter = new SectionedRecyclerViewAdapter();

            // Two-column grid in which a section header spans both columns, so each header sits
            // alone on a full row while cards take one column each.
            gridLayoutManager = new GridLayoutManager(getContext(), 2);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int type;
                    int spanSize = 1;
                    // Any exception from the view-type lookup falls back to a span of one column
                    // instead of failing the layout pass.
                    try {
                        type = sectionAdapter.getSectionItemViewType(position);
                        switch (type) {
                            case SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER:
                                spanSize = 2;
                                break;
                        }
                    } catch (Exception e) {
                    }
                    return spanSize;
                }
            });

            // Setting the new manager before the adapter means the first layout already uses the
            // span lookup that reads this adapter.
            recylerViewList2.setLayoutManager(gridLayoutManager);
            recylerViewList2.setAdapter(sectionAdapter);

        } else {
            Log.i("Error", "getActivity() returns null");
        }

        // The first load is a reload, so it starts with a clean state and all twenty categories
        // expanded.
        loadMoreAuctions("", 40, 0, 0, true);

    }


    /**
     * Resets the layout choice to the detail grid, checks the matching radio button and builds all
     * three layout managers up front, so a later switch only swaps managers. The span lookups read
     * sectionAdapter whenever a layout pass runs.
     */
    private void prepareLayoutSegmentedControl() {
        gridType = GRID_TYPE_DETAIL;//default
        radioGrid.setChecked(true);
        radioList.setChecked(false);
        radioSmallImage.setChecked(false);

        gridLayoutManager = new GridLayoutManager(getContext(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type;
                int spanSize = 1;
                type = sectionAdapter.getSectionItemViewType(position);
                switch (type) {
                    case SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER:
                        spanSize = 2;
                        break;
                }
                return spanSize;
            }
        });

        // Four-column grid for the small-image layout. Headers span all four columns, and each
        // card takes one.
        smallGridLayoutManager = new GridLayoutManager(getContext(), 4);
        smallGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type;
                int spanSize = 1;
                type = sectionAdapter.getSectionItemViewType(position);
                switch (type) {
                    case SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER:
                        spanSize = 4;
                        break;
                }
                return spanSize;
            }
        });

        // Plain vertical list for the text layout. It needs no span lookup because every row is
        // full width.
        linearLayoutManager = new LinearLayoutManager(getActivity());

        // gridType was set to GRID_TYPE_DETAIL just above, so at this point the two-column grid is
        // always chosen.
        if (gridType == GRID_TYPE_DETAIL) {
            recylerViewList2.setLayoutManager(gridLayoutManager);
        } else if (gridType == GRID_TYPE_IMAGE) {
            recylerViewList2.setLayoutManager(smallGridLayoutManager);
        } else {
            recylerViewList2.setLayoutManager(linearLayoutManager);
        }
    }





    /**
     * Handles three request codes: 12 transfers the auctions in toTransferObject, 23 builds a
     * filter query from the filter screen, and 124 reloads after an auction page reports an edit.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A transfer needs RESULT_OK plus both a target id and a type. Each auction is marked
        // transferred, keeps the current user as restorePriv and records that user in
        // previousManagers.
        if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK &&
                    data.getStringExtra("transferUnitObjectId") != null &&
                    data.getStringExtra("transferType") != null) {
                String transferType = data.getStringExtra("transferType");
                final ArrayList<ParseObject> updatedTransferList = new ArrayList<>();
                for (ParseObject oneObject : toTransferObject) {
                    oneObject.put("claimStatus", "transferred");
                    //reset users priv class
                    oneObject.put("restorePriv", ParseUser.getCurrentUser());
                    // addUnique appends the current user's id only if it is not already in the
                    // array. When the field is absent, a new one-element array is stored instead.
                    if (oneObject.containsKey("previousManagers") == true) {
                        oneObject.addUnique("previousManagers", ParseUser.getCurrentUser().getObjectId());
                    } else {
                        ArrayList<String> array = new ArrayList<String>();
                        array.add(ParseUser.getCurrentUser().getObjectId());
                        oneObject.put("previousManagers", array);
                    }

                    // For type "agency", the auction points to the agency with that id and takes
                    // its three unit names, which are empty strings when missing. Any other type
                    // makes that user the auction's manager.
                    if (transferType.equals("agency")) {
                        ParseObject agency = ParseObject.createWithoutData("agency", data.getStringExtra("transferUnitObjectId"));
                        oneObject.put("agency", agency);
                        oneObject.put("unit1_name", agency.containsKey("unit1_name") ? agency.getString("unit1_name") : "");
                        oneObject.put("unit2_name", agency.containsKey("unit2_name") ? agency.getString("unit2_name") : "");
                        oneObject.put("unit3_name", agency.containsKey("unit3_name") ? agency.getString("unit3_name") : "");
                    } else {
                        ParseObject storeUser = ParseObject.createWithoutData("_User", data.getStringExtra("transferUnitObjectId"));
                        oneObject.put("manager", storeUser);
                    }
                    updatedTransferList.add(oneObject);
                }
                // Cleared before the save starts, so the same auctions are not transferred again
                // by a later result.
                toTransferObject.clear();
                // The save runs only when at least one auction was updated. After success,
                // confirming the dialog reloads the list.
                if (updatedTransferList.size() > 0) {
                    Log.i("jlai", "saving transferUnit to Parse");
                    ParseObject.saveAllInBackground(updatedTransferList, new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                                        .setTitleText(getString(R.string.thankyou))
                                        .setContentText(getString(R.string.msg_transfer))
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismiss();
                                                loadMoreAuctions("", 40, 0, 0, true);
                                            }
                                        })
                                        .show();

                            } else {
                                Log.i("jlai", "error saving objects as transferred");
                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText(getString(R.string.oops))
                                        .setContentText(e.getLocalizedMessage())
                                        .show();
                            }
                        }
                    });
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled transfer changes nothing and only shows a short message.
                Toast.makeText(getContext(), getString(R.string.msg_no_agency), Toast.LENGTH_SHORT).show();
            }
        }

        // Builds a new query on "auction" from the filter screen's extras. Each supplied field
        // adds one constraint and one fragment of the activity title.
        if (requestCode == 23) {//filter books
            if (resultCode == Activity.RESULT_OK) {//books filtered

                buttonFilter.setIcon(R.drawable.search_50_clear);
                boolean filterInputed = false;
                advancedSearchQuery = new ParseQuery<ParseObject>("auction");
                String title = "";

                // Pattern.quote makes the typed text match literally, as a substring anywhere in
                // the title, rather than being read as a regular expression.
                if (data.getStringExtra("bookTitle").isEmpty() != true) {
                    filterInputed = true;
                    advancedSearchQuery.whereMatches("title", Pattern.quote(data.getStringExtra("bookTitle")));
                    title = "title=" + data.getStringExtra("bookTitle");
                }
                // A comma is inserted only when something is already in the title, so the first
                // fragment is not preceded by a separator.
                if (data.getStringExtra("notePrivate").isEmpty() != true) {
                    filterInputed = true;
                    advancedSearchQuery.whereMatches("notePrivate", Pattern.quote(data.getStringExtra("notePrivate")));
                    title += (title.isEmpty()) ? "" : ", ";
                    title += getString(R.string.notePrivate) + "=" + data.getStringExtra("notePrivate");
                }
                // The default -1 means "not chosen". The values 0, 1 and 2 add a label to the
                // title; any other non-negative value still filters but adds no label.
                if (data.getIntExtra("statusBook", -1) >= 0) {
                    filterInputed = true;
                    advancedSearchQuery.whereEqualTo("statusBook", data.getIntExtra("statusBook", -1));
                    switch (data.getIntExtra("statusBook", -1)) {
                        case 0:
                            title += ", " + getString(R.string.statusBorrow);
                            break;
                        case 1:
                            title += ", " + getString(R.string.statusFree);
                            break;
                        case 2:
                            title += ", " + getString(R.string.statusSale);
                            break;
                    }
                }
                // Same scheme as statusBook: -1 means not chosen, and 0, 1 and 2 map to the
                // finished, reading and not-yet labels.
                if (data.getIntExtra("statusReading", -1) >= 0) {
                    filterInputed = true;
                    advancedSearchQuery.whereEqualTo("statusReading", data.getIntExtra("statusReading", -1));
                    switch (data.getIntExtra("statusReading", -1)) {
                        case 0:
                            title += ", " + getString(R.string.readingFinished);
                            break;
                        case 1:
                            title += ", " + getString(R.string.reading);
                            break;
                        case 2:
                            title += ", " + getString(R.string.readingYet);
                            break;
                    }
                }
                // "Lent out" requires both isBorrowed set to true and a borrower pointer to exist.
                if (data.getBooleanExtra("isLentOut", false) == true) {
                    filterInputed = true;
                    advancedSearchQuery.whereEqualTo("isBorrowed", true);
                    advancedSearchQuery.whereExists("borrower");
                    title += ", " + getString(R.string.lentOut);
                }

                // Status fragments always start with ", ", so a title with no text fields begins
                // with one. For example, only statusBook 1 gives ", " plus the free label, and
                // stripping two characters leaves just the label.
                if (title.startsWith(", ")) {
                    title = title.substring(2);
                }
                if (!title.isEmpty()) {
                    getActivity().setTitle(title);
                }

                // If nothing was entered, the filter icon is restored and the query dropped
                // without reloading. The list and the activity title stay as they were.
                if (filterInputed != true) {
                    buttonFilter.setIcon(R.drawable.search_50);
                    advancedSearchQuery = null;
                    return;
                } else {
                    loadMoreAuctions("", 40, 0, 0, true);
                }
            }

        } else if (requestCode == 124) {//Auction Page Activity requestCode
            // Reloads only when the auction page explicitly returned edited as true. Any other
            // return, including a null intent, leaves the list alone.
            if (data != null && data.hasExtra("edited") && data.getBooleanExtra("edited", false) == true) {
                loadMoreAuctions("", 40, 0, 0, true);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Rebuilds the exclusion list from scratch from the collapsed map, so it always holds exactly
     * the categories whose value is currently true.
     */
    private void updateExcludedCategories() {
        this.excludedCats.clear();
        for (Map.Entry<Integer, Boolean> entry : this.collapsed.entrySet()) {
            if (entry.getValue() == true) {//collapsed
                this.excludedCats.add(entry.getKey());
            }
        }
    }

    /**
     * Computes the server skip offset: the cards held for every visible category before this
     * section, plus row. For example, if categories 0 and 1 hold 40 and 12 cards and 0 is
     * collapsed, then section 2 with row 0 gives 12. Collapsed categories are excluded from the
     * query, so they take no place in its result order.
     */
    private int calculateNumberLoaded(int section, int row) {
        int total = 0;
        for (int i = 0; i < section; i++) {
            if (this.collapsed.get(i) != null && this.collapsed.get(i) == true) {//section category is hidden
                continue;
            }
            if (this.cardsByCat.get(i) != null) {
                int count = this.cardsByCat.get(i).size();
            }
            total += (this.cardsByCat.get(i) != null) ? this.cardsByCat.get(i).size() : 0;
        }
        return total + row;
    }

    /**
     * Counts the cards held in visible categories after this section. Adding this to the limit
     * makes a request that starts earlier still reach past the rows already loaded. For example,
     * section 3 asking for 40 while categories 5 and 7 hold 10 and 6 gives a limit of 56.
     */
    private int calculateNumberLoadedAfterThis(int section, int row) {
        if (section == 19) {//last section
            return 0;
        }
        int total = 0;
        for (int i = section + 1; i <= 19; i++) {
            if (this.collapsed.get(i) != null && this.collapsed.get(i) == true) {//section category is hidden
                continue;
            }
            if (this.cardsByCat.get(i) != null) {
                int count = this.cardsByCat.get(i).size();
            }
            total += (this.cardsByCat.get(i) != null) ? this.cardsByCat.get(i).size() : 0;
        }
        return total;
    }

    /**
     * Returns the highest categoryIndex that has at least one card, or 0 when nothing is loaded.
     */
    private int getMaxSection() {
        for (int j = 19; j >= 0; j--) {
            if (this.cardsByCat.get(j) != null && this.cardsByCat.get(j).size() > 0) {
                return j;
            }
        }
        return 0;
    }

    /**
     * Called from a section header click. It clears hasQueriedAll so loading can continue, records
     * the new collapsed state and rebuilds the exclusion list. Expanding only redraws, because the
     * section again reports its full list size.
     */
    private void sectionToggled(String tag, boolean isExpanded) {
        this.hasQueriedAll = false;
        // The tag is the category title the section was added under, and it maps back to the slot
        // whose collapsed value changes here.
        int catIndex = this.sectionIndexes.get(tag);
        this.collapsed.put(catIndex, !isExpanded);
        updateExcludedCategories();
        if (isExpanded) {//expanded
            sectionAdapter.notifyDataSetChanged();
        } else {//collapsed
            int maxSection = getMaxSection();
            // Collapsing the highest loaded category, other than 19, starts a load at that
            // category with row 0. Its rows are now excluded, so the request continues into the
            // later categories. In every other case the adapter just redraws.
            if (catIndex == maxSection && !this.isQueryRunning && catIndex != 19) {//the max category, if the last; load more
                loadMoreAuctions("", 40, catIndex, 0, false);
            } else {
                sectionAdapter.notifyDataSetChanged();
            }
        }
    }

    //reload: wipe out the current list and reload everything from beginning
    private void loadMoreAuctions(String keyword, final int numberOfAuctions, final int section, int row, final boolean reload) {
        // Each call uses up one of the section's allowances, so a section can start at most 39
        // requests between reloads; a reload itself is always let through.
        if (this.isQueryRunning == true || (!reload && (this.refreshAllowance.get(section) == null ||
                this.refreshAllowance.get(section) <= 0))) {
            // A call returns without effect while a request runs, or when it is not a reload and
            // its section has no allowance left.
            return;
        }
        // The allowance is taken before the reload check, so reloads spend one too, but the reset
        // just below restores all twenty to 39. For example, after 39 non-reload calls for
        // category 4, its allowance is 0 and further calls stop there until a reload.
        this.refreshAllowance.put(section, this.refreshAllowance.get(section) - 1);
        // A reload drops all cards, ids and sections, expands every category and scrolls to the
        // top, so the query below starts with nothing to skip.
        if (reload) {//clear everything and reset
            this.cardsByCat.clear();
            this.entryIds.clear();
            this.sectionAdapter.removeAllSections();
            // Notifying right after removing the sections keeps the RecyclerView from binding
            // positions of sections that no longer exist.
            this.sectionAdapter.notifyDataSetChanged();
            this.hasQueriedAll = false;
            this.hasQueriedAllExpanded = false;
            for (int i = 0; i <= 19; i++) {
                this.collapsed.put(i, false);
                this.loadedSection.put(i, false);
                this.refreshAllowance.put(i, 39);
            }
            this.excludedCats.clear();
            scrollToTheTop();
        }
        // After a reload both flags are false, so a reload always goes on to query. A non-reload
        // call stops here once everything has been fetched.
        if (this.hasQueriedAll == true || this.hasQueriedAllExpanded == true) {
            return;
        }
        // The refresh spinner shows for every request, not only for pull-to-refresh, and the
        // callback hides it.
        if (!swipeContainerList2.isRefreshing()) {
            swipeContainerList2.setRefreshing(true);
        }
        isQueryRunning = true;

        ParseQuery<ParseObject> query = null;

        query = ParseQuery.getQuery("auction");


        // When a filter is active, a separate query is built from it, so the skip, limit and other
        // constraints added below are applied to that copy rather than to the stored filter.
        if (advancedSearchQuery != null) {
            query = new ParseQuery<>(advancedSearchQuery);
        }

        // Worked example: a request for section 2 at row 47, with 30 visible cards before it and 8
        // after it, skips 77 rows and loads 48.
        int numberToSkip = calculateNumberLoaded(section, row);
        int numberAdded = calculateNumberLoadedAfterThis(section, row);
        int numberToLoad = numberOfAuctions + numberAdded;

        query.setLimit(numberToLoad);
        query.setSkip(numberToSkip);
        // whereNotEqualTo also matches auctions that have no deleted field, so only rows
        // explicitly flagged deleted are left out.
        query.whereNotEqualTo("deleted", true);
        query.whereEqualTo("manager", ParseUser.getCurrentUser());
        // These pointer fields are fetched with the auctions, so cards can read image files,
        // manager and review without further queries.
        query.include("mainImageFile");
        query.include("stockImageFile");
        query.include("manager");
        query.include("bookReview");
        query.whereNotContainedIn("categoryIndex", this.excludedCats);
        // Results are sorted by category and then by objectId. This ordering is what lets skip
        // counts derived from per-category card totals line up with server positions.
        query.addAscendingOrder("categoryIndex");
        query.addAscendingOrder("objectId");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // Clearing the spinner and the running flag first means any later call, even one
                // made while the UI is updated, can start its own request.
                swipeContainerList2.setRefreshing(false);
                isQueryRunning = false;
                int previousCatIndex = -1;
                // catIndex keeps the last processed row's category after the loop, which is the
                // category that may continue on the next page.
                int catIndex = 19;//specifying default category index as last value(other), in case json does not load catIndex correctly
                if (e == null) {
                    if (objects.size() > 0) {
                        for (ParseObject auction : objects) {
                            String objectId = auction.getObjectId();
                            if (objectId.isEmpty() != true) {

                                // A missing or negative categoryIndex files the auction under slot
                                // 19.
                                if (auction.containsKey("categoryIndex") && auction.getInt("categoryIndex") >= 0) {
                                    catIndex = auction.getInt("categoryIndex");
                                } else {
                                    catIndex = 19;//json does not have categoryIndex specified
                                }

                                // Rows that overlap an earlier page are skipped here, but they
                                // still update catIndex and previousCatIndex, so the section
                                // bookkeeping below stays right.
                                if (!entryIds.containsKey(objectId)) {
                                    if (cardsByCat.get(catIndex) != null) {
                                        cardsByCat.get(catIndex).add(new CardViewData(auction, followedMap.containsKey(auction.getObjectId())));
                                    } else {
                                        ArrayList<CardViewData> newList = new ArrayList<CardViewData>();
                                        newList.add(new CardViewData(auction, followedMap.containsKey(auction.getObjectId())));
                                        cardsByCat.put(catIndex, newList);
                                    }
                                    entryIds.put(objectId, true);//just prevent any duplicates
                                }

                                //category changed: the previous category is complete, so show its section
                                if (catIndex != previousCatIndex && previousCatIndex > -1 &&
                                        !collapsed.get(previousCatIndex) &&
                                        !loadedSection.get(previousCatIndex)) {
                                    // Marking the category as loaded stops binding from requesting
                                    // more rows for a category whose rows are all in.
                                    loadedSection.put(previousCatIndex, true);
                                    String previousCatTitle;
                                    // An index beyond the titles array gets the title "Unknown",
                                    // which is also its section tag.
                                    if (categories.length > previousCatIndex) {
                                        previousCatTitle = categories[previousCatIndex];
                                    } else {
                                        previousCatTitle = "Unknown";
                                    }
                                    // An existing section gets an insert notification for the new
                                    // tail of its shared list plus a final header without "+".
                                    // Otherwise a new section is added over the same list from
                                    // cardsByCat.
                                    if (sectionAdapter.getSection(previousCatTitle) != null) {
                                        int previousContentItemsCount = sectionAdapter.getSection(previousCatTitle).getContentItemsTotal();
                                        // For example, a section that showed 40 cards and whose
                                        // list now holds 52 is notified of 12 items inserted at
                                        // position 40.
                                        int contentItemsTotal = cardsByCat.get(previousCatIndex).size();
                                        int count = contentItemsTotal - previousContentItemsCount;
                                        sectionAdapter.notifyItemRangeInsertedInSection(previousCatTitle, previousContentItemsCount, count);
                                        ((ExpandableBookSection) sectionAdapter.getSection(previousCatTitle)).title = previousCatTitle + "(" + cardsByCat.get(previousCatIndex).size() + ")";
                                        sectionAdapter.notifyHeaderChangedInSection(previousCatTitle);
                                    } else {
                                        String title = previousCatTitle + "(" + cardsByCat.get(previousCatIndex).size() + ")";
                                        sectionAdapter.addSection(previousCatTitle, new ExpandableBookSection(getActivity(), ListFragmentUploaded.this, gridType, previousCatIndex, previousCatTitle, title, cardsByCat.get(previousCatIndex)));
                                    }
                                }
                                previousCatIndex = catIndex;
                            }

                        }

                        // Title and tag of the last category in this page, resolved the same way,
                        // with "Unknown" beyond the array.
                        String catTitle;
                        if (categories.length > catIndex) {
                            catTitle = categories[catIndex];
                        } else {
                            catTitle = "Unknown";
                        }
                        // A short page means the server has nothing further, so the last category
                        // is final and gets a header count without "+".
                        if (objects.size() < numberOfAuctions) {//nothing more to load
                            hasQueriedAll = true;
                            // The section is added only if it was not already finalised. An
                            // existing unfinished section for this category is left to the full
                            // redraw below.
                            if (!loadedSection.get(catIndex)) {
                                loadedSection.put(catIndex, true);
                                String title = catTitle + "(" + cardsByCat.get(catIndex).size() + ")";
                                sectionAdapter.addSection(catTitle, new ExpandableBookSection(getActivity(), ListFragmentUploaded.this, gridType, catIndex, catTitle, title, cardsByCat.get(catIndex)));
                            }
                            // hasQueriedAllExpanded is set only when nothing is collapsed. If some
                            // category is hidden, a later toggle can still fetch rows that were
                            // excluded.
                            if (hasExpandedAll()) {
                                hasQueriedAllExpanded = true;
                            }
                        } else if (sectionAdapter.getSection(catTitle) != null) {
                            int exitingContentItemsCount = sectionAdapter.getSection(catTitle).getContentItemsTotal();
                            int contentItemsTotal = cardsByCat.get(catIndex).size();
                            int count = contentItemsTotal - exitingContentItemsCount;
                            sectionAdapter.notifyItemRangeInsertedInSection(catTitle, exitingContentItemsCount, count);
                            ((ExpandableBookSection) sectionAdapter.getSection(catTitle)).title = catTitle + "(" + cardsByCat.get(catIndex).size() + "+)";
                            sectionAdapter.notifyHeaderChangedInSection(catTitle);
                        } else {
                            String title = catTitle + "(" + cardsByCat.get(catIndex).size() + "+)";
                            sectionAdapter.addSection(catTitle, new ExpandableBookSection(getActivity(), ListFragmentUploaded.this, gridType, catIndex, catTitle, title, cardsByCat.get(catIndex)));
                        }
                    }


                    // A full redraw after the targeted notifications, which also runs for an empty
                    // page.
                    sectionAdapter.notifyDataSetChanged();
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Scrolls the manager that matches the current gridType back to the first item.
     */
    private void scrollToTheTop() {
        switch (gridType) {
            case GRID_TYPE_DETAIL:
                gridLayoutManager.scrollToPosition(0);
                break;
            case GRID_TYPE_IMAGE:
                smallGridLayoutManager.scrollToPosition(0);
                break;
            case GRID_TYPE_TEXT:
                linearLayoutManager.scrollToPosition(0);
                break;
            default:
                break;
        }
    }

    public boolean isSectionsInEditMode() {
        return this.sectionsInEditMode;
    }

    /**
     * Pushes the mode to every section. Turning it off unchecks every card in each section and
     * redraws.
     */
    private void setSectionsInEditMode(boolean mode) {
        this.sectionsInEditMode = mode;
        for (Map.Entry<String, Section> entry : sectionAdapter.getCopyOfSectionsMap().entrySet()) {
            Section oneSection = entry.getValue();
            if (oneSection instanceof ExpandableBookSection) {
                ExpandableBookSection ebs = (ExpandableBookSection) oneSection;
                ebs.setInEditMode(mode);
            }
        }
    }

    /**
     * Copies the menu state into every existing section. Sections added later start with their own
     * default of false.
     */
    private void setSectionsActionMenuExpanded(boolean mode) {
        this.actionMenuExpanded = mode;
        for (Map.Entry<String, Section> entry : sectionAdapter.getCopyOfSectionsMap().entrySet()) {
            Section oneSection = entry.getValue();
            if (oneSection instanceof ExpandableBookSection) {
                ExpandableBookSection ebs = (ExpandableBookSection) oneSection;
                ebs.setActionMenuExpanded(mode);
            }
        }
    }

    //return true if 19 "collapsed" is "false"
    private boolean hasExpandedAll() {
        // True only when all twenty collapsed entries are false.
        for (int i = 0; i <= 19; i++) {
            if (this.collapsed.get(i) == true) {//has at least 1 hidden category
                return false;
            }
        }
        return true;
    }

    /**
     * The home button finishes the host activity; any other item is passed to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    /**
     * Switches the layout type, sets the matching manager and reloads. The reload is needed
     * because a section picks its row layout when it is built, so sections must be recreated for
     * the new type.
     */
    @OnClick({R.id.radioGrid, R.id.radioList, R.id.radioSmallImage})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.radioGrid:
                gridType = GRID_TYPE_DETAIL;
                if (gridLayoutManager != null) {
                    recylerViewList2.setLayoutManager(gridLayoutManager);
                    loadMoreAuctions("", 40, 0, 0, true);
                }
                break;
            case R.id.radioSmallImage:
                gridType = GRID_TYPE_IMAGE;
                if (smallGridLayoutManager != null) {
                    recylerViewList2.setLayoutManager(smallGridLayoutManager);
                    loadMoreAuctions("", 40, 0, 0, true);
                }
                break;
            case R.id.radioList:
                gridType = GRID_TYPE_TEXT;
                if (linearLayoutManager != null) {
                    recylerViewList2.setLayoutManager(linearLayoutManager);
                    loadMoreAuctions("", 40, 0, 0, true);
                }
                break;
        }
    }

    /**
     * Row holder for all three layouts. Views missing from a layout are left null, which is why
     * only the fields matching the current gridType are used when binding. Its checked state is
     * shown only through the visibility of checkImage.
     */
    public static class DeletableViewHolder extends RecyclerView.ViewHolder implements Checkable {
        private final View rootView;

        public TextView mTitle;
        public TextView mTimestamp;
        public ImageView mImage;
        public LikeButton likeButton;
        public LikeButton dislikeButton;
        public TextView event;
        public TextView id;
        public ImageView checkImage;
        private boolean isGridChecked = false;


        public DeletableViewHolder(final View itemView) {
            super(itemView);

            rootView = itemView;

            mTitle = (TextView) itemView.findViewById(R.id.bookTitle);
            mTimestamp = (TextView) itemView.findViewById(R.id.row_timestamp);
            mImage = (ImageView) itemView.findViewById(R.id.row_image);
            likeButton = (LikeButton) itemView.findViewById(R.id.buttonLike);
            dislikeButton = (LikeButton) itemView.findViewById(R.id.buttonDislike);
            checkImage = (ImageView) itemView.findViewById(R.id.select);

        }

        /**
         * Showing or hiding the check mark is the only visible effect of the checked state.
         */
        @Override
        public void setChecked(boolean checked) {
            this.isGridChecked = checked;
            if (isGridChecked) {
                checkImage.setVisibility(View.VISIBLE);

            } else {
                checkImage.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean isChecked() {
            return isGridChecked;
        }

        /**
         * Flips the state by going through setChecked, so the check mark updates too.
         */
        @Override
        public void toggle() {
            setChecked(!isGridChecked);

        }


    }


    /**
     * One category section. Its list is the cardsByCat list for the category, its own expanded
     * flag decides whether items are shown, and the gridType given at construction picks the row
     * layout.
     */
    private class ExpandableBookSection extends StatelessSection {
        /**
         * These repeat the fragment's layout type values under the same names, so comparisons
         * inside the section match the gridType passed in.
         */
        public static final int GRID_TYPE_DETAIL = 1;
        public static final int GRID_TYPE_IMAGE = 2;
        public static final int GRID_TYPE_TEXT = 3;
        /**
         * Internal choice between normal binding and the empty-list case in onBindItemViewHolder.
         */
        private static final int VIEW_TYPE_NORMAL = 1;
        private static final int VIEW_TYPE_EMPTY = 2;
        private int position;
        boolean expanded = true;
        boolean actionMenuExpanded = false;
        private boolean inEditMode = false;//true if yes, false if no; in edit mode, allow user to select items to remove
        private int gridType = GRID_TYPE_DETAIL;//default
        String sectionTag;
        int sectionIndex;
        String title;
        List<CardViewData> list;
        private Context context;
        private Activity activity;
        private Fragment fragment;


        /**
         * Activity-based variant: activity is stored, so opening a book starts the page from the
         * activity, and fragment stays null.
         */
        ExpandableBookSection(Context context, int gridType, Activity activity, int sectionIndex, String tag, String title, List<CardViewData> list) {
            super(SectionParameters.builder()
                    .itemResourceId(gridType == GRID_TYPE_IMAGE ? R.layout.my_small_row_layout : gridType == GRID_TYPE_TEXT ? R.layout.list_layout_nolocation : R.layout.my_row_layout)
                    .headerResourceId(R.layout.section_ex6_header)
                    .build());

            this.gridType = gridType;
            this.sectionTag = tag;
            this.sectionIndex = sectionIndex;
            this.title = title;
            this.list = list;
            this.context = context;
            this.activity = activity;

        }

        /**
         * Fragment-based variant, the one loadMoreAuctions uses. Book pages started from here
         * return to the fragment's onActivityResult with code 124.
         */
        ExpandableBookSection(Context context, Fragment fragment, int gridType, int sectionIndex, String tag, String title, List<CardViewData> list) {
            super(SectionParameters.builder()
                    .itemResourceId(gridType == GRID_TYPE_IMAGE ? R.layout.my_small_row_layout : gridType == GRID_TYPE_TEXT ? R.layout.list_layout_nolocation : R.layout.my_row_layout)
                    .headerResourceId(R.layout.section_ex6_header)
                    .build());

            this.gridType = gridType;
            this.sectionTag = tag;
            this.sectionIndex = sectionIndex;
            this.title = title;
            this.list = list;
            this.context = context;
            this.fragment = fragment;
        }


        /**
         * A collapsed section reports zero items, so only its header stays on screen.
         */
        @Override
        public int getContentItemsTotal() {
            return expanded ? list.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new DeletableViewHolder(view);
        }

        /**
         * Binds one card. Because holders are reused between cards, each conditional visual state
         * is set in both directions. Binding a card near the end of the section also triggers the
         * next page.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int i) {
            final DeletableViewHolder viewHolder = (DeletableViewHolder) holder;

            final int viewType;

            if (list.size() > 0) {
                viewType = VIEW_TYPE_NORMAL;
            } else {
                viewType = VIEW_TYPE_EMPTY;
            }

            switch (viewType) {
                case VIEW_TYPE_NORMAL:
                    final CardViewData cardViewData = list.get(i);

                    // Title and author text exist only in the detail and text layouts.
                    if (gridType == GRID_TYPE_DETAIL || gridType == GRID_TYPE_TEXT) {
                        String title = cardViewData.getTitle();
                        // A deleted card gets a suffix and strike-through. The flag is cleared
                        // explicitly otherwise, since a reused holder may still carry it.
                        if (cardViewData.getIsDeleted()) {
                            title += " ( " + context.getString(R.string.deleted) + " )";
                            viewHolder.mTitle.setPaintFlags(viewHolder.mTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        } else {
                            viewHolder.mTitle.setPaintFlags(viewHolder.mTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                        viewHolder.mTitle.setText(title);
                        String s;
                        // An empty author is replaced by the localised unknown label.
                        s = cardViewData.getAuthor().isEmpty() ? context.getString(R.string.unknown) : cardViewData.getAuthor();
                        viewHolder.mTimestamp.setText(s);
                    }

                    // The check mark is taken from the card, not the holder, so selections stay
                    // right after recycling.
                    viewHolder.checkImage.setVisibility(cardViewData.getChecked() == true ? View.VISIBLE : View.GONE);

                    // Only the grid layouts have an image. Cards without a URL show the default
                    // book drawable.
                    if (gridType == GRID_TYPE_DETAIL || gridType == GRID_TYPE_IMAGE) {
                        if (cardViewData.getImageUrl().isEmpty() != true) {
                            ImageLoader.getInstance().displayImage(cardViewData.getImageUrl(), viewHolder.mImage, Constants.imageLoaderOptions);
                        } else {
                            viewHolder.mImage.setImageResource(R.drawable.book);
                        }
                    }

                    // In edit mode a tap toggles the card's checked state. With the menu expanded
                    // it only shows a hint. Otherwise it collapses the menu and opens the book
                    // page.
                    viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (inEditMode) {//book has been selected
                                cardViewData.setChecked(cardViewData.getChecked() == true ? false : true);
                                viewHolder.setChecked(cardViewData.getChecked());
                            } else if (actionMenuExpanded) {
                                Toast.makeText(getActivity(), getString(R.string.msg_select_one_action), Toast.LENGTH_SHORT).show();

                            } else {
                                buttonFab.collapse();
                                Intent i;
                                // Wanted books open their own page type. Both page types receive
                                // the auction objectId.
                                if (cardViewData.getIsWanted()) {
                                    i = new Intent(context, WantedAuctionPageActivity.class);
                                } else {
                                    i = new Intent(context, AuctionPageActivity.class);
                                }
                                i.putExtra("auctionObjectId", cardViewData.getAuctionObjectId());
                                // Starting from the fragment routes the result to this fragment's
                                // onActivityResult, where code 124 reloads after an edit.
                                if (fragment != null) {
                                    fragment.startActivityForResult(i, 124);
                                } else if (activity != null) {
                                    activity.startActivityForResult(i, 124);
                                }
                            }
                        }
                    });

                    // Like and dislike buttons exist only in the detail layout.
                    if (gridType == GRID_TYPE_DETAIL) {
                        viewHolder.likeButton.setLiked(cardViewData.getIsLiked());
                        viewHolder.likeButton.setOnLikeListener(new OnLikeListener() {
                            @Override
                            public void liked(LikeButton likeButton) {
                                likeButtonPressed(1);
                            }

                            @Override
                            public void unLiked(LikeButton likeButton) {
                                likeButtonPressed(0);
                            }

                            // Requires an ISBN, an auction object and its id. The method creates a
                            // review for the current user if the book has none, then stores state
                            // in "up" (1 liked, 0 not). Liking also clears an active dislike on
                            // both the button and the review.
                            private void likeButtonPressed(int state) {
                                String isbn = cardViewData.getISBN();
                                if (isbn.isEmpty() != true &&
                                        cardViewData.getAuctionObject() != null &&
                                        cardViewData.getAuctionObjectId().isEmpty() != true) {
                                    final ParseObject book = cardViewData.getAuctionObject();
                                    if (book.getParseObject("bookReview") == null) {
                                        ParseObject r = new ParseObject("bookReview");
                                        r.put("reviewer", ParseUser.getCurrentUser());
                                        r.put("bookObjectId", cardViewData.getAuctionObjectId());
                                        r.put("ISBN", isbn);
                                        r.put("up", 0);
                                        r.put("down", 0);
                                        book.put("bookReview", r);
                                    }
                                    final ParseObject bookReview = book.getParseObject("bookReview");
                                    bookReview.put("up", state);
                                    cardViewData.setIsLiked(state > 0);
                                    if (state > 0 && viewHolder.dislikeButton.isLiked()) {
                                        viewHolder.dislikeButton.setLiked(false);
                                        bookReview.put("down", 0);
                                        cardViewData.setIsDisliked(false);
                                    }
                                    // The book is saved only after its review is saved, so the
                                    // book's pointer refers to a stored review. If the review save
                                    // fails, the book is not saved.
                                    bookReview.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                book.saveInBackground();
                                            } else {
                                                Log.i("cococo", "error saving book's with bookReview:" + e.getLocalizedMessage());
                                            }
                                        }
                                    });

                                }
                            }
                        });

                        viewHolder.dislikeButton.setLiked(cardViewData.getIsDisliked());
                        viewHolder.dislikeButton.setOnLikeListener(new OnLikeListener() {
                            @Override
                            public void liked(LikeButton likeButton) {
                                dislikeButtonPressed(1);
                            }

                            @Override
                            public void unLiked(LikeButton likeButton) {
                                dislikeButtonPressed(0);
                            }

                            // Mirror of likeButtonPressed for the "down" field. An active like is
                            // cleared when a dislike is set.
                            private void dislikeButtonPressed(int state) {
                                String isbn = cardViewData.getISBN();
                                if (isbn.isEmpty() != true &&
                                        cardViewData.getAuctionObject() != null &&
                                        cardViewData.getAuctionObjectId().isEmpty() != true) {
                                    final ParseObject book = cardViewData.getAuctionObject();
                                    if (book.getParseObject("bookReview") == null) {
                                        ParseObject r = new ParseObject("bookReview");
                                        r.put("reviewer", ParseUser.getCurrentUser());
                                        r.put("bookObjectId", cardViewData.getAuctionObjectId());
                                        r.put("ISBN", isbn);
                                        r.put("up", 0);
                                        r.put("down", 0);
                                        book.put("bookReview", r);
                                    }
                                    final ParseObject bookReview = book.getParseObject("bookReview");
                                    bookReview.put("down", state);
                                    cardViewData.setIsDisliked(state > 0);
                                    if (state > 0 && viewHolder.likeButton.isLiked()) {
                                        viewHolder.likeButton.setLiked(false);
                                        bookReview.put("up", 0);
                                        cardViewData.setIsLiked(false);
                                    }
                                    bookReview.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                book.saveInBackground();
                                            } else {
                                                Log.i("cococo", "error saving book's with bookReview (dislikeButton)");
                                            }
                                        }
                                    });
                                }

                            }
                        });

                    }

                    //load more when binding the card five from the end of this section
                    int triggerIndex = 0;
                    // For example, with 52 cards in the category the trigger is index 47. With
                    // five cards or fewer, binding the first card triggers the load.
                    if (ListFragmentUploaded.this.cardsByCat.get(this.sectionIndex) != null && ListFragmentUploaded.this.cardsByCat.get(this.sectionIndex).size() > 5) {
                        triggerIndex = ListFragmentUploaded.this.cardsByCat.get(this.sectionIndex).size() - 5;
                    }
                    // A request starts only at the trigger index, and only while the category is
                    // unfinished and the whole result is not yet known. Passing i as row makes the
                    // skip start at this card, so the last rows are fetched again and then dropped
                    // by entryIds.
                    if (i == triggerIndex &&
                            ListFragmentUploaded.this.loadedSection.get(this.sectionIndex) != null &&
                            ListFragmentUploaded.this.loadedSection.get(this.sectionIndex) == false &&
                            ListFragmentUploaded.this.hasQueriedAllExpanded == false &&
                            ListFragmentUploaded.this.hasQueriedAll == false) {
                        ListFragmentUploaded.this.loadMoreAuctions("", 40, this.sectionIndex, i, false);
                    }
                    break;
                case VIEW_TYPE_EMPTY://vestigial
                    // In a staggered grid, this case would make the row span every column.
                    if (viewHolder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                        StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
                        params.setFullSpan(true);
                    }

                    break;
            }
        }

        /**
         * Item clicks read this value to decide whether to show the hint instead of opening a
         * book.
         */
        public void setActionMenuExpanded(boolean mode) {
            this.actionMenuExpanded = mode;
        }

        /**
         * Item clicks read this value to decide whether a tap toggles selection.
         */
        public void setInEditMode(boolean mode) {
            this.inEditMode = mode;
            if (this.inEditMode == false) {//if not in editmode, uncheck everything
                for (CardViewData data : this.list) {
                    data.setChecked(false);
                }
                // Redraws the whole adapter so check marks vanish from every visible card.
                sectionAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Only the stored type changes. The row layout chosen at construction stays the same.
         */
        public void setGridType(int type) {
            this.gridType = type;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        /**
         * Sets the header title, which carries the count. A header click flips expanded and the
         * arrow icon, then reports the new state to the owning fragment, which redraws or loads
         * more.
         */
        @Override
        public void onBindHeaderViewHolder(final RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);

            headerHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expanded = !expanded;
                    headerHolder.imgArrow.setImageResource(
                            expanded ? R.drawable.ic_keyboard_arrow_up_black_18dp : R.drawable.ic_keyboard_arrow_down_black_18dp
                    );
                    ((ListFragmentUploaded) ExpandableBookSection.this.fragment).sectionToggled(ExpandableBookSection.this.sectionTag, expanded);

                }
            });
        }

    }

    /**
     * Holds the header root, used as the click target, plus the title text and the arrow icon.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final TextView tvTitle;
        private final ImageView imgArrow;

        HeaderViewHolder(View view) {
            super(view);

            rootView = view;
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            imgArrow = (ImageView) view.findViewById(R.id.imgArrow);
        }
    }

}
