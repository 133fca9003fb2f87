/*
 * Reads the "id" query parameter from the launching URI, drops its last four characters and
 * chooses a target screen by matching text in the URI path. For a "book.php" path it starts the
 * home page and the auction page together right away. For an "event.php" path it first fetches the
 * "bookEvent" record with that id in the background. Once the record comes back with a linked
 * "bookGroup", it starts the home page, the group page and the event page. onCreate calls finish
 * right after dispatching, so the event stack is started from the callback later.
 */
package zone.lofo.bookloud;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import zone.lofo.bookloud.Fragments.AuctionPageActivity;
import zone.lofo.bookloud.Group.GroupEventPageActivity;
import zone.lofo.bookloud.Group.GroupMainActivity;

public class ParseDeepLinkActivity extends Activity {

    /*
    This class opens deep links to the auction page or the group event page on top of the home page
     */

    public static final String PREFERENCE_DEEP_LINK = "/home/preferences";
    public static final String INBOX_DEEP_LINK = "/inbox/messages";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent appLinkIntent = getIntent();
        if (appLinkIntent == null || appLinkIntent.getData() == null) {
            finish();
        }
        Uri appLinkData = appLinkIntent.getData();
        openDeepLink(appLinkData);
        // The activity shows no screen of its own; the activities started from the task stack take
        // over.
        finish();
    }

    /**
     * Returns without opening anything when the URI is null, has no "id" parameter, or the trimmed
     * id is empty.
     */
    private void openDeepLink(Uri appLinkData) {
        if (null != appLinkData) {
            String someID = appLinkData.getQueryParameter("id");
            // An id shorter than four characters cannot hold the suffix, so nothing opens.
            if (someID == null || someID.length() < 4) {
                return;
            }
            // For example "id=Ab12Cd.php" gives "Ab12Cd"; an id of exactly four characters becomes
            // empty and the check below stops.
            someID = someID.substring(0, someID.length() - 4); // remove .php
            String path = appLinkData.getPath();

            if (!someID.isEmpty()) {

                // The builder is shared by both branches and captured by the callback, so the home
                // page and its declared parents always sit at the bottom of the back stack.
                final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                final Intent home = new Intent(getApplicationContext(), HomePage.class);
                stackBuilder.addNextIntentWithParentStack(home);

                // Matching is by substring, and "book.php" is tested first; a path containing
                // neither name opens nothing.
                if (path.contains("book.php")) {
                    Intent book = new Intent(getApplicationContext(), AuctionPageActivity.class);
                    book.putExtra("auctionObjectId", someID);
                    stackBuilder.addNextIntentWithParentStack(book);
                    if (stackBuilder.getIntentCount() == 0) {
                        stackBuilder.addNextIntent(new Intent(this, HomePage.class));
                    }
                    stackBuilder.startActivities();
                } else if (path.contains("event.php")) {
                    // lookup eventObjectId and open group event page
                    ParseObject.createWithoutData("bookEvent", someID).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        public void done(final ParseObject eventObject, ParseException e) {
                            // A fetch error, a null record or a record without "bookGroup" leaves
                            // the stack unstarted.
                            if (e == null && eventObject != null && eventObject.containsKey("bookGroup")) {
                                String groupID = eventObject.getParseObject("bookGroup").getObjectId();
                                if (!groupID.isEmpty()) {
                                    Intent group = new Intent(getApplicationContext(), GroupMainActivity.class);
                                    group.putExtra("groupId", groupID);
                                    stackBuilder.addNextIntentWithParentStack(group);
                                    Intent event = new Intent(getApplicationContext(), GroupEventPageActivity.class);
                                    event.putExtra("bookEventId", eventObject.getObjectId());
                                    stackBuilder.addNextIntentWithParentStack(event);
                                    if (stackBuilder.getIntentCount() == 0) {
                                        stackBuilder.addNextIntent(new Intent(ParseDeepLinkActivity.this, HomePage.class));
                                    }
                                    stackBuilder.startActivities();
                                }

                            }
                        }
                    });
                }
                // In the event branch this runs before the fetch returns, so the count covers only
                // the home page entries.
                Log.i("cococo", "intent count is " + stackBuilder.getIntentCount());
            }
        }
    }

}
