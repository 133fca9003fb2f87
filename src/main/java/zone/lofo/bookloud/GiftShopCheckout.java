/*
 * Shows the gifts the user picked, checks their cost against the user's tips balance and records
 * the purchase as payment objects on the Parse server. onCreate starts two background calls at
 * once. A catalog query fills catalogLookup, reads the order map from the intent and computes
 * totalAmount through convertGiftsToArray. A cloud call sets myTips. onClick compares those two
 * values, so it depends on both calls having returned, and until the tips call succeeds myTips is
 * 0. After confirmation it saves one payment per ordered gift in a single batch and ends with
 * RESULT_OK, or with RESULT_CANCELED when funds are short.
 */
package zone.lofo.bookloud;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import zone.lofo.bookloud.Adapter.GiftViewData;
import zone.lofo.bookloud.Adapter.ReceivedGiftsViewAdapter;

public class GiftShopCheckout extends AppCompatActivity {
    @BindView(R.id.myTipsLabelCheckout)
    TextView myTipsLabelCheckout;
    @BindView(R.id.tableGiftsPurchased)
    RecyclerView tableGiftsPurchased;

    /**
     * myTips is the balance reported by the server and totalAmount the cost of the order; both
     * start at 0 and are only compared in onClick.
     */
    private int myTips=0,totalAmount=0;
    private KProgressHUD hud;

    /**
     * Rows shown in the list, one per gift whose ordered quantity is above zero; the adapter is
     * given this same list object.
     */
    private ArrayList<GiftViewData> gifts=new ArrayList<>();
    private ReceivedGiftsViewAdapter giftsPurchasedViewAdapter;

