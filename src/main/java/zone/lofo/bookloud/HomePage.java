/*
 * Runs the app's main tabbed screen. onCreate logs the signing-certificate digests, starts loading
 * a banner ad, fetches a minimum app version in the background and builds a five-tab bar over a
 * pager. Each tab change picks which fragment may add to the options menu. Every onResume walks a
 * chain of checks: the user agreement must be accepted first, then a non-anonymous user needs a
 * stored location, and only then is a one-time spotlight tour offered. Ad visibility follows the
 * current user's "group" field and is checked again when certain child screens return RESULT_OK.
 */
package zone.lofo.bookloud;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;
import com.takusemba.spotlight.SimpleTarget;
import com.takusemba.spotlight.Spotlight;

import devlight.io.library.ntb.NavigationTabBar;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

import zone.lofo.bookloud.Adapter.MyFragmentPagerAdapter;
import zone.lofo.bookloud.model.UnswipableViewPager;
import zone.lofo.bookloud.myutils.MyUtility;

public class HomePage extends AppCompatActivity {
    @BindView(R.id.ntb_horizontal)
    NavigationTabBar tabbar;
    @BindView(R.id.adView)
    AdView adView;


    private MyFragmentPagerAdapter mAdapter;
    /**
     * Set by the first back press and cleared by a handler 2000 ms later, so only a second press
     * inside that window leaves the screen.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Stops every onResume from reopening the agreement screen while the user has still not
     * agreed; only a new activity instance starts it at false again.
     */
    boolean agreementShown = false;
    /**
     * Same guard for the location screen, so it opens at most once per activity instance.
     */
    boolean locationShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
               super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_horizontal_ntb);


        ButterKnife.bind(this);
        // Log the key hash of the app's signing certificates

        try {
            // Looks up this package's own signatures, hashes each with SHA-1 and logs the result
            // as Base64; if the lookup or the digest fails, only the logging is skipped.
            PackageInfo info = getPackageManager().getPackageInfo(
                    "zone.lofo.bookloud",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.i("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }

        // Initialize Mobile Ads SDK
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // Load an ad into the AdMob banner view.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // The banner always starts loading here; whether it is shown is decided separately on each
        // resume by checkIfShouldDisplayAd.
        adView.loadAd(adRequest);


        String urlAds = "http://app-updates.example/store/bookAppVersion-android.php";
        try {
            // The version check runs off the main thread; a malformed URL only prints a trace, so
            // startup goes on without the check.
            new GetVersionTask(this).execute(new URL(urlAds));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Needs the fields bound by ButterKnife above, since it configures the bound tab bar.
        initUI();


        // When the launching intent carries "Exit me" set to true, the screen finishes right after
        // setup instead of staying open.
        if (getIntent().getBooleanExtra("Exit me", false)) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        Log.i("jlai", "HomePage onResume");

        super.onResume();
        // The agreement check runs before the ad check; both read ParseUser.getCurrentUser() and
        // expect it to be non-null.
        checkIfUserHasAuthorizedAgreement();
        checkIfShouldDisplayAd();
    }

    /**
     * Hides the banner only when "group" exists and equals "paid-vip" in any letter case; a
     * missing key or any other value shows it.
     */
    void checkIfShouldDisplayAd() {

        if (ParseUser.getCurrentUser().containsKey("group") && ParseUser.getCurrentUser().getString("group").equalsIgnoreCase("paid-vip")) {
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First link of the resume chain: an agreed user goes on to the location check, otherwise the
     * agreement screen opens once, and when the user comes back the next onResume runs this check
     * again.
     */
    void checkIfUserHasAuthorizedAgreement() {
        if (ParseUser.getCurrentUser().containsKey("isAgreement") && ParseUser.getCurrentUser().getBoolean("isAgreement") == true) {   // User has agreed to user agreement
            checkIfUserHasSetGeoLocation();
        } else {
            if (agreementShown == false) {
                agreementShown = true;
                Intent ai = new Intent(this, AgreementActivity.class);
                startActivity(ai);
            }
        }
    }

    /**
     * Anonymous users stop here, so they never see the location screen or the tour; a non-null
     * stored geo point lets a registered user go on to the tour.
     */
    void checkIfUserHasSetGeoLocation() {

        ParseUser currentUser = ParseUser.getCurrentUser();

        if (!ParseAnonymousUtils.isLinked(currentUser)) {  // Current User is not anonymous

            if (currentUser.containsKey("location") && (currentUser.getParseGeoPoint("location") != null)) {
                checkIfUserNeedsAnnotation();
            } else {
                if (locationShown == false) { // Location set page has not been shown
                    locationShown = true;
                    Intent sml = new Intent(this, SelectMyLocation.class);
                    startActivity(sml);
                }
            }
        }
    }

    /**
     * The tour runs only while the "introShown" preference is false, so it appears at most once
     * for the app's stored preferences.
     */
    private void checkIfUserNeedsAnnotation() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPref.getBoolean("introShown", false) == false) {

            // Get the dimensions of the screen
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            float height = displayMetrics.heightPixels;
            float width = displayMetrics.widthPixels;
            // widthPixels / 10 is integer division done before the float conversion, e.g. a width
            // of 1085 gives a radius of 108.
            float radius = displayMetrics.widthPixels / 10;

            // The three x positions are 10 %, 30 % and 50 % of the width, the centres of the first
            // three of five equal slices, all placed 95 % of the way down; on a 1080 by 1920
            // screen that gives (108, 1824), (324, 1824) and (540, 1824).
            SimpleTarget target1 = new SimpleTarget.Builder(this)
                    .setPoint(width / 10, height - height / 20)
                    .setRadius(radius)
                    .setTitle(getString(R.string.annotationBrowse))
                    .setDescription(getString(R.string.annoBrowseDetails))
                    .build();


            SimpleTarget target2 = new SimpleTarget.Builder(this)
                    .setPoint(width / 20 + width / 4, height - height / 20)
                    .setRadius(radius)
                    .setTitle(getString(R.string.annotationMine))
                    .setDescription(getString(R.string.annoMineDetails))
                    .build();


            SimpleTarget target3 = new SimpleTarget.Builder(this)
                    .setPoint(width / 2, height - height / 20)
                    .setRadius(radius)
                    .setTitle(getString(R.string.annotationPost))
                    .setDescription(getString(R.string.annoPostDetails))
                    .build();

            Spotlight.with(this)
                    .setOverlayColor(ContextCompat.getColor(this, R.color.transparentBG))
                    .setDuration(800L)
                    .setAnimation(new DecelerateInterpolator(2f))
                    .setTargets(target1, target2, target3)
                    .setClosedOnTouchedOutside(true)
                    .start();

            // mark that introduction has been shown
            SharedPreferences.Editor editor = sharedPref.edit();
            // The flag is written as soon as the tour starts, so leaving in the middle of the tour
            // does not replay it; apply() writes it to disk asynchronously.
            editor.putBoolean("introShown", true);
            editor.apply();
        }
    }


    /**
     * Lets only the fragment at position add to the options menu, then rebuilds the menu; it is
     * called once at setup with the pager's current item.
     */
    private void invalidateFragmentMenus(int position) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            mAdapter.getItem(i).setHasOptionsMenu(i == position);
        }

        invalidateOptionsMenu();
    }

    private void initUI() {
        final UnswipableViewPager viewPager = (UnswipableViewPager) findViewById(R.id.vp_horizontal_ntb);
        // With five pages, a limit of 4 on each side keeps every tab's fragment alive while the
        // user switches tabs.
        viewPager.setOffscreenPageLimit(4);
        // The same titles_tab array feeds both the adapter and the tab models, so it must hold at
        // least five entries for titles[0] to titles[4].
        mAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), getResources().getStringArray(R.array.titles_tab));
        viewPager.setAdapter(mAdapter);
        invalidateFragmentMenus(viewPager.getCurrentItem());
        final String[] colors = getResources().getStringArray(R.array.default_preview);

        final ArrayList<NavigationTabBar.Model> models = new ArrayList<>();
        final String[] titles = getResources().getStringArray(R.array.titles_tab);

        // Each tab model has the same icon for its normal and selected state, a shared background
        // colour and an empty badge title; the badge is hidden until the staggered reveal below.
        final NavigationTabBar.Model modelList = new NavigationTabBar.Model.Builder(
                ContextCompat.getDrawable(this, R.drawable.search),
                Color.parseColor("#f9bb72")
        ).selectedIcon(getResources().getDrawable(R.drawable.search))
                .title(titles[0])
                .badgeTitle("")
                .build();

        modelList.hideBadge();

        final NavigationTabBar.Model modelBrowse = new NavigationTabBar.Model.Builder(
                ContextCompat.getDrawable(this, R.drawable.list),
                Color.parseColor("#f9bb72")
        ).selectedIcon(ContextCompat.getDrawable(this, R.drawable.list))
                .title(titles[1])
                .badgeTitle("")
                .build();

        modelBrowse.hideBadge();

        final NavigationTabBar.Model modelPlus = new NavigationTabBar.Model.Builder(
                ContextCompat.getDrawable(this, R.drawable.plus),
                Color.parseColor("#f9bb72")
        ).selectedIcon(ContextCompat.getDrawable(this, R.drawable.plus))
                .title(titles[2])
                .badgeTitle("")
                .build();

        modelPlus.hideBadge();

        final NavigationTabBar.Model modelChat = new NavigationTabBar.Model.Builder(
                ContextCompat.getDrawable(this, R.drawable.chat),
                Color.parseColor("#f9bb72")
        ).selectedIcon(ContextCompat.getDrawable(this, R.drawable.chat))
                .title(titles[3])
                .badgeTitle("")
                .build();


        final NavigationTabBar.Model modelMe = new NavigationTabBar.Model.Builder(
                ContextCompat.getDrawable(this, R.drawable.user),
                Color.parseColor("#f9bb72")
        ).selectedIcon(ContextCompat.getDrawable(this, R.drawable.user))
                .title(titles[4])
                .badgeTitle("")
                .build();

        modelMe.hideBadge();

        models.add(modelList);
        models.add(modelBrowse);
        models.add(modelPlus);
        models.add(modelChat);
        models.add(modelMe);
        // The order in which the models were added sets each tab's index, and that index must
        // match the adapter's page positions.
        tabbar.setModels(models);

        // Links the tab bar to the pager, with tab 0 selected at the start.
        tabbar.setViewPager(viewPager, 0);

        tabbar.setIsBadged(false);

        tabbar.setOnTabBarSelectedIndexListener(new NavigationTabBar.OnTabBarSelectedIndexListener() {
            // Same logic as the activity's own invalidateFragmentMenus, run when a tab tap begins,
            // so the tapped page's fragment alone owns the menu.
            private void invalidateFragmentMenus(int position) {
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    mAdapter.getItem(i).setHasOptionsMenu(i == position);
                }

                invalidateOptionsMenu();
            }

            @Override
            public void onStartTabSelected(NavigationTabBar.Model model, int index) {
                invalidateFragmentMenus(index);
            }

            @Override
            public void onEndTabSelected(NavigationTabBar.Model model, int index) {
            }
        });

        // Registered on the tab bar rather than on the pager, because the tab bar takes the
        // pager's listener slot after setViewPager.
        tabbar.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {

                // If user is anonymous and hits a tab other than the first, ask login
                if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()) && position > 0) {
                    viewPager.setCurrentItem(0);
                    Intent i = new Intent(HomePage.this, LoginAnonymous.class);
                    startActivity(i);
                } else {
                    // Opening a tab clears its badge.
                    tabbar.getModels().get(position).hideBadge();
                    if (position == 1) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(HomePage.this);
                        // Tab 1 makes the adapter refresh only if one of these four preference
                        // flags is true; the flags are only read here.
                        if ((sharedPref.getBoolean("myBookListModified", false) == true) ||
                                (sharedPref.getBoolean("myBookLikeModified", false) == true) ||
                                (sharedPref.getBoolean("myBookWantModified", false) == true) ||
                                (sharedPref.getBoolean("myFriendListModified", false) == true)
                                ) {
                            viewPager.getAdapter().notifyDataSetChanged();
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // 500 ms after setup, the badges appear one by one, 100 ms apart, so tab 0 shows at 500 ms
        // and tab 4 at 900 ms; each model is held in a final local because its runnable runs
        // later.
        tabbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < tabbar.getModels().size(); i++) {
                    final NavigationTabBar.Model model = tabbar.getModels().get(i);
                    tabbar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            model.showBadge();
                        }
                    }, i * 100);

                }
            }
        }, 500);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i("cococo", "HomePage onActivityResult");

        // A request started from a fragment carries the fragment's index in the upper 16 bits, so
        // masking gets back the code that was passed; for example 0x0001054D & 0xffff gives 1357.
        int unmaskedRequestCode = requestCode & 0x0000ffff;
        if (unmaskedRequestCode == 1357 || unmaskedRequestCode == 10) {
            if (resultCode == RESULT_OK) {
                checkIfShouldDisplayAd();
            }
        }


        // Called last so that results for fragment requests still reach their fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {


        // Example: a press at t=0 shows the toast, and a second press at t=1500 ms exits; a press
        // at t=2500 ms counts as a new first press.
        if (doubleBackToExitPressedOnce) {

            super.onBackPressed();
        } else {
            this.doubleBackToExitPressedOnce = true;

            Toast.makeText(this, getString(R.string.pressAgainToExit), Toast.LENGTH_SHORT).show();

            // The Handler is bound to the main thread's looper, so the reset happens on the same
            // thread that reads the flag.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch anywhere hides the soft keyboard while some view has focus; the event is still
        // passed on normally and is not consumed.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Public form of the same keyboard hiding, for callers outside touch handling.
     */
    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

    }

    /**
     * Downloads a plain-text minimum version and, if the installed version is lower, shows a
     * dialog that leads to the app's store page; mContext is the activity, used for the dialog and
     * the package name.
     */
    private class GetVersionTask extends AsyncTask<URL, Void, String> {
        private Context mContext;

        public GetVersionTask(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(URL... urls) {
            InputStream in = null;
            // If the download fails, "1.0" is compared instead, so a prompt appears only if the
            // installed version is below that.
            String minAppVersion = "1.0";
            try {
                in = urls[0].openStream();
                minAppVersion = IOUtils.toString(in);
            } catch (Exception e) {
                Log.i("jlai", "exception getAppVersion " + e.getMessage());
                e.printStackTrace();
            } finally {
                // closeQuietly also accepts a null stream, which is the case when openStream
                // threw.
                IOUtils.closeQuietly(in);
            }


            return (minAppVersion);
        }

        @Override
        protected void onPostExecute(final String minAppVersion) {

            Boolean needToUpdate = false;
            PackageInfo pInfo = null;


            try {
                pInfo = getPackageManager().getPackageInfo
                        (getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String appVersion = pInfo.versionName;
            Log.i("jlai", "Current Version: " + appVersion + " -- Minimum Version: " + minAppVersion);

            // A positive result is taken to mean the downloaded minimum is higher than the
            // installed versionName.
            int compare = MyUtility.versionCompare(minAppVersion, appVersion);

            if (compare > 0) {
                needToUpdate = true;
            }

            // A screen that has finished meanwhile has no window to show the dialog in.
            if (needToUpdate && !isFinishing()) {
                new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.msg_version_title))
                        .setContentText(getString(R.string.msg_version_body))
                        .setConfirmText(getString(R.string.update))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                final String appPackageName = mContext.getPackageName(); // getPackageName() from Context or Activity object

                                try {
                                    // Tries the store app's details URI first; if no activity
                                    // handles it, the same page opens as a web URL instead.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }

                            }
                        })
                        .show();
            }
        }

    }
}
