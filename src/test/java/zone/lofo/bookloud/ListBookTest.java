/*
 * Drives the add tab of HomePage. A signed-in user fills the form through the view helpers, the
 * category, camera, gallery, crop and scanner screens are started from it and their results handed
 * back with giveBack, and then OK or cancel is tapped. The outcome is read from toasts and dialogs
 * and, by REST, from the server: chiefly the auction, bookdb, imageFile and bookTransaction rows
 * and the user's counters. openAddTab sets the home and tab fields that every view helper reads,
 * so each test calls it before touching the form. Native graphics mode gives bitmaps real pixels
 * for the photo and cover checks.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.desmond.squarecamera.CameraActivity;
import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture;
import com.google.android.gms.vision.barcode.Barcode;
import com.parse.ParseUser;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;

import zone.lofo.bookloud.Adapter.MyFragmentPagerAdapter;
import zone.lofo.bookloud.Fragments.SelectCategory;

/** The add tab (FragmentPlus): listing an owned or a wanted book, ISBN auto-fill, cancel. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListBookTest extends BackendTest {

    /**
     * Both are set by openAddTab; tab is the add page's root view.
     */
    private HomePage home;
    private View tab;

    @Test
    public void listOwnBookWithPhotosThenASecondOne() throws Exception {
        ParseUser owner = signIn();
        String group = rest("POST", "/classes/bookGroup", new JSONObject().put("title", unique("club"))
                .put("deleted", false).put("manager", pointer("_User", owner.getObjectId()))).getString("objectId");
        openAddTab();
        // Two fresh ISBNs, one for each listing.
        String title = unique("Own"), isbn1 = isbn(), isbn2 = isbn();
        type(R.id.auctionTitle, title);
        type(R.id.isbn, isbn1);
        type(R.id.author, "An Author");
        type(R.id.notePrivate, "private note");

        click(R.id.buttonCategory);   // the first and the third category
        Intent pick = nextStarted(home);
        SelectCategory select = start(SelectCategory.class, pick);
        ListView list = select.findViewById(R.id.categoryList);
        // Picks positions 0 and 2, which are saved as the first and third names of
        // categories_index.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        select.findViewById(R.id.categorySubmit).performClick();
        // Sends SelectCategory's result back; the button then reads categoriesSelected.
        giveBack(pick, select);
        assertEquals(home.getString(R.string.categoriesSelected), text(R.id.buttonCategory));

        Spinner groups = tab.findViewById(R.id.groupSpinner);
        // The spinner fills asynchronously; two entries are expected, with the group at position
        // 1.
        waitFor("the group in the spinner", () -> groups.getAdapter() != null && groups.getAdapter().getCount() == 2);
        groups.setSelection(1);
        click(R.id.readingStatusReading);
        click(R.id.statusFree);
        click(R.id.checkBoxFriendsOnlyForFree);
        ((DatePicker) tab.findViewById(R.id.publishedDatePicker)).updateDate(2015, 0, 15);

        // photo 1 from the camera; photo 2 from the gallery, through the crop screen
        Object blank1 = image(R.id.img1), blank2 = image(R.id.img2);
        click(R.id.img1);
        choosePhotoAction(0);
        Intent camera = nextStarted(home);
        // The camera screen's result goes back to home as if the camera had been run.
        giveBack(camera, Robolectric.buildActivity(CameraActivity.class, camera).setup().get());
        waitFor("the camera photo", () -> image(R.id.img1) != blank1);
        click(R.id.img2);
        choosePhotoAction(1);
        Intent gallery = nextStarted(home);
        // The gallery choice goes out as a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        // A generated JPEG is returned as the picked picture; home then starts the crop screen.
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(galleryPicture()));
        settle(100);
        Intent crop = nextStarted(home);
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        ((ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        giveBack(crop, cropper);
        waitFor("the cropped photo", () -> image(R.id.img2) != blank2);

        click(R.id.okButton);
        // OK saves the listing and the toast announces 3 earned points; the cleared title checked
        // next shows the form reset.
        waitFor("the earned message", () -> home.getString(R.string.congrats_earned, 3).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(R.id.auctionTitle));
        JSONObject auction = one("auction", where("title", title));
        String id = auction.getString("objectId");
        assertEquals(owner.getObjectId(), auction.getJSONObject("manager").getString("objectId"));
        assertEquals(isbn1 + " An Author private note", auction.getString("ISBN") + " " + auction.getString("author") + " " + auction.getString("notePrivate"));
        // statusBook and statusReading read 1 after the free and reading choices, with
        // friendsOnlyForFree true and isPrivate false.
        assertEquals("1 1 true false", auction.getInt("statusBook") + " " + auction.getInt("statusReading") + " "
                + auction.getBoolean("friendsOnlyForFree") + " " + auction.getBoolean("isPrivate"));
        String[] names = home.getResources().getStringArray(R.array.categories_index);
        assertEquals(new JSONArray().put(names[0]).put(names[2]).toString(), auction.getJSONArray("categories").toString());
        assertEquals(group, auction.getJSONObject("bookGroup").getString("objectId"));
        // day reads the stored ISO date in UTC and reformats it.
        assertEquals("2015/01/15", day(auction.getJSONObject("publishedDate").getString("iso")));
        assertTrue(auction.has("mainImageFile"));
        // Photo rows point at the auction by associatedObjectId, and transactions by a book
        // pointer.
        JSONObject photos = where("associatedObjectId", id), ofBook = where("book", pointer("auction", id));
        waitFor("two photo rows", () -> count("imageFile", photos) == 2);
        // One transaction, worth the 3 points the toast named.
        waitFor("the listing points", () -> count("bookTransaction", ofBook) == 1);
        assertEquals(3, one("bookTransaction", ofBook).getInt("points"));

        // a second, plain listing gets a bookdb row of its own (the first one's stays)
        String title2 = unique("Own");
        type(R.id.auctionTitle, title2);
        type(R.id.isbn, isbn2);
        click(R.id.statusBorrow);
        click(R.id.okButton);
        // The plain borrow listing earns 2 points.
        waitFor("the second earned message", () -> home.getString(R.string.congrats_earned, 2).equals(ShadowToast.getTextOfLatestToast()));
        // No date was picked after the reset, and none is saved.
        assertFalse(one("auction", where("title", title2)).has("publishedDate"));   // no date picked
        JSONObject first = where("ISBN", isbn1), second = where("ISBN", isbn2);
        // Each ISBN gets its own bookdb row, linked to its own auction below.
        waitFor("two bookdb rows", () -> count("bookdb", first) == 1 && count("bookdb", second) == 1);
        assertEquals(id, one("bookdb", first).getJSONObject("auction").getString("objectId"));
        assertEquals(one("auction", where("title", title2)).getString("objectId"), one("bookdb", second).getJSONObject("auction").getString("objectId"));
        JSONObject me = rest("GET", "/users/" + owner.getObjectId(), null);
        // Two uploads, and 3 + 2 = 5 points from the two listings.
        assertEquals("My books 2, points 5", "My books " + me.getInt("numUpload") + ", points " + me.getInt("numPoints"));
    }

    @Test
    public void emptyTitleIsRefused() throws Exception {
        signIn();
        openAddTab();
        type(R.id.author, "Someone");
        click(R.id.okButton);
        // An empty title shows the err_title dialog instead of saving.
        assertEquals(home.getString(R.string.err_title), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
    }

    @Test
    public void addWantedBook() throws Exception {
        ParseUser owner = signIn();
        openAddTab();
        click(R.id.bookWant);
        // The wanted mode hides the lend-status choice.
        assertEquals(View.GONE, tab.findViewById(R.id.segmentedStatus).getVisibility());
        String title = unique("Wanted");
        type(R.id.auctionTitle, title);
        type(R.id.notePrivate, "ask the library");
        ((DatePicker) tab.findViewById(R.id.publishedDatePicker)).updateDate(2012, 0, 5);
        click(R.id.okButton);
        waitFor("the wanted message", () -> home.getString(R.string.wantedBookAdded).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject auction = one("auction", where("title", title));
        assertEquals("true true ask the library " + owner.getObjectId(), auction.getBoolean("isWanted") + " "
                + auction.getBoolean("isPrivate") + " " + auction.getString("notePrivate") + " " + auction.getJSONObject("manager").getString("objectId"));
        assertEquals("2012/01/05", day(auction.getJSONObject("publishedDate").getString("iso")));
        // A wanted book earns no points, so no transaction row exists.
        assertEquals(0, count("bookTransaction", where("book", pointer("auction", auction.getString("objectId")))));
    }

    @Test
    public void typedIsbnFoundInBookdbFillsTheForm() throws Exception {
        signIn();
        String isbn = isbn(), title = unique("Known");
        rest("POST", "/classes/bookdb", new JSONObject().put("ISBN", isbn).put("title", title)
                .put("author", "Known Author").put("publisher", "Known House").put("description", "Known text")
                .put("publishedDate", new JSONObject().put("__type", "Date").put("iso", "2001-01-20T12:00:00.000Z")));
        openAddTab();
        click(R.id.buttonSearch);
        // Searching with the ISBN field empty shows err_no_isbn.
        assertEquals(home.getString(R.string.err_no_isbn), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());

        type(R.id.isbn, isbn);
        click(R.id.buttonSearch);
        waitFor("the filled form", () -> title.equals(text(R.id.auctionTitle)));
        assertEquals("Known Author Known House Known text", text(R.id.author) + " " + text(R.id.publisher) + " " + text(R.id.auctionDescription));
        DatePicker date = tab.findViewById(R.id.publishedDatePicker);
        // year * 12 + month checks year and month in one compare: 2001 and month 0, January.
        assertEquals(2001 * 12, date.getYear() * 12 + date.getMonth());

        // the book is known, so listing it adds no second bookdb row
        click(R.id.okButton);
        // Listing the filled form earns 2 points, as the plain second listing does.
        waitFor("the earned message", () -> home.getString(R.string.congrats_earned, 2).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, count("auction", where("title", title)));
        // The existing bookdb row is used, so the count stays 1.
        assertEquals(1, count("bookdb", where("ISBN", isbn)));
    }

    @Test
    public void scannedIsbnNotFoundAnywhere() throws Exception {
        signIn();
        openAddTab();
        click(R.id.buttonScanBarcode);
        Intent scan = nextStarted(home);
        // The scanner is asked for EAN-13 codes.
        assertEquals("ean13", scan.getStringExtra("format"));
        ScannerActivity scanner = start(ScannerActivity.class, scan);
        BarcodeCapture capture = (BarcodeCapture) scanner.getSupportFragmentManager().findFragmentById(R.id.barcode);
        String isbn = isbn();
        // A QR code with the same value is ignored and the scanner keeps running; the EAN-13 one
        // ends it.
        capture.deliver(barcode(Barcode.QR_CODE, isbn));
        assertFalse(scanner.isFinishing());
        capture.deliver(barcode(Barcode.EAN_13, isbn));
        assertTrue(scanner.isFinishing());
        giveBack(scan, scanner);
        // no book source holds it: the not-found toast, and the form as it was
        waitFor("the not-found toast", () -> home.getString(R.string.book_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(isbn, text(R.id.isbn));
        // The scanned ISBN is kept, while title and author stay empty.
        assertEquals("", text(R.id.auctionTitle) + text(R.id.author));
    }

    @Test
    public void newIsbnFilledFromBooksComTw() throws Exception {
        fillFromSource("9790000000101", "books", "The Lantern Keeper", "Mei Lin Tsai Harbour Lane Press", 2014);
    }

    @Test
    public void newIsbnFilledFromFindbook() throws Exception {
        fillFromSource("9790000000202", "findbook", "Small Gardens on High Floors", "Chen Yu-ting Green Step Books", 2017);
    }

    @Test
    public void newIsbnFilledFromGoogleBooks() throws Exception {
        fillFromSource("9790000000303", "google", "Counting Rivers", "Ada Whitlow Northgate Academic", 2011);
    }

    /** A book of the web stand-in's catalogue (stubs/server/books.json) that bookdb doesn't hold yet. */
    private void fillFromSource(String isbn, String source, String title, String authorAndPublisher, int year) throws Exception {
        // Removes any bookdb rows of the ISBN left from earlier runs, so the search must look past
        // bookdb.
        JSONObject ofIsbn = where("ISBN", isbn);
        JSONArray known = find("bookdb", ofIsbn);
        for (int i = 0; i < known.length(); i++) {
            rest("DELETE", "/classes/bookdb/" + known.getJSONObject(i).getString("objectId"), null);
        }
        signIn();
        openAddTab();
        type(R.id.isbn, isbn);
        click(R.id.buttonSearch);
        // The search fills the form from the source named in the call.
        waitFor("the filled form", () -> title.equals(text(R.id.auctionTitle)));
        assertEquals(authorAndPublisher, text(R.id.author) + " " + text(R.id.publisher));
        assertEquals(year, ((DatePicker) tab.findViewById(R.id.publishedDatePicker)).getYear());
        // The cover bitmap is expected in a 2:3 width-to-height shape, height * 2 equalling width
        // * 3, as for a 200 by 300 bitmap.
        waitFor("the cover (2:3, the placeholder's shape)", () -> image(R.id.img1) instanceof BitmapDrawable
                && ((BitmapDrawable) image(R.id.img1)).getBitmap().getHeight() * 2 == ((BitmapDrawable) image(R.id.img1)).getBitmap().getWidth() * 3);

        click(R.id.okButton);
        waitFor("the bookdb row", () -> count("bookdb", ofIsbn) > 0);
        // Listing adds exactly one bookdb row for the ISBN.
        assertEquals("bookdb rows of the ISBN", 1, count("bookdb", ofIsbn));
        JSONObject row = one("bookdb", ofIsbn);
        // That row records which source filled it and the title found.
        assertEquals(source + " " + title, row.getString("source") + " " + row.getString("title"));
    }

    @Test
    public void cancelAsksThenClearsTheForm() throws Exception {
        signIn();
        openAddTab();
        type(R.id.auctionTitle, "half typed");
        click(R.id.cancelButton);
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.CANCEL_DELETE), dialog.getTitleText());
        // Confirming the CANCEL_DELETE dialog clears the form and returns the pager to the first
        // tab.
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        settle(200);
        assertEquals("", text(R.id.auctionTitle));
        assertEquals(0, ((ViewPager) home.findViewById(R.id.vp_horizontal_ntb)).getCurrentItem());
    }

    private ParseUser signIn() throws Exception {
        String name = unique("lister");
        // An agreed user with a location and a display name; the password is derived from the
        // name.
        createUser(name, "pw-" + name, new JSONObject().put("displayName", name).put("isAgreement", true)
                .put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", 25.0).put("longitude", 121.5)));
        return logIn(name, "pw-" + name);
    }

    private void openAddTab() {
        // A fresh home screen on each call.
        home = start(HomePage.class, new Intent(RuntimeEnvironment.getApplication(), HomePage.class));
        settle(300);
        ((ViewGroup) home.findViewById(R.id.ntb_horizontal)).getChildAt(2).performClick();
        settle(300);
        // Drains every screen started so far, so later nextStarted calls see only those the form
        // starts.
        while (nextStarted(home) != null) {
            // the spotlight and gates of the home screen are not this test's
        }
        ViewPager pager = home.findViewById(R.id.vp_horizontal_ntb);
        // The view of page 2 of the pager's adapter is the form that all the helpers search.
        tab = ((MyFragmentPagerAdapter) pager.getAdapter()).getItem(2).getView();
    }

    private Object image(int id) {
        // Returns the drawable itself, which the waits compare by identity.
        return ((ImageView) tab.findViewById(id)).getDrawable();
    }

    private void type(int id, String value) {
        ((TextView) tab.findViewById(id)).setText(value);
    }

    private String text(int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        tab.findViewById(id).performClick();
        // Lets posted work run after each tap.
        settle(100);
    }

    private void choosePhotoAction(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // which is the item position in the photo action list, as the tests use it: 0 for the
        // camera, 1 for the gallery.
        dialog.getListView().performItemClick(null, which, which);
        settle(100);
    }

    private void giveBack(Intent started, Activity screen) {
        // Hands the finished screen's result code and data back to home as the reply to the intent
        // that started it.
        shadowOf(home).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle(200);
    }

    private Uri galleryPicture() throws Exception {
        // A 400 by 300 solid-colour bitmap, written as a JPEG of quality 90 into the cache dir
        // under a unique name.
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 120, 40));
        File file = new File(home.getCacheDir(), unique("gallery") + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    private static String isbn() {
        // "978" plus ten zero-padded random digits, thirteen digits in all; for example, 42 gives
        // 9780000000042.
        return String.format("978%010d", ThreadLocalRandom.current().nextLong(10000000000L));
    }

    private static Barcode barcode(int format, String value) {
        Barcode b = new Barcode();
        b.format = format;
        b.displayValue = value;
        b.rawValue = value;
        return b;
    }

    private static String day(String iso) throws Exception {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Parses the stored time as UTC.
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new SimpleDateFormat("yyyy/MM/dd").format(in.parse(iso));
    }

    private static JSONObject where(String key, Object value) throws Exception {
        // A single-key equality condition for find.
        return new JSONObject().put(key, value);
    }

    private static JSONObject one(String className, JSONObject where) throws Exception {
        JSONArray rows = find(className, where);
        // Fails, naming the class and the condition, unless exactly one row matches.
        assertEquals(className + " " + where, 1, rows.length());
        return rows.getJSONObject(0);
    }
}
