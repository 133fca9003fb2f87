/*
 * Shows one book listing, a Parse "auction" record whose id arrives in the launching intent, and
 * switches the page between an owner view and a visitor view. populatePageContent runs the main
 * query, fills the views and starts further background fetches for the manager's profile and map,
 * the book group and review counts, then wires the floating buttons through prepareButtonActions,
 * which reads the isOwner flag that the same query has just set. Reloads come from onCreate, from
 * a broadcast receiver that is registered only between onResume and onPause, and from successful
 * returns of the edit and borrow screens. auctionObject and isOwner are shared state that every
 * reload overwrites. On back, the caller gets an "edited" flag telling whether the edit screen was
 * opened.
 */
package zone.lofo.bookloud.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.CallbackManager;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.relex.circleindicator.CircleIndicator;

import net.glxn.qrgen.android.QRCode;

import zone.lofo.bookloud.Adapter.MyImageViewPagerAdapter;
import zone.lofo.bookloud.BorrowDetailsActivity;
import zone.lofo.bookloud.Chat;
import zone.lofo.bookloud.PlusActivity;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.StorePublicProfileActivity;
import zone.lofo.bookloud.myutils.Constants;
import zone.lofo.bookloud.myutils.FontManager;
import zone.lofo.bookloud.myutils.MyUtility;

public class AuctionPageActivity extends AppCompatActivity {

    /**
     * Application context taken in onCreate; dialogs and the share intent use the activity itself
     * instead.
     */
    private Context context;

    /*ContentView*/
    @BindView(R.id.apTitle) TextView title;
    @BindView(R.id.apDescription) ExpandableTextView description;
    @BindView(R.id.author) TextView author;
    @BindView(R.id.isbn) TextView isbn;
    @BindView(R.id.publisher) TextView publisher;
    @BindView(R.id.instoreIcon) ImageView instoreIcon;
    @BindView(R.id.apManager) TextView manager;
    @BindView(R.id.apManagerImage) ImageView managerImage;
    @BindView(R.id.location) TextView location;
    @BindView(R.id.publishedDate) TextView publishedDate;
    @BindView(R.id.event) TextView event;
    @BindView(R.id.statusBook) TextView statusBook;
    @BindView(R.id.statusReading) TextView statusReading;
    @BindView(R.id.statusHighlight) TextView statusHighlight;
    @BindView(R.id.notePublic) TextView notePublic;
    @BindView(R.id.notePrivate) TextView notePrivate;
    /**
     * The private note row and its separator are shown only when isOwner is true after a load.
     */
    @BindView(R.id.notePrivate_layout) LinearLayout notePrivateLayout;
    @BindView(R.id.privateNoteSeparateLine) View privateNoteSeparateLine;
    @BindView(R.id.bookQRCode) ImageView bookQRCode;

    /**
     * These four QR views are always toggled together, visible only to the owner.
     */
    @BindView(R.id.qrcode_firstlayout) LinearLayout qrcodeFirstlayout;
    @BindView(R.id.qrcode_secondlayout) RelativeLayout qrcodeSecondlayout;
    @BindView(R.id.qrcode_separateLine) View qrcodeSeparateLine;
    @BindView(R.id.qrcodeInfo) TextView qrcodeInfo;

    /**
     * Written only when the review summary holds a count above zero, so a zero count leaves
     * whatever text the layout already shows.
     */
    @BindView(R.id.numLikes) TextView numLikes;
    @BindView(R.id.numDislikes) TextView numDislikes;


    @BindView(R.id.scrollView) ScrollView scrollView;

    /*Bottom Buttons*/
    @BindView(R.id.fabVisitor) FloatingActionsMenu fabVisitor;
    /**
     * Message button; hidden for the owner and disabled for anonymous users.
     */
    @BindView(R.id.button_sms) FloatingActionButton button_sms;
    @BindView(R.id.button_share) FloatingActionButton button_share;
    /**
     * Reused for two roles: owners get an edit icon and the edit screen, visitors get the
     * report-abuse dialog.
     */
    @BindView(R.id.button_report) FloatingActionButton button_report;

