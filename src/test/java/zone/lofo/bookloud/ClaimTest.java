/*
 * Drives the claim flow against the backend: setup creates a claimer with a display name and
 * numeric user ID, a finder, and an auction the finder manages. The claimer's screen draws a QR
 * bitmap, and claimQr decodes it back to text with ZXing. The finder's ClaimedActivity then
 * records the claim in one of three ways: by a scanned QR, by a typed user ID, or with no claimer.
 * Every path ends in claimedBook, which waits for the thank-you alert and reads the auction row
 * back from the server.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Random;

/** Claims: the claimer shows a claim QR; the finder marks the book claimed by QR, by user ID or in general. */
public class ClaimTest extends BackendTest {
    /**
     * Application context, used to build intents and to read resource strings for the expected
     * alert texts.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private String claimerName;
    private String claimer;
    private int claimerUserId;
    private String finderName;
    private String finder;
    private String auction;

    @Before
    public void aClaimerAndAFinderWithABook() throws Exception {
        claimerName = unique("claimer");
        // A random nine-digit ID from 100000000 to 899999999, so separate runs are unlikely to
        // share a claimer ID. The user-ID test types this number back and expects it to resolve to
        // this claimer.
        claimerUserId = 100000000 + new Random().nextInt(800000000);
        claimer = createUser(claimerName, "pw-claim", new JSONObject().put("displayName", "Ann Reader")
                .put("userID", claimerUserId));
        finderName = unique("finder");
        finder = createUser(finderName, "pw-find", null);
        // The finder is made the auction's manager. claimedBook later checks that restorePriv
        // points to this same finder.
        auction = rest("POST", "/classes/auction", new JSONObject().put("title", unique("lost book"))
                .put("manager", pointer("_User", finder))).getString("objectId");
    }

    @After
    public void reenableClicks() {
        settle(100); // lets the click debouncer re-enable clicks for later tests
    }

    @Test
    public void theClaimQrNamesTheClaimer() throws Exception {
        logIn(claimerName, "pw-claim");
        String qr = claimQr();
        // The QR text carries the claimer's object ID and the form-encoded display name, so the
        // space in Ann Reader appears as a plus sign.
        assertTrue(qr, qr.contains("claimerObjectId=" + claimer + "&claimerDisplayName=Ann+Reader"));
    }

    @Test
    public void theFinderMarksTheBookClaimedByTheClaimersQr() throws Exception {
        logIn(claimerName, "pw-claim");
        String qr = claimQr();
        // The claimer logs out before the finder logs in, so ClaimedActivity acts as the finder,
        // which claimedBook checks through restorePriv.
        ParseUser.logOut();
        logIn(finderName, "pw-find");
        ClaimedActivity claimed = openClaimed("Met at the library");
        claimed.findViewById(R.id.buttonOption1).performClick();
        // Option 1 starts a scanner for a result, and its format extra asks for QR codes.
        Intent scan = nextStarted(claimed);
        assertEquals("qrcode", scan.getStringExtra("format"));
        ScannerActivity scanner = start(ScannerActivity.class, scan);
        // A hand-built Barcode carries the claim text and is delivered to the capture fragment as
        // if the camera had read it.
        Barcode code = new Barcode();
        code.format = Barcode.QR_CODE;
        code.rawValue = qr;
        code.displayValue = qr;
        ((BarcodeCapture) scanner.getSupportFragmentManager().findFragmentById(R.id.barcode)).deliver(code);
        // The scanner's result code and intent are passed by hand to ClaimedActivity, matched to
        // the request it started.
        shadowOf(claimed).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        // The confirm prompt joins the claimer's display name to the question string, showing that
        // the QR named this person.
        assertEquals("Ann Reader" + app.getString(R.string.err_qrcode_question_person), alert().getContentText());
        alert().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        JSONObject book = claimedBook();
        assertEquals(claimer, book.getString("claimerObjectId"));
        assertEquals("Met at the library", book.getString("claimNote"));
    }

    @Test
    public void theFinderMarksTheBookClaimedByUserId() throws Exception {
        logIn(finderName, "pw-find");
        ClaimedActivity claimed = openClaimed("");
        claimed.findViewById(R.id.buttonOption2).performClick();
        // With the ID field still empty, pressing option 2 raises the user-ID prompt instead of
        // claiming. The second press, after the ID is typed, makes the claim.
        assertEquals(app.getString(R.string.err_qrcode_userid), alert().getContentText());

        ((EditText) claimed.findViewById(R.id.editTextUserID)).setText(String.valueOf(claimerUserId));
        claimed.findViewById(R.id.buttonOption2).performClick();
        assertEquals(claimer, claimedBook().getString("claimerObjectId"));
    }

    @Test
    public void theFinderMarksTheBookClaimedInGeneral() throws Exception {
        logIn(finderName, "pw-find");
        ClaimedActivity claimed = openClaimed("Left at the front desk");
        claimed.findViewById(R.id.buttonOption3).performClick();
        assertEquals(app.getString(R.string.err_qrcode_question_general), alert().getContentText());
        alert().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        JSONObject book = claimedBook();
        // A general claim stores an empty claimerObjectId in place of a user but keeps the note.
        assertEquals("", book.getString("claimerObjectId"));
        assertEquals("Left at the front desk", book.getString("claimNote"));
    }

    /** The claim screen of the signed-in user: their user ID, and the text of the QR code it shows. */
    private String claimQr() throws Exception {
        ClaimingActivity claiming = start(ClaimingActivity.class, new Intent(app, ClaimingActivity.class));
        TextView id = claiming.findViewById(R.id.claimingAccountID);
        // Polls until the label shows the claimer's user ID, and only then reads the QR image.
        waitFor("user ID", () -> id.getText().toString().equals(String.valueOf(claimerUserId)));
        Bitmap qr = ((BitmapDrawable) ((ImageView) claiming.findViewById(R.id.claimingQrCode)).getDrawable()).getBitmap();
        // Copies the bitmap's ARGB pixels row by row, with the stride equal to the width, into one
        // array. For a 300 by 300 code that is 90000 ints, which RGBLuminanceSource turns into
        // grey levels.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // HybridBinarizer thresholds the grey levels to black and white. decode throws if no QR is
        // found, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }

    /** The claim screen as the host starts it for a found book, with a private note typed. */
    private ClaimedActivity openClaimed(String note) {
        // The auction ID extra tells the screen which found book to mark.
        ClaimedActivity claimed = start(ClaimedActivity.class,
                new Intent(app, ClaimedActivity.class).putExtra("auctionObjectId", auction));
        ((EditText) claimed.findViewById(R.id.editTextPrivateNote)).setText(note);
        return claimed;
    }

    /** Waits for the thank-you and returns the book as the server holds it, marked claimed by the finder. */
    private JSONObject claimedBook() throws Exception {
        // Polls for the thank-you alert before reading the row, because the save completes only
        // some time after the click.
        waitFor("thank-you", () -> app.getString(R.string.err_qrcode_thankyou).equals(alert().getContentText()));
        JSONObject book = rest("GET", "/classes/auction/" + auction, null);
        assertEquals("claimed", book.getString("claimStatus"));
        // restorePriv must point to the signed-in finder, recording who marked the claim.
        assertEquals(finder, book.getJSONObject("restorePriv").getString("objectId"));
        return book;
    }

    /**
     * Returns the newest SweetAlertDialog shown so far, scanning the shown list from its end. When
     * none has been shown it returns a fresh dialog that was never shown, so early polls compare
     * against that dialog's text instead of a null dialog.
     */
    private static SweetAlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof SweetAlertDialog) {
                return (SweetAlertDialog) shown.get(i);
            }
        }
        return new SweetAlertDialog(RuntimeEnvironment.getApplication());
    }
}
