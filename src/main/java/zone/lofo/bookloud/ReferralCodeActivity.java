/*
 * Lets the signed-in user enter another user's referral code and records it as a "friendQuota" row
 * of type "referral" with an amount of 3. Pressing done starts a chain of background Parse calls:
 * it looks up the user whose "referralCode" equals the lowercased input and rejects the user's own
 * code. It also rejects any code owner whose account is not older than the current one. It then
 * counts earlier referral rows for the same pair and saves a new row only when that count is zero.
 * Each failure branch dismisses the HUD and shows a warning. Success shows a dialog whose confirm
 * button ends the activity with RESULT_OK.
 */
package zone.lofo.bookloud;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Date;

public class ReferralCodeActivity extends AppCompatActivity {

    /**
     * Shown at the start of onClick; every branch of the query chain dismisses it before showing
     * its dialog.
     */
    private KProgressHUD hud;

    @BindView(R.id.referralCode)
    EditText referralCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_code);
        ButterKnife.bind(this);
        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
    }

    /**
     * A tap outside the field closes the keyboard; returning true marks the touch as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dismissKeyboard();
        return true;
    }

    @OnClick(R.id.btnDone)
    public void onClick() {
        dismissKeyboard();
        // Shown before the input is checked, so the empty-input branch must dismiss it too.
        hud.show();

        if (referralCode.getText() != null && !referralCode.getText().toString().isEmpty()) {
            final ParseQuery<ParseUser> userQ = ParseUser.getQuery();
            // The input is lowercased before the query, so "AbC9" looks up "abc9" and matches only
            // a code stored in lowercase.
            String enteredCode = referralCode.getText().toString().toLowerCase();
            userQ.whereEqualTo("referralCode", enteredCode);
            // getFirstInBackground reports an error when no user matches, so both "not found" and
            // query failures reach the final else branch.
            userQ.getFirstInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(final ParseUser user, ParseException e) {

                    if ( e == null && user != null ){

                        // check user is not entering his own referralCode or user's account created later than the user entering code
                        String enteringPersonID = ParseUser.getCurrentUser().getObjectId();
                        String userID = user.getObjectId();
                        // Ids are compared ignoring case; a match means the user typed their own
                        // code.
                        if (enteringPersonID.equalsIgnoreCase(userID)) {
                            hud.dismiss();
                            new SweetAlertDialog(ReferralCodeActivity.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(getString(R.string.oops)).setContentText(getString(R.string.err_referralcode_your_own)).show();
                        } else {
                            Date enteringPersonAge = ParseUser.getCurrentUser().getCreatedAt();
                            Date userAge = user.getCreatedAt();
                            // compareTo returns zero or less when the current account was created
                            // at the same instant as the code owner or earlier, and that case is
                            // rejected. Only owners created strictly before the current user pass.
                            if (enteringPersonAge.compareTo(userAge) <= 0) {
                                hud.dismiss();
                                new SweetAlertDialog(ReferralCodeActivity.this, SweetAlertDialog.WARNING_TYPE)
                                        .setTitleText(getString(R.string.oops)).setContentText(getString(R.string.err_referralcode_newer_than_you)).show();
                            } else {
                                // This duplicate check matches type and both user pointers, so the
                                // same pair can record a referral only once, while a different
                                // owner's code is still allowed.
                                final ParseQuery<ParseObject> existingQ = new ParseQuery<ParseObject>("friendQuota");
                                existingQ.whereEqualTo("type", "referral");
                                existingQ.whereEqualTo("codeEntered", ParseUser.getCurrentUser()); // I entered code
                                existingQ.whereEqualTo("codeOwner", user); // owner of the entered referral code
                                existingQ.countInBackground(new CountCallback() {
                                    @Override
                                    public void done(int count, ParseException e) {
                                        // A failed count shows the generic referral error rather
                                        // than treating the pair as unused.
                                        if (e != null) {
                                            hud.dismiss();
                                            new SweetAlertDialog(ReferralCodeActivity.this, SweetAlertDialog.WARNING_TYPE)
                                                    .setTitleText(getString(R.string.oops)).setContentText(getString(R.string.err_referralcode)).show();
                                        } else if (count > 0) { // 1) this referralCode entered before -> error
                                            hud.dismiss();
                                            new SweetAlertDialog(ReferralCodeActivity.this, SweetAlertDialog.WARNING_TYPE)
                                                    .setTitleText(getString(R.string.oops)).setContentText(getString(R.string.err_referralcode_used)).show();
                                        } else { // 2) all good -> enter referral code

                                            // The amount is fixed at 3 for each referral row saved
                                            // here.
                                            final ParseObject friendQuota = new ParseObject("friendQuota");
                                            friendQuota.put("type", "referral");
                                            friendQuota.put("codeEntered", ParseUser.getCurrentUser()); // I entered code
                                            friendQuota.put("codeOwner", user); // I entered friend's referral code
                                            friendQuota.put("amount", 3);
                                            friendQuota.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    // Dismissed before either outcome so the dialog is
                                                    // not hidden behind the spinner.
                                                    hud.dismiss();
                                                    if (e == null ) {
                                                        new SweetAlertDialog(ReferralCodeActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                                                .setTitleText(getString(R.string.congratulations)).setContentText(getString(R.string.msg_referralcode_entered))
                                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                    @Override
                                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                        sweetAlertDialog.dismiss();
                                                                        // The caller receives RESULT_OK only after the user
                                                                        // confirms the success dialog, not at the moment of
                                                                        // saving.
                                                                        setResult(RESULT_OK);
                                                                        finish();
                                                                    }
                                                                }).show();
                                                    } else {
                                                        new SweetAlertDialog(ReferralCodeActivity.this, SweetAlertDialog.WARNING_TYPE)
                                                                .setTitleText(getString(R.string.oops)).setContentText(getString(R.string.err_referralcode)).show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }

                    } else {
                        // Reached when the code matches no user or the lookup itself failed.
                        hud.dismiss();
                        new SweetAlertDialog(ReferralCodeActivity.this, SweetAlertDialog.WARNING_TYPE).setTitleText(getString(R.string.oops)).setContentText(getString(R.string.err_referral_not_found)).show();
                    }
                }
            });
        } else {
            hud.dismiss();
            new SweetAlertDialog(ReferralCodeActivity.this, SweetAlertDialog.WARNING_TYPE).setTitleText(getString(R.string.oops)).setContentText(getString(R.string.err_referralcode_empty)).show();
        }
    }

    /**
     * Uses the referral field's window token, so the keyboard closes whichever view in this window
     * has focus; called on touch and on done.
     */
    public void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(referralCode.getWindowToken(), 0);
    }
}
