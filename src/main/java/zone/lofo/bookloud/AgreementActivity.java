/*
 * Shows the agreement page in a web view, with a spinner until it loads, and keeps the user on
 * this screen until they agree. Tapping agree sets the current Parse user's isAgreement flag and
 * saves it in the background. The save callback hides the spinner, sets an OK result only on
 * success, and closes the screen either way. The other two buttons open the terms and privacy
 * pages in a separate web view screen, passing the url and title as extras.
 */
package zone.lofo.bookloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import zone.lofo.bookloud.Fragments.MeSettingsWebview;
import zone.lofo.bookloud.myutils.MyUtility;

public class AgreementActivity extends AppCompatActivity {
    @BindView(R.id.agreementWebview)
    WebView agreementWebview;

    /**
     * Spinner shared by the page load and the agreement save; it is created in onCreate before any
     * click can reach onClick.
     */
    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        ButterKnife.bind(this);

        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        agreementWebview.setWebViewClient(new WebViewClient());
        agreementWebview.loadUrl(getString(R.string.url_agreement));
        hud.show();

        // Replaces the plain client set before loading, so a finished page hides the spinner shown
        // above; a page that never finishes leaves it showing.
        agreementWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hud.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        //Block pressing back button.
    }

    @OnClick({R.id.agreeButton, R.id.privatePolicyButton, R.id.termsConditionButton})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.agreeButton:
                // The flag is put on the local user before saving; nothing here clears it again if
                // the save fails, yet the screen still closes.
                ParseUser.getCurrentUser().put("isAgreement", true);
                hud.show();
                ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        hud.dismiss();
                        if (e != null) {
                            MyUtility.showError(AgreementActivity.this, getString(R.string.oops), getString(R.string.err_submit_post));
                        } else {
                            // -1 is the value of RESULT_OK; on failure no result is set, so the
                            // caller gets the default cancelled result.
                            setResult(-1);
                        }
                        finish();
                    }
                });
                break;
            case R.id.termsConditionButton:
                Intent trm = new Intent(getApplicationContext(), MeSettingsWebview.class);
                trm.putExtra("url", getString(R.string.url_terms));
                trm.putExtra("title", getString(R.string.termsOfService));
                startActivity(trm);
                break;

            case R.id.privatePolicyButton:
                Intent ply = new Intent(getApplicationContext(), MeSettingsWebview.class);
                ply.putExtra("url", getString(R.string.url_policy));
                ply.putExtra("title", getString(R.string.privatePolicy));
                startActivity(ply);
                break;
        }
    }
}
