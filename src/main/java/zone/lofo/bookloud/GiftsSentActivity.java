/*
 * Lists payment records credited to the current user, newest first. A record qualifies when it is
 * a gift or money payment whose opponentObjectId is this user, with a positive amount and status
 * paid or cashedout. onCreate binds the list to the gifts list through the adapter, then
 * refreshGifts queries the server and turns each payment into a SentGiftViewData row before
 * notifying the adapter. Money payments are shown through a catalog-typed object built locally,
 * gift payments through the catalog object the payment points to.
 */
package zone.lofo.bookloud;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import zone.lofo.bookloud.Adapter.SentGiftViewData;
import zone.lofo.bookloud.Adapter.SentGiftsViewAdapter;

public class GiftsSentActivity extends AppCompatActivity {
    @BindView(R.id.tableGiftsSent)
    RecyclerView tableGiftsSent;

    /**
     * Backing list shared with the adapter; it is filled in place, so new rows appear after
     * notifyDataSetChanged.
     */
    private ArrayList<SentGiftViewData> gifts = new ArrayList<>();
    private HashMap<String, Integer> giftsHash = new HashMap<>();
    private SentGiftsViewAdapter sentGiftsViewAdapter;
    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gifts_sent);
        ButterKnife.bind(this);

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        tableGiftsSent.setLayoutManager(new LinearLayoutManager(this));
        sentGiftsViewAdapter = new SentGiftsViewAdapter(this, gifts);
        tableGiftsSent.setAdapter(sentGiftsViewAdapter);

        refreshGifts();
    }

    /**
     * Runs once from onCreate and appends to gifts without clearing it.
     */
    private void refreshGifts() {
        String[] types = {"gift", "money"};
        String[] status = {"paid", "cashedout"};
        ParseQuery<ParseObject> paymentQ = new ParseQuery<>("payment");
        // include fetches the linked gift object with each payment, so getParseObject("gift")
        // returns its fields without another query.
        paymentQ.include("gift");
        paymentQ.whereContainedIn("paymentType", Arrays.asList(types));
        paymentQ.whereEqualTo("opponentObjectId", ParseUser.getCurrentUser().getObjectId());
        paymentQ.whereGreaterThan("amount", 0);  //only look at credit records
        paymentQ.whereContainedIn("status", Arrays.asList(status));
        paymentQ.orderByDescending("createdAt");
        // A single catalog-class object, never saved here, used for money payments; the same
        // instance is updated and wrapped for every money payment in the result.
        final ParseObject moneyObj = new ParseObject("catalog");
        moneyObj.put("index", "12345");
        moneyObj.put("title", getString(R.string.cash));
        moneyObj.put("availQuantity", 1);
        giftsHash.clear();
        hud.show();
        paymentQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> paymentSents, ParseException e) {
                hud.dismiss();
                if (e == null) {
                    for (ParseObject payment : paymentSents) {
                        // paymentType cannot be null here, because the query only matches gift or
                        // money.
                        if (payment.getString("paymentType").equals("money")) {
                            moneyObj.put("quantity", 1);
                            moneyObj.put("sentTime", payment.getCreatedAt());
                            moneyObj.put("isMoney", true);
                            moneyObj.put("recipient", payment.getString("userName"));
                            moneyObj.put("price", payment.getDouble("amount"));
                            gifts.add(new SentGiftViewData(moneyObj));
                        } else {
                            // A gift payment without a linked gift object produces no row.
                            final ParseObject gift = payment.getParseObject("gift");
                            //load gift information from the product id
                            if (gift != null) {
                                final String columnKey = Locale.getDefault().getLanguage().equals("zh") ? "title_zh" : "title_en";
                                if (gift.containsKey(columnKey)) {
                                    gift.put("title", gift.getString(columnKey));
                                }

                                // Quantity falls back to 1 when giftQuantity is missing or not
                                // positive, so a giftQuantity of 3 gives 3 while 0 or no value
                                // gives 1.
                                gift.put("quantity", payment.containsKey("giftQuantity") && payment.getInt("giftQuantity") > 0 ? payment.getInt("giftQuantity") : 1);
                                gift.put("sentTime", payment.getCreatedAt());
                                gift.put("recipient", payment.getString("userName"));
                                gifts.add(new SentGiftViewData(gift));
                            }
                        }
                    }
                    // Called once after all rows are added, and only when the query succeeds.
                    sentGiftsViewAdapter.notifyDataSetChanged();

                } else {
                    // On failure the list keeps its current rows and the server's message is
                    // shown.
                    Toast.makeText(GiftsSentActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
