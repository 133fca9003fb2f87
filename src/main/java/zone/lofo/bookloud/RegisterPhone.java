/*
 * Phone-verification screen: the user enters a mobile number, which is parsed, reformatted and
 * checked against existing usernames of the form countryCode-nationalNumber, and then sent a
 * random four-digit code by SMS through an SNS client in a background task. The SNS client starts
 * as a default instance and is replaced once a Parse "record" row of type "sns" supplies
 * credentials. A successful publish starts a 180-second countdown that sets validPeriod, and a
 * typed code is checked only while that flag is true. On a match, the split number and update flag
 * go on to RegisterPhonePassword. smsCode, phone and countryCode are shared between the send and
 * verify paths, so a send has to happen before any code can match.
 */
package zone.lofo.bookloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.MessageAttributeValue;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;
import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.rengwuxian.materialedittext.MaterialEditText;

import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import zone.lofo.bookloud.myutils.MyUtility;

public class RegisterPhone extends AppCompatActivity {


    @BindView(R.id.registerEmail) //actually is a phone edit text box
    MaterialEditText registerPhone;
    @BindView(R.id.registerPhonePasscode)
    MaterialEditText registerPhonePasscode;

    @BindView(R.id.buttonSendCode)
    Button buttonSendCode;
    private CountDownTimer timer;
    @BindView(R.id.timerLabel)
    TextView timerLabel;
    @BindView(R.id.buttonDoneCode)
    Button buttonDoneCode;


    /**
     * True when the screen was opened to reset an existing account's password; it lifts the
     * already-registered check in buttonSendCodeClicked and is forwarded to the password screen.
     */
    private boolean updatePasswordOnly = false;
    /**
     * Number passed in by the caller in reset mode; when non-empty it is shown in the phone box
     * and locked.
     */
    private String username = "";
    /**
     * National number and country calling code from the last parse that succeeded, joined as
     * countryCode-phone to form the account username; validateSMSCode does nothing while either is
     * empty.
     */
    private String phone = "";
    private String countryCode = "";
    private String name = "";
    /**
     * Code made on each send, zero-padded to four digits such as 0042; each new send overwrites
     * it, so only the latest code matches.
     */
    private String smsCode = "";

    /**
     * Set on every timer tick and cleared when the timer finishes; it gates both code submission
     * and leaving with Back.
     */
    private boolean validPeriod = false;

    /**
     * Result of MyUtility.parseMobileNumber; the send goes on only when it is non-null.
     */
    private Phonenumber.PhoneNumber parsePhoneNumber = null;

    /**
     * One-element array so the anonymous Parse callback in onCreate can swap in a new client; a
     * send made before that callback completes uses the default-constructed client.
     */
    final AmazonSNSClient[] snsClient = {new AmazonSNSClient()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_phone);
        ButterKnife.bind(this);

