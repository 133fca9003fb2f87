/*
 * Shows a payment web page in a WebView for the signed-in user and closes with RESULT_OK as soon
 * as the page navigates to a URL ending in "Status=SUCCESS". The URL carries the user's object id,
 * the user's percent-encoded email when one is set, the rounded amount and the transaction id
 * taken from the intent extras. Without a non-empty "transactionID" extra and a positive "amount"
 * extra, no page is loaded and the WebView stays empty.
 */
package zone.lofo.bookloud;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.ParseUser;

public class PaymentActivity extends AppCompatActivity {

    @BindView(R.id.paymentWebview)
    WebView paymentWebview;

    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        ButterKnife.bind(this);
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        // The user's object id is always in the query; the other parameters are added only when
        // the check below passes.
        String urlStr = "http://payments.example/store/index.php?userID=" + ParseUser.getCurrentUser().getObjectId();

        // go to pay page only if transaction ID and amount are set
        if (getIntent().getExtras().containsKey("transactionID") && getIntent().getExtras().containsKey("amount")
                && !getIntent().getExtras().getString("transactionID").isEmpty() && getIntent().getDoubleExtra("amount", 0) > 0) {

            // Math.round rounds half up, so an amount of 12.5 is sent as 13 and 12.49 as 12.
            int amtInt = (int) Math.round(getIntent().getDoubleExtra("amount", 0));
            if (ParseUser.getCurrentUser().containsKey("email") && !ParseUser.getCurrentUser().getString("email").isEmpty()) {
                // Uri.encode percent-escapes characters such as '@' and '+' so the email survives
                // as one query value.
                urlStr += "&email="+Uri.encode(ParseUser.getCurrentUser().getString("email"));
            }
            urlStr += "&amount=" + amtInt + "&transactionID=" + getIntent().getExtras().getString("transactionID");
            Log.i("jlai", "loading URL " + urlStr);
            // Only logs when loading reaches 100 percent; it does not affect the result.
            paymentWebview.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int newProgress) {
                    if (newProgress == 100) {
                        Log.i("payment", "onProgressChanged -------100 ");
                    }
                }
            });
            // Success is detected by URL suffix when a navigation starts, e.g. a redirect ending
            // in "?Status=SUCCESS" ends the activity; any other URL keeps the page open. Leaving
            // any other way gives the caller the default RESULT_CANCELED.
            paymentWebview.setWebViewClient(new WebViewClient() {
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.i("payment", "onPageStarted = " + url);
                    if (url.endsWith("Status=SUCCESS")) {
                        Log.i("payment", "onPageStarted ------- Status = SUCCESS ---- now finish activity() ");
                        setResult(RESULT_OK);
                        finish();
                    }

                }
            });
            // Enabled before loadUrl so scripts on the first page run.
            paymentWebview.getSettings().setJavaScriptEnabled(true);
            paymentWebview.loadUrl(urlStr);
        }
    }
}
