/*
 * Sells a membership through Google Play in-app billing with three product SKUs, and records a
 * successful purchase in Parse. onCreate binds the views, shows a spinner and starts IabHelper
 * setup. When setup finishes, an inventory query consumes any purchase already owned and fills the
 * three pay buttons with each SKU's price and currency. A pay button starts the purchase flow
 * unless the current user's group is already paid-vip. Play returns the result through
 * onActivityResult to mPurchaseFinishedListener, which saves an IAPTransaction row, sets the
 * user's group and consumes the purchase. All callbacks share mHelper; onDestroy sets it to null,
 * and each listener checks for that before going on.
 */
package zone.lofo.bookloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;

import zone.lofo.bookloud.billing.IabHelper;
import zone.lofo.bookloud.billing.IabResult;
import zone.lofo.bookloud.billing.Inventory;
import zone.lofo.bookloud.billing.PurchaseOld;
import zone.lofo.bookloud.billing.SkuDetailsOld;
import zone.lofo.bookloud.myutils.MyUtility;

public class MembershipIAPActivity extends AppCompatActivity {

  @BindView(R.id.titlemembership)
  TextView titlemembership;
  @BindView(R.id.buttonPayA)
  Button buttonPayA;
  @BindView(R.id.buttonPayB)
  Button buttonPayB;
  @BindView(R.id.buttonPayC)
  Button buttonPayC;

  private IabHelper mHelper;
  private KProgressHUD hud;
  /**
   * Read once, when the helper is built in onCreate.
   */
  private String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
  private final String SKU1 = "vip2018";
  private final String SKU2 = "vip2018b";
  private final String SKU3 = "vip2018c";

