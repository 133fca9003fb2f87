/*
 * Binds each GiftViewData to a gift_row_received row showing its title, price, a quantity looked
 * up in a map and an image. The list and the map are kept by reference, so changes the caller
 * makes to either appear once it notifies the adapter. An empty list shows no rows.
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

import java.util.HashMap;
import java.util.List;

import zone.lofo.bookloud.R;
import zone.lofo.bookloud.myutils.Constants;

/**
 * Gifts with a quantity each, read from the shared map keyed by the gift's object id: the gifts the
 * user received, or (purchase true, at checkout) the gifts being bought, whose price is shown as a
 * deduction.
 */
public class ReceivedGiftsViewAdapter
        extends RecyclerView.Adapter<ReceivedGiftsViewAdapter.ViewHolder> {
    private List<GiftViewData> mDataset;
    private Context context;
    /**
     * Keyed by GiftViewData.getAuctionObjectId(); a gift with no entry shows a quantity of 0.
     */
    private HashMap<String, Integer> quantities;
    /**
     * Selects the negative price text in onBindViewHolder.
     */
    private boolean purchase;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitle;
        public TextView mPrice;
        public ImageView mImage;
        public TextView mAmount;

        public ViewHolder(View v) {
            super(v);
            mTitle = (TextView) v.findViewById(R.id.receivedGiftTitle);
            mPrice = (TextView) v.findViewById(R.id.receivedGiftPrice);
            mImage = (ImageView) v.findViewById(R.id.receivedGiftImage);
            mAmount = (TextView) v.findViewById(R.id.receivedGiftAmount);
        }
    }

    public ReceivedGiftsViewAdapter(Context context, List<GiftViewData> myDataset,
                                    HashMap<String, Integer> quantities, boolean purchase) {
        this.context = context;
        mDataset = myDataset;
        this.quantities = quantities;
        this.purchase = purchase;
    }

    @Override
    public ReceivedGiftsViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params, but the view is not attached; RecyclerView attaches
        // it itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gift_row_received, parent, false);
        return new ReceivedGiftsViewAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ReceivedGiftsViewAdapter.ViewHolder viewHolder, int position) {
        GiftViewData giftViewData = mDataset.get(position);
        viewHolder.mTitle.setText(giftViewData.getTitle());
        viewHolder.mPrice.setText(purchase ? giftViewData.getNegPriceFormatted() : giftViewData.getPriceFormatted());
        int amt = 0;
        // The key is checked first because unboxing the null that get returns for a missing key
        // would throw; for example, with the map {"a1": 3}, gift a1 shows "x 3" and any other gift
        // shows "x 0".
        if (quantities.containsKey(giftViewData.getAuctionObjectId())) amt = quantities.get(giftViewData.getAuctionObjectId());
        viewHolder.mAmount.setText("x " + amt);

        // A recycled holder may still show the previous row's picture, so the empty-URL case sets
        // the placeholder drawable explicitly.
        if (!giftViewData.getImageUrl().isEmpty()) {
            ImageLoader.getInstance().displayImage(giftViewData.getImageUrl(), viewHolder.mImage, Constants.imageLoaderOptions);
        } else {
            viewHolder.mImage.setImageResource(R.drawable.dummy_img);
        }
    }

    @Override
    public int getItemCount() {
        // One row per gift, with no placeholder row when the list is empty.
        return mDataset.size();
    }
}