    /**
     * Holds the image pager and indicator; hidden when the listing has none of the three image
     * keys.
     */
    @BindView(R.id.imageViewPagerRelativeLayout) RelativeLayout imageViewPagerRelativeLayout;

    /**
     * Shown only while the book is borrowed and the viewer is either the owner or the borrower.
     */
    @BindView(R.id.buttonMarkReturned) TextView buttonMarkReturned;

    /**
     * Set once the map is ready in updateMap.
     */
    private GoogleMap googleMap;
    /**
     * Empty until onCreate reads the extra; populatePageContent does nothing while it is null or
     * empty.
     */
    private String auctionObjectId = "";
    /**
     * Null until the first query succeeds, so click handlers that read it only act once a load has
     * finished.
     */
    private ParseObject auctionObject;
    /**
     * Recomputed on every successful load by comparing the manager's object id with the current
     * user's, ignoring case.
     */
    private boolean isOwner = false;
    /**
     * Set to true as soon as the owner opens the edit screen, whether or not the edit is saved,
     * and returned to the caller on back.
     */
    private boolean isEdited = false;
    /**
     * onActivityResult forwards results to it only when it is non-null.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auction_page);
        // Binding has to run after setContentView and before any bound field is used; the manager
        // listeners set just below depend on it.
        ButterKnife.bind(this);

        context = getApplicationContext();

        // The manager's name and picture share one listener, so both open the same profile.
        manager.setOnClickListener(managerOnClick);
        managerImage.setOnClickListener(managerOnClick);

        // The listing id is the only input the page needs; every later load and button uses it.
        auctionObjectId = getIntent().getExtras().getString("auctionObjectId");
        populatePageContent();

    }

    /**
     * Does nothing until a load has set auctionObject with a manager. A manager whose "userType"
     * equals "store" in any letter case opens the store profile; any other manager opens
     * MePublicProfile, and both receive the manager's object id.
     */
    private View.OnClickListener managerOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(auctionObject != null && auctionObject.getParseUser("manager") != null) {
                if (auctionObject.getParseUser("manager").containsKey("userType") &&
                        auctionObject.getParseUser("manager").getString("userType").equalsIgnoreCase("store")) {
                    Intent i = new Intent(getApplicationContext(), StorePublicProfileActivity.class);
                    i.putExtra("managerObjectId", auctionObject.getParseUser("manager").getObjectId());
                    startActivity(i);
                } else {
                    Intent i = new Intent(getApplicationContext(), MePublicProfile.class);
                    i.putExtra("managerObjectId", auctionObject.getParseUser("manager").getObjectId());
                    startActivity(i);
                }
            }
        }
    };

    @Override
    protected void onResume() {
        // Registration here is paired with the unregister in onPause, so refresh broadcasts are
        // heard only while the page is in the foreground.
        super.onResume();
        // start BroadcastReceiver
        registerReceiver(broadcastReceiver, new IntentFilter("zone.lofo.bookloud.refreshbook"));

    }

    /**
     * Handles the refresh broadcast. Any non-null "type" triggers a reload; "bookBorrowed" and
     * "bookGiven" also show a thank-you dialog first, and a missing type is ignored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("type") != null) {
                if (intent.getStringExtra("type").equalsIgnoreCase("bookBorrowed")) { // guest finish borrowing a book
                    // The 20 is passed as the format argument of the borrow congratulation string.
                    new SweetAlertDialog(AuctionPageActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText(getString(R.string.thankyou))
                            .setContentText(getString(R.string.congrats_earned_borrow, 20))
                            .show();

                } else if (intent.getStringExtra("type").equalsIgnoreCase("bookGiven")) { // book given away, no longer the owner
                    // The 100 is passed as the format argument of the give-away congratulation
                    // string.
                    new SweetAlertDialog(AuctionPageActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText(getString(R.string.thankyou))
                            .setContentText(getString(R.string.congrats_earned_give, 100))
                            .show();

                    // Cleared before the reload, after which the query sets it again from the
                    // listing's current manager.
                    isOwner = false;
                }
                // Reloads the whole page, which also rebuilds the button listeners.
                populatePageContent();
            }
        }
    };

    /**
     * Loads the listing by id and fills every view from it. All view updates happen inside Parse
     * callbacks that run later, so the page keeps its previous contents until the query returns; a
     * failed or empty query leaves it unchanged. Called again on broadcasts and after editing or
     * borrowing, with each call starting fresh background fetches.
     */
    private void populatePageContent() {
        if(auctionObjectId!=null && !auctionObjectId.isEmpty()) {

            // Fonts
            Typeface iconFont = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
            // The icon typeface and the scroll view are handed to FontManager before the query
            // starts.
            FontManager.markAsIconContainer(scrollView, iconFont);

            ParseQuery<ParseObject> q = ParseQuery.getQuery("auction");
            q.whereEqualTo("objectId", auctionObjectId);
            // Including the pointed-to stock image and manager records returns them with the
            // listing, so the manager's object id can be read straight away for the owner check.
            q.include("stockImageFile");
            q.include("manager");
            q.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject book, ParseException e) {
                    // Errors are dropped without a message; nothing below runs and the page keeps
                    // its old contents.
                    if(e==null && book!=null) {
                        auctionObject = book;

                        ParseUser owner = book.getParseUser("manager");

                        // A listing with no manager always yields false; with a manager, the ids
                        // are compared ignoring case.
                        isOwner = owner != null && owner.getObjectId().equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId());

                        if(book.containsKey("title")) {
                            String titleText = book.getString("title");
                            // A deleted listing gets the localized "deleted" marker appended and a
                            // strike-through flag ORed into the title's paint flags.
                            if(book.containsKey("deleted") && book.getBoolean("deleted")){
                                titleText += " ( "+getString(R.string.deleted)+" )";
                                title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            }
                            title.setText(titleText);
                        }

                        // Absent keys set empty text rather than skipping, so a reload clears
                        // values left over from the previous load.
                        description.setText(book.containsKey("description") ? book.getString("description") : "");

                        isbn.setText(book.containsKey("ISBN") ? book.getString("ISBN") : "");

                        publisher.setText(book.containsKey("publisher") ? book.getString("publisher") : "");

                        author.setText(book.containsKey("author") ? book.getString("author") : "");

                        notePublic.setText(book.containsKey("notePublic") ? book.getString("notePublic") : "");

                        notePrivate.setText(book.containsKey("notePrivate") ? book.getString("notePrivate") : "");

                        // Review counts are looked up by ISBN in a separate query; an empty ISBN
                        // skips it.
                        populateBookReviews(book.containsKey("ISBN") ? book.getString("ISBN") : "");

                        // The QR payload is the listing id, "&" and the current user's id, passed
                        // through MyUtility.encrypt and drawn as a 250 by 250 pixel bitmap.
                        String msg = book.getObjectId() + "&" + ParseUser.getCurrentUser().getObjectId() ;
                        String encryptedQrcodeMsg = MyUtility.encrypt(msg);
                        Bitmap myBitmap = QRCode.from(encryptedQrcodeMsg).withSize(250, 250).bitmap();
                        bookQRCode.setImageBitmap(myBitmap);

                        String statusReadingStr = "";
                        // 0 means finished, 1 reading and 2 not yet read; any other value also
                        // shows as finished.
                        switch (book.getInt("statusReading")) {
                            case 0:
                                statusReadingStr = getResources().getString(R.string.readingFinished);
                                break;
                            case 1:
                                statusReadingStr = getResources().getString(R.string.reading);
                                break;
                            case 2:
                                statusReadingStr = getResources().getString(R.string.readingYet);
                                break;
                            default:
                                statusReadingStr = getResources().getString(R.string.readingFinished);
                                break;
                        }
                        statusReading.setText(statusReadingStr);

                        String statusBookStr = "";
                        String statusBookAddition = "";
                        // 1 is free, 2 for sale and 3 collection; every other value, including 0,
                        // is treated as for borrowing. A second string with extra terms is built
                        // next to the main label.
                        switch (book.getInt("statusBook")) {
                            case 1: // free
                                statusBookStr = getResources().getString(R.string.statusFree);
                                // Free listings restricted to friends add a friends-only note.
                                if(book.containsKey("friendsOnlyForFree") && book.getBoolean("friendsOnlyForFree"))
                                    statusBookAddition = getString(R.string.friendsOnlyForFreeAuc);
                                break;
                            case 2: // for sale
                                statusBookStr = getResources().getString(R.string.statusSale);
                                if(book.containsKey("priceSaleType") && book.containsKey("priceSale")){
                                    // A sale needs both "priceSaleType" and "priceSale"; "percent"
                                    // formats the value as an integer and "price" as a display
                                    // price, and any other type leaves no extra text.
                                    if(book.getString("priceSaleType").equalsIgnoreCase("percent")){
                                        statusBookAddition = getString(R.string.salePercent, book.getInt("priceSale"));
                                    }else if(book.getString("priceSaleType").equalsIgnoreCase("price")){
                                        double price = book.getDouble("priceSale");
                                        // Whole values drop the decimals, so 12.0 shows "12";
                                        // others are rounded to two places, so 3.456 becomes
                                        // round(345.6) = 346, divided by 100, giving "3.46".
                                        String priceForDisplay = (price*1) % 1 == 0 ? String.valueOf((int)price) : String.valueOf(Math.round(price*100)/100.0);
                                        statusBookAddition = getString(R.string.salePrice, priceForDisplay);
                                    }
                                }
                                break;
                            case 3: // collection
                                statusBookStr = getResources().getString(R.string.statusCollection);
                                break;
                            // The rental price is appended after any friends-only note, so both
                            // can appear; with a rental price of 5.0 and no restriction the extra
                            // text is just the rental string formatted with "5".
                            default: // for borrowing
                                statusBookStr = getResources().getString(R.string.statusBorrow);
                                if(book.containsKey("friendsOnlyRental") && book.getBoolean("friendsOnlyRental"))
                                    statusBookAddition = getString(R.string.friendsOnlyRentalAuc);
                                if(book.containsKey("priceRental")){
                                    double price = book.getDouble("priceRental");
                                    String priceForDisplay = (price*1) % 1 == 0 ? String.valueOf((int)price) : String.valueOf(Math.round(price*100)/100.0);
                                    statusBookAddition += getString(R.string.rental, priceForDisplay);
                                }
                                break;
                        }
                        // A current loan replaces the main label with "borrowed" but keeps the
                        // extra terms built above; it needs a "borrower" key as well as the flag.
                        if(book.containsKey("isBorrowed") && book.getBoolean("isBorrowed") && book.containsKey("borrower")){
                            statusBookStr = getResources().getString(R.string.statusBorrowed);
                        }
                        // The extra terms are concatenated directly after the main label, with no
                        // separator added here.
                        statusBook.setText(statusBookStr + (statusBookAddition.isEmpty() ? "" : statusBookAddition));

                        String statusHighlightStr = "";
                        // 0 none, 1 OOP, 2 limited and 3 autographed, going by the string resource
                        // names; any other value shows none.
                        switch (book.getInt("statusHighlight")) {
                            case 0:
                                statusHighlightStr = getResources().getString(R.string.highlightNone);
                                break;
                            case 1:
                                statusHighlightStr = getResources().getString(R.string.highlightOOP);
                                break;
                            case 2:
                                statusHighlightStr = getResources().getString(R.string.highlightLimited);
                                break;
                            case 3:
                                statusHighlightStr = getResources().getString(R.string.highlightAutographed);
                                break;
                            default:
                                statusHighlightStr = getResources().getString(R.string.highlightNone);
                                break;
                        }
                        statusHighlight.setText(statusHighlightStr);

                        // book status graphics
                        if(book.containsKey("isBorrowed") && book.getBoolean("isBorrowed")){
                            // The borrowed state is marked with the primary color. The else branch
                            // restores the default color because the same TextView is reused
                            // across reloads.
                            statusBook.setTextColor(getResources().getColor(R.color.colorPrimary));

                            // The borrower test compares object ids ignoring case and is false
                            // when the borrower is missing.
                            boolean isBorrower = false;
                            if(book.containsKey("borrower") && book.getParseUser("borrower") != null &&
                                    ParseUser.getCurrentUser().getObjectId().equalsIgnoreCase(book.getParseUser("borrower").getObjectId()))
                                isBorrower = true;

                            buttonMarkReturned.setVisibility(isOwner || isBorrower ? View.VISIBLE : View.GONE);
                        } else {
                            buttonMarkReturned.setVisibility(View.GONE);
                            // The ISBN view's text colors are reused as the default to undo the
                            // primary color set for a borrowed book.
                            statusBook.setTextColor(isbn.getTextColors());
                        }

                        // QR code, owner only
                        qrcodeFirstlayout.setVisibility(isOwner ? View.VISIBLE : View.GONE);
                        // Visibility follows isOwner on every reload, so losing ownership after a
                        // give-away hides the QR section again.
                        qrcodeSecondlayout.setVisibility(isOwner ? View.VISIBLE : View.GONE);
                        qrcodeSeparateLine.setVisibility(isOwner ? View.VISIBLE : View.GONE);
                        qrcodeInfo.setVisibility(isOwner ? View.VISIBLE : View.GONE);

                        // private note
                        notePrivateLayout.setVisibility(isOwner ? View.VISIBLE : View.GONE);
                        // Hidden together with the private note row so no dangling separator is
                        // left.
                        privateNoteSeparateLine.setVisibility(isOwner ? View.VISIBLE : View.GONE);

                        // Manager details are fetched only for non-anonymous managers; for an
                        // anonymous manager the name, picture and location keep their current
                        // contents.
                        if(book.getParseObject("manager") != null && !ParseAnonymousUtils.isLinked((ParseUser) book.getParseObject("manager"))){
                            ParseUser storeUser = book.getParseUser("manager");
                            // Fetches the manager record only if its data is not already present;
                            // the callback fills the name, picture, store badge, location and map.
                            storeUser.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject object, ParseException e) {
                                    if(e==null && object!=null){
                                        ParseUser owner = (ParseUser)object;
                                        if(owner.containsKey("displayName")){
                                            manager.setText(owner.getString("displayName"));
                                        }

                                        // Picture priority is thumbnail, then full image, then a
                                        // grey placeholder. A present file with an empty URL
                                        // leaves the current image untouched.
                                        if(owner.containsKey("thumbnail") && owner.getParseFile("thumbnail") != null) {
                                            ParseFile imageFile = owner.getParseFile("thumbnail");
                                            if (!imageFile.getUrl().isEmpty())
                                                ImageLoader.getInstance().displayImage(imageFile.getUrl(), managerImage, Constants.imageLoaderOptionsUser);
                                        } else if(owner.containsKey("imageFile") && owner.getParseFile("imageFile") != null){
                                            ParseFile imageFile = owner.getParseFile("imageFile");
                                            if (!imageFile.getUrl().isEmpty())
                                                ImageLoader.getInstance().displayImage(imageFile.getUrl(), managerImage, Constants.imageLoaderOptionsUser);
                                        } else {
                                            managerImage.setImageResource(R.drawable.grey_user);
                                        }

                                        // The store badge follows the same case-insensitive
                                        // "store" test as the profile click.
                                        if(owner.containsKey("userType") && owner.getString("userType").equalsIgnoreCase("store")){
                                            instoreIcon.setVisibility(View.VISIBLE);
                                        } else {
                                            instoreIcon.setVisibility(View.GONE);
                                        }

                                        // The last three characters of the location title are
                                        // masked: "Main Street" (11 characters) becomes "Main
                                        // Str***", and a title of three characters or fewer
                                        // becomes just "***".
                                        if(owner.containsKey("locationTitle") && !owner.getString("locationTitle").isEmpty()){
                                            String newAddress = "***";
                                            if(owner.getString("locationTitle").length()>3)
                                                newAddress = owner.getString("locationTitle").substring(0, owner.getString("locationTitle").length()-3) + "***";
                                            location.setText(newAddress);

                                            // The map is centered only when a geo point exists,
                                            // and it receives the masked title for its marker.
                                            if(owner.containsKey("location") && owner.getParseGeoPoint("location")!=null){
                                                updateMap(owner.getParseGeoPoint("location"), newAddress);
                                            }
                                        } else if(owner.containsKey("city") && !owner.getString("city").isEmpty()){
                                            // Falls back to the city when there is no location
                                            // title; with neither, the location text keeps its
                                            // current value.
                                            location.setText(owner.getString("city"));
                                        }
                                    }
                                }
                            });
                        }

                        // Cleared first so a listing without a group, or a failed group fetch,
                        // does not keep the previous title.
                        event.setText("");
                        // The group title arrives through a second background fetch and is set
                        // only if the group has a "title".
                        if(book.containsKey("bookGroup") && book.getParseObject("bookGroup")!=null) {
                            book.getParseObject("bookGroup").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject bookGroup, ParseException e) {
                                    if(e==null && bookGroup!=null && bookGroup.containsKey("title")) {
                                        event.setText(bookGroup.getString("title"));
                                    }
                                }
                            });
                        }

                        // Formatted as year/month/day with zero-padded month and day; a missing
                        // date shows the localized "unknown".
                        if(book.containsKey("publishedDate") && book.getDate("publishedDate") != null) {
                            Date date = book.getDate("publishedDate");
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                            publishedDate.setText(sdf.format(date));
                        } else {
                            publishedDate.setText(getResources().getString(R.string.unknown));
                        }

                        // load images
                        if(auctionObject.containsKey("thumbnailURL") || auctionObject.containsKey("imageURL") || auctionObject.containsKey("mainImageFile")){
                            // The presence of any one of the three image keys is enough to show
                            // the pager; the adapter receives the whole listing object.
                            imageViewPagerRelativeLayout.setVisibility(View.VISIBLE);
                            ViewPager viewPager = (ViewPager) findViewById(R.id.apImageViewPager);
                            // A new adapter is set on every reload, and the indicator is attached
                            // to the pager and registered as a data observer so its dots follow
                            // the adapter.
                            PagerAdapter pagerAdapter = new MyImageViewPagerAdapter(getApplicationContext(), auctionObject);
                            viewPager.setAdapter(pagerAdapter);
                            CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
                            indicator.setViewPager(viewPager);
                            pagerAdapter.registerDataSetObserver(indicator.getDataSetObserver());
                        } else {
                            imageViewPagerRelativeLayout.setVisibility(View.GONE);
                        }

                        // Must run after isOwner has been set above, because the button roles
                        // depend on it.
                        prepareButtonActions();
                    }
                }
            });
        }
    }

    /**
     * Fills the like and dislike counts from the review summary record that has the same ISBN.
     * Skips the query when the ISBN is empty, and ignores errors and missing records.
     */
    private void populateBookReviews(String isbn){
        if(!isbn.isEmpty()) {
            ParseQuery<ParseObject> bookReviewQ = new ParseQuery<ParseObject>("bookReviewSummary");
            bookReviewQ.whereEqualTo("ISBN", isbn);
            bookReviewQ.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject bookReview, ParseException brError) {
                    if(brError==null && bookReview!=null){
                        // Zero or missing counts are not written, so the view keeps its layout
                        // default.
                        if(bookReview.containsKey("numLikes") && bookReview.getInt("numLikes")>0)
                            numLikes.setText(Integer.toString(bookReview.getInt("numLikes")));
                        if(bookReview.containsKey("numDislikes") && bookReview.getInt("numDislikes")>0)
                            numDislikes.setText(Integer.toString(bookReview.getInt("numDislikes")));
                    }
                }
            });
        }
    }

    @OnClick(R.id.info) public void onInfoIconClicked() {
        Toast.makeText(this, getResources().getString(R.string.copyrightText), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stop BroadcastReceiver
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Sets up the floating buttons for the current viewer. Share is always enabled. Anonymous
     * users get report and message disabled with no listeners set; signed-in owners get edit and
     * no message button; signed-in visitors get message and report. Each call replaces the
     * previous listeners, so reloads keep the buttons in step with isOwner.
     */
    private void prepareButtonActions(){
        button_share.setEnabled(true);

        button_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each action collapses the floating menu before acting.
                fabVisitor.collapse();
                share_this_book();
            }
        });

        // For anonymous users the two buttons are only disabled; their visibility, titles and
        // icons are left as they are.
        if(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())){
            button_report.setEnabled(false);
            button_sms.setEnabled(false);
        } else {

            // message owner
            if(isOwner) {
                // Owners have no one to message, so the button is removed.
                button_sms.setVisibility(View.GONE);
            } else {
                button_sms.setVisibility(View.VISIBLE);
                button_sms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fabVisitor.collapse();
                        // Opens chat only when the listing has a manager with a non-empty id,
                        // passing the listing, the current user as sender and the manager as
                        // receiver.
                        if(auctionObject.containsKey("manager") && !auctionObject.getParseUser("manager").getObjectId().isEmpty()) {
                            Intent c = new Intent(getApplicationContext(), Chat.class);
                            c.putExtra("auctionObjectId", auctionObjectId);
                            c.putExtra("senderObjectId", ParseUser.getCurrentUser().getObjectId());
                            c.putExtra("receiverObjectId", auctionObject.getParseUser("manager").getObjectId());
                            startActivity(c);
                        }
                    }
                });
            }

            if(isOwner) { // owner
                // Swaps the report button's icon and title to turn it into an edit action for the
                // owner.
                button_report.setIconDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit, null));
                button_report.setTitle(getResources().getString(R.string.editListing));
                button_report.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fabVisitor.collapse();
                        Bundle bundle = new Bundle();
                        bundle.putString("auctionObjectId", auctionObjectId);
                        bundle.putBoolean("editing", true);

                        // Marked before the edit screen opens, so the caller is told of an edit
                        // even when the edit is cancelled.
                        isEdited = true;

                        Intent i = new Intent(AuctionPageActivity.this, PlusActivity.class);
                        i.putExtras(bundle);
                        // A successful return with this code reloads the page in onActivityResult.
                        startActivityForResult(i, 135); // 135 = edit
                    }
                });
            } else { // visitors
                // Only the title changes for visitors; the icon is the one set in the layout.
                button_report.setTitle(getResources().getString(R.string.reportAbuse));
                button_report.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fabVisitor.collapse();
                        new SweetAlertDialog(AuctionPageActivity.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(getResources().getString(R.string.are_you_sure))
                                .setContentText(getResources().getString(R.string.report_sure))
                                .setCancelText(getString(R.string.MSG_CANCEL_PLZ))
                                .setConfirmText(getString(R.string.MSG_IM_SURE))
                                .showCancelButton(true)
                                .setCancelClickListener(null)
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        // The flag record links the listing and the reporting
                                        // user. It is saved in the background and the thank-you
                                        // dialog shows at once, without waiting for the save to
                                        // finish.
                                        sweetAlertDialog.dismiss();
                                        ParseObject flag = new ParseObject("flag");
                                        flag.put("auction", auctionObject);
                                        flag.put("reported", ParseUser.getCurrentUser());
                                        flag.saveInBackground();

                                        new SweetAlertDialog(AuctionPageActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                                .setTitleText(getString(R.string.thankyou))
                                                .setContentText(getString(R.string.msg_flag))
                                                .show();
                                    }
                                })
                                .show();
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The share chooser uses this code; points are given here before the result code is
        // checked, so any return from the chooser gives them.
        if(requestCode==789) {
            giveFacebookPoints();
        }
        // Results are passed on to the callback manager only when it has been set.
        if (this.callbackManager != null)
            this.callbackManager.onActivityResult(requestCode, resultCode, data);

        // The remaining cases act only on a successful result: a payment shows a thank-you, while
        // edit and borrow reload the page.
        if(resultCode==RESULT_OK) {
            switch (requestCode) {
                case 122: // payment
                    new SweetAlertDialog(AuctionPageActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText(getString(R.string.thankyou))
                            .setContentText(getString(R.string.msg_payment))
                            .show();
                    break;
                case 135: // edit
                    populatePageContent();
                    break;
                case 303: // borrowing
                    populatePageContent();
                    break;
            }
        }
    }

    /**
     * Centers the map fragment on the manager's location with a marker titled with the masked
     * address. The map is loaded asynchronously, so the camera and marker are set in the ready
     * callback; without the fragment only a log line is written.
     */
    private void updateMap(final ParseGeoPoint location, final String locationTitle) {

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.apMap);
        if (mapFragment != null)
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap gm) {
                    // Zoom level 15 around the point, animated.
                    gm.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
                    gm.getUiSettings().setZoomControlsEnabled(true);
                    gm.getUiSettings().setTiltGesturesEnabled(false);
                    // Scroll, tilt and rotate gestures are turned off while zoom controls stay on,
                    // so the map can be zoomed but stays centered on the point.
                    gm.getUiSettings().setScrollGesturesEnabled(false);
                    gm.getUiSettings().setRotateGesturesEnabled(false);
                    // A null title becomes an empty marker title.
                    String s = locationTitle==null ? "" : locationTitle;
                    gm.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())).title(s));
                    googleMap = gm;
                }
            });
        else
            Log.i("jlai","mapFragment is NULL");
    }

    /**
     * Opens the borrow details screen; its successful return with code 303 reloads the page. The
     * button is visible only while auctionObject is loaded and the book is borrowed.
     */
    @OnClick(R.id.buttonMarkReturned) public void onViewClicked() {
        Intent i = new Intent(getApplicationContext(), BorrowDetailsActivity.class);
        i.putExtra("auctionObjectId", auctionObject.getObjectId());
        startActivityForResult(i, 303);
    }

    /**
     * Builds a plain-text share message from the sharer's display name, or the localized fallback
     * when it is missing or empty, a fixed sentence and a share URL for this listing, then opens
     * the system chooser.
     */
    private void share_this_book(){
        String person = getResources().getString(R.string.somone);
        if(ParseUser.getCurrentUser().containsKey("displayName") && !ParseUser.getCurrentUser().getString("displayName").isEmpty())
            person = ParseUser.getCurrentUser().getString("displayName");
        String msg = person + getResources().getString(R.string.share_this_book_long) + MyUtility.getShareUrl("book", auctionObjectId);

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.checkout_this_book_in_bookloud));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
        sharingIntent.setType("text/plain");
        // Started for a result so that onActivityResult can give share points when the chooser
        // returns.
        startActivityForResult(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via)), 789);
    }

    /**
     * Records share points as a "bookTransaction" of type "shareFB" linked to this listing and
     * shows the earned amount. The save runs in the background and the dialog does not wait for
     * it.
     */
    private void giveFacebookPoints(){
        Log.i("cococo","giving points");
        ParseObject transaction = new ParseObject("bookTransaction");
        transaction.put("type","shareFB");
        transaction.put("user", ParseUser.getCurrentUser());
        // The current user is stored as both the user and the opponent of the transaction.
        transaction.put("opponent", ParseUser.getCurrentUser());
        transaction.put("book", auctionObject);
        transaction.put("points", Constants.pointsShareFB);
        transaction.saveInBackground();
        new SweetAlertDialog(AuctionPageActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(getString(R.string.thankyou))
                .setContentText(getString(R.string.congrats_earned_share, Constants.pointsShareFB))
                .show();
    }

    /**
     * Renders a view into a new ARGB_8888 bitmap of the given size, with height passed before
     * width. The background drawable is painted first, or white when there is none, then the view
     * on top; createBitmap throws when either size is zero or negative.
     */
    private Bitmap getBitmapFromView(View view, int totalHeight, int totalWidth) {
        Bitmap returnedBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Always reports RESULT_OK to the caller, carrying whether the edit screen was opened during
     * this visit.
     */
    @Override
    public void onBackPressed() {
        Intent mIntent = new Intent();
        mIntent.putExtra("edited", isEdited);
        setResult(RESULT_OK, mIntent);
        super.onBackPressed();
    }
}
