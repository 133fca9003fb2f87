/*
 * Collects a mailing address and/or bank details for a gift request, checks that the entries form
 * a usable combination, and shows a summary for the user to confirm. On confirmation it saves a
 * "giftRequest" Parse object linked to the current user and returns its objectId to the calling
 * screen. ButterKnife fills the view fields in onCreate before any click can arrive. Every touch
 * on the screen also hides the soft keyboard before the touch is handled.
 */
package zone.lofo.bookloud.gift;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rengwuxian.materialedittext.MaterialEditText;

import zone.lofo.bookloud.R;

public class MailGiftsActivity extends AppCompatActivity {

    /**
     * These view fields are assigned by ButterKnife.bind in onCreate and stay null until then.
     */
    @BindView(R.id.mailingAddress)
    MaterialEditText mailingAddress;
    @BindView(R.id.gift_bankaccount)
    MaterialEditText giftBankaccount;
    @BindView(R.id.gift_bankcode)
    MaterialEditText giftBankcode;
    @BindView(R.id.gift_bankaccountno)
    MaterialEditText giftBankaccountno;
    @BindView(R.id.notifyEmail)
    MaterialEditText notifyEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_gifts);
        ButterKnife.bind(this);

        // The notify email is prefilled only when the user record has a non-null "email";
        // otherwise the field starts empty. Either way the user can still edit it.
        if (ParseUser.getCurrentUser().containsKey("email")
                && ParseUser.getCurrentUser().getString("email")!=null) {
            notifyEmail.setText(ParseUser.getCurrentUser().getString("email"));
        }
    }

    /**
     * Text is not trimmed, so a field holding only spaces counts as filled.
     */
    private boolean fieldEmpty(MaterialEditText ed) {
        return ed.getText().toString().isEmpty();
    }

    @OnClick(R.id.buttonMailMeGifts)
    public void onClick() {
        // At least an address or bank details must be given; the account-name field is not checked
        // here. Example: all three fields empty shows err_add_or_bank and saves nothing.
        if ( fieldEmpty(mailingAddress) && fieldEmpty(giftBankaccountno) && fieldEmpty(giftBankcode) ) {
            final SweetAlertDialog sAlert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.oops))
                    .setContentText(getString(R.string.err_add_or_bank));
            sAlert.show();
        } else if ( (fieldEmpty(giftBankcode) && !fieldEmpty(giftBankaccountno))
                || (!fieldEmpty(giftBankcode) && fieldEmpty(giftBankaccountno)) ) {
            // Bank code and account number must be filled together or left empty together.
            // Example: code "012" with an empty number shows err_bank.
            final SweetAlertDialog sAlert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.oops))
                    .setContentText(getString(R.string.err_bank));
            sAlert.show();
        } else {  // ask for confirmation
            // Reaching here means the address or both bank fields are filled, so the summary is
            // never empty. Example: address "X", code "012" and number "3456" gives "<address>: X,
            // <bankinfo>: 012-3456".
            String accountInfo = "";
            if(!fieldEmpty(mailingAddress)){
                accountInfo = getString(R.string.address) +": "+ mailingAddress.getText().toString();
            }
            if(!fieldEmpty(giftBankcode) && !fieldEmpty(giftBankaccountno)){
                // The separator is added only when an address part comes before the bank part.
                if(!accountInfo.isEmpty()){
                    accountInfo += ", ";
                }
                accountInfo += getString(R.string.bankinfo)
                        +": "+ giftBankcode.getText().toString() +"-"+ giftBankaccountno.getText().toString();
            }
            final SweetAlertDialog sAlert = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                    .setTitleText(getString(R.string.msg_info_correct))
                    .setContentText( accountInfo )
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            // Every field is stored exactly as typed, empty ones included, along
                            // with the account name, which the checks above never look at.
                            final ParseObject giftRequest = new ParseObject("giftRequest");
                            giftRequest.put("accountName", giftBankaccount.getText().toString());
                            giftRequest.put("bankCode", giftBankcode.getText().toString());
                            giftRequest.put("bankAccountNumber", giftBankaccountno.getText().toString());
                            giftRequest.put("mailingAddress", mailingAddress.getText().toString());
                            // Stores the notify email as entered; an empty field stores an empty string.
                            giftRequest.put("email", notifyEmail.getText().toString());
                            giftRequest.put("user", ParseUser.getCurrentUser());
                            // The result is set and the screen closed only when the save succeeds;
                            // on failure an error is shown and the screen stays open.
                            giftRequest.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e != null) {
                                        new SweetAlertDialog(MailGiftsActivity.this, SweetAlertDialog.ERROR_TYPE)
                                                .setTitleText(getString(R.string.oops))
                                                .setContentText(e.getMessage())
                                                .show();
                                        return;
                                    }
                                    // The objectId is read after a successful save. The caller
                                    // gets it under "giftRequestObjectId" together with RESULT_OK.
                                    setResult(RESULT_OK, new Intent().putExtra("giftRequestObjectId", giftRequest.getObjectId()));
                                    finish();
                                }
                            });
                        }
                    });
            sAlert.show();
        }
    }


    /**
     * Runs for every touch event on the screen, taps inside a field included. The event is then
     * passed on, so normal touch handling still takes place.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Hide keyboard when touch outer edit box
        View view = getCurrentFocus();

        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token and no keyboard to hide.
        if (view != null) {
            imm.hideSoftInputFromWindow(
                    view.getWindowToken(), 0
            );
        }
        return super.dispatchTouchEvent(event);
    }
}