        // Fetches the first "record" row whose type is "sns" in the background; its "mouse" and
        // "cow" fields become the access key id and secret key of the SNS client.
        ParseQuery<ParseObject> recordQ = new ParseQuery<>("record");
        recordQ.whereEqualTo("type", "sns");
        recordQ.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject record, ParseException e) {
                // On a query error, no row, or either field missing, the default client is kept.
                if (e == null && record != null) {
                    if (record.containsKey("mouse") && record.containsKey("cow")) {
                        AWSCredentials credentials = new AWSCredentials() {
                            @Override
                            public String getAWSAccessKeyId() {
                                return record.getString("mouse");
                            }

                            @Override
                            public String getAWSSecretKey() {
                                return record.getString("cow");
                            }
                        };

                        snsClient[0] = new AmazonSNSClient(credentials);
                        snsClient[0].setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));

                    }
                }
            }
        });

        //receiving the display name from previous activity
        name = getIntent().getStringExtra("displayName");

        //on update phone, check to see if upate flag is present, if it is, the username is stored with "username" key.
        if (getIntent().getBooleanExtra("updatePasswordOnly", false)) {
            updatePasswordOnly = true;
            username = getIntent().getStringExtra("username");

            //"username" is a phone number for this app. Otherwise, do nothing
            if (!username.isEmpty()) {
                registerPhone.setText(username);
                registerPhone.setEnabled(false);
                registerPhone.setTextColor(Color.WHITE);
            }
        } else {
            registerPhone.requestFocus();
        }

        buttonSendCode.setText(getString(R.string.sms_send));

        //count down timer for phone sms validation, 3 min max
        timer = new CountDownTimer(180000, 1000) {

            // Each tick marks the code as still valid and swaps the button caption for the seconds
            // left in timerLabel, e.g. 179500 ms remaining shows 179.
            public void onTick(long millisUntilFinished) {
                validPeriod = true;
                buttonSendCode.setText("");
                timerLabel.setText(Long.toString(millisUntilFinished / 1000));
            }

            // When the window closes, codes are no longer accepted and the button comes back with
            // the resend caption so a new code can be requested.
            public void onFinish() {
                validPeriod = false;
                buttonSendCode.setText(getString(R.string.sms_resend));
                buttonSendCode.setEnabled(true);
                registerPhonePasscode.clearFocus();
                timerLabel.setText("");
            }
        };
    }

    /**
     * Parses and reformats the entered number, then asks Parse in the background whether a user
     * with username countryCode-nationalNumber exists; a new code is made and sent only if none
     * exists or the screen is in reset mode.
     */
    @OnClick(R.id.buttonSendCode)
    void buttonSendCodeClicked() {
        //ignore button click if register phone editbox is empty
        if (registerPhone.getText() != null && !registerPhone.getText().toString().isEmpty()) {
            //pasre the phone number
            parsePhoneNumber = MyUtility.parseMobileNumber(RegisterPhone.this, registerPhone.getText().toString());

            // update registerEmail, now with parsed / formatted phone number
            String formattedNumber = MyUtility.formatMobilePhone(RegisterPhone.this, parsePhoneNumber);

            // The formatted text replaces what the user typed before the null check below runs.
            registerPhone.setText(formattedNumber);

            //only continue if the phone number could be parsed
            if (parsePhoneNumber != null) {

                // For example, +81 90-1234-5678 gives countryCode "81" and phone "9012345678", so
                // the username checked is "81-9012345678".
                countryCode = Integer.toString(parsePhoneNumber.getCountryCode());
                phone = Long.toString(parsePhoneNumber.getNationalNumber());

                final String phoneUsername = countryCode + "-" + phone;

                //checking to see if the phone is already been registered
                ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
                userQuery.whereEqualTo("username", phoneUsername);
                userQuery.countInBackground(new CountCallback() {
                    public void done(int count, ParseException e) {
                        if (e != null) {
                            MyUtility.showError2(findViewById(R.id.activity_register_phone), RegisterPhone.this, getString(R.string.oops), e.getLocalizedMessage());
                        } else {
                            // In sign-up mode an existing user with this number blocks the send;
                            // in reset mode a match is expected and the send goes ahead.
                            if (count > 0 && updatePasswordOnly == false) {
                                MyUtility.showError2(findViewById(R.id.activity_register_phone), RegisterPhone.this, getString(R.string.oops), getString(R.string.err_phone_already_registered));
                            } else {

                                // The button stays disabled until the timer finishes or the send
                                // throws, so only one code is in flight at a time.
                                buttonSendCode.setEnabled(false);
                                registerPhonePasscode.requestFocus();

                                Map<String, MessageAttributeValue> smsAttributes = new HashMap<String, MessageAttributeValue>();
                                smsAttributes.put("AWS.SNS.SMS.SenderID", new MessageAttributeValue()
                                        .withStringValue("Bookloud") //The sender ID shown on the device.
                                        .withDataType("String"));
                                smsAttributes.put("AWS.SNS.SMS.MaxPrice", new MessageAttributeValue()
                                        .withStringValue("1.00") //Sets the max price to 1.00 USD.
                                        .withDataType("Number"));
                                smsAttributes.put("AWS.SNS.SMS.SMSType", new MessageAttributeValue()
                                        .withStringValue("Transactional") //Sets the type to transactional.
                                        .withDataType("String"));

                                // nextInt(10000) gives 0 to 9999 and %04d pads it, so 7 becomes
                                // "0007", matching the four-character length that validateSMSCode
                                // and onViewClicked require.
                                Random rand = new SecureRandom();
                                smsCode = String.format("%04d", rand.nextInt(10000));
                                String message = getString(R.string.sms_msg, smsCode);

                                // The publish runs off the main thread; the code is passed along
                                // so the task can store it with the number after a successful
                                // send.
                                new SendSMSMessage(RegisterPhone.this).execute(new MyTaskParams(snsClient[0], message, formattedNumber, smsAttributes, smsCode));

                                //hide soft keyboard
                                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(registerPhone.getWindowToken(), 0);
                            }
                        }
                    }
                });

            }
        } else {
            MyUtility.showError2(findViewById(R.id.activity_register_phone), RegisterPhone.this, getString(R.string.oops), getString(R.string.err_empty_phone));
        }

    }


    //check to see if sms is valid, and phone number is valid
    private void validateSMSCode(String input) {
        if (input.length() == 4) {
            if (!phone.isEmpty() && !countryCode.isEmpty()) {
                if (input.equalsIgnoreCase(smsCode)) {
                    Intent i;

                    i = new Intent(getApplicationContext(), RegisterPhonePassword.class);
                    i.putExtra("displayName", name);
                    i.putExtra("countryCode", countryCode);
                    i.putExtra("phone", phone);
                    i.putExtra("updatePasswordOnly", updatePasswordOnly);
                    // This activity is not finished here, so it stays on the back stack behind the
                    // password screen.
                    startActivity(i);

                } else {
                    Toast.makeText(this, getString(R.string.err_sms_wrong), Toast.LENGTH_SHORT).show();
                }

            }

        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hide soft keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        return false;
    }


    /**
     * Publishes one SMS on a background thread and, if the result text contains a MessageId,
     * starts the countdown and saves the code and number to a Parse "smsCode" object.
     */
    private class SendSMSMessage extends AsyncTask<MyTaskParams, Void, String> {

        private Context mContext;

        public SendSMSMessage(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(MyTaskParams... params) {

            try {
                // Only the first parameter set is read; buttonSendCodeClicked always passes
                // exactly one.
                AmazonSNSClient snsClient = params[0].snsClient;
                String message = params[0].message;
                String phoneNumber = params[0].phoneNumber;
                Map<String, MessageAttributeValue> smsAttributes =
                        params[0].smsAttributes;
                String code = params[0].code;

                PublishResult result = snsClient.publish(new PublishRequest()
                        .withMessage(message)
                        .withPhoneNumber(phoneNumber)
                        .withMessageAttributes(smsAttributes));

                //if sent successful, start the countdown and store the code
                if (result.toString().contains("MessageId")) {
                    timer.start();
                    // Saved in the background without a callback, so the publish path does not
                    // wait for it.
                    ParseObject smsCode = new ParseObject("smsCode");
                    smsCode.put("code", code);
                    smsCode.put("phone", phoneNumber);
                    smsCode.saveInBackground();
                } else {
                    MyUtility.showError2(findViewById(R.id.activity_register_phone), RegisterPhone.this, getString(R.string.oops), getString(R.string.err_send_sms));
                }

                return result.toString();
            } catch (Exception e) {
                Log.i("cococo", "exception SendSMSMessage " + e.getMessage());
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buttonSendCode.setEnabled(true);
                        MyUtility.showError2(findViewById(R.id.activity_register_phone), RegisterPhone.this, getString(R.string.oops), getString(R.string.err_send_sms));
                    }
                });
                try {
                    return "";
                } catch (Exception r) {
                }

            }
            return "";
        }

    }


    /**
     * Bundles everything one SendSMSMessage run needs, since AsyncTask.execute takes a single
     * parameter type.
     */
    private static class MyTaskParams {
        AmazonSNSClient snsClient;
        String message;
        String phoneNumber;
        Map<String, MessageAttributeValue> smsAttributes;
        String code;

        MyTaskParams(AmazonSNSClient snsClient, String message, String phoneNumber, Map<String, MessageAttributeValue> smsAttributes, String code) {

            this.snsClient = snsClient;
            this.message = message;
            this.phoneNumber = phoneNumber;
            this.smsAttributes = smsAttributes;
            this.code = code;
        }
    }

    /**
     * While the code window is open, Back only shows a wait message; after the timer finishes it
     * leaves normally.
     */
    @Override
    public void onBackPressed() {

        if (validPeriod) {
            Toast.makeText(RegisterPhone.this, getString(R.string.err_sms_wait), Toast.LENGTH_LONG).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Checks length first, then whether the window is still open, and only then the code itself;
     * e.g. a correct four-digit code typed after the 180 seconds ran out is rejected as expired.
     */
    @OnClick(R.id.buttonDoneCode)
    public void onViewClicked() {
        if (registerPhonePasscode.getText().toString().length() != 4) {
            Toast.makeText(RegisterPhone.this, getString(R.string.err_sms_wrong_length), Toast.LENGTH_LONG).show();
        } else if (validPeriod) {
            validateSMSCode(registerPhonePasscode.getText().toString().toString());
        } else {
            Toast.makeText(RegisterPhone.this, getString(R.string.err_sms_expired), Toast.LENGTH_LONG).show();
        }
    }


}
