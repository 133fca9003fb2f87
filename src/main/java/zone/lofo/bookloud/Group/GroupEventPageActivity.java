/*
 * Shows one book event and lets the user mark whether they are coming. onCreate loads the event,
 * its group and the group's manager by the bookEventId intent extra, then sets up a horizontal
 * member list. populateEventDetails fills the text views, and refreshParticipation reads
 * bookEventUser rows to build the member list with the manager first. The Coming and Not Coming
 * buttons change only the local isComing flag and the displayed list; onDestroy then creates or
 * deletes the stored rows according to the final flag. Sharing opens a chooser, and its return
 * records a points transaction.
 */
package zone.lofo.bookloud.Group;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zone.lofo.bookloud.R;
import zone.lofo.bookloud.myutils.Constants;
import zone.lofo.bookloud.myutils.FontManager;
import zone.lofo.bookloud.myutils.MyUtility;

public class GroupEventPageActivity extends AppCompatActivity {

    private LinearLayoutManager memberLayoutManager;
    /**
     * Created only in the event callback once the event has a group.
     */
    private GroupMemberViewAdapter memberAdapter;

    /**
     * Stays null until the event query returns; onViewClicked ignores clicks until then.
     */
    private ParseObject thisEvent = null;
    private ParseObject thisGroup = null;

    /**
     * The same list instance is handed to the adapter, so every change here is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<ParseUser> members = new ArrayList<>();
    /**
     * Used as a set of member object ids to skip duplicates; the stored value is always 1.
     */
    private HashMap<String, Integer> memberIDs = new HashMap<String, Integer>();
    /**
     * The current user's existing bookEventUser rows, deleted in onDestroy if the user ends up not
     * coming.
     */
    private ArrayList<ParseObject> bookEventUserObjects = new ArrayList<>();
    /**
     * True when the current user manages the group; the manager may not change attendance.
     */
    private boolean iAmManager = false;
    /**
     * Final attendance choice that onDestroy persists.
     */
    private boolean isComing = false;

