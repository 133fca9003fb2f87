/*
 * Shows a list of CardViewData as book cards in a RecyclerView, or a single placeholder row when
 * the list is empty. getItemCount reports at least one row, and getItemViewType picks the empty
 * type whenever the list is empty. onCreateViewHolder then inflates the matching layout, and
 * onBindViewHolder fills only normal rows. Tapping a card sends anonymous users to LoginAnonymous
 * and others to AuctionPageActivity, started through the given activity with request code 123 so
 * the result returns to that activity.
 */
package zone.lofo.bookloud.Group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import java.util.List;

import zone.lofo.bookloud.Adapter.CardViewData;
import zone.lofo.bookloud.Fragments.AuctionPageActivity;
import zone.lofo.bookloud.LoginAnonymous;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.myutils.Constants;

public class GroupBookViewAdapter extends RecyclerView.Adapter<GroupBookViewAdapter.ViewHolder> {

    /**
     * View type codes that tie getItemViewType to the layout chosen in onCreateViewHolder.
     */
    private static final int VIEW_TYPE_NORMAL = 1;
    private static final int VIEW_TYPE_EMPTY = 2;

    private Activity activity;
    private Context context;
    /**
     * The caller's list is held as given, so it is not a copy; the caller must call a notify
     * method after changing it.
     */
    private List<CardViewData> mDataset;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView bookTitle;
        public TextView bookAuthor;
        public ImageView bookImage;

        /**
         * Both layouts are wrapped in this same holder; its views are only read for normal rows.
         */
        public ViewHolder(View itemView)
        {
            super(itemView);
            bookTitle = (TextView) itemView.findViewById(R.id.bookTitle);
            bookAuthor = (TextView) itemView.findViewById(R.id.bookAuthor);
            bookImage = (ImageView) itemView.findViewById(R.id.bookImage);
        }
    }


    /**
     * context supplies strings and starts the login screen, while activity starts the auction page
     * so that its onActivityResult receives the 123 result.
     */
    public GroupBookViewAdapter(Context context, Activity activity, List<CardViewData> myDataset)
    {
        mDataset = myDataset;
        this.context = context;
        this.activity = activity;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        View v;

        if (viewType == VIEW_TYPE_EMPTY){
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.empty_row_layout, viewGroup, false);
        }
        else {
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.group_book_layout, viewGroup, false);
        }

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i)
    {
        // The placeholder row carries no data, so nothing is bound for it.
        if (getItemViewType(i) == VIEW_TYPE_NORMAL) {
            // fill in card view data
            final CardViewData cardViewData = mDataset.get(i);
            String title = cardViewData.getTitle();
            // A deleted book gets a translated label and strikethrough; the else branch clears the
            // flag because a recycled holder may still carry the strike from a deleted item.
            if (cardViewData.getIsDeleted()) {
                title += " ( " + context.getString(R.string.deleted)+ " )";
                viewHolder.bookTitle.setPaintFlags(viewHolder.bookTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            else{
                viewHolder.bookTitle.setPaintFlags(viewHolder.bookTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            viewHolder.bookTitle.setText(title);
            String author = cardViewData.getAuthor();
            // An empty author is shown as the translated unknown text instead of a blank line.
            if (author.isEmpty()){
                author = context.getString(R.string.unknown);
            }
            viewHolder.bookAuthor.setText(author);
            // link to book detail page
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Anonymous users cannot open the auction page and are sent to the login
                    // screen instead.
                    if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))
                    {
                        Intent i = new Intent(context, LoginAnonymous.class);
                        context.startActivity(i);
                    }
                    else{
                        Intent i = new Intent(context, AuctionPageActivity.class);
                        i.putExtra("auctionObjectId", cardViewData.getAuctionObjectId());
                        activity.startActivityForResult(i, 123);
                    }
                }
            });

            if (!cardViewData.getImageUrl().isEmpty()){
                ImageLoader.getInstance().displayImage(cardViewData.getImageUrl(), viewHolder.bookImage, Constants.imageLoaderOptions);
            }
            else {
                // Cancelling first stops a pending load for this recycled ImageView from painting
                // the previous card's image after it has been cleared.
                ImageLoader.getInstance().cancelDisplayTask(viewHolder.bookImage);
                viewHolder.bookImage.setImageDrawable(null);
            }
        }
    }


    @Override
    public int getItemViewType(int position)
    {
        // This checks the whole list, not the position: with an empty list the only position, 0,
        // is the placeholder, and otherwise every position is a card.
        if(mDataset.size() == 0  )
            return VIEW_TYPE_EMPTY;
        else
            return VIEW_TYPE_NORMAL;
    }



    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount()
    {
        // A null or empty list yields 1 so the placeholder row is shown; for example 0 items gives
        // 1 row and 3 items give 3 rows.
        int total = mDataset == null ? 0 : mDataset.size();
        if(total == 0){
            total++; // so we can fit in the empty view
        }
        return total;
    }
}
