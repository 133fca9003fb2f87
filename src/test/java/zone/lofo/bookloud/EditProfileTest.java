/*
 * Edits a profile along the path a user takes. openEditor signs in, taps the Me tab's edit button
 * on the home page, checks which editor class was started, and starts that editor with the
 * recorded intent. That intent is kept so the editor's result can later be returned to the home
 * page. Fields are typed and tapped, the submit menu item saves, and the test waits for the editor
 * to finish before reading rows back from the server: the _User row, and for stores the linked
 * storeObject row. The location and image pickers are answered by starting or feeding their
 * screens and handing the results to the editor.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import zone.lofo.bookloud.Fragments.FragmentMe;
import zone.lofo.bookloud.Fragments.MeEditProfileActivity;

/** Editing my profile from the Me tab, as a member or as a store. */
public class EditProfileTest extends MeAreaTest {

    /**
     * Both fields are set by openEditor and reused after saving to hand the editor's result back
     * to the home page.
     */
    private HomePage home;
    private Intent editorIntent;

    /**
     * The editor class depends on the user. Members get MeEditProfileActivity and stores get
     * StoreEditProfileActivity, as the tests below expect.
     */
    private <T extends Activity> T openEditor(String me, Class<T> type) throws Exception {
        signIn(me);
        home = home();
        tap(fragment(home.getSupportFragmentManager().getFragments(), FragmentMe.class).getView().findViewById(R.id.editButton));
        // Pops the intent the edit button fired; the assert fails if a different editor opened.
        editorIntent = nextStarted(home);
        assertEquals(type.getName(), editorIntent.getComponent().getClassName());
        return start(type, editorIntent);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Picks a place on the location screen the editor opened and hands its result back. */
    private static void pickLocation(Activity editor, String title) {
        Intent started = nextStarted(editor);
        assertEquals(SelectMyLocation.class.getName(), started.getComponent().getClassName());
        SelectMyLocation where = start(SelectMyLocation.class, started);
        // A one-slot array lets the lambda set a flag that the wait can read, since locals
        // captured by lambdas must be effectively final.
        boolean[] ready = new boolean[1];
        ((SupportMapFragment) where.getSupportFragmentManager().findFragmentById(R.id.selectLocationMap))
                .getMapAsync(m -> ready[0] = true);
        waitFor("the map", () -> ready[0]);
        ((PlaceAutocompleteFragment) where.getFragmentManager().findFragmentById(R.id.autoplace_select_location))
                .choose(new Place() {
                    // Only the name, address and point are supplied. The location test reads the
                    // name back as locationTitle and the point as location.
                    public CharSequence getName() {
                        return title;
                    }

                    public CharSequence getAddress() {
                        return "";
                    }

                    public LatLng getLatLng() {
                        // Latitude 25.05 is the value the location test reads back from the saved
                        // user.
                        return new LatLng(25.05, 121.52);
                    }
                });
        tap(where.findViewById(R.id.selectLocationButton));
        waitFor("location saved", where::isFinishing);
        // The picker's result code goes back to the editor with no data intent. The label and
        // saved user still reflect the chosen place, as the location test checks.
        deliver(editor, started, shadowOf(where).getResultCode(), null);
    }

    @Test
    public void memberEditsNameContactsGenderIntentAndAvatar() throws Exception {
        String me = unique("ed");
        // A seeded gender of male and intent of dnd preselect gender button 1 and intent button 0.
        String meId = member(me, new JSONObject().put("loginType", "email").put("email", me + "@example.com")
                .put("gender", "male").put("friendIntent", "dnd"));
        MeEditProfileActivity edit = openEditor(me, MeEditProfileActivity.class);
        EditText email = edit.findViewById(R.id.ep_email);
        waitFor("the form", () -> email.getText().toString().equals(me + "@example.com"));
        // For an email-login user, the email is shown but cannot be edited.
        assertFalse(email.isEnabled());
        assertTrue(((RadioButton) edit.findViewById(R.id.segmentedGender1)).isChecked());
        assertTrue(((RadioButton) edit.findViewById(R.id.segmentedIntent0)).isChecked());

        type(edit, R.id.ep_displayName, "New " + me);
        type(edit, R.id.ep_userDescription, "I read at night.");
        // On save the phone is split: +886 912345678 becomes countryCode 886 and phone 912345678.
        type(edit, R.id.ep_phone, "+886 912345678");
        type(edit, R.id.ep_city, "Tainan");
        // Gender button 0 saves as female, and intent button 1 saves as friend.
        tap(edit.findViewById(R.id.segmentedGender0));
        tap(edit.findViewById(R.id.segmentedIntent1));

        tap(edit.findViewById(R.id.ep_avatar));
        Intent pick = nextStarted(edit);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A made-up content URI is backed by an 8x8 PNG registered on the shadow resolver, so the
        // editor can open and decode it as a picked image.
        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(edit.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        deliver(edit, pick, Activity.RESULT_OK, new Intent().setData(picture));

        // Submit is a menu item, so it is clicked through the activity shadow.
        shadowOf(edit).clickMenuItem(R.id.editProfileSubmit);
        waitFor("saved", edit::isFinishing);
        JSONObject user = get("_User", meId);
        assertEquals("New " + me, user.getString("displayName"));
        assertEquals("I read at night.", user.getString("description"));
        assertEquals("female", user.getString("gender"));
        assertEquals("friend", user.getString("friendIntent"));
        assertEquals("886", user.getString("countryCode"));
        assertEquals("912345678", user.getString("phone"));
        assertEquals("Tainan", user.getString("city"));
        // Only the presence of an uploaded file URL is checked, not the image itself.
        assertNotNull(user.getJSONObject("imageFile").getString("url"));

        // back on the Me tab, the profile shows the new name
        deliver(home, editorIntent, shadowOf(edit).getResultCode(), null);
        TextView shown = fragment(home.getSupportFragmentManager().getFragments(), FragmentMe.class)
                .getView().findViewById(R.id.displayName);
        // The Me tab shows the new name followed by the library suffix string.
        waitFor("new name on the Me tab", () -> shown.getText().toString().equals("New " + me + str(R.string.s_library)));
    }

    @Test
    public void memberChangesTheirLocationFromTheEditor() throws Exception {
        String me = unique("loc");
        String meId = member(me, null);
        MeEditProfileActivity edit = openEditor(me, MeEditProfileActivity.class);
        TextView label = edit.findViewById(R.id.locationLabel);
        // A member created by member() without extra fields starts with the location title
        // Zhongshan Rd 12.
        waitFor("the form", () -> label.getText().toString().equals("Zhongshan Rd 12"));

        // This tap starts the location picker that pickLocation answers.
        tap(edit.findViewById(R.id.selectLocationButton));
        pickLocation(edit, "Chihkan Tower " + me);
        assertEquals("Chihkan Tower " + me, label.getText().toString());
        // The chosen title and point are saved on the user row as locationTitle and location.
        assertEquals("Chihkan Tower " + me, get("_User", meId).getString("locationTitle"));
        assertEquals(25.05, get("_User", meId).getJSONObject("location").getDouble("latitude"), 1e-9);
    }

    @Test
    public void storeEditsItsDetailsAndTheyAreLinkedToIt() throws Exception {
        String shop = unique("shop");
        // A userType of store makes the edit button open the store editor.
        String shopId = member(shop, new JSONObject().put("userType", "store"));
        StoreEditProfileActivity edit = openEditor(shop, StoreEditProfileActivity.class);
        EditText name = edit.findViewById(R.id.storeDisplayName);
        waitFor("the form", () -> name.getText().toString().equals(shop));

        type(edit, R.id.storeDisplayName, "Corner Books " + shop);
        type(edit, R.id.ep_email, "desk@" + shop + ".example");
        type(edit, R.id.ep_phone, "02-2345-6789");
        type(edit, R.id.remarks, "Return within two weeks.");
        ((CheckBox) edit.findViewById(R.id.checkBox1)).setChecked(true);
        ((CheckBox) edit.findViewById(R.id.checkBox3)).setChecked(true);
        // On submit, checkbox 1 saves as rentalInStore and checkbox 3 as forSale, while
        // rentalOutStore, left unchecked, saves as false.
        shadowOf(edit).clickMenuItem(R.id.editProfileSubmit);
        waitFor("saved", edit::isFinishing);

        JSONObject user = get("_User", shopId);
        assertEquals("Corner Books " + shop, user.getString("displayName"));
        assertEquals("desk@" + shop + ".example", user.getString("contactPersonEmail"));
        assertEquals("02-2345-6789", user.getString("contactPersonPhone"));
        // Both contact settings are expected to be true after the contact email and phone are
        // filled in.
        assertTrue(user.getBoolean("emailSetting") && user.getBoolean("phoneSetting"));
        // Store details live in a separate storeObject row, reached through the user's
        // storeDetails pointer.
        JSONObject details = get("storeObject", user.getJSONObject("storeDetails").getString("objectId"));
        assertTrue(details.getBoolean("rentalInStore"));
        assertFalse(details.getBoolean("rentalOutStore"));
        assertTrue(details.getBoolean("forSale"));
        assertEquals("Return within two weeks.", details.getString("rules"));
    }

    @Test
    public void storesNewAddressIsGeocodedAndSavedWithItsPoint() throws Exception {
        String shop = unique("geo");
        String shopId = member(shop, new JSONObject().put("userType", "store"));
        StoreEditProfileActivity edit = openEditor(shop, StoreEditProfileActivity.class);
        EditText address = edit.findViewById(R.id.storeAddress);
        waitFor("the form", () -> address.getText().toString().equals("Zhongshan Rd 12"));

        type(edit, R.id.storeAddress, "18 Lantern Lane, Harbour Town");   // a place the geocoder stand-in knows
        shadowOf(edit).clickMenuItem(R.id.editProfileSubmit);
        waitFor("saved", edit::isFinishing);
        JSONObject user = get("_User", shopId);
        // Saving geocodes the typed address and stores it as locationTitle, with the returned
        // point 25.0478, 121.5319 as location.
        assertEquals("18 Lantern Lane, Harbour Town", user.getString("locationTitle"));
        assertEquals(25.0478, user.getJSONObject("location").getDouble("latitude"), 1e-9);
        assertEquals(121.5319, user.getJSONObject("location").getDouble("longitude"), 1e-9);
    }
}
