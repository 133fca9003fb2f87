/*
 * Binds each SentGiftViewData to a gift_row_sent row with title, price, quantity, recipient, sent
 * time and image; an empty list shows no rows. Every bind writes each of these views, including an
 * empty timestamp and a fallback image, so a recycled row keeps nothing from the entry it showed
 * before. The context given at construction supplies the "sent" label text.
 */
package zone.lofo.bookloud.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.List;

import zone.lofo.bookloud.R;
import zone.lofo.bookloud.myutils.Constants;

/**
 * Gifts and cash the current user sent: each row shows what was sent, how many, its price, to whom
 * and when.
 */
public class SentGiftsViewAdapter extends RecyclerView.Adapter<SentGiftsViewAdapter.ViewHolder> {
    /**
     * Held by reference; the caller must notify the adapter after changing the list.
     */
    private List<SentGiftViewData> mDataset;
    private Context context;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitle;
        public TextView mPrice;
        public ImageView mImage;
        public TextView mAmount;
        public TextView mRecipient;
        public TextView mTimestamp;

        public ViewHolder(View v) {
            super(v);
            mTitle = (TextView) v.findViewById(R.id.sentGiftTitle);
            mPrice = (TextView) v.findViewById(R.id.sentGiftPrice);
            mImage = (ImageView) v.findViewById(R.id.sentGiftImage);
            mAmount = (TextView) v.findViewById(R.id.sentGiftAmount);
            mRecipient = (TextView) v.findViewById(R.id.sentGiftRecipient);
            mTimestamp = (TextView) v.findViewById(R.id.sentGiftTimestamp);
        }
    }

    public SentGiftsViewAdapter(Context context, List<SentGiftViewData> myDataset) {
        this.context = context;
        mDataset = myDataset;
    }

    @Override
    public SentGiftsViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gift_row_sent, parent, false);
        return new SentGiftsViewAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SentGiftsViewAdapter.ViewHolder viewHolder, int position) {
        SentGiftViewData sentGiftViewData = mDataset.get(position);
        viewHolder.mTitle.setText(sentGiftViewData.getTitle());
        viewHolder.mPrice.setText(sentGiftViewData.getPriceFormatted());
        // The quantity is 1 unless the gift object carried a "quantity" key, so "x 1" is the usual
        // text.
        viewHolder.mAmount.setText("x " + sentGiftViewData.getQuantity());
        viewHolder.mRecipient.setText(sentGiftViewData.getRecipient());
        if (sentGiftViewData.getSentTimestamp() != null) {
            // SimpleDateFormat uses the device's default locale and time zone; the pattern gives a
            // four-digit year, two-digit month and day, and a 24-hour time, after the label and a
            // space.
            viewHolder.mTimestamp.setText(context.getString(R.string.sent) + " "
                    + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(sentGiftViewData.getSentTimestamp()));
        } else {
            // Cleared so that a recycled row does not keep the previous entry's time.
            viewHolder.mTimestamp.setText("");
        }

        // Cash entries always show the coin icon, even when an image URL is present; gifts use the
        // loaded image and fall back to the placeholder when the URL is empty.
        if (sentGiftViewData.isMoney()) {
            viewHolder.mImage.setImageResource(R.drawable.coin_purchase);
        } else if (!sentGiftViewData.getImageUrl().isEmpty()) {
            ImageLoader.getInstance().displayImage(sentGiftViewData.getImageUrl(), viewHolder.mImage, Constants.imageLoaderOptions);
        } else {
            viewHolder.mImage.setImageResource(R.drawable.dummy_img);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
