/*
 * The row layout depends on whether the dataset is empty. When it is empty or null, getItemCount
 * reports one row, getItemViewType marks it as the empty type, and onCreateViewHolder inflates the
 * placeholder layout for it. For data rows, onBindViewHolder fills the title, status, time and
 * image. It then sets or clears a click listener that starts AuctionPageActivity with the book's
 * id in the extra "auctionObjectId".
 */
package zone.lofo.bookloud.Adapter;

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

import java.text.SimpleDateFormat;
import java.util.List;

import zone.lofo.bookloud.Fragments.AuctionPageActivity;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.myutils.Constants;

/**
 * Lists the current user's book transactions: the book's image and title, the transaction's
 * status text and its time. A row opens the book's page unless the book was deleted. An empty
 * list shows a single placeholder row.
 */
public class TransactionViewAdapter extends RecyclerView.Adapter<TransactionViewAdapter.ViewHolder> {
    /**
     * The two values only need to differ, because they are compared only inside this adapter.
     */
    private static final int VIEW_TYPE_EMPTY = 2;
    private static final int VIEW_TYPE_NORMAL = 1;

    private Context context;
    /**
     * May be null; getItemViewType and getItemCount test for that, and onBindViewHolder reads the
     * list only for normal rows.
     */
    private List<TransactionViewData> mDataset;

    public TransactionViewAdapter(Context context, List<TransactionViewData> dataset) {
        this.context = context;
        mDataset = dataset;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView bookImage;
        public TextView bookTitle;
        public TextView transactionStatus;
        public TextView transactionTimestamp;

        public ViewHolder(View itemView) {
            super(itemView);
            bookImage = (ImageView) itemView.findViewById(R.id.timage);
            bookTitle = (TextView) itemView.findViewById(R.id.ttitle);
            transactionStatus = (TextView) itemView.findViewById(R.id.tstatus);
            transactionTimestamp = (TextView) itemView.findViewById(R.id.ttimestamp);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == VIEW_TYPE_EMPTY) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_transaction_view, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_transaction, parent, false);
        }
        return new ViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends on the whole list, not on the position. With 3 items every position is
        // normal; with 0 items, the single position 0 is the empty type.
        return mDataset == null || mDataset.size() == 0 ? VIEW_TYPE_EMPTY : VIEW_TYPE_NORMAL;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The placeholder row has nothing to bind, so only normal rows are filled.
        if (getItemViewType(position) == VIEW_TYPE_NORMAL) {
            final TransactionViewData transactionViewData = mDataset.get(position);

            String title = transactionViewData.getTitle();
            if (transactionViewData.getIsDeleted()) {
                title += " ( " + context.getString(R.string.deleted) + " )";
                // Paint flags persist on a recycled TextView, so the strike flag is set here and
                // cleared in the else branch; the OR and the mask leave the view's other paint
                // flags unchanged.
                viewHolder.bookTitle.setPaintFlags(viewHolder.bookTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                viewHolder.bookTitle.setPaintFlags(viewHolder.bookTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            viewHolder.bookTitle.setText(title);
            viewHolder.transactionStatus.setText(transactionViewData.getStatus());
            if (transactionViewData.getTimestamp() != null) {
                // Same pattern as the sent-gift rows, formatted in the device's default locale and
                // time zone; a null time is cleared so a recycled row shows nothing.
                viewHolder.transactionTimestamp.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(transactionViewData.getTimestamp()));
            } else {
                viewHolder.transactionTimestamp.setText("");
            }

            if (!transactionViewData.getImageUrl().isEmpty()) {
                ImageLoader.getInstance().displayImage(transactionViewData.getImageUrl(), viewHolder.bookImage, Constants.imageLoaderOptions);
            } else {
                // The book drawable stands in when the transaction has no image URL.
                viewHolder.bookImage.setImageResource(R.drawable.book);
            }

            // a deleted book has no page left to open
            if (!transactionViewData.getIsDeleted() && !transactionViewData.getBookObjectId().isEmpty()) {
                // The data object is final so the listener can capture it; each bind replaces the
                // listener, and the null in the else branch removes one left over from a recycled
                // row.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, AuctionPageActivity.class);
                        i.putExtra("auctionObjectId", transactionViewData.getBookObjectId());
                        context.startActivity(i);
                    }
                });
            } else {
                viewHolder.itemView.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Never returns 0, so the placeholder row shows whenever there is no data.
        int size = mDataset == null ? 0 : mDataset.size();
        // one placeholder row when there is no data
        return size == 0 ? 1 : size;
    }
}
