/*
 * Shows a list of book cards in a RecyclerView, plus a single placeholder row when the list is
 * empty. The gridType field picks the row layout, and each bind fills only the views that layout
 * uses. A click opens the book's page through whichever of the Fragment or Activity was passed in,
 * or sends an anonymous user to the anonymous-login screen. In the default layout, a like button
 * keeps the shared followed map and the server's "following" records in step, and it sets a
 * preference flag when the likes change.
 */
package zone.lofo.bookloud.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.like.LikeButton;
import com.like.OnLikeListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.FindCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.List;

import zone.lofo.bookloud.Fragments.AuctionPageActivity;
import zone.lofo.bookloud.LoginAnonymous;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.myutils.Constants;

public class MyCardViewAdapter
        extends RecyclerView.Adapter<MyCardViewAdapter.ViewHolder> {
    /**
     * The list is held by reference, so removing an item on un-like also changes the caller's
     * list.
     */
    private List<CardViewData> mDataset;
    private Activity activity;
    private Fragment fragment;
    /**
     * Ids of the auctions the user follows, shared with the caller. Only the presence of a key
     * matters; each value put here is true.
     */
    private HashMap<String, Boolean> followed;
    /**
     * When true, the empty view is the one for liked items, and un-liking a card removes it from
     * this list.
     */
    private boolean likedItemsOnly = false;
    private Context context;
    public TextView event;
    public TextView id;
    /**
     * 1 uses row_layout (image, title, author, like button), 2 uses small_row_layout (image only),
     * and any other value uses list_layout (title, author, location, status).
     */
    private int gridType = 1;


    private static final int VIEW_TYPE_NORMAL = 1;
    private static final int VIEW_TYPE_EMPTY = 2;



    /**
     * This constructor keeps the Activity and leaves fragment null. The other keeps the Fragment
     * and leaves activity null, and the click handler uses whichever one is set.
     */
    public MyCardViewAdapter(Context context, Activity activity, List<CardViewData> myDataset,  HashMap<String, Boolean> followed,  boolean myBooksOnly , boolean forSearchResult, int gridType) {
        this.activity = activity;
        mDataset = myDataset;
        this.context = context;
        this.followed = followed;
        this.likedItemsOnly = myBooksOnly;
        this.gridType = gridType;
    }

    public MyCardViewAdapter(Context context, Fragment fragment,List<CardViewData> myDataset,HashMap<String, Boolean> followed, boolean myBooksOnly , boolean forSearchResult, int gridType) {
        this.fragment = fragment;
        mDataset = myDataset;
        this.context = context;
        this.followed = followed;
        this.likedItemsOnly = myBooksOnly;
        this.gridType = gridType;
    }

    /**
     * Only later calls to onCreateViewHolder use the new value, so holders that already exist keep
     * the layout they were inflated with.
     */
    public void setGriType(int gridType) {
        this.gridType = gridType;
    }

    @Override
    public MyCardViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
        // create a new view
        View v;
        // VIEW_TYPE_EMPTY comes up only when the dataset is null or empty. Its layout depends on
        // whether this adapter shows liked items or search results.
        if(viewType == VIEW_TYPE_EMPTY) {
            if (likedItemsOnly  )  v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_view_layout, parent, false);
            else  v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_search_result, parent, false);
        } else {
            if ( gridType  == 1 )   v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_layout, parent, false);
            else if ( gridType == 2 )
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.small_row_layout, parent, false);
            else v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_layout, parent, false);

        }
        MyCardViewAdapter.ViewHolder vh = new MyCardViewAdapter.ViewHolder(v);
        return vh;
    }



    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final MyCardViewAdapter.ViewHolder holder, int position) {
        // When the dataset is empty, getItemCount still reports one row, and this type sends that
        // row to the full-span branch at the end.
        int viewType = getItemViewType(position);

        if (viewType == VIEW_TYPE_NORMAL) {
            final CardViewData cardViewData = mDataset.get(position);

            // - get element from your dataset at this position
            // - replace the contents of the view with that element


            if (cardViewData.isStoreType()) holder.instoreIcon.setVisibility(View.VISIBLE);
            else holder.instoreIcon.setVisibility(View.GONE);

            if ( ( gridType == 1 ) || ( gridType == 3 ) ) {
                String title =  cardViewData.getTitle();
                if (cardViewData.getIsDeleted())  {
                    title = title + " ( " + context.getString(R.string.deleted) + " )" ;
                    // The strike-through flag is ORed onto the existing paint flags, and the else
                    // branch clears only that flag, because recycled holders keep whatever flags
                    // the last bound item set.
                    holder.mTitle.setPaintFlags( holder.mTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
                else {
                    holder.mTitle.setPaintFlags(holder.mTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
                holder.mTitle.setText(title);
                // An empty author is shown as the "unknown" string resource.
                String subTitle =  ( cardViewData.getAuthor().isEmpty() ) ? context.getString(R.string.unknown) : cardViewData.getAuthor();
                holder.mTimestamp.setText(subTitle);
            }



        // The listener is set again on every bind, so a recycled row opens the book it now shows
        // and not the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An anonymous Parse user never reaches the book page and is sent to the login
                // screen.
                if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                    Intent i = new Intent(context, LoginAnonymous.class);
                    context.startActivity(i);
                } else {
                    Intent i = new Intent(context, AuctionPageActivity.class);
                    i.putExtra("auctionObjectId", cardViewData.getAuctionObjectId());
                    // The Fragment is tried first, so its own onActivityResult receives request
                    // code 124. Without a Fragment, the Activity starts the page with the same
                    // code.
                    if( fragment != null ) {
                        fragment.startActivityForResult(i, 124);
                    } else if(  activity != null ) {
                        activity.startActivityForResult(i, 124);
                    }
                }
            }
        });

            // Only layouts 1 and 2 have an image view, so the list layout skips this step.
            if ( ( gridType == 1) || ( gridType == 2) ) {
                if (!cardViewData.getImageUrl().isEmpty()) {
                    ImageLoader.getInstance().displayImage(cardViewData.getImageUrl(), holder.mImage, Constants.imageLoaderOptions);
                } else {
                    //placeholder image
                    holder.mImage.setImageResource(R.drawable.book);
                }
            }

            if( gridType == 3  ) {
                // A recycled row is cleared first, so a book without a place or status shows none.
                holder.mLocation.setText("");
                holder.mStatus.setText("");
                if ((cardViewData.getAuctionObject() != null) && cardViewData.getAuctionObject().containsKey("manager")) {
                    ParseUser manager = cardViewData.getAuctionObject().getParseUser("manager");
                    if (manager.containsKey("locationTitle") && !manager.getString("locationTitle").isEmpty()) {
                        String stLocation;
                        // The last three characters are replaced with asterisks, so "Downtown"
                        // becomes "Downt***". A title of three characters or fewer is shown only
                        // as "***".
                        if(manager.getString("locationTitle").length() > 3) {
                            stLocation =  manager.getString("locationTitle").substring(0, manager.getString("locationTitle").length()- 3) + "***";
                        } else {
                            stLocation =  "***";
                        }
                        holder.mLocation.setText(stLocation);
                    } else if (manager.containsKey("city") && !manager.getString("city").isEmpty()) {
                        holder.mLocation.setText(manager.getString("city"));
                    }
                }
                String status = "";
                // extra details appended after the status text, even when the book is borrowed
                String statusAddition = "";
                if ( (cardViewData.getAuctionObject() != null) && cardViewData.getAuctionObject().containsKey("statusBook")) {
                    ParseObject book = cardViewData.getAuctionObject();
                    // Codes 1, 2 and 3 map to free, sale and collection. Every other value,
                    // including 0 or a code not listed, falls to the borrow status.
                    switch (cardViewData.getAuctionObject().getInt("statusBook")) {
                        case 1:
                            status = context.getResources().getString(R.string.statusFree);
                            if(  book.containsKey("friendsOnlyForFree") && book.getBoolean("friendsOnlyForFree") ) {
                                statusAddition =  context.getResources().getString(R.string.friendsOnlyForFreeAuc) ;
                            }
                            break;
                        case 2:
                            status = context.getResources().getString(R.string.statusSale);
                            if( book.containsKey("priceSaleType")  && book.containsKey("priceSale")  ) {
                                if( book.getString("priceSaleType").equalsIgnoreCase("percent") ) {
                                    // A percent sale passes the stored value to the format string
                                    // as an int.
                                    statusAddition =  context.getResources().getString(R.string.salePercent,book.getInt("priceSale")) ;
                                } else if( book.getString("priceSaleType").equalsIgnoreCase("price") ) {
                                    double price = book.getDouble("priceSale");
                                    // Whole amounts lose their decimals, so 12.0 shows as "12".
                                    // Other amounts are rounded to two places, so 3.456 becomes
                                    // 345.6, then 346, then "3.46".
                                    String str = ( price % 1 == 0 ) ? String.valueOf((int) price ) : String.valueOf(Math.round(price*100)/100.0d);
                                    statusAddition =  context.getResources().getString(R.string.salePrice,str );
                                }
                            }
                            break;
                        case 3:
                            status = context.getResources().getString(R.string.statusCollection);
                            break;
                        default:
                            status = context.getResources().getString(R.string.statusBorrow);
                            if(  book.containsKey("friendsOnlyRental") &&   book.getBoolean("friendsOnlyRental") ) {
                                statusAddition =  context.getResources().getString(R.string.friendsOnlyRentalAuc) ;
                            }
                            // The rental price is appended after any friends-only note, so both
                            // can show together.
                            if(  book.containsKey("priceRental") ) {
                                double rental = book.getDouble("priceRental");
                                String str = ( rental % 1 == 0 ) ? String.valueOf((int) rental ) : String.valueOf(Math.round(rental*100)/100.0d);
                                statusAddition +=  context.getResources().getString(R.string.rental,str );
                            }
                            break;
                    }

                    // A borrowed book shows the borrowed status in place of the one from the
                    // switch, but only when a borrower is also set.
                    if(  book.containsKey("isBorrowed")  && book.getBoolean("isBorrowed") &&  book.containsKey("borrower") ) {
                        status =  context.getResources().getString(R.string.statusBorrowed) ;
                    }
                    if ( !statusAddition.isEmpty() ) {
                        status += statusAddition;
                    }
                    // The status is written only when statusBook exists. Without it, the cleared
                    // text from above stays in place.
                    holder.mStatus.setText(status) ;
                }
            }




            if ( gridType == 1 ) {
                // Anonymous users get a disabled button, and no listener is attached in this
                // branch.
                if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                    holder.likeButton.setEnabled(false);
                } else {
                    // The liked state comes from the followed map on every bind, because a
                    // recycled holder's button still shows the state of its last item.
                    holder.likeButton.setLiked(followed.containsKey(cardViewData.getAuctionObjectId()));
                    holder.likeButton.setOnLikeListener(new OnLikeListener() {
                        @Override
                        public void liked(LikeButton likeButton) {
                            // The local map is updated at once, before the server save finishes. A
                            // failed save is only logged, so the map and the server can then
                            // disagree.
                            likeButtonClicked();
                            String auctionObjectId = cardViewData.getAuctionObjectId();
                            followed.put(auctionObjectId, true);
                            ParseObject followingObject = new ParseObject("following");
                            followingObject.put("watchingUser", ParseUser.getCurrentUser());
                            followingObject.put("watchedAuction", cardViewData.getAuctionObject());
                            followingObject.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e != null) {
                                        Log.i("jlai", "error saving following object");
                                    }
                                }
                            });
                        }

                        @Override
                        public void unLiked(LikeButton likeButton) {
                            String auctionObjectId = cardViewData.getAuctionObjectId();
                            // When showing liked items only, the card is removed from the dataset
                            // at its current adapter position. The range-changed notice makes the
                            // rows that follow rebind with their shifted positions.
                            followed.remove(auctionObjectId);

                            if (likedItemsOnly) {
                                int position = holder.getAdapterPosition();
                                mDataset.remove(position);
                                notifyItemRemoved(position);
                                notifyItemRangeChanged(position, getItemCount());
                            } else {
                                likeButtonClicked();
                            }


                            // Every "following" record that links this user to this auction is
                            // fetched and deleted, so duplicate records made by repeated likes are
                            // removed together.
                            ParseQuery<ParseObject> fParseQuery  =  new ParseQuery<ParseObject>("following");
                            fParseQuery.whereEqualTo("watchingUser", ParseUser.getCurrentUser());
                            fParseQuery.whereEqualTo("watchedAuction", cardViewData.getAuctionObject());


                            fParseQuery.findInBackground(new FindCallback<ParseObject>() {
                                public void done(List<ParseObject> followObjList, ParseException e) {
                                    if (e != null) {
                                        Log.i("jlai", "error finding following object");
                                        return;
                                    }
                                    ParseObject.deleteAllInBackground(followObjList);
                                }
                            });
                        }
                    });
                }


            }
        } else {
            // In a staggered grid, the placeholder is stretched across all columns instead of
            // filling a single cell.
            if(holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams layoutParams =
                        (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
            }
        }
    }

    /**
     * Sets "myBookLikeModified" to true in the default shared preferences. apply() writes to disk
     * in the background, and nothing in this class clears the flag.
     */
    private void likeButtonClicked() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putBoolean("myBookLikeModified", true);
        mEditor.apply();
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the dataset is empty, not on the position. So a
        // non-empty list makes every row normal, and an empty one makes its only row the
        // placeholder.
        return mDataset != null && mDataset.size() != 0 ? VIEW_TYPE_NORMAL : VIEW_TYPE_EMPTY;
    }


    @Override
    public int getItemCount() {
        int itemCount = mDataset == null ? 0 : mDataset.size();
        // Reports one row for a null or empty dataset, so the placeholder view has a place to
        // show.
        return itemCount == 0 ? 1 : itemCount;
    }

    /**
     * Every layout's views are looked up here. A field stays null when the inflated layout has no
     * view with that id, so binding must touch only the fields that match gridType.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitle;
        public TextView mTimestamp;
        public ImageView mImage;
        public LikeButton likeButton;
        public TextView mLocation;

        public TextView mStatus;
        public ImageView instoreIcon;

        public ViewHolder(View v) {
            super(v);
            mTitle = (TextView) v.findViewById(R.id.bookTitle);
            mTimestamp = (TextView) v.findViewById(R.id.row_timestamp);
            mImage = (ImageView) v.findViewById(R.id.row_image);
            likeButton = (LikeButton) v.findViewById(R.id.star);
            instoreIcon = (ImageView) v.findViewById(R.id.instoreIcon);

            mLocation =  (TextView) v.findViewById(R.id.row_location);
            mStatus = (TextView) v.findViewById(R.id.row_status);
        }
    }

}
