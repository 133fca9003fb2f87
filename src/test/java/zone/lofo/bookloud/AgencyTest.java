/*
 * Checks the agency selector and an agency's public profile against the local Parse server. Each
 * test creates agency rows over REST with agency(), creates and signs in a member through the
 * helpers it inherits, and starts the screen under Robolectric. It then waits until server data
 * reaches the views, and checks either the result the screen returns or the intent it starts.
 * Unique region names and codes keep rows left by earlier runs from matching a test's queries.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import zone.lofo.bookloud.Fragments.AgencyPublicProfile;
import zone.lofo.bookloud.Fragments.AgencySelector;

/** The agency selector (where lost-and-found books are handed over) and an agency's profile. */
public class AgencyTest extends MeAreaTest {

    /**
     * Only region and code vary; the district and station names are fixed, so the tests compare
     * the shown text against "Harbour District" and "Pier Station". The new row's objectId is
     * returned.
     */
    private static String agency(String region, String code) throws Exception {
        return rest("POST", "/classes/agency", new JSONObject().put("unit1_name", region).put("unit2_name", "Harbour District")
                .put("unit3_name", "Pier Station").put("unit3_code", code)).getString("objectId");
    }

    @Test
    public void selectorOffersAndReturnsTheMembersDefaultAgency() throws Exception {
        String code = unique("u3");
        String region = unique("Region ");
        String agencyId = agency(region, code);
        String me = unique("ag");
        // The member's transferUnit holds the agency's unit3_code, not its objectId; that code is
        // the only link the test sets up between the member and the agency.
        member(me, new JSONObject().put("transferUnit", code));
        signIn(me);

        AgencySelector selector = start(AgencySelector.class, new Intent(RuntimeEnvironment.getApplication(), AgencySelector.class));
        TextView shown = selector.findViewById(R.id.defaultTransferingLocation);
        // The three unit names are expected joined with no separator, e.g. "Region 1a2b3c4d" +
        // "Harbour District" + "Pier Station".
        waitFor("default agency", () -> shown.getText().toString().equals(region + "Harbour DistrictPier Station"));
        RadioButton byDefault = selector.findViewById(R.id.radioButton1);
        // The default-agency option must be both enabled and already selected, so the member can
        // confirm without choosing.
        assertTrue(byDefault.isEnabled() && byDefault.isChecked());

        tap(selector.findViewById(R.id.buttonAgencyDone));
        waitFor("chosen", selector::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // The result carries the agency's objectId even though the member stored only its code, so
        // the selector must resolve the code to the row.
        assertEquals(agencyId, shadowOf(selector).getResultIntent().getStringExtra("transferUnitObjectId"));
        assertEquals("agency", shadowOf(selector).getResultIntent().getStringExtra("transferType"));
    }

    @Test
    public void agencyProfileShowsItsUnitsAndListings() throws Exception {
        String region = unique("Region ");
        String agencyId = agency(region, unique("u3"));
        String me = unique("ap");
        String meId = member(me, null);
        book(meId, region + " here", new JSONObject().put("agency", pointer("agency", agencyId)));
        // A second agency in the same region but with a different code; its book must stay out of
        // the first agency's listings.
        book(meId, region + " elsewhere", new JSONObject().put("agency", pointer("agency", agency(region, unique("u3")))));
        signIn(me);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AgencyPublicProfile.class);
        intent.putExtra("agencyObjectId", agencyId);
        AgencyPublicProfile page = start(AgencyPublicProfile.class, intent);
        TextView branch = page.findViewById(R.id.valueBranch);
        waitFor("units", () -> branch.getText().toString().equals("Pier Station"));
        assertEquals(region, ((TextView) page.findViewById(R.id.valueRegion)).getText().toString());
        assertEquals("Harbour District", ((TextView) page.findViewById(R.id.valueDistrict)).getText().toString());

        tap(page.findViewById(R.id.buttonAgencyAllListings));
        Intent listings = nextStarted(page);
        assertEquals(SearchableActivity.class.getName(), listings.getComponent().getClassName());
        assertEquals(agencyId, listings.getStringExtra("agencyObjectId"));
        // Only the "here" title may appear on the first result page, although the "elsewhere"
        // title shares the same region prefix.
        assertEquals(java.util.Arrays.asList(region + " here"),
                BrowseTest.texts(SearchTest.results(SearchTest.search(listings), 1), R.id.bookTitle));
    }
}
