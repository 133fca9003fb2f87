/*
 * Lists catalog products as gifts in a two-column grid where the user picks quantities, which are
 * tracked in amountMap by key. When started with a recipient extra, it works in tipping mode and
 * Done returns the order and recipient to the caller. Otherwise Done opens GiftShopCheckout with
 * request code 246, and once checkout returns OK or cancelled, the shop finishes with that same
 * result. A previous order passed as giftOrdered preloads the quantities. An empty order shows a
 * warning that closes the screen as cancelled when confirmed.
 */
package zone.lofo.bookloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import zone.lofo.bookloud.Adapter.GiftViewData;
import zone.lofo.bookloud.Adapter.MyGiftsViewAdapter;

public class GiftShopActivity extends AppCompatActivity {
    @BindView(R.id.giftShopRecylerView)
    RecyclerView giftShopRecylerView;

    private MyGiftsViewAdapter giftAdapter;

    private ArrayList<GiftViewData> gifts = new ArrayList<>();
    private StaggeredGridLayoutManager gridLayoutManager;

    /**
     * This map instance is given to the adapter, and the Done button reads quantities from it.
     */
    private HashMap<String, Integer> amountMap = new HashMap<>();
    /**
     * Empty unless the launching intent has a recipient extra; passed on unchanged to the caller
     * or to checkout.
     */
    private String recipient = "";

    /**
     * Decides where Done sends the order: back to the caller when true, on to checkout when false.
     */
    private boolean comingFromTipping = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_shop);
        ButterKnife.bind(this);

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("recipient")) {
            recipient = getIntent().getExtras().getString("recipient");
            comingFromTipping = true;
        }

        // Two columns, scrolling vertically.
        gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        giftShopRecylerView.setLayoutManager(gridLayoutManager);

        // Must run before the adapter is built, because the adapter gets whichever map amountMap
        // holds at that moment; replacing it later would leave the adapter on the old map.
        if (getIntent().getSerializableExtra("giftOrdered") != null) {
            Log.i("giftshop", "received previous order data");
            amountMap.clear();

            amountMap = (HashMap<String, Integer>) getIntent().getSerializableExtra("giftOrdered");
        }

        giftAdapter = new MyGiftsViewAdapter(this, gifts, amountMap);
        giftShopRecylerView.setAdapter(giftAdapter);

        // Chinese locales read title_zh, and every other language reads title_en.
        final String columnKey = Locale.getDefault().getLanguage().equals("zh") ? "title_zh" : "title_en";

        ParseQuery<ParseObject> giftQ = new ParseQuery<>("catalog");
        giftQ.orderByAscending("index");

        giftQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> catalogProducts, ParseException e) {
                // On a query error the grid simply stays empty.
                if (e == null) {

                    for (ParseObject catalogProduct : catalogProducts) {

                        if (catalogProduct.containsKey(columnKey)) {
                            // Copies the localized title into title on the fetched object before
                            // GiftViewData wraps it; products without the column keep their title
                            // field as it was.
                            catalogProduct.put("title", catalogProduct.getString(columnKey));
                        }

                        gifts.add(new GiftViewData(catalogProduct));
                    }

                    giftAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    @OnClick(R.id.giftShopDoneButton)
    public void giftShopDoneButtonClicked() {

        boolean anythingSelected = false;

        // Stops at the first key with a quantity above zero; only a map with no positive quantity
        // counts as an empty order.
        for (String id : amountMap.keySet()) {
            if (amountMap.get(id) > 0) {
                anythingSelected = true;
                break;
            }
            Log.i("devuser", "Quantity : " + id + " = " + String.valueOf(amountMap.get(id)));
        }

        if (anythingSelected) {
            // 1) Coming from Tipping
            if (comingFromTipping) {
                setResult(RESULT_OK, new Intent()
                        .putExtra("giftOrdered", amountMap)
                        .putExtra("recipient", recipient)
                );
                finish();
            } else { // 2) Coming from elsewhere
                // Proceed to checkout
                Intent gsc = new Intent(this, GiftShopCheckout.class);
                gsc.putExtra("giftOrdered", amountMap).putExtra("recipient", recipient);

                // Request code 246 links this launch to the check in onActivityResult.
                startActivityForResult(gsc, 246);
            }
        } else {
            // Show empty order message
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setContentText(getString(R.string.msg_noGiftSelected))
                    .setConfirmText(getString(R.string.ok))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            // Confirming the warning closes the shop as cancelled, so the caller
                            // receives no order.
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("devuser", "GiftShopActivity - onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 246) {
            if (resultCode == RESULT_OK) {
                Log.i("devuser", "back from gift shop checkout~~~");

                // Checkout's outcome is passed on as this activity's own result; any other result
                // code leaves the shop open.
                setResult(RESULT_OK);
                finish();

            } else if (resultCode == RESULT_CANCELED) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }

    }


}
