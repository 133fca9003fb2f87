package zone.lofo.bookloud.Fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import zone.lofo.bookloud.R;

/**
 * Shows one web page (extra "url") under the title given in extra "title", e.g. the terms of
 * service or the privacy policy.
 */
public class MeSettingsWebview extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_settings_webview);

        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }

        WebView webView = (WebView) findViewById(R.id.settingsWebview);
        // links open in this screen rather than in a browser
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
