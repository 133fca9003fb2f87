/*
 * Binds a list of book cards to a RecyclerView. It inflates one of three row layouts chosen by
 * gridType, and when the list is null or empty it shows a single full-span placeholder row
 * instead. getItemCount reports one row for an empty list and getItemViewType then returns the
 * empty type for every position, so onCreateViewHolder and onBindViewHolder both branch on that
 * type. A tap on a card either toggles the card's checked flag while edit mode is on, or opens an
 * auction page for a result through the fragment if one was given and otherwise through the
 * activity. In the title-and-image layout, the like and dislike buttons write to a review object
 * attached to the card's auction object and save it in the background.
 */
package zone.lofo.bookloud.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.like.LikeButton;
import com.like.OnLikeListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.List;

import zone.lofo.bookloud.Fragments.AuctionPageActivity;
import zone.lofo.bookloud.Fragments.WantedAuctionPageActivity;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.myutils.Constants;

public class DeletableCardViewAdapter extends RecyclerView.Adapter<DeletableCardViewAdapter.DeletableViewHolder> {

    /**
     * When the dataset is null or empty, the empty type replaces every row; the two values only
     * need to differ from each other.
     */
    private static final int VIEW_TYPE_EMPTY = 2;
    private static final int VIEW_TYPE_NORMAL = 1;

    /**
     * The adapter holds the caller's list by reference and does not copy it, so the caller and the
     * adapter work on the same card objects.
     */
    public List<CardViewData> mDataset;

    private Context context;
    /**
     * The constructor used decides which one of these two is set; the click handler uses fragment
     * first and then activity.
     */
    private Activity activity;
    private Fragment fragment;
    private boolean likedItemsOnly = false;
    private HashMap<String, Boolean> followed;

    private boolean inEditMode = false;
    private boolean menuExpanded = false;
    // 1 = grid with title and image, 2 = image only, other = list without location
    private int gridType = 1;


    /**
     * Holds the adapter position of the last long-pressed card, written by the long-click
     * listener; it stays 0 until a long press happens and is never reset.
     */
    private int position;

    // Provide a suitable constructor (depends on the kind of dataset)
    public DeletableCardViewAdapter(Context context, Activity activity, List<CardViewData> listItems, HashMap<String, Boolean> followed, boolean likedItemsOnly) {
        // Use this constructor from an activity; fragment stays null, so auction pages are started
        // through the activity.
        mDataset = listItems;
        this.context = context;
        this.followed = followed;
        this.likedItemsOnly = likedItemsOnly;
        this.activity = activity;
    }

    /**
     * Use this constructor from a fragment so that auction-page results come back to it; activity
     * stays null.
     */
    public DeletableCardViewAdapter(Context context, Fragment fragment, List<CardViewData> listItems, HashMap<String, Boolean> followed, boolean likedItemsOnly) {
        mDataset = listItems;
        this.context = context;
        this.followed = followed;
        this.likedItemsOnly = likedItemsOnly;
        this.fragment = fragment;
    }


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class DeletableViewHolder extends RecyclerView.ViewHolder implements Checkable {
        /**
         * A view whose id is missing from the inflated layout is left null here; the bind code
         * reads the title, author, image and like buttons only under the grid types that show
         * them.
         */
        public ImageView mImage;
        public TextView mTimestamp;
        public TextView mTitle;
        public TextView id;
        public TextView event;

        public ImageView instoreIcon;

        public LikeButton likeButton;
        public LikeButton dislikeButton;

        public ImageView checkImage;

        private boolean isGridChecked = false;

        public DeletableViewHolder(View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.bookTitle);
            mTimestamp = (TextView) view.findViewById(R.id.row_timestamp);
            mImage = (ImageView) view.findViewById(R.id.row_image);

            likeButton = (LikeButton) view.findViewById(R.id.buttonLike);
            dislikeButton = (LikeButton) view.findViewById(R.id.buttonDislike);

            checkImage = (ImageView) view.findViewById(R.id.select);

            instoreIcon = (ImageView) view.findViewById(R.id.instoreIcon);

        }

        /**
         * A checked holder is drawn by showing checkImage; GONE rather than INVISIBLE means an
         * unchecked mark takes no space.
         */
        @Override
        public void setChecked(boolean b) {
            isGridChecked = b;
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

        @Override
        public void toggle() {
            setChecked(!isGridChecked);
        }
    }


