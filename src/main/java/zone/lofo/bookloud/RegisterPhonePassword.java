/*
 * Final step of phone sign-up or password reset: the user types a password twice, and the username
 * is rebuilt as countryCode-phone from the extras RegisterPhone passed. In reset mode the Parse
 * cloud function "resetPassword" receives that username and the new password. Otherwise the user
 * with the highest userID is fetched and a new ParseUser is signed up with the next ID and the
 * phone-login fields. Both paths show a progress spinner during the network call and report the
 * outcome in a dialog. On success they log out and return to MainActivity.
 */
package zone.lofo.bookloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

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

public class RegisterPhonePassword extends AppCompatActivity {

    @BindView(R.id.registerPhonePassword)
    MaterialEditText registerPhonePassword;
    @BindView(R.id.registerPhonePassword2)
    MaterialEditText registerPhonePassword2;

    /**
     * Copied from the "updatePasswordOnly" extra; it picks between the reset and sign-up branches.
     */
    private boolean updatePasswordOnly = false;
    private String name = "";
    /**
     * countryCode and phone arrive already split from RegisterPhone and are joined again with a
     * hyphen to form the username.
     */
    private String countryCode = "";
    private String phone = "";


    /**
     * Spinner shown around the cloud call and the sign-up; each callback dismisses it before
     * reporting a result.
     */
    private KProgressHUD hud;


    @BindView(R.id.buttonPassword)
    Button buttonPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_phone_password);
        ButterKnife.bind(this);
        hud = KProgressHUD.create(RegisterPhonePassword.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);


        name = getIntent().getStringExtra("displayName");
        countryCode = getIntent().getStringExtra("countryCode");
        phone = getIntent().getStringExtra("phone");

        //check to see if the update flag is present
        if (getIntent().getBooleanExtra("updatePasswordOnly", false)) {
            updatePasswordOnly = true;

        }

    }

    /**
     * Both fields must be non-empty and equal; the empty check comes first, so two blank fields
     * report the enter-twice error rather than a mismatch.
     */
    @OnClick(R.id.buttonPassword)
    void buttonPasswordClicked() {
        if ((registerPhonePassword.getText() != null && !registerPhonePassword.getText().toString().isEmpty()) && (registerPhonePassword2.getText() != null && !registerPhonePassword2.getText().toString().isEmpty())) {
            if (!registerPhonePassword.getText().toString().equals(registerPhonePassword2.getText().toString())) {
                MyUtility.showError(RegisterPhonePassword.this, getString(R.string.oops), getString(R.string.err_pw_unmatch));

            } else {
                final String phoneUsername = countryCode + "-" + phone;
                if (updatePasswordOnly) {
                    hud.show();
                    // Logs out any current session before the cloud call, which receives the
                    // username and new password as its parameters.
                    ParseUser.logOut();
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("username", phoneUsername);
                    params.put("password", registerPhonePassword.getText().toString());

                    // The function name has to match one defined on the Parse server; the object
                    // it returns is not read, only whether an error came back.
                    ParseCloud.callFunctionInBackground("resetPassword", params, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object object, ParseException e) {
                            hud.dismiss();
                            if (e == null) {
                                new SweetAlertDialog(RegisterPhonePassword.this, SweetAlertDialog.SUCCESS_TYPE)
                                        .setTitleText(RegisterPhonePassword.this.getString(R.string.ok))
                                        .setContentText(getString(R.string.msg_pw_updated))
                                        .setConfirmText("OK")
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                // Logs out again after success so MainActivity opens
                                                // with no signed-in user.
                                                ParseUser.logOut();
                                                sDialog.dismissWithAnimation();
                                                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                                startActivity(i);

                                            }
                                        })

                                        .show();
                            } else {
                                new SweetAlertDialog(RegisterPhonePassword.this, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText(RegisterPhonePassword.this.getString(R.string.oops))
                                        .setContentText(e.getLocalizedMessage())

                                        .show();

                                Log.i("devlog", "reset password cloud function err : " + e.getLocalizedMessage());
                            }
                        }
                    });
                } else {
                    Log.i("devlog", "registering new user");
                    // Fetches the user with the largest userID; the new user gets that value plus
                    // one, e.g. a highest ID of 41 gives 42.
                    ParseQuery<ParseUser> maxUserQ = ParseUser.getQuery();
                    maxUserQ.orderByDescending("userID");
                    maxUserQ.getFirstInBackground(new GetCallback<ParseUser>() {
                        public void done(ParseUser object, ParseException e) {
                            // OBJECT_NOT_FOUND means no users exist yet; object is then null,
                            // maxID falls back to 0 and numbering starts at 1.
                            if (e == null || e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                                int maxID = object != null ? object.getInt("userID") : 0;
                                final ParseUser user = new ParseUser();
                                user.put("userID", maxID + 1);
                                user.setUsername(phoneUsername);

                                user.setPassword(registerPhonePassword.getText().toString());
                                // Stored with the credentials: login type "phone", role "user",
                                // both notification settings on, and the split phone number.
                                user.put("loginType", "phone");
                                user.put("displayName", name);
                                user.put("userType", "user");
                                user.put("phoneSetting", true);
                                user.put("emailSetting", true);
                                user.put("countryCode", countryCode);
                                user.put("phone", phone);
                                Log.i("devlog", " lets sign up for a new user");
                                hud.show();
                                // A successful sign-up also makes the new account the current
                                // user, which is why the OK handler logs out before returning to
                                // MainActivity.
                                user.signUpInBackground(new SignUpCallback() {
                                    public void done(ParseException e) {
                                        hud.dismiss();

                                        if (e == null) {
                                            Log.i("devlog", "signup successful. Display congratulations");
                                            new SweetAlertDialog(RegisterPhonePassword.this, SweetAlertDialog.SUCCESS_TYPE)
                                                    .setTitleText(RegisterPhonePassword.this.getString(R.string.congratulations))
                                                    .setContentText(getString(R.string.msg_welcome))
                                                    .setConfirmText("OK")
                                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                        @Override
                                                        public void onClick(SweetAlertDialog sDialog) {
                                                            Log.i("devlog", "OK clicked");
                                                            ParseUser.logOut();
                                                            sDialog.dismissWithAnimation();
                                                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                                            startActivity(i);


                                                        }
                                                    })

                                                    .show();

                                        } else {
                                            // Sign up didn't succeed. Look at the ParseException
                                            // to figure out what went wrong
                                            MyUtility.showError(RegisterPhonePassword.this, RegisterPhonePassword.this.getString(R.string.oops), RegisterPhonePassword.this.getString(R.string.err_signup_failed) + e.getLocalizedMessage());
                                        }
                                    }
                                });


                            } else {
                                // Any other error from the highest-ID query stops here, before
                                // sign-up, and shows the server's message.
                                MyUtility.showError(RegisterPhonePassword.this, RegisterPhonePassword.this.getString(R.string.oops), RegisterPhonePassword.this.getString(R.string.err_signup_failed) + e.getLocalizedMessage());
                            }
                        }
                    });
                }
            }
        } else {
            MyUtility.showError(RegisterPhonePassword.this, getString(R.string.oops), getString(R.string.err_pw_twice));
        }
    }

    /**
     * Hides the keyboard on touches the activity receives directly; unlike RegisterPhone this
     * returns true, marking the event as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hide soft keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        return true;
    }

}
