/*
 * Lets the current user build an order of cash amounts and catalog gifts for two recipients tied
 * to an auction, then saves that order as payment objects. One recipient is the fixed lofoName
 * side (table1, amountMap1, lofoCash); the other is an optional store manager side (table2,
 * amountMap2, storeCash), shown only when a managerObjectId extra is present. onCreate loads the
 * catalog into the shared catalog map keyed by objectId, and getOrderTotal and preparePayments use
 * it to price gift quantities. Gift quantities come back from GiftShopActivity through
 * onActivityResult and cash comes from the two EditTexts; each change calls
 * refreshCurrentUserTipsAndTotal, which fetches the user's balance from a cloud function and
 * recomputes total and due. Checkout saves every payment in one batch, then either finishes or
 * hands the remaining amount to PaymentActivity.
 */
package zone.lofo.bookloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import zone.lofo.bookloud.Adapter.GiftViewData;
import zone.lofo.bookloud.Adapter.OrderedGiftsViewAdapter;
import zone.lofo.bookloud.myutils.MyUtility;

public class TippingActivity extends AppCompatActivity {

    /**
     * Set from the required "auctionObjectId" extra; every payment points at auctionObject, a
     * pointer built from this id without fetching it.
     */
    private String auctionObjectId = "";
    private ParseObject auctionObject;

    /**
     * Batch of unsaved payment objects, rebuilt on each checkout; it is cleared first so a retry
     * after a failed save does not carry the previous attempt's objects.
     */
    private ArrayList<ParseObject> tipArray = new ArrayList<>();

    /**
     * Catalog entries keyed by objectId, filled asynchronously in onCreate; gift prices, titles
     * and indexes are looked up here by the same ids used in the quantity maps.
     */
    private HashMap<String, ParseObject> catalog = new HashMap<String, ParseObject>();

    private LinearLayoutManager linearLayoutManager1;
    private ArrayList<GiftViewData> table1Gifts = new ArrayList<>();
    private OrderedGiftsViewAdapter table1Adapter;
    /**
     * Gift objectId mapped to ordered quantity for the lofoName recipient; the same instance is
     * passed to table1Adapter and to GiftShopActivity, and it is cleared and refilled when the
     * shop returns.
     */
    private HashMap<String,Integer> amountMap1 = new HashMap<>();

    private LinearLayoutManager linearLayoutManager2;
    private ArrayList<GiftViewData> table2Gifts = new ArrayList<>();
    private OrderedGiftsViewAdapter table2Adapter;
    /**
     * Store-side counterpart of amountMap1, shared with table2Adapter and refilled from the shop
     * result in the same way.
     */
    private HashMap<String,Integer> amountMap2 = new HashMap<>();

    /**
     * Placeholder until the manager query in onCreate returns; its objectId and displayName feed
     * the store-side payments and the store gift and note intents.
     */
    private ParseUser storeManager = new ParseUser();

    /**
     * Order figures in the dollar units shown with "$": totalInt is cash plus priced gifts,
     * myTipsInt the balance from the cloud function, and dueInt what remains after the balance.
     */
    private double totalInt = 0;
    private double myTipsInt = 0;
    private double dueInt = 0;
    /**
     * Cash amounts parsed from the two EditTexts; each keeps its last parsed value when its field
     * is emptied, because the update methods return early on empty text.
     */
    private double lofoCash = 0;
    private double storeCash = 0;
    /**
     * Random six-character id shared by every payment of one checkout and passed on to
     * PaymentActivity.
     */
    private String transactionID = "";
    /**
     * Used as both userObjectId and userName for lofo-side payments, and matches the
     * receiverObjectId sent to NoteActivity.
     */
    private String lofoName = "LoFo Team";

    private KProgressHUD hud;

    @BindView(R.id.myTips) TextView myTips;
    @BindView(R.id.total) TextView total;
    @BindView(R.id.due) TextView due;

    @BindView(R.id.table1) RecyclerView table1;
    @BindView(R.id.lofoCashPrice) EditText lofoCashPrice;
    @BindView(R.id.lofoCashTotal) TextView lofoCashTotal;

    @BindView(R.id.table2) RecyclerView table2;
    @BindView(R.id.sectionStore) LinearLayout sectionStore;
    @BindView(R.id.sectionLofo) LinearLayout sectionLofo;

