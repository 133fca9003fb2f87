/*
 * Lists coin ledger entries (LoFoCoinsViewData) in a RecyclerView, or one placeholder row when
 * there are none. It uses the same empty-view scheme as the friends list: getItemCount reports one
 * row for an empty list, getItemViewType marks it as empty, and binding skips it. Each normal row
 * takes its title string and icon from the entry's type string, and its amount and creation time
 * from the entry.
 */
package zone.lofo.bookloud.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import zone.lofo.bookloud.R;

public class LoFoCoinsViewAdapter extends RecyclerView.Adapter<LoFoCoinsViewAdapter.ViewHolder> {

    /**
     * Stored by reference; this adapter never changes it.
     */
    private List<LoFoCoinsViewData> mDataset;
    private static final int VIEW_TYPE_EMPTY = 2;
    private static final int VIEW_TYPE_NORMAL = 1;
    private Context context;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView coinTItle;
        public TextView coinAmount;
        public ImageView coinImage;
        public TextView coinTimestamp;

        public ViewHolder(View itemView) {
            super(itemView);
            coinTItle = (TextView) itemView.findViewById(R.id.coinTitle);
            coinAmount = (TextView) itemView.findViewById(R.id.coinAmount);
            coinImage = (ImageView) itemView.findViewById(R.id.coinImage);
            coinTimestamp = (TextView)itemView.findViewById(R.id.coinTimestamp);
        }
    }

    public LoFoCoinsViewAdapter(Context context, List<LoFoCoinsViewData> dataset) {
        this.context = context;
        mDataset = dataset;
    }

    @Override
    public LoFoCoinsViewAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        if(viewType == VIEW_TYPE_EMPTY){
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.empty_lofo_coin_view, viewGroup, false);
        }else{
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.gift_row_coin, viewGroup, false);
        }
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty list, the single row at position 0 is the placeholder; otherwise every row
        // is normal.
        return (mDataset == null || mDataset.size() == 0) ? VIEW_TYPE_EMPTY : VIEW_TYPE_NORMAL;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        int viewType = getItemViewType(i);
        // The placeholder layout has nothing to bind.
        if (viewType == VIEW_TYPE_NORMAL) {
            final LoFoCoinsViewData coinsViewData = mDataset.get(i);
            // Any other type string, including the empty default, matches no named case, so the
            // row's views are cleared.
            switch (coinsViewData.getType()){
                case "purchase":
                    viewHolder.coinTItle.setText(context.getString(R.string.coin_purchase));
                    // The amount is shown as a plain integer with no sign or unit, for example 30
                    // becomes "30".
                    viewHolder.coinAmount.setText(Integer.toString(coinsViewData.getAmount()));
                    // The date is printed as year/month/day with 24-hour time; the timestamp must
                    // be non-null or formatting throws.
                    viewHolder.coinTimestamp.setText((new SimpleDateFormat("yyyy/MM/dd HH:mm")).format(coinsViewData.getTimestamp()));
                    viewHolder.coinImage.setImageResource(R.drawable.coin_purchase);
                    break;
                case "see30":
                    viewHolder.coinTItle.setText(context.getString(R.string.coin_unlock));
                    viewHolder.coinAmount.setText(Integer.toString(coinsViewData.getAmount()));
                    viewHolder.coinTimestamp.setText((new SimpleDateFormat("yyyy/MM/dd HH:mm")).format(coinsViewData.getTimestamp()));
                    viewHolder.coinImage.setImageResource(R.drawable.lock_open);
                    break;
                // Sign-up bonus and coupon rows share the gift icon and differ only in their
                // title.
                case "signupBonus":
                    viewHolder.coinTItle.setText(context.getString(R.string.coin_signupbonus));
                    viewHolder.coinAmount.setText(Integer.toString(coinsViewData.getAmount()));
                    viewHolder.coinTimestamp.setText((new SimpleDateFormat("yyyy/MM/dd HH:mm")).format(coinsViewData.getTimestamp()));
                    viewHolder.coinImage.setImageResource(R.drawable.gift_icon);
                    break;
                case "coupon":
                    viewHolder.coinTItle.setText(context.getString(R.string.coin_coupon));
                    viewHolder.coinAmount.setText(Integer.toString(coinsViewData.getAmount()));
                    viewHolder.coinTimestamp.setText((new SimpleDateFormat("yyyy/MM/dd HH:mm")).format(coinsViewData.getTimestamp()));
                    viewHolder.coinImage.setImageResource(R.drawable.gift_icon);
                    break;
                default:
                    viewHolder.coinTItle.setText("");
                    viewHolder.coinAmount.setText("");
                    viewHolder.coinTimestamp.setText("");
                    viewHolder.coinImage.setImageDrawable(null);
                    break;
            }

        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list still yields one row, the placeholder.
        int size = mDataset == null ? 0 : mDataset.size();
        if (size == 0) {
            size += 1;//for empty view
        }
        return size;
    }
}
