/*
 * Shows the settings screen for the signed-in Parse user. onCreate binds the views, builds a
 * spinning progress modal, and loads the user's stored phone and email settings into two switches;
 * each later change to a switch is written back to the user. One click handler routes every
 * settings label: logout, password change through the phone or email registration screen (chosen
 * by the login type), four web pages, a bug-report email, and the referral and membership screens.
 * Referral and membership are started for a result, and a successful result closes this screen
 * with RESULT_OK too.
 */
package zone.lofo.bookloud.Fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.GetCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import zone.lofo.bookloud.MainActivity;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.ReferralCodeActivity;
import zone.lofo.bookloud.RegisterEmail;
import zone.lofo.bookloud.RegisterPhone;
import zone.lofo.bookloud.ReportBugsActivity;
import zone.lofo.bookloud.VirtualShopActivity2;

public class MeSettingsActivity extends AppCompatActivity {

    //modal box
    private KProgressHUD hud;

    @BindView(R.id.logoutButton)
    Button logoutButton;

    @BindView(R.id.switchEmail)
    Switch switchEmail;

    @BindView(R.id.switchPhone)
    Switch switchPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_settings);
        // Binding has to follow setContentView so the ids exist, and the hud must be created
        // before prepareSwitches shows it.
        ButterKnife.bind(this);
        this.hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        prepareSwitches();
    }

    /**
     * pre-set the status of switches, save user's preference in Parse
     */
    private void prepareSwitches() {
        hud.show();
        // The fetch reloads the user from the server so the switches show saved values; getBoolean
        // gives false for a missing key.
        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser object, ParseException e) {
                hud.dismiss();
                // On an error or a null user the switches keep their layout defaults.
                if (e == null) {
                    if (object != null) {
                        switchPhone.setChecked(object.getBoolean("phoneSetting"));
                        switchEmail.setChecked(object.getBoolean("emailSetting"));
                    }
                }
            }
        });

        // These listeners are attached before the fetch callback runs, so applying a fetched value
        // that differs from a switch's current state fires its listener and saves that same value
        // again.
        switchPhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle writes only its own key, then saves the whole current user in the
                // background.
                ParseUser.getCurrentUser().put("phoneSetting", isChecked);
                ParseUser.getCurrentUser().saveInBackground();
            }
        });

        switchEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParseUser.getCurrentUser().put("emailSetting", isChecked);
                ParseUser.getCurrentUser().saveInBackground();
            }
        });
    }

    /**
     * Main click listener
     */
    @OnClick({R.id.logoutButton, R.id.labelPassword, R.id.labelReferralCode,
            R.id.labelTerms, R.id.labelPolicy, R.id.labelQA, R.id.labelManner, R.id.labelReportBugs,
            R.id.labelMembership, R.id.labelAbout})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.logoutButton:
                //show modal box
                hud.show();
                //logout user
                ParseUser.getCurrentUser();
                // The callback dismisses the modal and navigates to MainActivity whether or not e
                // is set.
                ParseUser.logOutInBackground(new LogOutCallback() {
                    @Override
                    public void done(ParseException e) {
                        //dismiss modal box
                        hud.dismiss();

                        /**Navigate back to Main screen*/
                        Log.i("appdev", "successfully logged out...navigate to MainActivity screen");
                        Intent toMain = new Intent(getApplicationContext(), MainActivity.class);
                        // Marks the Intent with loggedOut=true; finish then removes this screen
                        // from the back stack.
                        toMain.putExtra("loggedOut", true);
                        startActivity(toMain);
                        finish();//exit MeSettingsActivity
                    }
                });
                break;
            case R.id.labelPassword:
                // The null check comes before equals. A "phone" login goes to RegisterPhone, and
                // any other value, including no loginType at all, goes to RegisterEmail; both
                // screens get updatePasswordOnly and the username.
                if (ParseUser.getCurrentUser().getString("loginType") != null &&
                        ParseUser.getCurrentUser().getString("loginType").equals("phone")) {
                    Intent pwp = new Intent(getApplicationContext(), RegisterPhone.class);
                    pwp.putExtra("updatePasswordOnly", true);
                    pwp.putExtra("username", ParseUser.getCurrentUser().getUsername());
                    startActivity(pwp);
                }
                else {
                    Intent pwe = new Intent(getApplicationContext(), RegisterEmail.class);
                    pwe.putExtra("updatePasswordOnly", true);
                    pwe.putExtra("username", ParseUser.getCurrentUser().getUsername());
                    // isEmail is true only when loginType is present and equals "email" in any
                    // case. For example, "EMAIL" gives true, while a missing key gives false.
                    pwe.putExtra("isEmail",
                            ParseUser.getCurrentUser().containsKey("loginType")
                                    && ParseUser.getCurrentUser().getString("loginType").equalsIgnoreCase("email")
                    );
                    startActivity(pwe);
                }
                break;
            case R.id.labelReferralCode:
                Intent rca = new Intent(getApplicationContext(), ReferralCodeActivity.class);
                // Membership uses the same request code, so onActivityResult handles both screens
                // alike.
                startActivityForResult(rca, 1357);
                break;
            case R.id.labelTerms:
                // The four web labels each open MeSettingsWebview with a url and a title taken
                // from string resources.
                Intent trm = new Intent(getApplicationContext(), MeSettingsWebview.class);
                trm.putExtra("url", getString(R.string.url_terms));
                trm.putExtra("title", getString(R.string.termsOfService));
                startActivity(trm);
                break;
            case R.id.labelPolicy:
                Intent ply = new Intent(getApplicationContext(), MeSettingsWebview.class);
                ply.putExtra("url", getString(R.string.url_policy));
                ply.putExtra("title", getString(R.string.privatePolicy));
                startActivity(ply);
                break;
            case R.id.labelQA:
                Intent qa = new Intent(getApplicationContext(), MeSettingsWebview.class);
                qa.putExtra("url", getString(R.string.url_qa));
                qa.putExtra("title", getString(R.string.QA));
                startActivity(qa);
                break;
            case R.id.labelManner:
                Intent rules = new Intent(getApplicationContext(), MeSettingsWebview.class);
                rules.putExtra("url", getString(R.string.url_rules));
                rules.putExtra("title", getString(R.string.manner));
                startActivity(rules);
                break;
            case R.id.labelReportBugs:
                //code to send a mail
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                // The message/rfc822 type lets the chooser offer mail apps for this ACTION_SEND.
                i.setType("message/rfc822");
                i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.mailRecipient)});
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.mailSubject));
                String versionName = "2.0.8";
                String text = getString(R.string.mailBody);
                // Lines are appended to the body in order. For example, on Android 9 with userID
                // 42, the lines "Android: 9", "UserID: 42" and "Device: Android" follow the
                // version line.
                if (!versionName.isEmpty()) text += "\nVersion: " + versionName;
                String androidVersion = Build.VERSION.RELEASE;
                if (!androidVersion.isEmpty()) text += "\nAndroid: " + androidVersion;
                // The numeric userID is used only when it is present and greater than zero.
                // Otherwise, for example when userID is 0, the Parse objectId is reported instead.
                if (ParseUser.getCurrentUser().containsKey("userID") && ParseUser.getCurrentUser().getInt("userID") > 0) {
                    text += "\nUserID: " + ParseUser.getCurrentUser().getInt("userID");//user id
                } else {
                    text += "\nUserID: " + ParseUser.getCurrentUser().getObjectId();//user id
                }
                text += "\nDevice: Android";
                i.putExtra(android.content.Intent.EXTRA_TEXT, text);
                // If no app can handle the send, ActivityNotFoundException is caught and the
                // in-app ReportBugsActivity opens instead.
                try {
                    startActivity(Intent.createChooser(i, getString(R.string.mailSending)));
                } catch (ActivityNotFoundException ex) {
                    //code to start report bug activity
                    Intent rba = new Intent(getApplicationContext(), ReportBugsActivity.class);
                    startActivity(rba);
                }
                break;
            case R.id.labelMembership:
                Intent mia = new Intent(getApplicationContext(), VirtualShopActivity2.class);
                startActivityForResult(mia, 1357);
                break;
            case R.id.labelAbout:
                Intent abt = new Intent(getApplicationContext(), MeSettingsAbout.class);
                startActivity(abt);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, and results other than RESULT_OK, leave this screen open.
        if (requestCode == 1357) {
            if (resultCode == RESULT_OK) {
                // Passes the success on to whichever screen opened settings before closing.
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