    /**
     * The view type carries only empty or normal and not gridType, so holders already pooled keep
     * whatever layout they were inflated with.
     */
    @Override
    public DeletableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v;
        if (viewType == VIEW_TYPE_EMPTY) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_view_layout, parent, false);
        } else {
            if (gridType == 1) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_row_layout, parent, false);
            } else if (gridType == 2) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_small_row_layout, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_layout_nolocation, parent, false);
            }
        }
        DeletableViewHolder vh = new DeletableViewHolder(v);
        return vh;
    }

    /**
     * Drops the long-click listener so a pooled holder does not keep a closure over its previous
     * card until it is bound again.
     */
    @Override
    public void onViewRecycled(DeletableViewHolder holder) {
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    /**
     * Takes 1, 2 or any other value, with the meanings given at gridType, and affects only holders
     * inflated after the call.
     */
    public void setGriType(int type) {
        gridType = type;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final DeletableViewHolder viewHolder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        if (getItemViewType(position) == VIEW_TYPE_NORMAL) {
            // Every visible property below is set on both branches, because a recycled holder
            // would otherwise still show the previous card's state.
            final CardViewData cardViewData = mDataset.get(position);

            if (cardViewData.isStoreType()) {
                viewHolder.instoreIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.instoreIcon.setVisibility(View.GONE);
            }

            // Types 1 and 3 show text and type 2 is image only; any value other than 1 or 2
            // inflates the list layout, but only 3 gets its text filled here.
            if (gridType == 1 || gridType == 3) {
                String title = cardViewData.getTitle();

                // For a deleted card titled Dune, the text becomes "Dune ( X )", where X is the
                // deleted string, and it is drawn struck through.
                if (cardViewData.getIsDeleted()) {
                    title += " ( " + context.getString(R.string.deleted) + " )";
                    viewHolder.mTitle.setPaintFlags(viewHolder.mTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                } else {
                    // The strike-through flag is cleared explicitly because a recycled holder may
                    // still carry it from a deleted card.
                    viewHolder.mTitle.setPaintFlags(viewHolder.mTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }

                viewHolder.mTitle.setText(title);

                final String bookAuthor;
                if (cardViewData.getAuthor().isEmpty()) {
                    bookAuthor = context.getString(R.string.unknown);
                } else bookAuthor = cardViewData.getAuthor();
                viewHolder.mTimestamp.setText(bookAuthor);
            }

            // The checked state lives on the card data and not on the holder, so it survives
            // recycling and is applied again on every bind.
            viewHolder.checkImage.setVisibility(cardViewData.getChecked() ? View.VISIBLE : View.GONE);

            if (gridType == 1 || gridType == 2) {
                // An empty URL shows the bundled book drawable instead of starting a load.
                if (!cardViewData.getImageUrl().isEmpty()) {
                    ImageLoader.getInstance().displayImage(cardViewData.getImageUrl(), viewHolder.mImage, Constants.imageLoaderOptions);
                } else {
                    viewHolder.mImage.setImageResource(R.drawable.book);
                }
            }

            // The listener captures this bind's card and holder, which is why both are final.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The card data and the holder are flipped together, so the mark stays right
                    // after the row is recycled and bound again.
                    if (inEditMode) {
                        cardViewData.setChecked(!cardViewData.getChecked());
                        viewHolder.setChecked(cardViewData.getChecked());
                    } else {

                        Intent auctionPageIntent;
                        if (cardViewData.getIsWanted()) {
                            auctionPageIntent = new Intent(context, WantedAuctionPageActivity.class);
                        } else {
                            auctionPageIntent = new Intent(context, AuctionPageActivity.class);
                        }
                        // The auction id travels as the auctionObjectId extra, and request code
                        // 124 is what the starting fragment or activity receives in
                        // onActivityResult.
                        auctionPageIntent.putExtra("auctionObjectId", cardViewData.getAuctionObjectId());
                        // If both a fragment and an activity were somehow present the fragment
                        // wins; with neither set, the tap does nothing.
                        if (fragment != null) {
                            fragment.startActivityForResult(auctionPageIntent, 124);
                        } else if (activity != null) {
                            activity.startActivityForResult(auctionPageIntent, 124);
                        }
                    }
                }
            });

            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Stores the holder's current position, which can differ from the position at
                    // bind time after inserts or removals; returning false leaves the long press
                    // unconsumed.
                    setPosition(viewHolder.getPosition());
                    return false;
                }
            });

            // in the title-and-image grid, wire up the like and dislike buttons
            if (gridType == 1) {
                // Button state comes from the card data on each bind, so a recycled holder does
                // not keep the previous card's like.
                viewHolder.likeButton.setLiked(cardViewData.getIsLiked());
                viewHolder.likeButton.setOnLikeListener(new OnLikeListener() {
                    @Override
                    public void liked(final LikeButton likeButton) {
                        likeButtonPressed(1);
                    }

                    @Override
                    public void unLiked(final LikeButton likeButton) {
                        likeButtonPressed(0);
                    }

                    // Value is 1 when liked and 0 when unliked, so "up" records a single flag, not
                    // a count. Without an ISBN, an auction object and an auction id, nothing is
                    // stored and the card's isLiked is left unchanged, even though the button has
                    // already flipped.
                    private void likeButtonPressed(int value) {
                        final String bookISBN = cardViewData.getISBN();

                        if (!bookISBN.isEmpty() && cardViewData.getAuctionObject() != null && !cardViewData.getAuctionObjectId().isEmpty()) {
                            final ParseObject book = cardViewData.getAuctionObject();
                            // The review is created lazily with both flags at 0 and attached to
                            // the auction object the first time either button is used.
                            if (book.getParseObject("bookReview") == null) {
                                ParseObject bookReview = new ParseObject("bookReview");
                                bookReview.put("reviewer", ParseUser.getCurrentUser());
                                bookReview.put("bookObjectId", cardViewData.getAuctionObjectId());
                                bookReview.put("ISBN", bookISBN);
                                bookReview.put("up", 0);
                                bookReview.put("down", 0);
                                book.put("bookReview", bookReview);
                            }

                            ParseObject bookReview = book.getParseObject("bookReview");
                            bookReview.put("up", value);
                            cardViewData.setIsLiked(value > 0);

                            // Liking while disliked clears the dislike: up becomes 1, down becomes
                            // 0, the dislike button turns off and isDisliked becomes false.
                            // Unliking leaves the dislike untouched.
                            if (value > 0) {
                                if (viewHolder.dislikeButton.isLiked()) {
                                    viewHolder.dislikeButton.setLiked(false);
                                    bookReview.put("down", 0);
                                    cardViewData.setIsDisliked(false);
                                }
                            }
                            // The review is saved first and the auction object only after that
                            // succeeds, so the book is never saved pointing at a review that
                            // failed to save; a failure is only logged.
                            bookReview.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        book.saveInBackground();

                                    } else
                                        Log.i("cococo", "error saving book's with bookReview:" + e.getLocalizedMessage());
                                }
                            });
                        }
                    }
                });

                viewHolder.dislikeButton.setLiked(cardViewData.getIsDisliked());
                viewHolder.dislikeButton.setOnLikeListener(new OnLikeListener() {
                    @Override
                    public void liked(final LikeButton likeButton) {

                        dislikeButtonPressed(1);

                    }

                    @Override
                    public void unLiked(final LikeButton likeButton) {
                        dislikeButtonPressed(0);
                    }

                    // Mirrors likeButtonPressed with "up" and "down" swapped: disliking clears an
                    // active like, and the same three guards decide whether anything is stored.
                    private void dislikeButtonPressed(int value) {
                        final String bookISBN = cardViewData.getISBN();

                        if (!bookISBN.isEmpty() && cardViewData.getAuctionObject() != null && !cardViewData.getAuctionObjectId().isEmpty()) {
                            final ParseObject book = cardViewData.getAuctionObject();
                            if (book.getParseObject("bookReview") == null) {
                                ParseObject bookReview = new ParseObject("bookReview");
                                bookReview.put("reviewer", ParseUser.getCurrentUser());
                                bookReview.put("bookObjectId", cardViewData.getAuctionObjectId());
                                bookReview.put("ISBN", bookISBN);
                                bookReview.put("up", 0);
                                bookReview.put("down", 0);
                                book.put("bookReview", bookReview);
                            }
                            ParseObject bookReview = book.getParseObject("bookReview");
                            bookReview.put("down", value);
                            cardViewData.setIsDisliked(value > 0);

                            if (value > 0) {
                                if (viewHolder.likeButton.isLiked()) {
                                    viewHolder.likeButton.setLiked(false);
                                    bookReview.put("up", 0);
                                    cardViewData.setIsLiked(false);
                                }
                            }

                            bookReview.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        book.saveInBackground();

                                    } else Log.i("cococo", "error saving book's with bookReview (dislikeButton)");

                                }
                            });
                        }
                    }
                });
            }
        } else {
            // The placeholder spans every column of a staggered grid; under any other layout
            // manager its layout parameters are left as they are.
            if (viewHolder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
            }
        }
    }


    @Override
    public int getItemViewType(int position) {

        // The position is ignored, because the type depends only on whether there is any data at
        // all.
        return mDataset == null || mDataset.size() == 0 ? VIEW_TYPE_EMPTY : VIEW_TYPE_NORMAL;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {

        // Zero cards (or a null list) still give one row, the placeholder, while five cards give
        // five rows.
        int count = 0;
        if (mDataset == null) {
            count = 0;
        } else {
            count = mDataset.size();
        }

        return count == 0 ? 1 : count;

    }

    public void setFollowedMap(HashMap<String, Boolean> newMap) {
        followed = newMap;
    }

    public void setMenuExpanded(boolean expanded) {
        menuExpanded = expanded;
    }


    public boolean isInEditMode() {
        return inEditMode;
    }

    /**
     * Leaving edit mode clears every card's checked flag and redraws the list, which requires
     * mDataset to be non-null; entering edit mode changes only the tap behaviour and triggers no
     * redraw.
     */
    public void setInEditMode(boolean editMode) {
        inEditMode = editMode;
        if (!inEditMode) {
            //remove selected
            for (CardViewData cardViewData : mDataset) {
                cardViewData.setChecked(false);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the position recorded at the last long press, which may be stale if the list has
     * changed since then.
     */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
