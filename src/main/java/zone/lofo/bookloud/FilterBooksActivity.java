/*
 * Lets the user narrow a search either to book auctions or to members, then runs that search on
 * Parse and opens a results screen only when at least one match exists. onCreate reads optional
 * category and location extras, which hide the book/member selector and build the toolbar title.
 * The selector switches the filterType field and which input panel is visible. onViewClicked reads
 * that field and the inputs, builds an "auction" query or a user query, and runs it in the
 * background behind a progress HUD. When results come back, only the criteria are forwarded as
 * extras, never the fetched objects.
 */
package zone.lofo.bookloud;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.List;
import java.util.regex.Pattern;

public class FilterBooksActivity extends AppCompatActivity {

    @BindView(R.id.isbn)
    EditText isbn;
    @BindView(R.id.author)
    EditText author;
    @BindView(R.id.keywords)
    EditText keywords;
    @BindView(R.id.segmentedStatus)
    SegmentedGroup segmentedStatus;
    @BindView(R.id.segmentedLocation)
    SegmentedGroup segmentedLocation;
    @BindView(R.id.segmentedFilterType)
    SegmentedGroup segmentedFilterType;
    @BindView(R.id.filterBookLayout)
    LinearLayout filterBookLayout;
    @BindView(R.id.bookloudID)
    EditText bookloudID;
    @BindView(R.id.displayName)
    EditText displayName;
    @BindView(R.id.filterUserLayout)
    LinearLayout filterUserLayout;
    @BindView(R.id.toolbarFilter)
    Toolbar toolbarFilter;


