/*
 * Redeems a typed coupon code for coins. The code is matched against the ids of coupon objects not
 * yet redeemed. A match first saves a lofoCoins record for the signed-in user with the coupon's
 * amount. Only after that save succeeds is the coupon marked redeemed, and RESULT_OK goes back to
 * the caller once the success dialog is confirmed. A spinner and a disabled button cover the
 * lookup.
 */
package zone.lofo.bookloud;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class CouponActivity extends AppCompatActivity {

    @BindView(R.id.couponCode) EditText couponCode;
    @BindView(R.id.buttonCoupon) Button buttonCoupon;

    /**
     * Created once in onCreate and shown or dismissed around each lookup.
     */
    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);

        ButterKnife.bind(this);
        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // dismiss the keyboard
        dismissKeyboard();
        return true;
    }


    @OnClick(R.id.buttonCoupon)
    public void onClick() {
        dismissKeyboard();
        // query the coupon
        if((couponCode.getText()!=null)&&(!couponCode.getText().toString().isEmpty())) {
            // coupon is not empty
            // check if the coupon is already used
            ParseQuery<ParseObject> couponQ = new ParseQuery<ParseObject>("coupon");
            // The typed code is compared with the coupon's objectId, so it must match exactly,
            // including case.
            couponQ.whereEqualTo("objectId", couponCode.getText().toString());
            // Redeemed coupons are excluded, so a code that was already used gets the same
            // not-found message as a wrong code.
            couponQ.whereNotEqualTo("redeemed", true);

            // Disabling the button until the callback runs stops a second lookup from starting for
            // the same code.
            buttonCoupon.setEnabled(false);
            hud.show();
            couponQ.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(final ParseObject couponObject, ParseException e) {
                    // The button and spinner are restored before the result is checked, so every
                    // outcome, errors included, re-enables input.
                    buttonCoupon.setEnabled(true);
                    hud.dismiss();

                    if ((e == null) && (couponObject != null)) {
                        // found the coupon: record the coins, then mark it redeemed
                        ParseObject coinRecord = new ParseObject("lofoCoins");
                        coinRecord.put("paymentType", "coupon");
                        coinRecord.put("user", ParseUser.getCurrentUser());
                        // The amount is copied from the coupon. For example, a coupon with amount
                        // 50 creates a record of 50, and the dialog reads "50 " followed by the
                        // added-coupon text.
                        coinRecord.put("amount", couponObject.getInt("amount"));

                        coinRecord.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    couponObject.put("redeemed", true);
                                    couponObject.put("redeemedUser", ParseUser.getCurrentUser());
                                    // The redeemed flag is saved without a callback, so the
                                    // success dialog shows without waiting for this save to
                                    // finish.
                                    couponObject.saveInBackground();
                                    new SweetAlertDialog(CouponActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                            .setTitleText(getString(R.string.congratulations))
                                            .setContentText(couponObject.getInt("amount") + " " + getString(R.string.msg_coupon_added))
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    sweetAlertDialog.dismiss();
                                                    // RESULT_OK tells the launching activity that coins
                                                    // were added. Leaving by back press returns no such
                                                    // result.
                                                    setResult(RESULT_OK);
                                                    finish();
                                                }
                                            }).show();
                                }
                                else {
                                    new SweetAlertDialog(CouponActivity.this, SweetAlertDialog.WARNING_TYPE)
                                            .setTitleText(getString(R.string.oops))
                                            .setContentText(getString(R.string.err_coupon_adding)).show();
                                }
                            }
                        });
                    } else {
                        new SweetAlertDialog(CouponActivity.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(getString(R.string.oops))
                                .setContentText(getString(R.string.err_no_coupon_found)).show();
                    }
                }
            });
        } else{
            // Empty input never reaches the server and shows the empty-coupon warning.
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.oops))
                    .setContentText(getString(R.string.err_coupon_empty)).show();
        }


    }
    public void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(couponCode.getWindowToken(),0);
    }
}