    @BindView(R.id.storeName) TextView storeName;
    @BindView(R.id.storeImage) ImageView storeImage;
    @BindView(R.id.storeCashPrice) EditText storeCashPrice;
    @BindView(R.id.storeCashTotal) TextView storeCashTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tipping);

        // Must run after setContentView so the @BindView fields resolve; every later view access
        // depends on it.
        ButterKnife.bind(this);

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        // Requires a logged-in ParseUser, because the call reads the current user's objectId; the
        // result arrives later through a callback.
        refreshCurrentUserTipsAndTotal();

        // The launching intent must carry extras, since getExtras() is dereferenced directly.
        auctionObjectId = getIntent().getExtras().getString("auctionObjectId");
        auctionObject = ParseObject.createWithoutData("auction", auctionObjectId);

        Log.i("jlai", "displaying auctionObjectId " + auctionObjectId);

        // The store section is shown only when managerObjectId is present and non-empty; otherwise
        // it is hidden and no manager is fetched.
        if (getIntent().getExtras().containsKey("managerObjectId") && !getIntent().getExtras().getString("managerObjectId").isEmpty()) {
            Log.i("jlai", "enabling tipping table 2");

            sectionStore.setEnabled(true);
            sectionStore.setVisibility(View.VISIBLE);

            storeManager = new ParseUser();

            // Looks up the manager by objectId and fills in the name and avatar asynchronously; on
            // failure the placeholder user and empty views remain.
            final ParseQuery<ParseUser> managerQ = ParseUser.getQuery();
            managerQ.whereEqualTo("objectId", getIntent().getExtras().getString("managerObjectId"));
            managerQ.getFirstInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser object, ParseException e) {
                    if (e == null && object!=null) {
                        storeManager = object;
                        storeName.setText(storeManager.getString("displayName"));
                        ParseFile imgFile = storeManager.getParseFile("imageFile");
                        if (imgFile != null) {
                            imgFile.getDataInBackground(new GetDataCallback() {
                                @Override
                                public void done(byte[] data, ParseException e) {
                                    if (e == null && data != null) {
                                        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        storeImage.setImageBitmap(bm);
                                    }
                                }
                            });
                        }
                    }
                }
            });

        } else {
            Log.i("jlai", "hiding tipping table 2");

            sectionStore.setEnabled(false);
            sectionStore.setVisibility(View.GONE);
        }

        // Each adapter receives the same list and map instances that onActivityResult later clears
        // and refills, so notifyDataSetChanged is enough to show new selections.
        linearLayoutManager1 = new LinearLayoutManager(this);
        table1.setLayoutManager(linearLayoutManager1);
        table1Adapter = new OrderedGiftsViewAdapter(this, table1Gifts, amountMap1);
        table1.setAdapter(table1Adapter);

        linearLayoutManager2 = new LinearLayoutManager(this);
        table2.setLayoutManager(linearLayoutManager2);
        table2Adapter = new OrderedGiftsViewAdapter(this, table2Gifts, amountMap2);
        table2.setAdapter(table2Adapter);

        //retrieve all gift catalog here
        String columnKey;
        // Picks the localized title column: Chinese locales read title_zh, and every other
        // language reads title_en.
        if (Locale.getDefault().getLanguage().equals("zh")) {
            columnKey = "title_zh";
        } else {
            columnKey = "title_en";
        }

        ParseQuery<ParseObject> giftQ = new ParseQuery<>("catalog");
        giftQ.orderByAscending("index");
        giftQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    // add the catalog entries
                    // the keys in catalog are the objectIds so we can look up price <> img
                    for (ParseObject obj : objects) {
                        // Copies the localized title into a "title" key that preparePayments reads
                        // for payment notes; rows without the column keep their existing title
                        // value.
                        if (obj.containsKey(columnKey)) {
                            obj.put("title", obj.getString(columnKey));
                        }
                        // Keyed by objectId so gift quantities, which use the same keys, can be
                        // priced and described.
                        catalog.put(obj.getObjectId(), obj);
                    }
                } else {
                    // Without a catalog no gift can be priced, so this dialog cannot be cancelled
                    // and confirming it closes the activity.
                    SweetAlertDialog dialog = new SweetAlertDialog(TippingActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getString(R.string.oops))
                            .setContentText(e.getMessage())
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    finish();
                                }
                            });
                    dialog.setCancelable(false);
                    dialog.show();
                }

            }
        });

        // Cash is committed only when its field loses focus (or on checkout or a touch); typing
        // alone does not change lofoCash.
        lofoCashPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (lofoCashPrice.getText()!=null) {
                        updateLofoCashInput();
                    }
                }
            }
        });

        // Same commit-on-blur rule for the store cash field and storeCash.
        storeCashPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (storeCashPrice.getText() != null) {
                        updateStoreCashInput();
                    }
                }
            }
        });
    }


    /**
     * Both gift buttons share request code 102 and are told apart on return by the "recipient"
     * extra; note buttons use 103.
     */
    @OnClick({R.id.checkoutButton, R.id.buttonNoteLofo, R.id.lofoGiftButton, R.id.buttonNoteStore, R.id.storeGiftButton})
    public void onClick(View view) {
        Intent i;

        switch (view.getId()){

            case R.id.checkoutButton:

                preparePayments();

                break;


            case R.id.lofoGiftButton:

                i = new Intent(this,GiftShopActivity.class);
                i.putExtra("recipient", "lofo");
                // Sends the current quantities so the shop starts from the existing selection.
                i.putExtra("giftOrdered", amountMap1);
                startActivityForResult(i, 102);

                break;


            case R.id.buttonNoteLofo:

                i = new Intent(this, NoteActivity.class);
                i.putExtra("receiverObjectId", "LoFo Team");
                i.putExtra("auctionObjectId", auctionObjectId);
                // Request 103 has no case in onActivityResult, so a note result changes nothing on
                // this screen.
                startActivityForResult(i, 103);

                break;

            case R.id.storeGiftButton:

                i = new Intent(this,GiftShopActivity.class);
                // The manager's objectId becomes the recipient; on return, any recipient other
                // than "lofo" is routed to table2.
                i.putExtra("recipient", storeManager.getObjectId());
                i.putExtra("giftOrdered", amountMap2);
                startActivityForResult(i, 102);

                break;


            case R.id.buttonNoteStore:

                i = new Intent(this, NoteActivity.class);
                i.putExtra("receiverObjectId", storeManager.getObjectId());
                i.putExtra("auctionObjectId", auctionObjectId);
                startActivityForResult(i, 103);

                break;

        }
    }

    /**
     * Builds one payment per nonzero cash amount and per ordered gift, plus one negative balance
     * entry, all sharing status and transactionID, then saves them together. Example: lofoCash 5,
     * two lofo gifts at price 3.5 and a balance of 4 give a total of 12, status "checkout",
     * payment amounts 5, 7 and -4, and then PaymentActivity with amount 8.
     */
    private void preparePayments() {

        // close keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        // update lofo cash and store cash input
        updateLofoCashInput();
        updateStoreCashInput();

        // Recomputed here because the cloud callback that also sets it may not have returned yet;
        // myTipsInt still holds the last completed balance fetch.
        totalInt = getOrderTotal();
        total.setText("$" + totalInt);

        // A balance that covers the whole total leaves nothing to charge: balance 15 with total 12
        // gives "paid", while balance 4 with total 12 gives "checkout".
        boolean needPay2Go = (myTipsInt >= totalInt) ? false :true;

        String status;
        if (needPay2Go) {
            status = "checkout";
        } else {
            status = "paid";
        }

        // CREATE PAYS HERE

        //prep for saving all payments at once (bulk)
        tipArray.clear();
        transactionID = MyUtility.randomString(6);

        // Owner-writable and publicly readable; store-side payments take a copy and add manager
        // write access, while lofo-side payments share this single instance.
        ParseACL paymentACL = new ParseACL(ParseUser.getCurrentUser());
        paymentACL.setPublicReadAccess(true);


        //First LoFo cash

        if (lofoCash>0) {
            ParseObject tipObj = new ParseObject("payment");
            tipObj.put("paymentType", "money");

            tipObj.put("userObjectId", lofoName);
            tipObj.put("userName", lofoName);
            tipObj.put("opponentObjectId", ParseUser.getCurrentUser().getObjectId());
            tipObj.put("paymentAuction", auctionObject);
            // Cash is rounded to an int amount; lofoName is the payee and the current user the
            // opponent.
            tipObj.put("amount", (int) Math.round(lofoCash));
            tipObj.put("note", "money");
            tipObj.put("status", status);
            tipObj.put("transactionID", transactionID);
            tipObj.setACL(paymentACL);

            tipArray.add(tipObj);
        }


        //Then store cash
        if (storeCash>0) {

            ParseObject tipObj = new ParseObject("payment");
            tipObj.put("paymentType", "money");

            tipObj.put("userObjectId", storeManager.getObjectId());
            tipObj.put("userName", storeManager.getString("displayName"));
            tipObj.put("opponentObjectId", ParseUser.getCurrentUser().getObjectId());
            tipObj.put("paymentAuction", auctionObject);
            tipObj.put("amount", (int) Math.round(storeCash));
            tipObj.put("note", "money");
            tipObj.put("status", status);
            tipObj.put("transactionID", transactionID);
            tipObj.setACL(new ParseACL(paymentACL));
            tipObj.getACL().setWriteAccess(storeManager, true);

            tipArray.add(tipObj);
        }


        //Then LoFo gifts
        for (String objectId : amountMap1.keySet()) {
            // Zero quantities are skipped, so the batch holds only gifts that were actually
            // ordered.
            if (amountMap1.get(objectId)>0) {
                ParseObject tipObj = new ParseObject("payment");
                ParseObject gift = catalog.get(objectId);
                int qty = amountMap1.get(objectId);

                tipObj.put("paymentType", "gift");

                tipObj.put("userObjectId", lofoName);
                tipObj.put("userName", lofoName);
                tipObj.put("opponentObjectId", ParseUser.getCurrentUser().getObjectId());
                tipObj.put("paymentAuction", auctionObject);
                // Amount is the rounded line total, for example price 3.5 × 3 = 10.5, which rounds
                // to 11; the note reads as title x qty.
                tipObj.put("amount", (int) Math.round(gift.getDouble("price") * qty));
                tipObj.put("note", gift.getString("title") + " x " + qty);
                tipObj.put("status", status);
                tipObj.put("transactionID", transactionID);
                // Stores the catalog index, a pointer to the gift and the quantity alongside the
                // amount.
                tipObj.put("giftIndex", gift.getInt("index"));
                tipObj.put("gift", gift);
                tipObj.put("giftQuantity", qty);
                tipObj.setACL(paymentACL);

                tipArray.add(tipObj);
            }
        }

        //Then Store gift
        for (String objectId : amountMap2.keySet()) {
            if (amountMap2.get(objectId)>0) {
                ParseObject tipObj = new ParseObject("payment");
                ParseObject gift = catalog.get(objectId);
                int qty = amountMap2.get(objectId);

                tipObj.put("paymentType", "gift");

                tipObj.put("userObjectId", storeManager.getObjectId());
                tipObj.put("userName", storeManager.getString("displayName"));
                tipObj.put("opponentObjectId", ParseUser.getCurrentUser().getObjectId());
                tipObj.put("paymentAuction", auctionObject);
                tipObj.put("amount", (int) Math.round(gift.getDouble("price") * qty));
                tipObj.put("note", gift.getString("title") + " x " + qty);
                tipObj.put("status", status);
                tipObj.put("transactionID", transactionID);
                tipObj.put("giftIndex", gift.getInt("index"));
                tipObj.put("gift", gift);
                tipObj.put("giftQuantity", qty);
                // A fresh copy for each object, so granting the manager write access does not
                // alter paymentACL.
                tipObj.setACL(new ParseACL(paymentACL));
                tipObj.getACL().setWriteAccess(storeManager, true);

                tipArray.add(tipObj);
            }
        }


        //Lastly tips
        //payment note is "paying with existing balance"
        if (myTipsInt>0 && totalInt>0) {

            // Takes the smaller of balance and total: balance 15 with total 12 spends 12, and
            // balance 4 spends 4.
            double paysWithTipInt = (myTipsInt>totalInt) ? totalInt : myTipsInt;

            Log.i("jlai", "got tip " + myTipsInt + " to pay total of " + totalInt);
            Log.i("jlai", "inserting to Parse " + (-1 * paysWithTipInt));


            ParseObject tipObj = new ParseObject("payment");
            tipObj.put("paymentType", "money");
            tipObj.put("userObjectId", ParseUser.getCurrentUser().getObjectId());
            tipObj.put("userName", "");
            tipObj.put("paymentAuction", auctionObject);
            // Stored as a negative, unrounded double on the user's own entry, which has no
            // opponentObjectId.
            tipObj.put("amount", -1 * paysWithTipInt);
            tipObj.put("note", "paying with existing balance");
            tipObj.put("status", status);
            tipObj.put("transactionID", transactionID);
            tipObj.setACL(paymentACL);
            tipArray.add(tipObj);
        }

        // An empty batch means no cash and no priced gifts were chosen, since the balance entry
        // also needs totalInt > 0.
        if (tipArray.size()>0) { //has payments
            hud.show();
            // Copied into finals for the callback; dueAmount is positive whenever z is true,
            // because z means the balance is below the total.
            final boolean z = needPay2Go;
            final double dueAmount = totalInt - myTipsInt;
            // Saves the whole batch in one call; on failure only an error dialog appears and the
            // activity stays open for another attempt.
            ParseObject.saveAllInBackground(tipArray, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    hud.dismiss();
                    if (e==null) {
                        //success order, go to payment activity
                        //OR skip payment activity and finish with result
                        if (z) {
                            Intent i = new Intent(getApplicationContext(), PaymentActivity.class);
                            i.putExtra("amount", dueAmount);
                            i.putExtra("transactionID", transactionID);

                            // Completion returns as request 123, which closes this activity with
                            // RESULT_OK.
                            startActivityForResult(i, 123);
                        } else {
                            setResult(RESULT_OK);
                            finish();
                        }
                    } else {
                        (new SweetAlertDialog(TippingActivity.this, SweetAlertDialog.ERROR_TYPE))
                                .setTitleText(getString(R.string.oops))
                                .setContentText(e.getMessage()).show();
                    }
                }
            });
        } else {
            //error! need to select one item
            (new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE))
                    .setTitleText(getString(R.string.oops))
                    .setContentText(getString(R.string.err_no_gift)).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("jlai", "Tipping onActivityResult " + requestCode + "," + resultCode);

        // Results that are not RESULT_OK, including a cancelled shop or payment, leave all state
        // untouched.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                //102 is gift shop
                case 102:
                    // data is read directly, so a RESULT_OK result from the shop must carry an
                    // Intent.
                    if (data.hasExtra("recipient")) {
                        String recipient = data.getStringExtra("recipient");

                        if (recipient.equals("lofo")) {
                            //clear and re-insert
                            if (data.getSerializableExtra("giftOrdered") != null) {
                                // Clearing before refilling drops gifts whose quantity went to
                                // zero; only positive quantities are kept, so {a:2, b:0} leaves
                                // one row, for a.
                                table1Gifts.clear();
                                amountMap1.clear();
                                HashMap<String, Integer> ordered = (HashMap<String, Integer>) data.getSerializableExtra("giftOrdered");
                                for (String giftObjectId: ordered.keySet()) {
                                    if (ordered.get(giftObjectId)>0) {
                                        table1Gifts.add(new GiftViewData(catalog.get(giftObjectId)));
                                        amountMap1.put(giftObjectId, ordered.get(giftObjectId));
                                    }
                                    Log.i("jlai", recipient + " Received back lofo gift quantity : " + giftObjectId + " = " + String.valueOf(ordered.get(giftObjectId)) );
                                }
                                table1Adapter.notifyDataSetChanged();
                                // Total and due update with the new quantities once the balance
                                // reply arrives.
                                refreshCurrentUserTipsAndTotal();
                            }

                        } else {
                            //clear and re-insert
                            if (data.getSerializableExtra("giftOrdered") != null) {
                                // Same clear-and-refill rule for the store table and amountMap2.
                                table2Gifts.clear();
                                amountMap2.clear();

                                HashMap<String, Integer> ordered = (HashMap<String, Integer>) data.getSerializableExtra("giftOrdered");
                                for (String giftObjectId : ordered.keySet()) {
                                    if (ordered.get(giftObjectId)>0) {
                                        table2Gifts.add(new GiftViewData(catalog.get(giftObjectId)));
                                        amountMap2.put(giftObjectId, ordered.get(giftObjectId));
                                    }
                                    Log.i("jlai", recipient + " Received back store gift quantity : " + giftObjectId + " = " + String.valueOf(ordered.get(giftObjectId)));
                                }
                                table2Adapter.notifyDataSetChanged();
                                refreshCurrentUserTipsAndTotal();
                            }
                        }

                    }
                    break;



                // PaymentActivity finished successfully, so the whole tipping flow ends with
                // RESULT_OK.
                case 123: //finish payment
                    setResult(RESULT_OK);
                    finish();
                    break;

            }
        }
    }

    /**
     * Clears the balance label, asks the currentUserTips cloud function for the user's balance,
     * and in the callback recomputes total and due, so the displayed figures change only after the
     * reply. Example: balance 4 and total 12 show "($4.0)", "$12.0" and "= $8.0"; balance 15 shows
     * "= $0".
     */
    void refreshCurrentUserTipsAndTotal() {

        myTips.setText("");

        HashMap<String,Object> params = new HashMap<>();
        params.put("userID",ParseUser.getCurrentUser().getObjectId());
        ParseCloud.callFunctionInBackground("currentUserTips", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null && object!=null) {
                    // The result is cast to int, so the function must return an integer value.
                    myTipsInt = (int)object;
                    myTips.setText("($" + myTipsInt + ")");

                    totalInt = getOrderTotal();
                    total.setText("$" + totalInt);

                    // A balance above the total clamps due to 0; equal values take the else branch
                    // and also give 0.
                    if (myTipsInt > totalInt) {
                        dueInt = 0;
                        due.setText("= $" + 0);
                    } else {
                        dueInt = totalInt - myTipsInt;
                        due.setText("= $" + dueInt);
                    }
                }
            }
        });

    }

    /**
     * Sums both cash amounts and every positive gift quantity times its catalog price; ids missing
     * from catalog add nothing. Example: lofoCash 5, storeCash 0 and amountMap1 {g:2} at price 3.5
     * give 12.0.
     */
    private double getOrderTotal() {
        double t = 0;
        t = t + lofoCash + storeCash;

        for (String objectId: amountMap1.keySet()) {
            int c = amountMap1.get(objectId);
            if (c>0 && catalog.containsKey(objectId)) {
                t = t + (c * catalog.get(objectId).getDouble("price"));
            }
        }
        for (String objectId: amountMap2.keySet()) {
            int c = amountMap2.get(objectId);
            if (c>0 && catalog.containsKey(objectId)) {
                t = t + (c * catalog.get(objectId).getDouble("price"));
            }
        }
        return t;
    }



    /**
     * Empty text leaves storeCash and its label unchanged; otherwise the text is echoed in
     * storeCashTotal, parsed as an int into storeCash, and the totals are refreshed.
     */
    private void updateStoreCashInput() {
        //update total
        //record amount
        //refresh total
        if (storeCashPrice.getText()==null || storeCashPrice.getText().toString().isEmpty()) {
            return;

        }

        storeCashTotal.setText("$" + storeCashPrice.getText().toString());
        storeCash = Integer.parseInt(storeCashPrice.getText().toString());
        refreshCurrentUserTipsAndTotal();

    }

    /**
     * Same steps as updateStoreCashInput, applied to the lofo cash field and lofoCash.
     */
    private void updateLofoCashInput() {
        //update total
        //record amount
        //refresh total
        if (lofoCashPrice.getText()==null || lofoCashPrice.getText().toString().isEmpty()) {
            return;

        }

        lofoCashTotal.setText("$" + lofoCashPrice.getText().toString());
        lofoCash = Integer.parseInt(lofoCashPrice.getText().toString());
        refreshCurrentUserTipsAndTotal();
    }

    /**
     * Touches that no view consumes hide the keyboard and commit both cash fields; returning true
     * marks the event as handled.
     */
    @Override
    public  boolean onTouchEvent(MotionEvent event) {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        updateLofoCashInput();
        updateStoreCashInput();

        return true;
    }

}
