/*
 * Exercises the book pages against the local Parse server: a listing seen by its owner and by
 * another member, editing it through PlusActivity, marking a lent book returned through
 * BorrowDetailsActivity, and sharing a wanted book. Helpers write the users, the listing, its
 * photos and a likes summary over REST with the master key. The test then signs in through the SDK
 * and opens the page by objectId. Pages load asynchronously, so each check first waits for the
 * data, and the effect of each tap is checked both in the started intents or dialogs and in rows
 * read back from the server.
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
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import zone.lofo.bookloud.Fragments.AuctionPageActivity;
import zone.lofo.bookloud.Fragments.MePublicProfile;
import zone.lofo.bookloud.Fragments.WantedAuctionPageActivity;
import zone.lofo.bookloud.myutils.MyUtility;

/** The book pages: a listing as its owner and as another member sees it, its edit screen, its return, a wanted book's page. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuctionPageTest extends BackendTest {

    /**
     * Set by users(). Every test calls it, directly or through bookWithPhotos, before reading
     * these, so they always hold the current test's two members.
     */
    private String ownerId, otherId, ownerName, otherName;

    @Test
    public void ownerSeesDetailsPhotosLikesMapQrAndPrivateNote() throws Exception {
        String book = bookWithPhotos();
        signIn(ownerName);
        AuctionPageActivity page = open(book);
        // The published date 2015-01-15T12:00 UTC written by listing() is expected as 2015/01/15.
        assertEquals("Mr Author 2015/01/15", text(page, R.id.author) + " " + text(page, R.id.publishedDate));
        // statusBook 0 and priceRental 20 from listing() give the borrow status followed by the
        // rental text filled with "20".
        assertEquals(page.getString(R.string.statusBorrow) + page.getString(R.string.rental, "20"), text(page, R.id.statusBook));
        waitFor("the owner", () -> ownerName.equals(text(page, R.id.apManager)));
        // The owner's locationTitle "Taipei City Hall" is expected with all but the first letter
        // of its last word hidden.
        assertEquals("Taipei City H***", text(page, R.id.location));
        // Both counts come from the bookReviewSummary row that bookWithPhotos posts for the
        // listing's ISBN.
        waitFor("the likes", () -> "4".equals(text(page, R.id.numLikes)));
        assertEquals("1", text(page, R.id.numDislikes));
        ViewPager photos = page.findViewById(R.id.apImageViewPager);
        // There is one pager page for each imageFile row posted for the listing, two here.
        waitFor("two photo pages", () -> photos.getAdapter().getCount() == 2);

        SupportMapFragment map = (SupportMapFragment) page.getSupportFragmentManager().findFragmentById(R.id.apMap);
        AtomicReference<GoogleMap> shown = new AtomicReference<>();
        // The map arrives in a callback run on the main looper, which waitFor idles; the
        // AtomicReference carries it out of the lambda.
        map.getMapAsync(shown::set);
        waitFor("the map", () -> shown.get() != null);
        LatLng place = shown.get().getCameraPosition().target;
        // The camera is expected on the owner's GeoPoint from users(); comparing the doubles as
        // text requires these exact values.
        assertEquals("25.04,121.56", place.latitude + "," + place.longitude);

        assertEquals(View.VISIBLE, page.findViewById(R.id.notePrivate_layout).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.qrcode_firstlayout).getVisibility());
        assertEquals("my own note", text(page, R.id.notePrivate));
        Bitmap qr = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.bookQRCode)).getDrawable()).getBitmap();
        // The QR payload, after MyUtility.decrypt, must be the listing's objectId, "&", and the
        // owner's objectId.
        assertEquals(book + "&" + ownerId, MyUtility.decrypt(readQr(qr)));
        // The owner gets no message button; the visitor test below clicks the same button.
        assertEquals(View.GONE, page.findViewById(R.id.button_sms).getVisibility());
    }

    @Test
    public void visitorMessagesReportsSharesAndOpensTheOwner() throws Exception {
        String book = bookWithPhotos();
        signIn(otherName);
        AuctionPageActivity page = open(book);
        // The private note and the QR code are shown only to the owner.
        assertEquals(View.GONE, page.findViewById(R.id.notePrivate_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.qrcode_firstlayout).getVisibility());

        page.findViewById(R.id.button_sms).performClick();
        Intent chat = nextStarted(page);
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        // The three extras are joined so that one assertion checks their order: listing, sender
        // (the signed-in member), receiver (the owner).
        assertEquals(book + otherId + ownerId, chat.getStringExtra("auctionObjectId")
                + chat.getStringExtra("senderObjectId") + chat.getStringExtra("receiverObjectId"));

        // For a visitor this button reports the listing after a confirmation; for the owner the
        // same id starts the edit screen, as the edit test shows.
        page.findViewById(R.id.button_report).performClick();
        SweetAlertDialog ask = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(page.getString(R.string.report_sure), ask.getContentText());
        confirm(ask);
        assertEquals(page.getString(R.string.msg_flag), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        JSONObject flagged = new JSONObject().put("auction", pointer("auction", book)).put("reported", pointer("_User", otherId));
        // Exactly one flag row must link this listing to the member who reported it.
        waitFor("the flag", () -> count("flag", flagged) == 1);

        page.findViewById(R.id.button_share).performClick();
        Intent share = nextStarted(page);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Stands in for the chooser returning RESULT_OK; only then does the page award the share
        // points.
        shadowOf(page).receiveResult(share, Activity.RESULT_OK, null);
        assertEquals(page.getString(R.string.congrats_earned_share, 3), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        JSONObject shared = new JSONObject().put("book", pointer("auction", book)).put("user", pointer("_User", otherId));
        waitFor("the share points", () -> count("bookTransaction", shared) == 1);
        // The stored transaction carries the same 3 points that the dialog announces.
        assertEquals(3, find("bookTransaction", shared).getJSONObject(0).getInt("points"));

        waitFor("the owner", () -> ownerName.equals(text(page, R.id.apManager)));
        page.findViewById(R.id.apManager).performClick();
        Intent profile = nextStarted(page);
        assertEquals(MePublicProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(ownerId, profile.getStringExtra("managerObjectId"));
    }

    @Test
    public void ownerEditsTheListingFromItsPage() throws Exception {
        String book = bookWithPhotos();
        signIn(ownerName);
        AuctionPageActivity page = open(book);
        // The owner's page gives this button the edit action, and the started intent is flagged as
        // editing.
        page.findViewById(R.id.button_report).performClick();
        Intent edit = nextStarted(page);
        assertTrue(edit.getBooleanExtra("editing", false));
        PlusActivity plus = start(PlusActivity.class, edit);
        // The title begins with "Book" because listing() builds it with unique("Book").
        waitFor("the prefilled form", () -> text(plus, R.id.auctionTitle).startsWith("Book"));
        assertEquals("Mr Author for all my own note", text(plus, R.id.author) + " " + text(plus, R.id.notePublic)
                + " " + text(plus, R.id.notePrivate));
        DatePicker date = plus.findViewById(R.id.publishedDatePicker);
        assertEquals(2015, date.getYear());

        String title = unique("Edited");
        ((TextView) plus.findViewById(R.id.auctionTitle)).setText(title);
        // DatePicker months count from zero, so month 0 is January and the saved date reads
        // 2010/01/20.
        date.updateDate(2010, 0, 20);
        // Tapping the menu's OK item saves the form and finishes PlusActivity.
        shadowOf(plus).clickMenuItem(R.id.okButton);
        waitFor("the saved listing", plus::isFinishing);
        JSONObject saved = rest("GET", "/classes/auction/" + book, null);
        // The title changed, the notes were kept, and day() reduces the stored ISO date to
        // yyyy/MM/dd.
        assertEquals(title + " for all my own note 2010/01/20", saved.getString("title") + " " + saved.getString("notePublic")
                + " " + saved.getString("notePrivate") + " " + day(saved.getJSONObject("publishedDate").getString("iso")));
        // Saving an edit must leave exactly the two photo rows, neither dropping nor duplicating
        // them.
        assertEquals(2, find("imageFile", new JSONObject().put("associatedObjectId", book)).length());

        // Hands PlusActivity's result back to the listing page as startActivityForResult would;
        // the page must then reload and show the new title.
        shadowOf(page).receiveResult(edit, shadowOf(plus).getResultCode(), new Intent());
        waitFor("the page shows the edit", () -> title.equals(text(page, R.id.apTitle)));
    }

    @Test
    public void ownerMarksALentBookReturned() throws Exception {
        users();
        // This listing starts out lent: borrowed, with the other member as borrower.
        String book = listing(new JSONObject().put("isBorrowed", true).put("borrower", pointer("_User", otherId)));
        // The lend transaction between owner and borrower; its createdAt is the lend date the
        // details screen shows.
        JSONObject lend = rest("POST", "/classes/bookTransaction", new JSONObject().put("type", "lend")
                .put("user", pointer("_User", ownerId)).put("opponent", pointer("_User", otherId)).put("points", 0));
        signIn(ownerName);
        AuctionPageActivity page = open(book);
        assertEquals(page.getString(R.string.statusBorrowed) + page.getString(R.string.rental, "20"), text(page, R.id.statusBook));
        // This listing has no imageFile rows, and its photo area is expected to be gone.
        assertEquals(View.GONE, page.findViewById(R.id.imageViewPagerRelativeLayout).getVisibility());
        page.findViewById(R.id.buttonMarkReturned).performClick();
        Intent details = nextStarted(page);
        BorrowDetailsActivity borrow = start(BorrowDetailsActivity.class, details);
        waitFor("the borrower", () -> otherName.equals(text(borrow, R.id.apManager)));
        SimpleDateFormat shown = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        // createdAt is parsed as UTC by iso() and re-printed in the JVM's default zone to the
        // minute, the form the details screen is expected to use.
        String lent = shown.format(iso().parse(lend.getString("createdAt")));
        waitFor("the lend date", () -> lent.equals(text(borrow, R.id.labelDateBorrowed)));
        assertEquals(View.VISIBLE, borrow.findViewById(R.id.rowMarkAsReturned).getVisibility());

        borrow.findViewById(R.id.buttonMarkReturned).performClick();
        confirm((SweetAlertDialog) ShadowDialog.getLatestDialog());
        waitFor("the return saved", borrow::isFinishing);
        JSONObject saved = rest("GET", "/classes/auction/" + book, null);
        // A return must remove both fields from the listing, not merely set them to false.
        assertFalse(saved.has("isBorrowed") || saved.has("borrower"));
        shadowOf(page).receiveResult(details, shadowOf(borrow).getResultCode(), null);
        // Once the details screen's result arrives, the page reloads: the return button hides and
        // the status goes back to borrow.
        waitFor("the page refreshed", () -> page.findViewById(R.id.buttonMarkReturned).getVisibility() == View.GONE);
        assertEquals(page.getString(R.string.statusBorrow) + page.getString(R.string.rental, "20"), text(page, R.id.statusBook));
    }

    @Test
    public void wantedBookPageSharedOnFacebookEarnsPoints() throws Exception {
        users();
        // A wanted, private listing opened on WantedAuctionPageActivity, where the owner still
        // sees the private note.
        String book = listing(new JSONObject().put("isWanted", true).put("isPrivate", true));
        signIn(ownerName);
        Intent intent = new Intent().putExtra("auctionObjectId", book);
        WantedAuctionPageActivity page = start(WantedAuctionPageActivity.class, intent);
        waitFor("the wanted book", () -> text(page, R.id.apTitle).startsWith("Book"));
        assertEquals("my own note 2015/01/15", text(page, R.id.notePrivate) + " " + text(page, R.id.publishedDate));
        // A Facebook share must store one shareFB transaction for the book worth 3 points and show
        // the matching congratulation.
        page.findViewById(R.id.facebookshareButton).performClick();
        JSONObject shared = new JSONObject().put("book", pointer("auction", book)).put("type", "shareFB");
        waitFor("the share points", () -> count("bookTransaction", shared) == 1);
        assertEquals(3, find("bookTransaction", shared).getJSONObject(0).getInt("points"));
        assertEquals(page.getString(R.string.congrats_earned_share, 3), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
    }

    /** The owner (with a place) and another member. */
    private void users() throws Exception {
        // Each password is "pw-" plus the name, which is how signIn derives it.
        ownerName = unique("owner");
        otherName = unique("reader");
        // The owner's location title and GeoPoint feed the location text and map checks in the
        // owner test.
        ownerId = createUser(ownerName, "pw-" + ownerName, new JSONObject().put("displayName", ownerName)
                .put("locationTitle", "Taipei City Hall")
                .put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", 25.04).put("longitude", 121.56)));
        otherId = createUser(otherName, "pw-" + otherName, new JSONObject().put("displayName", otherName));
    }

    private String listing(JSONObject extra) throws Exception {
        // Works on a copy of extra, so the caller's object stays as it was; the fields put here
        // override any same keys in extra.
        JSONObject body = new JSONObject(extra.toString()).put("title", unique("Book")).put("ISBN", unique("978"))
                .put("author", "Mr Author").put("publisher", "Pub House").put("description", "About it")
                .put("notePublic", "for all").put("notePrivate", "my own note").put("statusBook", 0).put("priceRental", 20)
                .put("statusReading", 1).put("statusHighlight", 0).put("manager", pointer("_User", ownerId))
                .put("publishedDate", new JSONObject().put("__type", "Date").put("iso", "2015-01-15T12:00:00.000Z"));
        return rest("POST", "/classes/auction", body).getString("objectId");
    }

    /** A listing of the owner with two photos and a likes summary for its ISBN. */
    private String bookWithPhotos() throws Exception {
        users();
        String book = listing(new JSONObject());
        String first = null;
        // Photo 0 is red, photo 1 blue; each row has type auction, its index and the listing's
        // objectId.
        for (int i = 0; i < 2; i++) {
            String photo = rest("POST", "/classes/imageFile", new JSONObject().put("type", "auction").put("index", i)
                    .put("associatedObjectId", book).put("file", upload(i))).getString("objectId");
            // Keeps the first photo's id to make it the listing's main image.
            first = first == null ? photo : first;
        }
        // Reads the listing back for the random ISBN that listing() generated.
        JSONObject auction = rest("GET", "/classes/auction/" + book, null);
        rest("PUT", "/classes/auction/" + book, new JSONObject().put("mainImageFile", pointer("imageFile", first)));
        // The likes summary is keyed by ISBN, not by listing, so it matches through the listing's
        // ISBN.
        rest("POST", "/classes/bookReviewSummary", new JSONObject().put("ISBN", auction.getString("ISBN"))
                .put("numLikes", 4).put("numDislikes", 1));
        return book;
    }

    private void signIn(String name) throws Exception {
        // Matches the "pw-" + name passwords set in users().
        logIn(name, "pw-" + name);
    }

    private AuctionPageActivity open(String book) {
        Intent intent = new Intent().putExtra("auctionObjectId", book);
        AuctionPageActivity page = start(AuctionPageActivity.class, intent);
        // The unique title prefix shows that the listing has loaded, not just the layout.
        waitFor("the listing", () -> text(page, R.id.apTitle).startsWith("Book"));
        return page;
    }

    private static void confirm(SweetAlertDialog dialog) {
        // Clicks the library's own confirm button; settle lets the handler run and any follow-up
        // dialog appear before the next assertion.
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        settle(100);
    }

    private static SimpleDateFormat iso() {
        // The quoted Z is only a literal, so the zone must be set to UTC for Parse's ISO times to
        // be read correctly.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String day(String iso) throws Exception {
        // The date is printed in the JVM's default zone.
        return new SimpleDateFormat("yyyy/MM/dd").format(iso().parse(iso));
    }

    private static String readQr(Bitmap bitmap) throws Exception {
        // Copies the ARGB pixels row by row, with a stride of one bitmap width, into the array the
        // luminance source reads.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // PURE_BARCODE tells the reader the image holds only the code, so no skew search is done;
        // decode throws if it finds no code.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    /** A JPEG photo stored on the server as a Parse file; its File value. */
    private static JSONObject upload(int i) throws Exception {
        // A 64×64 solid picture, red for index 0 and blue otherwise, is enough for a real JPEG
        // upload.
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(i == 0 ? Color.RED : Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The file is posted to Parse's files endpoint under the name photo plus its index; the
        // server's answer names the stored file.
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/files/photo" + i + ".jpg").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Parse-Application-Id", APP_ID);
        c.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        c.setRequestProperty("Content-Type", "image/jpeg");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(jpeg.toByteArray());
        }
        // 201 Created is the only response accepted.
        assertEquals(201, c.getResponseCode());
        JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
        // Builds the Parse File value from the name the server returned, not the name that was
        // posted.
        return new JSONObject().put("__type", "File").put("name", answer.getString("name"));
    }
}