  /**
   * Holds SKU1 to SKU3 and drives three things: the inventory query, the consume check and the
   * filter on finished purchases. A SKU missing from this list is never priced, consumed or
   * recorded.
   */
  private final ArrayList<String> productSKUS =
      new ArrayList<String>(Arrays.asList(SKU1, SKU2, SKU3));
  private final String TAG = "MembershipIAPActivity";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_membership_iap);

    ButterKnife.bind(this);

    // The spinner is shown only while billing setup runs, and the setup callback dismisses it
    // whatever the result.
    hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
    titlemembership.setText(getString(R.string.membershipTitleNew));

    // Create the helper, passing it our context and the public key to verify signatures with
    mHelper = new IabHelper(this, base64EncodedPublicKey);

    hud.show();

    // Start setup. This is asynchronous and the specified listener
    // will be called once setup completes.
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      @Override public void onIabSetupFinished(IabResult result) {
        // hide the HUD
        hud.dismiss();
        // A failed setup is only logged; the inventory query below is still attempted if the
        // helper exists.
        if (!result.isSuccess()) {
          // Oh noes, there was a problem.
          Log.i(TAG, "Problem setting up In-app Billing: " + result);
        }
        // Setup can finish after onDestroy has nulled mHelper, so the callback stops here in that
        // case.
        if (mHelper == null) return;

        // Get an inventory of stuff we own.
        try {
          // Passing true asks for SKU details so prices can be shown, and the result arrives in
          // mGotInventoryListener. The helper runs one async operation at a time, so a busy helper
          // throws and the query is skipped.
          mHelper.queryInventoryAsync(true, productSKUS, null, mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
          Log.i(TAG, "Error querying inventory. Another async operation in progress.");
        }
      }
    });
    // enable debug logging (for a production application, you should set this to false).
    mHelper.enableDebugLogging(true);
  }

  //===== coin buying and consuming helpers ===
  // Checks if we have items to consume
  private void checkForPurchasesToConsume(Inventory inventory) {

    if (inventory == null) return;  // nothing to do if no inventory

    PurchaseOld coinPurchase;
    // Starts an async consume for each owned membership SKU so it can be bought again, and each
    // result goes to mConsumeFinishedListener. If an earlier consume is still running, the busy
    // exception is caught and that SKU is left for a later query.
    for (String sku : productSKUS) {

      if (inventory.hasPurchase(sku)) {
        coinPurchase = inventory.getPurchase(sku);

        if (coinPurchase != null) {
          Log.i(TAG, "We have existing purchase. Consuming it........");
          try {
            mHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
          } catch (IabHelper.IabAsyncInProgressException e) {
            Log.i(TAG, "Error consuming coin. Another async operation in progress.");
          }
        }
      }
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();

    // Disposes the helper and sets it to null, so callbacks that arrive late see null and return
    // without touching the UI.
    if (mHelper != null) try {
      mHelper.dispose();
    } catch (IabHelper.IabAsyncInProgressException e) {
      e.printStackTrace();
    }
    mHelper = null;
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.i(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
    // IabHelper takes the result when it matches the purchase flow's request code (1, as passed to
    // launchPurchaseFlow) and then calls mPurchaseFinishedListener. Any other result goes to the
    // superclass.
    if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
      Log.i(TAG, "onActivityResult handled by IABUtil.");
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  // Listener that's called when we finish querying the items and subscriptions we own
  IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
      new IabHelper.QueryInventoryFinishedListener() {
        // Runs after the inventory query: owned purchases are consumed first, then each SKU's
        // button gets its currency code and price.
        @Override public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
          Log.i(TAG, "onQueryInventoryFinished");
          // Have we been disposed of in the meantime? If so, quit.
          if (mHelper == null) return;

          // Is it a failure?
          if (result.isFailure()) {
            Log.i(TAG, "Failed to query inventory: " + result);
          } else {
            Log.i(TAG, "Query inventory was successful.");

            //////=======check for coin purchases...=======
            checkForPurchasesToConsume(inventory);

            String sku, title, price;
            SkuDetailsOld details;
            for (String s : productSKUS) {
              sku = s;

              details = inventory.getSkuDetails(sku);
              if (details != null) {
                title = details.getTitle();
                price = details.getPrice();
                Log.i(TAG,
                    "Updating product " + sku + "(" + title + ") with price [" + price + "]");
                // Drops whole-unit cents for display, e.g. 30.00 becomes 30, while 29.99 is left
                // as it is.
                if (price.endsWith(".00")) {
                  price = price.replace(".00", "");
                }
                String currency = details.getPriceCurrencyCode();
                // The switch compiles because SKU1 to SKU3 are final fields with constant
                // initializers, which makes them constant expressions usable as case labels.
                switch (sku) {
                  case SKU1:
                    buttonPayA.setText(getString(R.string.membershipA, currency, price));
                    break;
                  case SKU2:
                    buttonPayB.setText(getString(R.string.membershipB, currency, price));
                    break;
                  case SKU3:
                    buttonPayC.setText(getString(R.string.membershipC, currency, price));
                    break;
                }
              } else {
                // A SKU without details keeps the button text from the layout.
                Log.i(TAG, "SKU DETAILS IS NULL");
              }
            }
            Log.i(TAG, "Initial inventory query finished; enabling main UI.");
          }
        }
      };

  // Callback for when a purchase is finished
  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
      new IabHelper.OnIabPurchaseFinishedListener() {
        // IabHelper calls this from handleActivityResult once the Play purchase flow ends.
        @Override public void onIabPurchaseFinished(IabResult result, PurchaseOld purchase) {
          Log.i(TAG, "PurchaseOld finished: " + result + ", purchase: " + purchase);
          if (mHelper == null) return;

          if (result.isFailure()) {
            // Oh noes!
            Log.i(TAG, "onIabPurchaseFinished - Error purchasing: " + result);
          } else {
            Log.i(TAG, "PurchaseOld successful.");

            // Only the three membership SKUs are recorded; any other purchased SKU is neither
            // saved nor consumed.
            if (productSKUS.contains(purchase.getSku())) {

              Log.i(TAG, "Purchased. " + purchase.getSignature() + ", Record it to DB");
              // Saved in the background with no callback; the dialog below waits only on the user
              // save.
              ParseObject iapTransaction = new ParseObject("IAPTransaction");
              iapTransaction.put("user", ParseUser.getCurrentUser());
              iapTransaction.put("type", "membership");
              iapTransaction.put("device", "android");
              iapTransaction.put("sku", purchase.getSku());
              iapTransaction.saveInBackground();

              ParseUser user = ParseUser.getCurrentUser();
              // Sets the same group value that onViewClicked checks to refuse a second purchase.
              user.put("group", "paid-vip");
              user.saveInBackground(new SaveCallback() {
                // The dialog appears for every outcome of the user save. Confirming it returns
                // RESULT_OK to the caller and finishes the activity.
                @Override public void done(ParseException e) {
                  new SweetAlertDialog(MembershipIAPActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                      .setTitleText(getString(R.string.congratulations))
                      .setContentText(getString(R.string.msg_vip_joined))
                      .setConfirmText("OK")
                      .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override public void onClick(SweetAlertDialog sDialog) {
                          sDialog.dismiss();
                          setResult(RESULT_OK);
                          finish();
                        }
                      })
                      .show();
                }
              });

              try {
                // Consuming lets Play sell the SKU again; membership is tracked through the user's
                // group instead.
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
              } catch (IabHelper.IabAsyncInProgressException e) {
                Log.i(TAG, "Error consuming coin. Another async operation in progress.");
              }
            }
          }
        }
      };

  // Called when consumption is complete
  IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
      new IabHelper.OnConsumeFinishedListener() {
        // Only logs the outcome; nothing else in this activity depends on the consume result.
        @Override public void onConsumeFinished(PurchaseOld purchase, IabResult result) {

          Log.i(TAG, "Consumption finished. PurchaseOld: " + purchase + ", result: " + result);
          if (mHelper == null) return;
        }
      };
  /**
   * ButterKnife routes all four buttons here. Each pay button refuses a user whose group is
   * already paid-vip (compared case-insensitively). Otherwise it launches the flow for its SKU
   * with request code 1, which onActivityResult relies on. The catch covers the busy-helper
   * exception from launchPurchaseFlow.
   */
  @OnClick({
      R.id.buttonCancel, R.id.buttonPayA, R.id.buttonPayB, R.id.buttonPayC
  }) public void onViewClicked(View view) {
    try {
      switch (view.getId()) {
        case R.id.buttonCancel:
          finish();
          break;
        case R.id.buttonPayA:
          ParseUser user = ParseUser.getCurrentUser();
          // containsKey comes first so equalsIgnoreCase is never called on a missing group value.
          if (user.containsKey("group") && user.getString("group")
              .equalsIgnoreCase("paid-vip")) {
            MyUtility.showError(this, getString(R.string.oops),
                getString(R.string.err_already_bought_membership));
          } else {
            mHelper.launchPurchaseFlow(this, SKU1, 1, mPurchaseFinishedListener);
          }
          break;
        case R.id.buttonPayB:
          user = ParseUser.getCurrentUser();
          if (user.containsKey("group") && user.getString("group")
              .equalsIgnoreCase("paid-vip")) {
            MyUtility.showError(this, getString(R.string.oops),
                getString(R.string.err_already_bought_membership));
          } else {
            mHelper.launchPurchaseFlow(this, SKU2, 1, mPurchaseFinishedListener);
          }
          break;

        case R.id.buttonPayC:
          user = ParseUser.getCurrentUser();
          if (user.containsKey("group") && user.getString("group")
              .equalsIgnoreCase("paid-vip")) {
            MyUtility.showError(this, getString(R.string.oops),
                getString(R.string.err_already_bought_membership));
          } else {
            mHelper.launchPurchaseFlow(this, SKU3, 1, mPurchaseFinishedListener);
          }
          break;
      }
    } catch (IabHelper.IabAsyncInProgressException e) {
      e.printStackTrace();
    }
  }
}
