/*
 * Handles Parse push notifications by the payload's pushType or title. A chat push shows a
 * notification with a timestamp body when the app is in the background; otherwise it sends an
 * in-app refresh broadcast. Borrowed, given and bookGroupJoin pushes send broadcasts limited to
 * this package, and a foundNotification push is retitled with an optional location and shown.
 * Before a rewritten push is shown through the superclass, its JSON is put back into the intent
 * under com.parse.Data.
 */
package zone.lofo.bookloud;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zone.lofo.bookloud.myutils.MyUtility;

public class MyCustomReceiver extends ParsePushBroadcastReceiver {

  //All intents
  public static final String REFRESHBOOK_ACTION = "zone.lofo.bookloud.refreshbook";
  public static final String REFRESHCHAT_ACTION = "zone.lofo.bookloud.refreshchat";
  public static final String REFRESHGROUPREQUEST_ACTION =
      "zone.lofo.bookloud.refreshgrouprequest";

  /**
   * The checks below are independent ifs, so one payload can match more than one. A JSONException
   * at any step ends the handler through the catch.
   */
  @Override protected void onPushReceive(Context context, Intent intent) {
    JSONObject pushJSON = null;

    try {
      // Parse delivers the payload as a JSON string in the com.parse.Data extra.
      pushJSON = new JSONObject(intent.getExtras().getString("com.parse.Data"));

      //=== if it's a chat message
      if (pushJSON.has("pushType") && pushJSON.getString("pushType").equals("chat")) {

        // In the background the push is shown as a notification. In the foreground no notification
        // is shown and only the chat refresh broadcast goes out.
        if (MyUtility.isAppIsInBackground(context)) {
          // App is inactive
          Log.i("jlai", "APP IS INACTIVE - displaying push");

          String message;
          //custom push message to use - remove old push - override it
          pushJSON.remove("alert");
          // The title becomes the new-message string, and the alert becomes the current local time
          // in the pattern below.
          pushJSON.put("title", context.getString(R.string.PUSH_NEW_MSG));
          SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
          Date date = new Date();
          message = formatter.format(date);
          pushJSON.put("alert", message);
          // The rewritten JSON has to be written back here, because the superclass builds the
          // notification from this extra.
          intent.putExtra("com.parse.Data", pushJSON.toString());

          // Enable parse defaults push
          super.onPushReceive(context, intent);
        } else {
          // App is active
          Log.i("jlai", "APP IS ACTIVE - SURPRESSING PUSH ALERT - send the broadcast");

          Intent myIntent = new Intent();
          myIntent.setAction(REFRESHCHAT_ACTION);
          // setPackage limits delivery to receivers in this app.
          myIntent.setPackage(context.getPackageName());
          context.sendBroadcast(myIntent);
        }
      }

      //=== if someone has borrowed a book - send a broadcast
      if (pushJSON.has("pushType") && pushJSON.getString("pushType").equals("borrowed")) {

        Log.i("jlai", "APP IS ACTIVE - SOMEONE HAS BORROWED YOUR BOOK");

        Intent myIntent = new Intent();
        myIntent.setAction(REFRESHBOOK_ACTION);
        // The type extra lets listeners on REFRESHBOOK_ACTION tell a borrowed book from a given
        // one.
        myIntent.putExtra("type", "bookBorrowed");
        myIntent.setPackage(context.getPackageName());
        context.sendBroadcast(myIntent);
      }

      //=== someone has got your book - send a broadcast
      if (pushJSON.has("pushType") && pushJSON.getString("pushType").equals("given")) {

        Log.i("jlai", "APP IS ACTIVE - SOMEONE HAS GOT YOUR BOOK");

        Intent myIntent = new Intent();
        myIntent.setAction(REFRESHBOOK_ACTION);
        myIntent.putExtra("type", "bookGiven");
        myIntent.setPackage(context.getPackageName());
        context.sendBroadcast(myIntent);
      }

      //=== found notification - add the store name to the title and the time as the alert
      else if (pushJSON.has("title") && pushJSON.getString("title")
          .equals("foundNotification")) {
        // This else pairs only with the given check, so the branch runs for any push that is not
        // given and whose title is foundNotification.
        String location = "";
        JSONObject alert = null;

        // getJSONObject throws when alert is a plain string, which ends the handler through the
        // catch.
        if (pushJSON.has("alert") && pushJSON.getJSONObject("alert")
            .has("loc-args")) {
          alert = pushJSON.getJSONObject("alert");
          JSONArray arr = alert.getJSONArray("loc-args");
          if (arr.length() > 0) {
            location = arr.getString(0);
          }
        }
        String msg;

        if (location.isEmpty()) {
          pushJSON.put("title", context.getString(R.string.PUSH_OWNER_NOTIFICATION));
        } else {
          // With a location such as X, the title is the owner-notification text, a dash, then X;
          // with no location it is that text alone.
          msg = context.getString(R.string.PUSH_OWNER_NOTIFICATION) + " - " + location;
          pushJSON.put("title", msg);
        }

        //custom push message to use - remove old push - override it
        pushJSON.remove("alert");
        // E puts the abbreviated weekday before the date and time.
        SimpleDateFormat formatter = new SimpleDateFormat("E yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        msg = formatter.format(date);
        pushJSON.put("alert", msg);
        intent.putExtra("com.parse.Data", pushJSON.toString());
        super.onPushReceive(context, intent);
      }

      //=== someone request to join your group - fire a broadcast to check
      if (pushJSON.has("pushType") && pushJSON.getString("pushType")
          .equals("bookGroupJoin")) {

        Log.i("jlai", "APP IS ACTIVE - SOMEONE HAS REQUESTED TO JOIN YOUR GROUP");

        Intent myIntent = new Intent();
        myIntent.setAction(REFRESHGROUPREQUEST_ACTION);
        myIntent.putExtra("type", "bookGroupJoin");
        myIntent.setPackage(context.getPackageName());
        context.sendBroadcast(myIntent);
      }
    } //try
    catch (JSONException e) {
      e.printStackTrace();
    }
  } //onPushReceive

  /**
   * Opening a shown notification is left to Parse's default handling.
   */
  @Override protected void onPushOpen(Context context, Intent intent) {

    // App is inactive or not started
    super.onPushOpen(context, intent);
  }

}