    /**
     * Holds "book" or "user". The selector listener writes it and onViewClicked reads it,
     * comparing case-insensitively. It stays "book" whenever the selector is hidden, so launches
     * with a category or location always run the auction query.
     */
    private String filterType = "book";
    /**
     * Empty means no category condition. It is set only from a non-empty "categories" extra.
     */
    private String categories = "";
    /**
     * Null means no nearby restriction. It is set only when both "lat" and "lon" extras are
     * present.
     */
    private ParseGeoPoint currentLocation = null;
    /**
     * Created once in onCreate. It is shown right before each background query and dismissed first
     * thing in that query's callback.
     */
    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_books);

        // Must follow setContentView, because the bound views are looked up in the content view
        // just set, and must come before any field below is used.
        ButterKnife.bind(this);

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        String title = "";
        Bundle extras = getIntent().getExtras();
        // Only a non-empty category string counts. For example, "categories" given but
        // "categoryTitle" absent yields the title from R.string.others.
        if (extras != null && extras.containsKey("categories") && !extras.getString("categories").isEmpty()) {
            segmentedFilterType.setVisibility(View.GONE);
            categories = extras.getString("categories");
            if (extras.containsKey("categoryTitle")) {
                title = extras.getString("categoryTitle");
            } else {
                title = getString(R.string.others);
            }
        }
        // Both coordinates are required. For example, category title "Science" with lat 10.12345,
        // lon 106.6 and no locationTitle gives the title "Science, [10.1235, 106.6000]".
        if (extras != null && extras.containsKey("lat") && extras.containsKey("lon")) {
            segmentedFilterType.setVisibility(View.GONE);
            String locTitle;
            currentLocation = new ParseGeoPoint(extras.getDouble("lat"), extras.getDouble("lon"));
            if (extras.containsKey("locationTitle")) {
                locTitle = extras.getString("locationTitle");
            } else {
                locTitle = "[" + String.format("%.4f", currentLocation.getLatitude()) + ", " + String.format("%.4f", currentLocation.getLongitude()) + "]";
            }
            if (title.isEmpty()) {
                title = locTitle;
            } else {
                title += ", " + locTitle;
            }
        }

        // The margin argument is in pixels.
        toolbarFilter.setTitleMarginStart(30);
        toolbarFilter.setTitleTextColor(Color.WHITE);
        toolbarFilter.setTitle(title);

        // Shows the book panel at start so the visible panel matches the field's default of
        // "book".
        setVisibilityByFilterType("book");
        segmentedFilterType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int id) {
                // An id other than these two leaves filterType and the panels unchanged.
                switch (id) {
                    case R.id.filterBook:
                        filterType = "book";
                        Toast.makeText(FilterBooksActivity.this, R.string.instruction_filter_book, Toast.LENGTH_LONG).show();
                        setVisibilityByFilterType(filterType);
                        break;
                    case R.id.filterUser:
                        Toast.makeText(FilterBooksActivity.this, R.string.instruction_filter_user, Toast.LENGTH_LONG).show();
                        filterType = "user";
                        setVisibilityByFilterType(filterType);
                        break;
                }

            }
        });
    }

    /**
     * The parameter shadows the field. Any value other than "book", in any letter case, shows the
     * member panel.
     */
    private void setVisibilityByFilterType(String filterType) {
        if (filterType.equalsIgnoreCase("book")) {
            filterBookLayout.setVisibility(View.VISIBLE);
            filterUserLayout.setVisibility(View.GONE);
        } else {
            filterBookLayout.setVisibility(View.GONE);
            filterUserLayout.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.buttonApply)
    public void onViewClicked() {
        // Hides the keyboard before reading the inputs.
        dismissKeyboard();
        if (filterType.equalsIgnoreCase("book")) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("auction");
            query.whereNotEqualTo("deleted", true);
            query.whereNotEqualTo("isPrivate", true);

            // Removes every whitespace run, not just the ends: "978 0 13 468599 1" becomes
            // "9780134685991". Writing it back into the field makes the ISBN later put in the
            // extras equal the one queried.
            isbn.setText(isbn.getText().toString().replaceAll("\\s+", ""));

            // Records whether the user typed or picked any criterion. A category or location from
            // the extras does not set it.
            boolean filterInputed = false;
            // Trimmed values are written back for the same reason as the ISBN: the forwarded
            // extras must match the query.
            author.setText(author.getText().toString().trim());
            keywords.setText(keywords.getText().toString().trim());

            if (!isbn.getText().toString().isEmpty()) {
                // whereContains takes the text literally and matches it anywhere within the ISBN,
                // not as an exact value.
                query.whereContains("ISBN", isbn.getText().toString());
                filterInputed = true;
            }
            if (!author.getText().toString().isEmpty()) {
                // Pattern.quote makes the text match literally, so "C++" is not read as a regex.
                // The match is a case-insensitive substring of the author.
                query.whereMatches("author", Pattern.quote(author.getText().toString()), "i"); // last param: case-insensitive matching
                filterInputed = true;
            }
            if (!keywords.getText().toString().isEmpty()) {
                query.whereMatches("title", Pattern.quote(keywords.getText().toString()), "i"); // last param: case-insensitive matching
                filterInputed = true;
            }
            // Child index 0 means any status. Index n above 0 filters on statusBook n - 1; for
            // example, the third button (index 2) filters statusBook 1. If nothing is checked, no
            // child is found, the index is not above 0, and no condition is added.
            if (segmentedStatus.indexOfChild(segmentedStatus.findViewById(segmentedStatus.getCheckedRadioButtonId())) > 0) {
                query.whereEqualTo("statusBook", segmentedStatus.indexOfChild(segmentedStatus.findViewById(segmentedStatus.getCheckedRadioButtonId())) - 1);
                filterInputed = true;
            }
            // Index 1 keeps auctions whose "manager" user has userType "store". Index 2 keeps
            // those whose manager has any other userType. Index 0 adds nothing.
            if (segmentedLocation.indexOfChild(segmentedLocation.findViewById(segmentedLocation.getCheckedRadioButtonId())) > 0) {
                filterInputed = true;
                int index = segmentedLocation.indexOfChild(segmentedLocation.findViewById(segmentedLocation.getCheckedRadioButtonId()));
                if (index == 1) {
                    ParseQuery<ParseUser> managerQuery = ParseUser.getQuery();
                    managerQuery.whereEqualTo("userType", "store");
                    query.whereMatchesQuery("manager", managerQuery);
                } else if (index == 2) {
                    ParseQuery<ParseUser> managerQuery = ParseUser.getQuery();
                    managerQuery.whereNotEqualTo("userType", "store");
                    query.whereMatchesQuery("manager", managerQuery);
                }
            }
            if (!categories.isEmpty()) {
                // The category string is used as a regular expression exactly as received, without
                // Pattern.quote.
                query.whereMatches("categories", categories);
            }

            // The nearby condition replaces the "manager" subquery, so it repeats any store
            // choice; the current user's own auctions are left out of nearby results.
            if (currentLocation != null) {
                ParseQuery<ParseUser> geoQuery = ParseUser.getQuery();
                // Keeps managers whose "location" lies within 30 km of the point from the extras.
                geoQuery.whereWithinKilometers("location", currentLocation, 30);
                int locIndex = segmentedLocation.indexOfChild(segmentedLocation.findViewById(segmentedLocation.getCheckedRadioButtonId()));
                if (locIndex == 1) {
                    geoQuery.whereEqualTo("userType", "store");
                } else if (locIndex == 2) {
                    geoQuery.whereNotEqualTo("userType", "store");
                }
                query.whereMatchesQuery("manager", geoQuery);
                query.whereNotEqualTo("manager", ParseUser.getCurrentUser());
            }
                // Without any user criterion the screen simply closes and no query runs, even when
                // a category or location was supplied.
                if (!filterInputed) {
                    finish();
                    return;
                }

                hud.show();
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> parseObjectList, ParseException e) {
                        hud.dismiss();
                        // The result is only tested for being non-empty. The error branch shows
                        // the Parse message, and an empty or null list shows the no-match text.
                        if (e == null && parseObjectList != null && parseObjectList.size() != 0) {
                            boolean gotAtLeastOneResult = true;
                            if (gotAtLeastOneResult) {
                                Intent i = new Intent(getApplicationContext(), SearchableActivity.class);
                                i.putExtra("filter", true);
                                i.putExtra("isbn", isbn.getText().toString());
                                i.putExtra("author", author.getText().toString());
                                i.putExtra("keywords", keywords.getText().toString());
                                // The status index minus one is forwarded, so "any" (index 0) goes
                                // out as -1. The location extra is the raw child index.
                                i.putExtra("statusBook", segmentedStatus.indexOfChild(segmentedStatus.findViewById(segmentedStatus.getCheckedRadioButtonId())) - 1);
                                i.putExtra("bookLocation", segmentedLocation.indexOfChild(segmentedLocation.findViewById(segmentedLocation.getCheckedRadioButtonId())));

                                // The launching intent's extras are read again to pass the
                                // category and location context on to the results screen.
                                Bundle extras = getIntent().getExtras();

                                // A non-empty categories value can only come from extras in
                                // onCreate, so extras is non-null on this path.
                                if (!categories.isEmpty()) {
                                    i.putExtra("categories", categories);
                                    String title;
                                    if (extras.containsKey("categoryTitle")) {
                                        title = extras.getString("categoryTitle");
                                    } else {
                                        title = getString(R.string.others);
                                    }
                                    i.putExtra("categoryTitle", title);
                                }

                                // Forwards the same coordinates and optional location title that
                                // were used for the nearby condition.
                                if (extras != null && extras.containsKey("lat") && extras.containsKey("lon")) {
                                    i.putExtra("lat", extras.getDouble("lat"));
                                    i.putExtra("lon", extras.getDouble("lon"));
                                    if (extras.containsKey("locationTitle"))
                                        i.putExtra("locationTitle", extras.getString("locationTitle"));
                                }
                                startActivity(i);
                            } else {
                                Toast.makeText(FilterBooksActivity.this, R.string.err_no_match, Toast.LENGTH_LONG).show();
                            }
                        } else if (e != null) {
                            Toast.makeText(FilterBooksActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(FilterBooksActivity.this, R.string.err_no_match, Toast.LENGTH_LONG).show();
                        }
                    }
                });
        } else {
            // Member search: matches by numeric user ID, display name, or both; either field alone
            // is enough to run it.
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            boolean filterInputed = false;

            // Trimmed values are written back so the extras forwarded later equal what was
            // queried.
            bookloudID.setText(bookloudID.getText().toString().trim());
            displayName.setText(displayName.getText().toString().trim());

            if (!bookloudID.getText().toString().isEmpty()) {
                // Integer.valueOf throws NumberFormatException for non-digit or out-of-int-range
                // text; such an ID matches no member, so no match is reported and no query starts.
                try {
                    query.whereEqualTo("userID", Integer.valueOf(bookloudID.getText().toString()));
                } catch (NumberFormatException ex) {
                    Toast.makeText(FilterBooksActivity.this, R.string.err_no_match, Toast.LENGTH_LONG).show();
                    return;
                }
                filterInputed = true;
            }

            if (!displayName.getText().toString().isEmpty()) {
                // A quoted, case-insensitive substring match, as with the author field.
                query.whereMatches("displayName", Pattern.quote(displayName.getText().toString()), "i"); // last param: case-insensitive matching
                filterInputed = true;
            }
            // An empty member form closes the screen without querying.
            if (!filterInputed) {
                finish();
                return;
            }

            hud.show();
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> parseUserList, ParseException e) {
                    hud.dismiss();
                    if (e == null && parseUserList != null && parseUserList.size() != 0) {
                        boolean gotAtLeastOneResult = true;
                        if (gotAtLeastOneResult) {
                            Intent i = new Intent(getApplicationContext(), FilterMemberBrowseActivity.class);
                            if (!bookloudID.getText().toString().isEmpty()) {
                                // Forwarded as an int, matching the getInt read in
                                // FilterMemberBrowseActivity. The same text already parsed before
                                // the query, so it parses again here unless the field was edited
                                // while the query ran.
                                i.putExtra("bookloudID", Integer.valueOf(bookloudID.getText().toString()));
                            }
                            if (!displayName.getText().toString().isEmpty()) {
                                i.putExtra("displayName", displayName.getText().toString());
                            }

                            startActivity(i);
                        } else {
                            Toast.makeText(FilterBooksActivity.this, R.string.err_no_match, Toast.LENGTH_LONG).show();
                        }
                    } else if (e != null) {
                        Toast.makeText(FilterBooksActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(FilterBooksActivity.this, R.string.err_no_match, Toast.LENGTH_LONG).show();
                    }
                }

            });
        }
    }

    /**
     * Every touch hides the keyboard first. The super call's result is returned so normal touch
     * dispatch is unaffected.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        dismissKeyboard();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Does nothing when no view has focus. Otherwise it hides the input method using the focused
     * view's window token.
     */
    private void dismissKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}
