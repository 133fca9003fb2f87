/*
 * Collects a login name and a password typed twice, then either signs up a new Parse user or
 * resets a password through the "resetPassword" cloud function. The login name is an email
 * address, or a username when the isEmail extra is false. Intent extras read in onCreate pick the
 * mode and prefill the values that registerEmailButtonClicked uses later. Once the checks pass,
 * each branch shows a progress HUD and runs its background call. The callback dismisses the HUD
 * and shows a success or error dialog. Confirming success logs out and opens MainActivity. Touches
 * that no view handles hide the keyboard.
 */
package zone.lofo.bookloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.HashMap;

import zone.lofo.bookloud.myutils.MyUtility;

public class RegisterEmail extends AppCompatActivity {
    @BindView(R.id.registerEmail) MaterialEditText    registerEmail;
    @BindView(R.id.registerEmailPW) MaterialEditText  registerEmailPW;
    @BindView(R.id.registerEmailPW2) MaterialEditText registerEmailPW2;

    /**
     * Spinner shown during the background Parse calls; each callback dismisses it before it shows
     * a dialog.
     */
    private KProgressHUD hud;
    /**
     * Set only from the "updatePasswordOnly" extra. When true, the click handler resets a password
     * instead of signing up.
     */
    private boolean updatePasswordOnly = false;
    /**
     * Display name from the previous screen, saved as "displayName" on the new user;
     * getStringExtra gives null if the extra is absent.
     */
    private String name = "";
    /**
     * Prefilled from the intent in update mode, then replaced with the field text on each submit
     * that passes the checks.
     */
    private String username = "";
    /**
     * Defaults to true. When false, the first field asks for a username and the email format check
     * is skipped.
     */
    private boolean isEmail = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_email);
        ButterKnife.bind(this);

        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        name = getIntent().getStringExtra("displayName");

        isEmail = getIntent().getBooleanExtra("isEmail", true);
        // Only the label and hint change; the same field and id serve both modes.
        if (!isEmail) {
            registerEmail.setFloatingLabelText(getString(R.string.loginUsername));
            registerEmail.setHint(getString(R.string.loginUsernamePH));
        }

        if (getIntent().getBooleanExtra("updatePasswordOnly", false)) {
            updatePasswordOnly = true;
            username = getIntent().getStringExtra("username");
            // A non-empty name is shown locked, so only the new password can be typed; an empty
            // one leaves the field editable.
            if (!username.isEmpty()) {
                registerEmail.setText(username);
                registerEmail.setEnabled(false);
                registerEmail.setTextColor(Color.WHITE);
            }
        }
    }

    @OnClick(R.id.buttonRegisterEmailOK)
    void registerEmailButtonClicked() {
        // Checks run in this order and stop at the first failure with an error dialog: empty
        // login, bad email format (email mode only), a missing password, then mismatched
        // passwords. For example, a login that passes the format check, with passwords "x" and
        // "y", fails only at the mismatch.
        if (registerEmail.getText() != null && !registerEmail.getText().toString().isEmpty()) {
            if (isEmail && !MyUtility.isValidEmailAddress(registerEmail.getText().toString())) {
                MyUtility.showError(this, getString(R.string.oops), getString(R.string.err_email_format));
                return;
            }

            if (registerEmailPW.getText() == null || registerEmailPW.getText().toString().isEmpty() ||
                    registerEmailPW2.getText() == null || registerEmailPW2.getText().toString().isEmpty()) {
                MyUtility.showError(this, getString(R.string.oops), getString(R.string.err_pw_twice));
                return;
            }

            if (!registerEmailPW.getText().toString().equals(registerEmailPW2.getText().toString())) {
                MyUtility.showError(this, getString(R.string.oops), getString(R.string.err_pw_unmatch));
                return;
            }

            // Read from the field, so in update mode the locked, prefilled name is what gets sent.
            username = registerEmail.getText().toString();

            if (this.updatePasswordOnly) {
                hud.show();
                // Clears any current session before the call, whose parameters carry only the
                // username and the new password.
                ParseUser.logOut();
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("username", username);
                params.put("password", registerEmailPW.getText().toString());

                ParseCloud.callFunctionInBackground("resetPassword", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object object, ParseException e) {
                        hud.dismiss();
                        if (e == null) {
                            // The success text depends on isEmail: email accounts get the
                            // verify-again message, and username accounts get the log-in-again
                            // one.
                            String messageActual = isEmail ? getString(R.string.msg_verify_again) : getString(R.string.msg_login_again);
                            new SweetAlertDialog(RegisterEmail.this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText(getString(R.string.done))
                                    .setContentText(messageActual)
                                    .setConfirmText("OK")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            // Logs out again so MainActivity opens with no current
                                            // user.
                                            ParseUser.logOut();
                                            sDialog.dismissWithAnimation();
                                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                            startActivity(i);
                                        }
                                    })
                                    .show();
                        } else {
                            new SweetAlertDialog(RegisterEmail.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(getString(R.string.oops))
                                    .setContentText(e.getLocalizedMessage())
                                    .show();
                        }
                    }
                });
            } else {

                Log.i("devlog", "registering new user");
                // Sorting all users by userID from high to low and taking the first result yields
                // the current highest userID.
                ParseQuery<ParseUser> maxUserQ = ParseUser.getQuery();
                maxUserQ.orderByDescending("userID");
                maxUserQ.getFirstInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(ParseUser object, ParseException e) {
                        // OBJECT_NOT_FOUND means no user matched, so it is treated as success with
                        // a null object. maxID is then 0 and the first user gets userID 1.
                        if (e == null || e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                            // the new user gets the next id after the current highest
                            int maxID = object != null ? object.getInt("userID") : 0;

                            ParseUser user = new ParseUser();
                            user.put("userID", maxID + 1);
                            user.setUsername(username);
                            user.setPassword(registerEmailPW.getText().toString());
                            // The login text doubles as the email, and loginType is "email"
                            // whatever isEmail is.
                            user.setEmail(username);
                            user.put("loginType", "email");
                            user.put("displayName", name);
                            user.put("userType", "user");
                            user.put("phoneSetting", true);
                            user.put("emailSetting", true);
                            Log.i("devlog", " lets sign up for a new user");

                            // The HUD appears only after the userID lookup returns, so there is no
                            // spinner during that query.
                            hud.show();

                            user.signUpInBackground(new SignUpCallback() {
                                @Override
                                public void done(ParseException e) {
                                    hud.dismiss();
                                    if (e == null) {
                                        Log.i("devlog", "signup successful. Display congratulations");
                                        new SweetAlertDialog(RegisterEmail.this, SweetAlertDialog.SUCCESS_TYPE)
                                                .setTitleText(getString(R.string.congratulations))
                                                .setContentText(getString(R.string.msg_welcome_verify))
                                                .setConfirmText("OK")
                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sDialog) {
                                                        Log.i("devlog", "OK clicked");
                                                        // A successful Parse sign-up leaves the new user as
                                                        // the current user; logging out here means
                                                        // MainActivity opens signed out.
                                                        ParseUser.logOut();
                                                        sDialog.dismissWithAnimation();
                                                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                                        startActivity(i);
                                                    }
                                                })
                                                .show();
                                    } else {
                                        // The message is the generic failure string with the Parse
                                        // error text appended directly after it.
                                        MyUtility.showError(RegisterEmail.this, getString(R.string.oops), getString(R.string.err_signup_failed) + e.getLocalizedMessage());
                                    }
                                }
                            });
                        } else {
                            // Any other query error stops sign-up before a user object is built.
                            Log.i("coco", "max userID query failed", e);
                            MyUtility.showError(RegisterEmail.this, getString(R.string.oops), getString(R.string.err_signup_failed) + e.getLocalizedMessage());
                        }
                    }
                });
            }

        } else {
            // Reached when the login field is null or empty.
            MyUtility.showError(this, getString(R.string.oops), getString(R.string.err_empty_email));
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        // getCurrentFocus returns null when no view has focus, and hiding the keyboard needs that
        // view's window token.
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }

        return false;
    }
}
