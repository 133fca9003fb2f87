/*
 * Lets a user spend 30 coins to unlock an auction. It loads the auction whose id comes in the
 * "auctionObjectId" extra and asks the "currentUserLofoCoins" cloud function for the user's
 * balance. If the balance is at least 30, it saves a "lofoCoins" record of -30 linked to the user
 * and the auction, records the view, and returns RESULT_OK once the user confirms. The cached
 * myLofoCoins value drives both the deduct button and the shortfall message, and a refill button
 * opens the membership purchase screen.
 */
package zone.lofo.bookloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashMap;

import zone.lofo.bookloud.myutils.MyUtility;

public class LofoCoinDeductActivity extends AppCompatActivity {

    @BindView(R.id.labelLofoCoins)
    TextView labelLofoCoins;
    @BindView(R.id.buttonDeduct)
    Button buttonDeduct;
    @BindView(R.id.labelInsufficientMessage)
    TextView labelInsufficientMessage;
    private KProgressHUD hud;

    /**
     * Empty until onCreate reads the extra; an empty id skips the auction query.
     */
    private String auctionObjectId = "";
    /**
     * An unsaved placeholder until the query replaces it with the stored auction; a failed query
     * leaves the placeholder in place.
     */
    private ParseObject auctionObject = new ParseObject("auction");
    private int myLofoCoins = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lofo_coin_deduct);

        ButterKnife.bind(this);

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        // The caller must pass extras that include "auctionObjectId".
        auctionObjectId = getIntent().getExtras().getString("auctionObjectId");

        if (!auctionObjectId.isEmpty()) {   // Query for the auction
            ParseQuery<ParseObject> q = ParseQuery.getQuery("auction");
            q.whereEqualTo("objectId", auctionObjectId);

            // A successful lookup also refreshes the balance; an error or a missing result leaves
            // the placeholder and the current balance unchanged.
            q.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null && object != null) {
                        auctionObject = object;

                        refreshCurrentUserLofoCoins();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on return from the refill screen, so coins bought there show at once.
        refreshCurrentUserLofoCoins();
    }

    @OnClick(R.id.buttonDeduct)
    public void buttonDeductOnClick() {
        // Checks the cached balance again; with fewer than 30 coins a tap does nothing.
        if (myLofoCoins >= 30) {
            hud.show();
            ParseObject lofoCoins = new ParseObject("lofoCoins");
            lofoCoins.put("amount", -30);
            lofoCoins.put("paymentType", "see30");
            lofoCoins.put("user", ParseUser.getCurrentUser());
            lofoCoins.put("paymentAuction", auctionObject);
            lofoCoins.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    hud.dismiss();
                    // On success the auction is recorded in the viewing table for the current user
                    // before the dialog appears; on failure only an error dialog is shown.
                    if (e == null) {
                        MyUtility.saveToViewingTable(auctionObject, ParseUser.getCurrentUser(), false, false);

                        new SweetAlertDialog(LofoCoinDeductActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText(getString(R.string.thankyou))
                                .setContentText(getString(R.string.msg_deducted))
                                .setConfirmText(getString(R.string.ok))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                        // The caller gets RESULT_OK only after the user confirms
                                        // the success dialog.
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                })
                                .show();
                    } else {
                        new SweetAlertDialog(LofoCoinDeductActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.oops))
                                .setContentText(getString(R.string.err_deduct))
                                .show();
                    }
                }
            });
        }
    }

    @OnClick(R.id.buttonRefill)
    public void buttonRefillOnClick() {
        Intent i = new Intent (this, MembershipIAPActivity.class);
        startActivity(i);
    }

    private void refreshCurrentUserLofoCoins() {
        // The label is reset to "0" before the call, so a failed call leaves "0" shown while
        // myLofoCoins keeps its previous value.
        labelLofoCoins.setText("0");

        HashMap<String, Object> params = new HashMap<>();
        params.put("userID", ParseUser.getCurrentUser().getObjectId());
        hud.show();

        ParseCloud.callFunctionInBackground("currentUserLofoCoins", params, new FunctionCallback<Object>() {
            @Override
            public void done(final Object object, ParseException e) {
                hud.dismiss();
                if (e == null && object != null) {
                    labelLofoCoins.setText(object.toString());
                    // The cloud result is parsed from its string form, e.g. "45" gives 45; a
                    // result that is not an integer would throw here.
                    myLofoCoins = Integer.parseInt(object.toString());
                    checkInsufficient();
                }
            }
        });
    }

    private void checkInsufficient() {
        if (myLofoCoins >= 30) {    // Sufficient coins
            buttonDeduct.setEnabled(true);
            labelInsufficientMessage.setText("");
        } else { // insufficient coins for deduction
            // Example: a balance of 12 gives a shortfall of 18, shown between the two localized
            // strings.
            int missing = 30 - myLofoCoins;
            labelInsufficientMessage.setText(getString(R.string.need) + missing + " " + getString(R.string.lofoCoins));
        }
    }
}
