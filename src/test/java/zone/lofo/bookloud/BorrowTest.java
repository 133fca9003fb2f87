/*
 * Robolectric tests of borrowing and receiving a book by scanning its owner's QR code, checked
 * both on screen and in the backend. Each test seeds users and books through the inherited
 * helpers, then openMeTab signs in the reader and stores the home screen and Me tab that scan
 * needs. scan taps a button, checks the scanner intent, feeds the scanner a QR barcode holding the
 * encrypted book and owner ids, and returns its result to the home screen. The tests then poll the
 * book's bookTransaction rows, the points and counters on the tab, and the user and auction
 * records.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture;
import com.google.android.gms.vision.barcode.Barcode;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import zone.lofo.bookloud.Fragments.AuctionPageActivity;
import zone.lofo.bookloud.Fragments.FragmentMe;
import zone.lofo.bookloud.myutils.MyUtility;

/** Borrowing or receiving a book by scanning the QR code its owner shows; the backend counts it. */
public class BorrowTest extends MeAreaTest {

    /**
     * Set by openMeTab and read by scan and the assertions, so openMeTab must run before any scan
     * in a test.
     */
    private HomePage home;
    private View tab;

    /** Signs in a reader with the given points and opens the Me tab. */
    private void openMeTab(String reader, int points) throws Exception {
        member(reader, new JSONObject().put("numPoints", points));
        signIn(reader);
        home = home();
        tab = fragment(home.getSupportFragmentManager().getFragments(), FragmentMe.class).getView();
        // Waiting until the tab shows the seeded points means it has loaded the signed-in reader
        // before any button is pressed.
        waitFor("points", () -> BrowseTest.text(tab, R.id.points).equals(Integer.toString(points)));
    }

