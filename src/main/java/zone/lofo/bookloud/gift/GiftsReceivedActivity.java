/*
 * Lists the gifts the signed-in user has received, shows their tip balance, and lets them mail
 * gifts out, open the shop, or donate from that balance. refreshGifts loads paid payment rows that
 * point to a gift, totals quantities per gift id in giftsHash and keeps each gift object in
 * catalogLookup; convertGiftsToArray then turns those ids into adapter rows. refreshCurrentUseTips
 * asks a cloud function for the balance and stores it in myTips, which gates the shop and caps
 * donations. Results from the mail screen (301) and the shop (302) come back through
 * onActivityResult, which reuses giftsHash, catalogLookup and myTips.
 */
package zone.lofo.bookloud.gift;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import zone.lofo.bookloud.Adapter.GiftViewData;
import zone.lofo.bookloud.Adapter.ReceivedGiftsViewAdapter;
import zone.lofo.bookloud.GiftShopActivity;
import zone.lofo.bookloud.R;

public class GiftsReceivedActivity extends AppCompatActivity {
    @BindView(R.id.tableGiftsReceived) RecyclerView tableGiftsReceived;
    @BindView(R.id.myTipsLabel) TextView myTipsLabel;

    /**
     * Balance from the currentUserTips cloud function. It stays 0 until that call succeeds, so
     * before then the shop is blocked and any positive donation is refused.
     */
    private int myTips = 0;
    /**
     * Rows shown by the adapter, one per distinct gift id, rebuilt from giftsHash by
     * convertGiftsToArray.
     */
    private ArrayList<GiftViewData> gifts = new ArrayList<>();
    /**
     * Gift objectId mapped to the total quantity received across paid payments; onActivityResult
     * also reads it to build the requested gift counts.
     */
    private HashMap<String, Integer> giftsHash = new HashMap<>();
    /**
     * Gift objectId mapped to the gift object fetched through include("gift"). It is not cleared
     * on refresh, but only ids currently in giftsHash are looked up.
     */
    private HashMap<String, ParseObject> catalogLookup = new HashMap<>();
    private ReceivedGiftsViewAdapter receivedGiftsViewAdapter;
    private KProgressHUD hud;