    @BindView(R.id.eventPageLayout)
    LinearLayout eventPageLayout;
    @BindView(R.id.eventName)
    TextView eventName;
    @BindView(R.id.eventFees)
    TextView eventFees;
    @BindView(R.id.eventLocation)
    TextView eventLocation;
    @BindView(R.id.eventTime)
    TextView eventTime;
    @BindView(R.id.eventDescription)
    TextView eventDescription;
    @BindView(R.id.buttonEventComing)
    Button buttonEventComing;
    @BindView(R.id.buttonEventNotComing)
    Button buttonEventNotComing;
    @BindView(R.id.memberRecylerView)
    RecyclerView memberRecylerView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_event_page);
        ButterKnife.bind(this);

        // read all the icons from font awesome
        Typeface typeface = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
        // Applies the icon font to the views inside the page layout.
        FontManager.markAsIconContainer(eventPageLayout, typeface);

        // get the bookEvent details
        if (getIntent().hasExtra("bookEventId"))
        {
            String eventId = getIntent().getStringExtra("bookEventId");

            ParseQuery<ParseObject> eventQ = new ParseQuery<ParseObject>("bookEvent");
            eventQ.whereEqualTo("objectId", eventId);
            // Including the group and its manager brings them with the event in one query, so
            // their fields and object ids can be read in the callback.
            eventQ.include("bookGroup");
            eventQ.include("bookGroup.manager");
            eventQ.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject event, ParseException e) {
                    if (e == null) {
                        if (event != null) {
                            GroupEventPageActivity.this.thisEvent = event;

                            // show group manager as the first member "coming"
                            if (event.containsKey("bookGroup")) {
                                GroupEventPageActivity.this.thisGroup = event.getParseObject("bookGroup");

                                // now populate this on the screen
                                memberLayoutManager = new LinearLayoutManager(GroupEventPageActivity.this, LinearLayoutManager.HORIZONTAL, false);
                                memberRecylerView.setLayoutManager(memberLayoutManager);
                                // The manager's object id is passed to the adapter, or an empty
                                // string when the group has no manager.
                                memberAdapter = new GroupMemberViewAdapter(GroupEventPageActivity.this, members, thisGroup.containsKey("manager") ? thisGroup.getParseUser("manager").getObjectId() : "");
                                memberRecylerView.setAdapter(memberAdapter);
                            }

                            populateEventDetails();
                            refreshParticipation();
                        }
                    }
                }
            });

            ParseObject thisObject = ParseObject.createWithoutData("bookEventId", eventId);
            thisObject.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    // result is not used
                }
            });

        }


    }

    /**
     * Each text view is set only when its key exists on the event, so missing fields keep the
     * layout's text.
     */
    private void populateEventDetails()
    {
        if (thisEvent == null) return;
        // event name
        if (thisEvent.containsKey("eventTitle"))
            eventName.setText(thisEvent.getString("eventTitle").toString());

        // event description
        if (thisEvent.containsKey("eventDescription"))
            eventDescription.setText(thisEvent.getString("eventDescription").toString());

        // event location
        if (thisEvent.containsKey("eventLocation"))
            eventLocation.setText(thisEvent.getString("eventLocation").toString());

        // event fees
        if (thisEvent.containsKey("eventFees") && thisEvent.getInt("eventFees") > 0)
            eventFees.setText("$" + thisEvent.getInt("eventFees"));
        else
            eventFees.setText(getString(R.string.free));

        // event time
        if (thisEvent.containsKey("eventTime") && thisEvent.getDate("eventTime") != null) {
            Date date = thisEvent.getDate("eventTime");
            // SimpleDateFormat uses the device's default time zone and locale.
            SimpleDateFormat bookEventTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            eventTime.setText(bookEventTimeFormat.format(date));
        }
    }


    /**
     * Rebuilds members and memberIDs from the event's bookEventUser rows with the manager first.
     * It returns early when the event or group is missing, so the adapter exists whenever the
     * callback runs.
     */
    private void refreshParticipation()
    {
        if (thisEvent == null || thisGroup == null) return;

        ParseQuery<ParseObject> userQ = new ParseQuery<ParseObject>("bookEventUser");
        userQ.whereEqualTo("event", thisEvent);
        userQ.include("user");
        userQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> bookEventList, ParseException e) {
                memberIDs.clear();
                members.clear();
                // show group manager as the first member "coming"
                if (thisGroup.containsKey("manager")){
                    ParseUser manager = thisGroup.getParseUser("manager");
                    // if I am manager
                    if (ParseUser.getCurrentUser().getObjectId().equalsIgnoreCase(manager.getObjectId())){
                        iAmManager = true;
                        isComing = true;
                    }

                    memberIDs.put(manager.getObjectId(), 1);
                    members.add(manager);
                }

                // we will only add unique members
                if (e == null && bookEventList != null ){
                    for (ParseObject bookEvent: bookEventList){
                        // Rows without a user, or whose user has an empty object id, are skipped.
                        if (bookEvent.containsKey("user") && !bookEvent.getParseUser("user").getObjectId().isEmpty()) {
                            ParseUser user = bookEvent.getParseUser("user");
                            // Example: manager M and rows for M, A, A give members [M, A], because
                            // the manager's id is already in memberIDs.
                            if (!memberIDs.containsKey(user.getObjectId())) {
                                memberIDs.put(user.getObjectId(), 1);
                                members.add(user);
                            }
                            // did i join this? (the manager, listed first, has a row too)
                            if (ParseUser.getCurrentUser().getObjectId().equalsIgnoreCase(user.getObjectId())) {
                                isComing = true;
                                bookEventUserObjects.add(bookEvent);
                            }
                        }
                    }
                }
                // Brings the buttons in line with the attendance state found on the server.
                setButtonComing(isComing);
                memberAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Writes isComing and styles the pair so the chosen button is solid with white text and the
     * other is outlined in the primary color.
     */
    private void setButtonComing(boolean comingStatus)
    {
        // set button color by temp value
        isComing = comingStatus;
        if (isComing){
            buttonEventComing.setBackgroundResource(R.drawable.button_bg_theme_solid);
            buttonEventComing.setTextColor(Color.WHITE);
            buttonEventNotComing.setBackgroundResource(R.drawable.button_bg_theme);
            buttonEventNotComing.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        else{
            buttonEventNotComing.setBackgroundResource(R.drawable.button_bg_theme_solid);
            buttonEventNotComing.setTextColor(Color.WHITE);
            buttonEventComing.setBackgroundResource(R.drawable.button_bg_theme);
            buttonEventComing.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }


    @OnClick({R.id.buttonEventComing, R.id.buttonEventNotComing, R.id.buttonShareEvent})
    public void onViewClicked(View view) {
        // the buttons act on the event and its attendees, so they wait until the event has loaded
        if (thisEvent == null) return;
        // The button id selects the action; the manager gets an error dialog from either
        // attendance button.
        switch (view.getId()) {
            case R.id.buttonEventComing:
                if (iAmManager){
                    new SweetAlertDialog(GroupEventPageActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getString(R.string.oops))
                            .setContentText(getString(R.string.err_leader_must_come)).show();
                }
                else {
                    setButtonComing(true);
                    addMyselfToParticipants(true);
                }
                break;
            case R.id.buttonEventNotComing:
                if (iAmManager){
                    new SweetAlertDialog(GroupEventPageActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getString(R.string.oops))
                            .setContentText(getString(R.string.err_leader_must_come)).show();
                }
                else {
                    setButtonComing(false);
                    addMyselfToParticipants(false);
                }
                break;
            case R.id.buttonShareEvent:
                share_this_event();
                break;
        }
    }


    /**
     * Changes only the displayed member list; nothing is saved here, because onDestroy persists
     * isComing.
     */
    private void addMyselfToParticipants(boolean press)
    {
        ParseUser me = ParseUser.getCurrentUser();
        if (press)
            members.add(me);
        else{
            // Dropping the id from memberIDs as well keeps the map consistent with members.
            memberIDs.remove(me.getObjectId());
            // An explicit iterator lets matching entries be removed during the loop without a
            // ConcurrentModificationException; each entry whose id matches, ignoring case, is
            // removed.
            Iterator<ParseUser> iterator = members.iterator();
            while (iterator.hasNext()){
                if (iterator.next().getObjectId().equalsIgnoreCase(me.getObjectId()))
                    iterator.remove();
            }
        }
        memberAdapter.notifyDataSetChanged();
    }


    /**
     * Applies the final choice once the page closes, running in the background. A new row is saved
     * only when coming and no row exists, and all recorded rows are deleted only when not coming.
     * If the event never loaded, isComing stays false and the list is empty, so nothing is
     * written.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // do the add/delete
        if (isComing){
            if (bookEventUserObjects.size() == 0) {
                ParseObject newObj = new ParseObject("bookEventUser");
                newObj.put("event", thisEvent);
                newObj.put("user", ParseUser.getCurrentUser());
                newObj.saveInBackground();
            }
        }
        else {
            if (bookEventUserObjects.size() > 0) {
                for (ParseObject obj : bookEventUserObjects) {
                    obj.deleteInBackground();
                }
            }
        }
    }


    /************************************************************************
     * share event via other apps
     ***********************************************************************/
    private void share_this_event()
    {
        // Falls back to the translated placeholder name when the user has no displayName or it is
        // empty.
        String somone = getResources().getString(R.string.somone);
        if (ParseUser.getCurrentUser().containsKey("displayName")
                    && !ParseUser.getCurrentUser().getString("displayName").isEmpty())
        {
            somone = ParseUser.getCurrentUser().getString("displayName");
        }
        // thisEvent is non-null here because onViewClicked returns early until the event has
        // loaded.
        String msg = somone + getResources().getString(R.string.share_this_event_long) + MyUtility.getShareUrl("event", thisEvent.getObjectId());

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.checkout_this_event_in_bookloud));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
        sharingIntent.setType("text/plain");
        // Request code 789 lets onActivityResult recognize the return from the chooser.
        startActivityForResult(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via)), 789);
    }

    /**
     * Records a shareFB bookTransaction, with the current user as both user and opponent and the
     * points from Constants, then shows a success dialog with that points value.
     */
    private void giveFacebookPoints()
    {
        ParseObject bookTransaction = new ParseObject("bookTransaction");
        bookTransaction.put("type", "shareFB");
        bookTransaction.put("user", ParseUser.getCurrentUser());
        bookTransaction.put("opponent", ParseUser.getCurrentUser());
        bookTransaction.put("event", thisEvent);
        bookTransaction.put("points", Constants.pointsShareFB);
        bookTransaction.saveInBackground();
        new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(getString(R.string.thankyou))
                .setContentText(getString(R.string.congrats_earned_share_event, Constants.pointsShareFB))
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not checked, so any return from the share chooser records the points.
        if (requestCode == 789){
            giveFacebookPoints();
        }
    }
}
