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
 * Gifts ordered for one recipient while tipping: each row shows the gift, its price and the
 * quantity ordered, read from the shared ordered map keyed by the gift's object id.
 */
public class OrderedGiftsViewAdapter
        extends RecyclerView.Adapter<OrderedGiftsViewAdapter.ViewHolder> {
    private List<GiftViewData> mDataset;
    private Context context;
    private HashMap<String, Integer> ordered;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitle;
        public TextView mPrice;
        public ImageView mImage;
        public TextView mAmount;

        public ViewHolder(View v) {
            super(v);
            mTitle = (TextView) v.findViewById(R.id.orderedGiftTitle);
            mPrice = (TextView) v.findViewById(R.id.orderedGiftPrice);
            mImage = (ImageView) v.findViewById(R.id.orderedGiftImage);
            mAmount = (TextView) v.findViewById(R.id.orderedGiftAmount);
        }
    }

    public OrderedGiftsViewAdapter(Context context, List<GiftViewData> myDataset, HashMap<String, Integer> ordered) {
        this.context = context;
        mDataset = myDataset;
        this.ordered = ordered;
    }

    @Override
    public OrderedGiftsViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gift_row_ordered, parent, false);
        return new OrderedGiftsViewAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(OrderedGiftsViewAdapter.ViewHolder viewHolder, int position) {
        GiftViewData giftViewData = mDataset.get(position);
        viewHolder.mTitle.setText(giftViewData.getTitle());
        viewHolder.mPrice.setText(giftViewData.getPriceFormatted());
        int amt = 0;
        if (ordered.containsKey(giftViewData.getAuctionObjectId())) amt = ordered.get(giftViewData.getAuctionObjectId());
        viewHolder.mAmount.setText("x " + amt);

        if (!giftViewData.getImageUrl().isEmpty()) {
            ImageLoader.getInstance().displayImage(giftViewData.getImageUrl(), viewHolder.mImage, Constants.imageLoaderOptions);
        } else {
            viewHolder.mImage.setImageResource(R.drawable.dummy_img);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