    /**
     * Inputs of the donate dialog's custom view, reassigned each time the dialog is built and read
     * only in its positive-button callback.
     */
    private EditText amountLofo;
    private EditText amountBurn;
    private EditText amountDog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gifts_received);
        ButterKnife.bind(this);

        // One HUD serves every background call here and each callback dismisses it, so when
        // onCreate starts two calls it hides as soon as the first one returns.
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        tableGiftsReceived.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is given these gifts and giftsHash instances; convertGiftsToArray refills
        // them in place and then notifies it.
        receivedGiftsViewAdapter = new ReceivedGiftsViewAdapter(this, gifts, giftsHash, false);
        tableGiftsReceived.setAdapter(receivedGiftsViewAdapter);

        // Both loads run in the background at the same time; neither waits for the other.
        refreshCurrentUseTips();
        refreshGifts();
    }

    /**
     * Rebuilds the received-gift totals from the current user's payment rows that have status paid
     * and a gift pointer, newest first.
     */
    private void refreshGifts(){
        String[] giftTypes = new String[]{"gift", "purchase"};
        ParseQuery<ParseObject> paymentQ = new ParseQuery<ParseObject>("payment");
        // include pulls the full gift object into each payment so it can be cached in
        // catalogLookup without another fetch.
        paymentQ.include("gift");
        paymentQ.whereExists("gift");
        paymentQ.whereEqualTo("userObjectId", ParseUser.getCurrentUser().getObjectId());
        paymentQ.whereEqualTo("status", "paid");
        paymentQ.orderByDescending("createdAt");

        // Cleared before the query so a reload does not add to totals from an earlier load.
        giftsHash.clear();

        hud.show();
        paymentQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> paymentsReceived, ParseException e) {
                hud.dismiss();

                if(e == null){
                    for (ParseObject onePayment : paymentsReceived){

                        ParseObject gift = onePayment.getParseObject("gift");
                        catalogLookup.put(gift.getObjectId(), gift);

                        // A payment without giftQuantity counts as one gift; e.g. two payments for
                        // the same gift, one with giftQuantity 3 and one without, total 4.
                        int quantity = 1;
                        if(onePayment.containsKey("giftQuantity")){
                            quantity = onePayment.getInt("giftQuantity");
                        }
                        // The first payment for an id stores its quantity; later ones add to the
                        // running sum.
                        if(giftsHash.containsKey(gift.getObjectId())){
                            giftsHash.put(gift.getObjectId(), giftsHash.get(gift.getObjectId()) + quantity);
                        }else{
                            giftsHash.put(gift.getObjectId(), quantity);
                        }
                    }

                    // Runs only on success; on failure the previous rows stay and the error is
                    // toasted.
                    convertGiftsToArray();
                } else {
                    Toast.makeText(GiftsReceivedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Builds one row per distinct gift id. Row order follows HashMap iteration, not the createdAt
     * ordering of the query.
     */
    private void convertGiftsToArray(){
        gifts.clear();
        for(String giftId : giftsHash.keySet()){
            gifts.add(new GiftViewData(catalogLookup.get(giftId)));
        }
        receivedGiftsViewAdapter.notifyDataSetChanged();
    }

    /**
     * Shows $0 first so an earlier figure is not left on screen while the cloud call runs, then
     * replaces it with the returned balance.
     */
    private void refreshCurrentUseTips(){
        myTipsLabel.setText(getString(R.string.msg_money_received) + " = $0");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userID", ParseUser.getCurrentUser().getObjectId());

        hud.show();
        ParseCloud.callFunctionInBackground("currentUserTips", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                hud.dismiss();
                // On an error or a null result the label stays at $0 and myTips keeps its prior
                // value. parseInt needs the result's string form to be a whole number.
                if(e == null && object != null) {
                    myTipsLabel.setText(getString(R.string.msg_money_received) + " = $" + object.toString());
                    myTips = Integer.parseInt(object.toString());
                }
            }
        });
    }

    /**
     * Request codes 301 and 302 used here are the ones onActivityResult switches on.
     */
    @OnClick({R.id.buttonSend, R.id.buttonShop, R.id.buttonDonate})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonSend:
                Intent sendIntent = new Intent(this, MailGiftsActivity.class);
                startActivityForResult(sendIntent, 301);
                return;
            case R.id.buttonShop:
                // The shop opens only with a positive balance; otherwise a warning is shown and
                // nothing starts.
                if(myTips > 0) {
                    Intent shopIntent = new Intent(this, GiftShopActivity.class);
                    startActivityForResult(shopIntent, 302);
                }else{
                    new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getString(R.string.oops))
                            .setContentText(getString(R.string.msg_notip))
                            .show();
                }
                return;
            case R.id.buttonDonate:
                // cancelable(false) keeps back presses and outside touches from closing the
                // dialog, so only its two buttons do.
                MaterialDialog dialog = new MaterialDialog.Builder(this)
                        .customView(R.layout.donate_dialog_layout, true)
                        .positiveText(R.string.donate)
                        .negativeText(android.R.string.cancel)
                        .cancelable(false)
                        .positiveColorRes(R.color.darkblue)
                        .negativeColorRes(R.color.darkblue)
                        .showListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                Log.i("devlog", "onShow");
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Each non-empty field becomes one donation payment whose amount
                                // is stored negated. Fields are read in the order LoFo, dog, burn.
                                ArrayList<ParseObject> donations = new ArrayList<>();
                                int donationTotal = 0;

                                // Empty fields are skipped and add nothing to the total.
                                if(amountLofo.getText() != null && !amountLofo.getText().toString().isEmpty()){
                                    try {
                                        int amount = Integer.parseInt(amountLofo.getText().toString());
                                        donationTotal += amount;

                                        ParseObject paymentObject = new ParseObject("payment");
                                        paymentObject.put("paymentType", "donation");
                                        paymentObject.put("note", getString(R.string.labelDonateLofo));
                                        paymentObject.put("userObjectId", ParseUser.getCurrentUser().getObjectId());
                                        paymentObject.put("amount", amount * -1);
                                        paymentObject.put("status", "paid");
                                        donations.add(paymentObject);
                                    }catch(java.lang.NumberFormatException e){
                                        new SweetAlertDialog(GiftsReceivedActivity.this, SweetAlertDialog.WARNING_TYPE)
                                                .setTitleText(getString(R.string.oops))
                                                .setContentText(amountLofo.getText().toString() + getString(R.string.err_number_format))
                                                .show();
                                        return;
                                    }
                                }

                                if(amountDog.getText() != null && !amountDog.getText().toString().isEmpty()){
                                    try {

                                        int amount = Integer.parseInt(amountDog.getText().toString());
                                        donationTotal += amount;

                                        ParseObject paymentObject = new ParseObject("payment");
                                        paymentObject.put("paymentType", "donation");
                                        paymentObject.put("note", getString(R.string.labelDonateDog));
                                        paymentObject.put("userObjectId", ParseUser.getCurrentUser().getObjectId());
                                        paymentObject.put("amount", amount * -1);
                                        paymentObject.put("status", "paid");
                                        donations.add(paymentObject);
                                    }catch(java.lang.NumberFormatException e){
                                        new SweetAlertDialog(GiftsReceivedActivity.this, SweetAlertDialog.WARNING_TYPE)
                                                .setTitleText(getString(R.string.oops))
                                                .setContentText(amountDog.getText().toString() + getString(R.string.err_number_format))
                                                .show();
                                        return;
                                    }
                                }

                                if(amountBurn.getText() != null && !amountBurn.getText().toString().isEmpty()){
                                    try {
                                        int amount = Integer.parseInt(amountBurn.getText().toString());
                                        donationTotal += amount;

                                        ParseObject paymentObject = new ParseObject("payment");
                                        paymentObject.put("paymentType", "donation");
                                        paymentObject.put("note", getString(R.string.labelDonateBurn));
                                        paymentObject.put("userObjectId", ParseUser.getCurrentUser().getObjectId());
                                        paymentObject.put("amount", amount * -1);
                                        paymentObject.put("status", "paid");
                                        donations.add(paymentObject);
                                    }catch(java.lang.NumberFormatException e){
                                        new SweetAlertDialog(GiftsReceivedActivity.this, SweetAlertDialog.WARNING_TYPE)
                                                .setTitleText(getString(R.string.oops))
                                                .setContentText(amountBurn.getText().toString() + getString(R.string.err_number_format))
                                                .show();
                                        return;
                                    }
                                }

                                // The sum of entered amounts must not exceed myTips; e.g. 5 LoFo
                                // plus 3 dog gives 8, which is refused with a warning when myTips
                                // is 6. If every field was empty, donations is empty and nothing
                                // happens.
                                if(donationTotal > myTips){
                                    new SweetAlertDialog(GiftsReceivedActivity.this, SweetAlertDialog.WARNING_TYPE)
                                            .setTitleText(getString(R.string.oops))
                                            .setContentText(String.valueOf(donationTotal) + getString(R.string.err_fund_not_enough))
                                            .show();

                                }else if(donations.size() > 0){
                                    hud.show();
                                    // All donation rows are saved in one batch call; on success
                                    // the balance is reloaded after the user confirms the
                                    // thank-you dialog.
                                    ParseObject.saveAllInBackground(donations, new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            hud.dismiss();
                                            if(e == null){
                                                new SweetAlertDialog(GiftsReceivedActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                                        .setTitleText(getString(R.string.thankyou))
                                                        .setContentText(getString(R.string.msg_contribution))
                                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                            @Override
                                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                sweetAlertDialog.dismiss();
                                                                refreshCurrentUseTips();
                                                            }
                                                        })
                                                        .show();
                                            }else{
                                                new SweetAlertDialog(GiftsReceivedActivity.this, SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText(getString(R.string.oops))
                                                        .setContentText(e.getMessage())
                                                        .show();
                                            }
                                        }
                                    });
                                }

                            }
                }).build();

                // Keeps the soft keyboard hidden when the dialog window first appears.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                // The fields are looked up after build and before show, so they are set before the
                // positive callback can read them.
                amountLofo = (EditText) dialog.getCustomView().findViewById(R.id.amountLofo);
                amountDog = (EditText) dialog.getCustomView().findViewById(R.id.amountDog);
                amountBurn = (EditText) dialog.getCustomView().findViewById(R.id.amountBurn);

                dialog.show();

                // If a view in the dialog already has focus, the keyboard is hidden using the
                // tapped button's window token.
                View focusView = dialog.getCurrentFocus();
                if (focusView != null)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return;
        }
    }

    /**
     * Only successful results are handled; 301 comes back from the mail screen and 302 from the
     * shop.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK){
            switch(requestCode){
                case 301:{
                    // A missing or empty giftRequest id leaves everything unchanged.
                    if(data.hasExtra("giftRequestObjectId")) {
                        final String giftRequestObjectId = data.getStringExtra("giftRequestObjectId");
                        if(!giftRequestObjectId.isEmpty()) {
                            hud.show();
                            // Refers to the existing giftRequest row by id without fetching it;
                            // the save writes the fields put here.
                            final ParseObject giftRequest = ParseObject.createWithoutData("giftRequest", giftRequestObjectId);
                            // The request records the whole current tip balance as the amount
                            // asked for.
                            giftRequest.put("requestedAmount", myTips);

                            // Each entry joins the gift's index and its received count with a
                            // colon, e.g. index 2 with 4 received gives "2:4"; gifts whose cached
                            // object lacks index are left out.
                            ArrayList<String> map = new ArrayList<>();
                            for (String giftId : giftsHash.keySet()){
                                if(catalogLookup.get(giftId) != null && catalogLookup.get(giftId).containsKey("index")){
                                    map.add(catalogLookup.get(giftId).getInt("index") + ":" + String.valueOf(giftsHash.get(giftId)));
                                }
                            }
                            giftRequest.put("requestedGifts", map);

                            giftRequest.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // Only after the request is saved are the user's paid payments
                                    // of the four listed types marked cashedout and linked to it.
                                    if (e == null) {
                                        ParseQuery<ParseObject> paymentQ = new ParseQuery<ParseObject>("payment");
                                        paymentQ.include("paymentAuction");
                                        paymentQ.whereEqualTo("status", "paid");
                                        paymentQ.whereEqualTo("userObjectId", ParseUser.getCurrentUser().getObjectId());
                                        String[] types = new String[]{"money", "donation", "purchase", "gift"};
                                        paymentQ.whereContainedIn("paymentType", Arrays.asList(types));

                                        paymentQ.findInBackground(new FindCallback<ParseObject>() {
                                            @Override
                                            public void done(List<ParseObject> objects, ParseException e) {
                                                if (e == null) {
                                                    ArrayList<ParseObject> updatedObjs = new ArrayList<ParseObject>();
                                                    for (ParseObject obj : objects) {
                                                        // Changing status to cashedout takes these rows out
                                                        // of the status paid filter that refreshGifts uses.
                                                        obj.put("status", "cashedout");
                                                        obj.put("request", giftRequest);
                                                        updatedObjs.add(obj);
                                                    }
                                                    // The HUD shown before the request save is dismissed
                                                    // on every path: save failure, query failure, no
                                                    // matching payments, or after the batch save.
                                                    if (updatedObjs.size() > 0) {
                                                        ParseObject.saveAllInBackground(updatedObjs, new SaveCallback() {
                                                            @Override
                                                            public void done(ParseException e) {
                                                                hud.dismiss();
                                                                if (e == null) {
                                                                    new SweetAlertDialog(GiftsReceivedActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                                                            .setTitleText(getString(R.string.thankyou))
                                                                            .setContentText(getString(R.string.msg_send_gifts))
                                                                            .show();
                                                                } else {
                                                                    new SweetAlertDialog(GiftsReceivedActivity.this, SweetAlertDialog.ERROR_TYPE)
                                                                            .setTitleText(getString(R.string.oops))
                                                                            .setContentText(e.getMessage())
                                                                            .show();
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        hud.dismiss();
                                                    }
                                                } else {
                                                    hud.dismiss();
                                                }
                                            }
                                        });
                                    } else {
                                        hud.dismiss();
                                    }
                                }
                            });
                        }
                    }
                    return;
                }
                // Returning from the shop reloads both the gift list and the balance.
                case 302:{
                    refreshGifts();
                    refreshCurrentUseTips();
                    return;
                }

            }
        }
    }

    /**
     * Does nothing when no view has focus.
     */
    private void hideKeyboard() {
        View focusView = this.getCurrentFocus();
        if (focusView == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
    }

    /**
     * Touches that no child view consumed reach here; each one hides the keyboard and is reported
     * as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hideKeyboard();
        return true;
    }
}
