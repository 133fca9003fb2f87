/*
 * Logs an existing account in by username, email or phone number against a Parse backend, and also
 * starts the password reset and email verification resend flows. Input that passes
 * MyUtility.isPhoneFormat is parsed and turned into a countryCode-nationalNumber username; other
 * input is used as typed. Each action first looks the user up by username in the background and
 * only acts inside that callback. The KProgressHUD stays up during the network work and is
 * dismissed in the callbacks. A successful login starts HomePage and finishes this activity;
 * failures are shown through MyUtility.showError.
 */
package zone.lofo.bookloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.rengwuxian.materialedittext.MaterialEditText;

import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.util.HashMap;

import zone.lofo.bookloud.myutils.MyUtility;

public class LoginUser extends AppCompatActivity {

    @BindView(R.id.loginUsername)
    MaterialEditText loginUsername;
    @BindView(R.id.loginPW)
    MaterialEditText loginPW;
    /**
     * Created once in onCreate and reused for every request. Each callback dismisses it before
     * reporting the result.
     */
    private KProgressHUD hud;
    /**
     * Username sent to Parse. It is rebuilt on each login or reset click and read again inside the
     * async callbacks, so a later click replaces what a pending callback will display.
     */
    private String formattedUsername = "";
    /**
     * Last phone number parsed from the field, set by the focus listener and by the login and
     * reset handlers; null until input has matched the phone format.
     */
    private Phonenumber.PhoneNumber parsePhoneNumber = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_user);
        ButterKnife.bind(this);

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        // When the username field loses focus, phone-like input is rewritten in display format.
        // formattedUsername is not set here, so the login and reset handlers parse the field again
        // themselves.
        loginUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    if (loginUsername.getText() != null) {
                        if (MyUtility.isPhoneFormat(loginUsername.getText().toString())) {
                            parsePhoneNumber = MyUtility.parseMobileNumber(LoginUser.this,
                                    loginUsername.getText().toString());
                            loginUsername.setText(MyUtility.formatMobilePhone(LoginUser.this,
                                    parsePhoneNumber));
                        }
                    }
                }
            }
        });
    }

    @OnClick(R.id.loginOK)
    void loginOKClicked() {
        // Empty username and empty password are rejected before any network work. The username
        // check runs first, so when both are empty only the username error appears.
        if (loginUsername.getText() == null || loginUsername.getText().toString().isEmpty())
        {
            MyUtility.showError(LoginUser.this, getString(R.string.oops),
                    getString(R.string.err_valid_username));
            return;
        }

        // check for empty password
        if (loginPW.getText() == null || loginPW.getText().toString().isEmpty())
        {
            MyUtility.showError(LoginUser.this, getString(R.string.oops),
                    getString(R.string.err_valid_password));
            return;
        }

        // if some stuff have been cached
        if (ParseUser.getCurrentUser() != null)
        {
            ParseUser.logOut();
        }
        // check to see if it's a phone number
        if (MyUtility.isPhoneFormat(loginUsername.getText().toString()))
        {

            Log.i("devlog", "logging in using phone");
            parsePhoneNumber = MyUtility.parseMobileNumber(LoginUser.this,
                    loginUsername.getText().toString());

            // The Parse username joins the country code and the national number with a dash. For
            // example, country code 1 and national number 2025550123 give 1-2025550123. The field
            // is then shown in display format.
            String countryCode = Integer.toString(parsePhoneNumber.getCountryCode());
            String phone = Long.toString(parsePhoneNumber.getNationalNumber());
            formattedUsername = countryCode + "-" +phone;
            loginUsername.setText(MyUtility.formatMobilePhone(LoginUser.this, parsePhoneNumber));
        }
        else
        {
            Log.i("devlog", "logging in using email / usename");
            formattedUsername = loginUsername.getText().toString();
        }
        if (formattedUsername.isEmpty())
        {
            MyUtility.showError(LoginUser.this, getString(R.string.oops),
                    getString(R.string.err_valid_username));
            return;
        }

        // The lookup runs before the login call so that an unknown username and an unverified
        // email each get their own message instead of a generic login failure.
        hud.show();
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereEqualTo("username", formattedUsername);

        // Parse delivers this callback on the main thread, so it can update views and start
        // activities directly.
        userQuery.getFirstInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser user, ParseException e) {
                hud.dismiss();

                // A null user is reported as unregistered only when no error or a not-found error is set.
                if (user == null && (e == null || e.getCode() == ParseException.OBJECT_NOT_FOUND))
                {
                    // need to register first
                    MyUtility.showError(LoginUser.this, "", formattedUsername + " "
                            + getString(R.string.err_register_first));
                }
                else if(e != null){
                    MyUtility.showError(LoginUser.this, "", e.getLocalizedMessage());
                }
                else
                {
                    // check if the email is verified
                    if (user.containsKey("loginType") && user.getString("loginType").equals("email")
                        && (!user.containsKey("emailVerified") || !user.getBoolean("emailVerified")))
                    {
                        MyUtility.showError(LoginUser.this, LoginUser.this.getString(R.string.oops),
                                LoginUser.this.getString(R.string.err_email_unverified));
                    }
                    else
                    {
                        //proceed to login
                        hud.show();
                        // The HUD is shown again just before this call because the lookup callback
                        // already dismissed it. The password is checked against the same formatted
                        // username.
                        ParseUser.logInInBackground(formattedUsername,
                                loginPW.getText().toString(), new LogInCallback()
                        {
                            @Override
                            public void done(ParseUser u, ParseException e)
                            {
                                hud.dismiss();
                                // Success needs both a user and no error. Anything else is shown
                                // as a login failure with Parse's message appended.
                                if ((u != null) && (e == null))
                                {
                                    // Called only after a successful login, before HomePage
                                    // starts.
                                    MyUtility.updateInstallationUserField();
                                    // start home page activity
                                    Intent i = new Intent(LoginUser.this.getApplicationContext(),
                                            HomePage.class);
                                    startActivity(i);
                                    // Finishing removes this screen from the back stack, so Back
                                    // from HomePage does not return to the login form.
                                    finish();
                                    Log.i("devlog", "calling finish() and start HomePage activity");
                                }
                                else
                                {
                                    MyUtility.showError(LoginUser.this,
                                            LoginUser.this.getString(R.string.oops),
                                            LoginUser.this.getString(R.string.err_login_failed)
                                                    + " " + e.getLocalizedMessage());
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @OnClick(R.id.labelForgotPW)
    void forgotPasswordClicked() {
        if (loginUsername.getText() == null || loginUsername.getText().toString().isEmpty())
        {
            MyUtility.showError(LoginUser.this, getString(R.string.oops),
                    getString(R.string.err_valid_username));
            return;
        }

        String loginType;
        // loginType records which branch ran, so the lookup callback can choose the reset screen.
        if (MyUtility.isPhoneFormat(loginUsername.getText().toString()))
        {
            loginType = "phone";
            parsePhoneNumber = MyUtility.parseMobileNumber(LoginUser.this,
                    loginUsername.getText().toString());

            String countryCode = Integer.toString(parsePhoneNumber.getCountryCode());
            String phone = Long.toString(parsePhoneNumber.getNationalNumber());
            formattedUsername = countryCode + "-" +phone;
            loginUsername.setText(MyUtility.formatMobilePhone(LoginUser.this, parsePhoneNumber));
        }
        else
        {
            loginType = "notPhone";
            formattedUsername = loginUsername.getText().toString();
        }
        if (formattedUsername.isEmpty())
        {
            MyUtility.showError(LoginUser.this, getString(R.string.oops),
                    getString(R.string.err_valid_username));
            return;
        }
        hud.show();
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereEqualTo("username", formattedUsername);

        final String finalLoginType = loginType;
        userQuery.getFirstInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser user, ParseException e) {
                hud.dismiss();

                // Same three-way outcome as the login lookup: not found, another Parse error, or a
                // found user.
                if (user == null && (e == null || e.getCode() == ParseException.OBJECT_NOT_FOUND))
                {
                    // need to register first
                    MyUtility.showError(LoginUser.this, "", formattedUsername + " "
                            + getString(R.string.err_register_first));
                }
                else if(e != null){
                    MyUtility.showError(LoginUser.this, "", e.getLocalizedMessage());
                }
                else
                {
                    // call the register phone / email activity
                    Intent i;
                    // Non-phone input goes to RegisterEmail, with isEmail true only when the
                    // stored loginType equals email in any letter case; phone input goes to
                    // RegisterPhone. Both receive the formatted username and updatePasswordOnly
                    // set to true.
                    if (finalLoginType.equals("notPhone"))
                    {
                        i = new Intent(LoginUser.this.getApplicationContext(), RegisterEmail.class);
                        i.putExtra("username", formattedUsername);
                        i.putExtra("isEmail", user.containsKey("loginType")
                                && user.getString("loginType").equalsIgnoreCase("email"));
                        i.putExtra("updatePasswordOnly", true);
                    }
                    else
                    {
                        i = new Intent(LoginUser.this.getApplicationContext(), RegisterPhone.class);
                        i.putExtra("username", formattedUsername);
                        i.putExtra("updatePasswordOnly", true);
                    }
                    startActivity(i);

                }
            }
        });

    }

    @OnClick(R.id.labelResendVerification)
    void resendVerificationClicked() {
        if (loginUsername.getText() == null || loginUsername.getText().toString().isEmpty())
        {
            MyUtility.showError(LoginUser.this, getString(R.string.oops),
                    getString(R.string.err_empty_email));
            return;
        }

        // The raw field text must be a valid email address, because here it serves both as the
        // query username and as the email parameter; no phone reformatting applies.
        if (!MyUtility.isValidEmailAddress(loginUsername.getText().toString()))
        {
            MyUtility.showError(LoginUser.this, getString(R.string.oops),
                    getString(R.string.err_valid_email));
            return;
        }
        hud.show();
        // Built before the lookup so the nested callback can pass it to the ResendVerifyEmail
        // cloud function.
        final HashMap<String, Object> params = new HashMap<>();
        params.put("email", loginUsername.getText().toString());
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereEqualTo("username", loginUsername.getText().toString());
        userQuery.getFirstInBackground(new GetCallback<ParseUser>()
        {
            @Override
            public void done(ParseUser user, ParseException e)
            {
                // Unlike the other two lookups, this callback keeps the HUD up through the cloud
                // call when the user exists, and each branch dismisses it on its own.
                if ((user != null) && (e == null))
                {
                    ParseCloud.callFunctionInBackground("ResendVerifyEmail", params, new FunctionCallback<Object>()
                    {
                        @Override
                        public void done(Object object, ParseException e)
                        {
                            hud.dismiss();
                            if (e != null)
                            {
                                MyUtility.showError(LoginUser.this,
                                        LoginUser.this.getString(R.string.oops),
                                        e.getLocalizedMessage());
                                return;
                            }
                            MyUtility.showSuccess(LoginUser.this,
                                    LoginUser.this.getString(R.string.sent),
                                    LoginUser.this.getString(R.string.msg_verify_again));
                        }

                    });
                }
                else if (e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND)
                {
                    hud.dismiss();
                    MyUtility.showError(LoginUser.this, "", e.getLocalizedMessage());
                }
                else
                {
                    hud.dismiss();
                    MyUtility.showError(LoginUser.this, "", loginUsername.getText().toString() + " "
                            + getString(R.string.err_register_first));
                }
            }
        });
    }

    /**
     * Activity receives only touches that no view consumed, so taps on empty parts of the screen
     * hide the keyboard. The event is reported as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return true;
    }
}
