package zone.lofo.bookloud.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zone.lofo.bookloud.R;
import zone.lofo.bookloud.myutils.Constants;

/**
 * Gift list in which each row's spinner picks an order amount, stored in the shared ordered map
 * keyed by auction object id.
 */
public class MyGiftsViewAdapter
        extends RecyclerView.Adapter<MyGiftsViewAdapter.ViewHolder> {
    private List<GiftViewData> mDataset;
    private Context context;
    private HashMap<String, Integer> ordered;
    @BindView(R.id.giftSpinnerAmount)
    Spinner giftSpinnerAmount;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitle;
        public TextView mPrice;
        public ImageView mImage;
        public Spinner giftSpinnerAmount;
        public TextView mAmount;


        public ViewHolder(View v) {
            super(v);
            mTitle = (TextView) v.findViewById(R.id.giftTitle);
            mPrice = (TextView) v.findViewById(R.id.giftPrice);
            mImage = (ImageView) v.findViewById(R.id.giftImage);
            giftSpinnerAmount = (Spinner) v.findViewById(R.id.giftSpinnerAmount);
            mAmount = (TextView) v.findViewById(R.id.giftAmount);
        }
    }


    // Provide a suitable constructor (depends on the kind of dataset)
    public MyGiftsViewAdapter(Context context, List<GiftViewData> myDataset, HashMap<String, Integer> ordered) {
        this.context = context;
        mDataset = myDataset;
        this.ordered = ordered;
    }

    @Override
    public MyGiftsViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                            int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gift_row, parent, false);
        MyGiftsViewAdapter.ViewHolder vh = new MyGiftsViewAdapter.ViewHolder(v);
        return vh;
    }


    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final MyGiftsViewAdapter.ViewHolder viewHolder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final GiftViewData giftViewData = mDataset.get(position);
        viewHolder.mTitle.setText(giftViewData.getTitle());
        viewHolder.mPrice.setText(giftViewData.getPriceFormatted());
        int amt = 0;
        // Items not yet in the map show an amount of 0.
        if (ordered.containsKey(giftViewData.getAuctionObjectId())) amt = ordered.get(giftViewData.getAuctionObjectId());
        viewHolder.mAmount.setText(Integer.toString(amt));

        if (!giftViewData.getImageUrl().isEmpty()) {
            ImageLoader.getInstance().displayImage(giftViewData.getImageUrl(), viewHolder.mImage, Constants.imageLoaderOptions);
        } else {
            viewHolder.mImage.setImageResource(R.drawable.dummy_img);
        }

        final ArrayList<String> list = new ArrayList<>();
        // Options run from 0 to availableQuantity, so a quantity of 3 offers 0, 1, 2 and 3.
        // The spinner index therefore equals the amount chosen.
        for( int j = 0; j <= giftViewData.getAvailableQuantity(); j++ ) list.add(String.valueOf(j));
        final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, R.layout.my_spinner_layout, list);
        viewHolder.giftSpinnerAmount.setAdapter(spinnerAdapter);
        if (ordered.containsKey(giftViewData.getAuctionObjectId())) {
            // The stored amount is used directly as the spinner index, so it must not exceed the
            // available quantity.
            viewHolder.giftSpinnerAmount.setSelection(ordered.get(giftViewData.getAuctionObjectId()));
        } else {
            viewHolder.giftSpinnerAmount.setSelection(0);
        }

        // The listener is set after setSelection so the initial selection does not fire on this
        // row's old listener; the spinner may still report the selection once, which only writes
        // back the same amount.
        viewHolder.giftSpinnerAmount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i("jlai", "spinner selected = " + position + "," + list.get(position));
                viewHolder.mAmount.setText(list.get(position));
                ordered.put(giftViewData.getAuctionObjectId(), position );
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }


    @Override
    public int getItemCount() {
        // A null dataset throws here, unlike the category adapter.
        return mDataset.size();
    }

    /**
     * Swaps the map used on later binds and spinner changes; callers must refresh the list to
     * update rows already shown.
     */
    public void setOrderedMap( HashMap<String, Integer> orderedNew  ) {
        this.ordered = orderedNew;
    }

}