    /** Presses the button, scans the owner's QR code for the book and hands the result back. */
    private void scan(int button, String bookId, String ownerId) {
        tap(tab.findViewById(button));
        // The button must start the scanner asking for QR codes; the captured intent is reused
        // both to start the scanner and to route its result back.
        Intent started = nextStarted(home);
        assertEquals(ScannerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("qrcode", started.getStringExtra("format"));
        ScannerActivity scanner = start(ScannerActivity.class, started);
        Barcode qr = new Barcode();
        qr.format = Barcode.QR_CODE;
        // The payload is the encrypted "bookId&ownerId" string, set as both display and raw value.
        qr.displayValue = MyUtility.encrypt(bookId + "&" + ownerId);
        qr.rawValue = qr.displayValue;
        ((BarcodeCapture) scanner.getSupportFragmentManager().findFragmentById(R.id.barcode)).deliver(qr);
        // The scanner finishes with RESULT_OK once the barcode arrives; its result intent is then
        // handed to the home screen as the reply to the captured request.
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        deliver(home, started, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
    }

    /**
     * Queries the bookTransaction rows pointing at the book; a failed query becomes an
     * AssertionError, so the waitFor conditions can call it without a throws clause.
     */
    private static JSONArray transactions(String bookId) {
        try {
            return rows("bookTransaction", new JSONObject().put("book", pointer("auction", bookId)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the points of the first row of the given type, e.g. "lend" gives 20 after a borrow;
     * a missing type fails the test and prints the rows.
     */
    private static int points(JSONArray rows, String type) {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.optJSONObject(i).optString("type").equals(type)) {
                return rows.optJSONObject(i).optInt("points");
            }
        }
        throw new AssertionError("no " + type + " row in " + rows);
    }

    @Test
    public void borrowByScanningTheOwnersQrCode() throws Exception {
        String owner = unique("own");
        // The owner starts at 5 points so the 20 earned for lending can be checked as 25.
        String ownerId = member(owner, new JSONObject().put("numPoints", 5));
        String title = unique("Lend ");
        String bookId = book(ownerId, title, new JSONObject().put("statusBook", 0));
        phoneOf(ownerId);
        // the owner shows the book's page, with its QR code, on their phone
        signIn(owner);
        AuctionPageActivity page = start(AuctionPageActivity.class, new Intent().putExtra("auctionObjectId", bookId));
        waitFor("the owner's page", () -> title.equals(text(page, R.id.apTitle)));
        // Logging out lets openMeTab sign the reader in as the current Parse user, while the
        // owner's page stays open for the push later.
        ParseUser.logOut();

        String reader = unique("brw");
        openMeTab(reader, 30);
        scan(R.id.buttonBorrow, bookId, ownerId);
        waitFor("two transactions", () -> transactions(bookId).length() == 2);
        waitFor("toast", () -> str(R.string.remember_return_book).equals(ShadowToast.getTextOfLatestToast()));
        JSONArray rows = transactions(bookId);
        // Borrowing takes 10 of the reader's 30 points and earns the owner 20, so the tab shows 20
        // and the owner ends at 5 + 20 = 25.
        assertEquals(-10, points(rows, "borrow"));
        assertEquals(20, points(rows, "lend"));
        waitFor("my points and borrows", () -> BrowseTest.text(tab, R.id.points).equals("20")
                && BrowseTest.text(tab, R.id.myBorrow).equals("1"));
        JSONObject lender = get("_User", ownerId);
        assertEquals(25, lender.getInt("numPoints"));
        assertEquals(1, lender.getInt("numLend"));
        JSONObject book = get("auction", bookId);
        assertTrue(book.getBoolean("isBorrowed"));
        // The borrower pointer must be the reader, who is still the current user here.
        assertEquals(ParseUser.getCurrentUser().getObjectId(), book.getJSONObject("borrower").getString("objectId"));

        // the push reaches the owner's open page
        ParseUser.logOut();
        signIn(owner);
        // Exactly one push must reach the owner; replayed while the owner is signed in, it must
        // show the thanks and the return button on the open page.
        waitFor("the push to the owner", () -> pushesTo(ownerId).size() == 1);
        PushTest.push(pushesTo(ownerId).get(0));
        waitFor("the owner's thanks", () -> str(R.string.congrats_earned_borrow, 20).equals(alertText()));
        waitFor("the return button", () -> page.findViewById(R.id.buttonMarkReturned).getVisibility() == View.VISIBLE);
    }

    @Test
    public void receiveAFreeBookByScanningTheGiversQrCode() throws Exception {
        String ownerId = member(unique("giv"), null);
        String bookId = book(ownerId, unique("Free "), new JSONObject().put("statusBook", 1));
        // 60 points cover the 50 a free book costs, leaving 10 on the tab, while the giver earns
        // 100.
        openMeTab(unique("rcv"), 60);

        scan(R.id.buttonReceive, bookId, ownerId);
        waitFor("two transactions", () -> transactions(bookId).length() == 2);
        JSONArray rows = transactions(bookId);
        assertEquals(-50, points(rows, "receive"));
        assertEquals(100, points(rows, "give"));
        waitFor("toast", () -> str(R.string.remember_show_appreciation).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("my points and receipts", () -> BrowseTest.text(tab, R.id.points).equals("10")
                && BrowseTest.text(tab, R.id.myReceive).equals("1"));
        assertEquals(1, get("_User", ownerId).getInt("numGive"));
        assertEquals(ParseUser.getCurrentUser().getObjectId(),
                get("auction", bookId).getJSONObject("manager").getString("objectId"));
    }

    @Test
    public void borrowingNeedsTenPoints() throws Exception {
        openMeTab(unique("poor"), 5);
        // With 5 points the tap is refused before any scan: an alert appears and no activity is
        // started.
        tap(tab.findViewById(R.id.buttonBorrow));
        assertEquals(str(R.string.err_points_not_enough_borrow), alert().getContentText());
        assertNull(nextStarted(home));
    }

    @Test
    public void aLentOutOrUnlendableBookCannotBeBorrowed() throws Exception {
        String ownerId = member(unique("own"), null);
        // One lendable book already lent out and one with status 2; both scans must be refused and
        // leave no transaction row.
        String lent = book(ownerId, unique("Out "), new JSONObject().put("statusBook", 0).put("isBorrowed", true));
        String forSale = book(ownerId, unique("Sale "), new JSONObject().put("statusBook", 2));
        openMeTab(unique("brw"), 30);

        scan(R.id.buttonBorrow, lent, ownerId);
        waitFor("refusal", () -> alert() != null && str(R.string.err_already_borrowed).equals(alert().getContentText()));
        scan(R.id.buttonBorrow, forSale, ownerId);
        waitFor("refusal", () -> str(R.string.err_book_not_borrowable).equals(alert().getContentText()));
        // The pause gives any save the scans may have started time to reach the server before the
        // rows are counted.
        settle(500);
        assertEquals(0, transactions(lent).length() + transactions(forSale).length());
    }

    @Test
    public void aBorrowThatIsNotSavedSaysSo() throws Exception {
        String ownerId = member(unique("own"), null);
        String bookId = book(ownerId, unique("Lend "), new JSONObject().put("statusBook", 0));
        openMeTab(unique("brw"), 30);
        // for a while the server takes no new transaction rows
        JSONObject permissions = rest("GET", "/schemas/bookTransaction", null).getJSONObject("classLevelPermissions");
        // An empty create entry lets no one add bookTransaction rows, so the borrow's save fails.
        rest("PUT", "/schemas/bookTransaction", new JSONObject().put("classLevelPermissions",
                new JSONObject(permissions.toString()).put("create", new JSONObject())));
        try {
            scan(R.id.buttonBorrow, bookId, ownerId);
            waitFor("the error", () -> alert() != null && str(R.string.err_scan_qrcode).equals(alert().getContentText()));
        } finally {
            rest("PUT", "/schemas/bookTransaction", new JSONObject().put("classLevelPermissions", permissions));
        }
        assertEquals(0, transactions(bookId).length());
    }
}
