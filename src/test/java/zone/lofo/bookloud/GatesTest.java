/*
 * Robolectric tests of the two gates that HomePage sends a signed-in member through, checked
 * against the backend user record. A member without isAgreement is sent to AgreementActivity,
 * which shows the terms and policy pages and saves the agreement before finishing with RESULT_OK.
 * A member who has agreed is sent to SelectMyLocation instead, where the location is set either
 * from the map centre or from a place search. The gate finishes OK once the location is stored.
 * The helper saved() reads the stored user back over REST for the assertions.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zone.lofo.bookloud.SignInTest.awaitStarted;
import static zone.lofo.bookloud.SignInTest.click;
import static zone.lofo.bookloud.SignInTest.message;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;

import zone.lofo.bookloud.Fragments.MeSettingsWebview;

/** Job 7: the agreement gate and the location gate that HomePage opens for a member. */
public class GatesTest extends BackendTest {

    @Test
    public void agreementGateShowsTermsAndPolicyAndRecordsTheAgreement() throws Exception {
        String name = unique("agree");
        String id = createUser(name, "pw1", null);
        logIn(name, "pw1");
        HomePage home = start(HomePage.class, new Intent());
        // Starts the gate from the exact intent HomePage fired, so its extras match real use.
        AgreementActivity gate = start(AgreementActivity.class, awaitStarted(home, AgreementActivity.class));

        click(gate, R.id.termsConditionButton);
        MeSettingsWebview terms = start(MeSettingsWebview.class, awaitStarted(gate, MeSettingsWebview.class));
        assertEquals(gate.getString(R.string.termsOfService), terms.getTitle().toString());
        // The terms screen loads its URL into its WebView, and the shadow records the last URL
        // loaded.
        assertEquals(gate.getString(R.string.url_terms),
                shadowOf((WebView) terms.findViewById(R.id.settingsWebview)).getLastLoadedUrl());
        click(gate, R.id.privatePolicyButton);
        // The policy button uses the same web screen and passes its URL as the url extra.
        assertEquals(gate.getString(R.string.url_policy), awaitStarted(gate, MeSettingsWebview.class).getStringExtra("url"));

        click(gate, R.id.agreeButton);
        waitFor("agreement saved", gate::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());
        // Read back over REST, so the flag is known to be stored on the server and not just
        // cached.
        assertTrue(rest("GET", "/users/" + id, null).getBoolean("isAgreement"));
        // Once agreed, HomePage skips the agreement gate and goes straight to the location gate.
        awaitStarted(start(HomePage.class, new Intent()), SelectMyLocation.class);
    }

    @Test
    public void locationGateSavesTheMapCentre() throws Exception {
        SelectMyLocation gate = openLocationGate();
        // Pressing select before the map has moved yields the msg_map message and saves nothing.
        assertEquals(gate.getString(R.string.msg_map), message(() -> click(gate, R.id.selectLocationButton)).getContentText());

        map(gate).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(22.25, 114.5), 16));
        // Gives the camera move time to settle before the centre is read.
        settle(200);
        click(gate, R.id.selectLocationButton);
        JSONObject user = saved(gate);
        assertEquals(22.25, user.getJSONObject("location").getDouble("latitude"), 1e-9);
        assertEquals(114.5, user.getJSONObject("location").getDouble("longitude"), 1e-9);
        // With no place name, the title is the two coordinates joined by a comma and a space.
        assertEquals("22.25, 114.5", user.getString("locationTitle"));
    }

    @Test
    public void locationGateSavesAPlaceFromTheSearch() throws Exception {
        SelectMyLocation gate = openLocationGate();
        // Waits for the map to be ready before choosing, so the choice can move the camera.
        map(gate);
        PlaceAutocompleteFragment search = (PlaceAutocompleteFragment)
                gate.getFragmentManager().findFragmentById(R.id.autoplace_select_location);
        // Hands a chosen place to the autocomplete fragment as if it came from the search list.
        search.choose(new Place() {
            public CharSequence getName() {
                return "Central Library";
            }

            public CharSequence getAddress() {
                return "66 Causeway Road";
            }

            public LatLng getLatLng() {
                return new LatLng(22.28, 114.19);
            }
        });
        settle(200);
        click(gate, R.id.selectLocationButton);
        JSONObject user = saved(gate);
        assertEquals(22.28, user.getJSONObject("location").getDouble("latitude"), 1e-9);
        // The place's name, not its address, becomes the title.
        assertEquals("Central Library", user.getString("locationTitle"));
    }

    /** A member who agreed already opens HomePage, which sends them to the location gate. */
    private SelectMyLocation openLocationGate() throws Exception {
        String name = unique("where");
        createUser(name, "pw1", new JSONObject().put("isAgreement", true));
        logIn(name, "pw1");
        HomePage home = start(HomePage.class, new Intent());
        return start(SelectMyLocation.class, awaitStarted(home, SelectMyLocation.class));
    }

    private static GoogleMap map(SelectMyLocation gate) {
        // getMapAsync calls back later; a one-element array lets the lambda store the map.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) gate.getSupportFragmentManager().findFragmentById(R.id.selectLocationMap))
                .getMapAsync(m -> map[0] = m);
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    private static JSONObject saved(SelectMyLocation gate) throws Exception {
        waitFor("location saved", gate::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());
        // Fetches the signed-in member's record so the caller can check what the gate saved.
        return rest("GET", "/users/" + ParseUser.getCurrentUser().getObjectId(), null);
    }
}
