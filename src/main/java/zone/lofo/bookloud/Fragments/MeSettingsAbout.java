/*
 * Fills the about screen's two text views: the app name from string resources, and the version
 * name that the package manager reports for this app's own package.
 */
package zone.lofo.bookloud.Fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import zone.lofo.bookloud.R;

/**
 * About screen opened from the settings: shows the app's name and the installed version.
 */
public class MeSettingsAbout extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_settings_about);

        TextView aboutAppName = (TextView) findViewById(R.id.aboutAppName);
        TextView aboutVersion = (TextView) findViewById(R.id.aboutVersion);

        aboutAppName.setText(getString(R.string.app_name));

        String versionName = "";
        try {
            // NameNotFoundException is a checked exception, so it must be caught; if it is thrown,
            // versionName stays empty.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // versionName can be null when the manifest sets none; the null check keeps the screen
        // from showing "Version null".
        aboutVersion.setText("Version " + (versionName == null ? "" : versionName));
    }
}