    /**
     * Catalog objects keyed by objectId, filled once the catalog query succeeds;
     * convertGiftsToArray and onClick both resolve order keys through it, so they only work after
     * that query has returned.
     */
    private HashMap<String, ParseObject> catalogLookup = new HashMap<>();
    /**
     * Gift objectId mapped to ordered quantity; replaced by the map passed in the intent, and
     * entries with quantity 0 are skipped wherever it is read.
     */
    private HashMap<String, Integer> giftsOrdered=new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_shop_checkout);
        ButterKnife.bind(this);

        // One spinner instance, shown while the tips cloud call runs and dismissed in its
        // callback.
        hud= KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        // Chinese locales read the title_zh column, every other language reads title_en.
        final String columnKey = Locale.getDefault().getLanguage().equals("zh") ? "title_zh" : "title_en";


        ParseQuery<ParseObject> giftQ=new ParseQuery<>("catalog");
        giftQ.orderByAscending("index");
        giftQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> catalogProducts, ParseException e) {
                // On a failed catalog query the callback does nothing, so the list never gets an
                // adapter and totalAmount stays 0.
                if(e==null){
                    for (ParseObject catalogProduct : catalogProducts) {
                        // The localized title is copied into a local title field that the rows and
                        // the payment notes read; products lacking that column are stored
                        // unchanged, and only matching products get price rewritten as a double.
                        if(catalogProduct.containsKey(columnKey)){
                            catalogProduct.put("title", catalogProduct.getString(columnKey));
                            catalogProduct.put("price",catalogProduct.getDouble("price"));
                        }
                        /*  generate catalog lookup table */
                        catalogLookup.put(catalogProduct.getObjectId(),catalogProduct);
                    }
                    // The order map must arrive in the intent under giftOrdered; finish() does not
                    // return, so the adapter setup below still runs when it is missing.
                    if(getIntent().getSerializableExtra("giftOrdered")!=null) {
                        Log.i("giftshopcheckout","received previous order data");
                        giftsOrdered.clear();
                        // The extra is cast to a raw HashMap whose values are later read as
                        // Integer quantities; this assignment swaps the field to the intent's map
                        // instance.
                        giftsOrdered = (HashMap) getIntent().getSerializableExtra("giftOrdered");
                        convertGiftsToArray();
                    }
                    else {
                        GiftShopCheckout.this.finish();
                    }
                    tableGiftsPurchased.setLayoutManager(new LinearLayoutManager(GiftShopCheckout.this));
                    // Created after the map swap, so the adapter receives the same giftsOrdered
                    // instance that onClick later walks.
                    giftsPurchasedViewAdapter = new ReceivedGiftsViewAdapter(GiftShopCheckout.this, gifts,giftsOrdered,true);
                    tableGiftsPurchased.setAdapter(giftsPurchasedViewAdapter);
                }
            }
        });

        // Started right after the catalog query without waiting for it, so the two callbacks may
        // finish in either order.
        refreshCurrentUseTips();

    }

    /**
     * Rebuilds gifts and totalAmount from giftsOrdered and catalogLookup, in the map's iteration
     * order rather than catalog index order. For example quantities {A:2, B:0, C:1} with prices 5
     * and 3 for A and C give two rows and a total of 2×5 + 1×3 = 13, while B adds nothing.
     */
    private void convertGiftsToArray() {
        gifts.clear(); //clear the gifts data structure
        // Reset so that a repeated call does not add onto the previous total.
        totalAmount=0;
        for(String giftId: giftsOrdered.keySet()){
            if(giftsOrdered.get(giftId)>0) { /* not zero, meaning that this gift has been ordered */
                final GiftViewData oneGiftViewData = new GiftViewData(catalogLookup.get(giftId));
                totalAmount+=giftsOrdered.get(giftId)*oneGiftViewData.getPrice();
                gifts.add(oneGiftViewData);
            }
            Log.i("jlai", "received gift - add one to the array");
        }
        Log.i("jlai","total dollar amount for gifts is "+ totalAmount);

    }

    /**
     * Shows $0 at once, then asks the currentUserTips cloud function for the user's balance and
     * shows it. On an error or a null result the label stays at $0 and myTips keeps its previous
     * value. The result is parsed with Integer.parseInt, so it has to be a whole-number string.
     */
    private void refreshCurrentUseTips() {
        myTipsLabelCheckout.setText(getString(R.string.msg_money_received)+" = $0");
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Requires a logged-in Parse user, since its objectId is read directly.
        params.put("userID", ParseUser.getCurrentUser().getObjectId());
        hud.show();
        ParseCloud.callFunctionInBackground("currentUserTips", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                hud.dismiss();
                if (e == null && object != null) {
                    myTipsLabelCheckout.setText(getString(R.string.msg_money_received)+" = $" + object.toString());
                    myTips=Integer.parseInt(object.toString());
                }
            }
        });
    }

    /**
     * Only acts when some view holds focus, because the window token comes from that view.
     */
    private void hideKeyboard() {
        Log.i("jlai","hideKeyboard");
        InputMethodManager imm = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
        View focused = this.getCurrentFocus();
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.hideKeyboard();
        return true;
    }

    /**
     * Rejects the order when the balance is below the total and otherwise asks for confirmation
     * before saving. For example myTips 10 with totalAmount 13 shows the shortage dialog, whose
     * confirm ends the activity with RESULT_CANCELED, while myTips 13 passes because equality is
     * enough.
     */
    @OnClick(R.id.buttonBuyGifts)
    public void onClick() {
        /* 1) check if I have enough tips , if not reject with error dialog */
        if(myTips<totalAmount){
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.oops))
                    .setContentText(getString(R.string.err_fund_not_enough))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            GiftShopCheckout.this.setResult(RESULT_CANCELED);
                            GiftShopCheckout.this.finish();
                        }
                    })
                    .show();
            return;
        }
        /* 2) write the receipt to the server , if success, act on interface, otherwise use dialog to show error */
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.sure_order))
                .setConfirmText(getString(R.string.yes))
                .setCancelText(getString(R.string.cancel))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        // Collects one payment object per gift with a positive quantity, all saved
                        // together in one batch below.
                        ArrayList<ParseObject> orders=new ArrayList<>();
                        for(String keyId : giftsOrdered.keySet()) {
                            //loop through the keys of the hashmap and send to the server the order information
                            if(giftsOrdered.get(keyId)>0) {
                                final ParseObject gift=catalogLookup.get(keyId);
                                final String title=gift.getString("title");
                                final int giftIndex=gift.getInt("index");
                                final double priceNum = gift.getDouble("price");
                                final int quantity = giftsOrdered.get(keyId);
                                final ParseObject paymentObject=new ParseObject("payment");
                                paymentObject.put("paymentType", "purchase");
                                paymentObject.put("userObjectId", ParseUser.getCurrentUser().getObjectId());
                                // Purchases are stored as negative amounts, so 3 of a gift priced
                                // 2.5 gives -7.5, which keeps them out of the positive-amount
                                // query in GiftsSentActivity.
                                paymentObject.put("amount", quantity * priceNum * -1);
                                // The note reads like "Rose x 3", using the localized title copied
                                // in onCreate.
                                paymentObject.put("note", title + " x " + quantity);
                                paymentObject.put("status","paid");
                                // giftIndex copies the catalog's index value, and gift stores a
                                // pointer to the catalog object itself.
                                paymentObject.put("giftIndex",giftIndex);
                                paymentObject.put("giftQuantity",quantity);
                                paymentObject.put("gift", catalogLookup.get(keyId));
                                orders.add(paymentObject);
                                Log.i("jlai","Item : " + title + ", Quantity : " + keyId + " = " + giftsOrdered.get(keyId));
                            }
                        }
                        // When no quantity is positive nothing is saved and the activity stays
                        // open after the dialog closes.
                        if(orders.size()>0)
                            ParseObject.saveAllInBackground(orders, new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // Only a successful batch sets RESULT_OK and finishes; on an
                                    // error, a dialog appears and the activity stays open with the
                                    // buy button still available.
                                    if(e==null)
                                    {
                                        new SweetAlertDialog(GiftShopCheckout.this, SweetAlertDialog.SUCCESS_TYPE)
                                                .setTitleText(getString(R.string.order_received))
                                                .setContentText(getString(R.string.certificate_placed))
                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                        Log.i("jlai"," DONE AND DONE~~~~~~~");
                                                        GiftShopCheckout.this.setResult(RESULT_OK);
                                                        sweetAlertDialog.dismiss();
                                                        GiftShopCheckout.this.finish();
                                                    }
                                                })
                                                .show();
                                    }
                                    else {
                                        new SweetAlertDialog(GiftShopCheckout.this, SweetAlertDialog.ERROR_TYPE)
                                                .setTitleText(getString(R.string.oops))
                                                .setContentText(getString(R.string.err_order_placed))
                                                .setConfirmText(getString(R.string.ok))
                                                .show();
                                    }
                                }
                            });

                    }
                })
                .show();
    }
}
