package zone.lofo.bookloud.Adapter;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

/**
 * Gifts ordered for one recipient while tipping: each row shows the gift, its price and the
 * quantity ordered, read from the shared ordered map keyed by the gift's object id.
 */
public class OrderedGiftsViewAdapter extends ReceivedGiftsViewAdapter {

    public OrderedGiftsViewAdapter(Context context, List<GiftViewData> myDataset, HashMap<String, Integer> ordered) {
        super(context, myDataset, ordered, false);
    }
}
