/*
 * Shows one chat thread between the current user and one other user about a single auction, and
 * lets the user add messages to it. onCreate reads the auction id and two user ids from the intent
 * extras, builds user pointers, then fetches the auction to fill its header and calls loadMessages
 * once it arrives. loadMessages fetches the messages in both directions from the server, rebuilds
 * convList, which ChatAdapter renders, and marks incoming undelivered messages as delivered.
 * Sending appends a local copy and saves in the background. The refresh button and a broadcast
 * receiver, registered only between onResume and onPause, both reload the thread.
 */
package zone.lofo.bookloud;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import zone.lofo.bookloud.Fragments.AuctionPageActivity;
import zone.lofo.bookloud.Fragments.MePublicProfile;
import zone.lofo.bookloud.model.Conversation;
import zone.lofo.bookloud.myutils.Constants;

/**
 * Activity for the conversation screen; the views below are bound by ButterKnife in onCreate, so
 * they are null before ButterKnife.bind runs.
 */
public class Chat extends AppCompatActivity {
    @BindView(R.id.overallChatLayout) LinearLayout overallChatLayout;
    @BindView(R.id.txt) EditText messageToSend;
    @BindView(R.id.list) ListView messageList;
    @BindView(R.id.btnSend) Button btnSend;
    @BindView(R.id.auctionTitle) TextView auctionTitle;
    @BindView(R.id.auctionImage) ImageView auctionImage;

    /**
     * Adapter that reads convList directly, so every change to convList must be followed by
     * notifyDataSetChanged.
     */
    private ChatAdapter adp;
    /**
     * Messages in display order, oldest first; rebuilt entirely by loadMessages and appended to by
     * the send button.
     */
    private ArrayList<Conversation> convList;
    private String auctionObjectId = "";
    private String senderObjectId = "";
    private String receiverObjectId;
    /**
     * Stays null until the auction query succeeds; both loadMessages and sending do nothing while
     * it is null.
     */
    private ParseObject auctionObject;
    /**
     * Pointer to the current user's side of the chat when the sender extra matches the current
     * user; otherwise the two extra ids are swapped so this takes the receiver extra.
     */
    private ParseUser sender;
    private ParseUser receiver;
    private Date lastMsgDate;
    private EditText txt;
    /**
     * Application context, used in onStop to send the refresh broadcast.
     */
    private Context context;
    private ParseUser buddy;
    /**
     * Filled by the opponent lookup in setupActionBar; may stay null if that lookup finds nothing.
     */
    private ParseUser opponent;
    TextView opponentButton;
    ImageView refreshButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        ButterKnife.bind(this);

        setupActionBar();

        context = getApplicationContext();
        convList = new ArrayList<>();
        adp = new ChatAdapter();

        messageList.setAdapter(adp);
        // Always-scroll transcript mode plus stacking from the bottom keep the newest message in
        // view as items are added.
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        messageList.setStackFromBottom(true);

        messageToSend.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // All three ids must be non-empty for the auction fetch and message loading to start;
        // otherwise the screen stays empty apart from the action bar.
        auctionObjectId = getIntent().getExtras().getString("auctionObjectId");
        senderObjectId = getIntent().getExtras().getString("senderObjectId");
        receiverObjectId = getIntent().getExtras().getString("receiverObjectId");

        if( !auctionObjectId.isEmpty() && !senderObjectId.isEmpty() && !receiverObjectId.isEmpty() ){

            // Case-insensitive match decides which id is the current user, so messages sent from
            // this screen always carry the current user's side as sender when the extras name them
            // as sender.
            boolean senderIsMe = senderObjectId.equalsIgnoreCase( ParseUser.getCurrentUser().getObjectId() );
            // createWithoutData makes pointer objects holding only an objectId, which is all the
            // chat queries and the ACL need.
            sender = (ParseUser)ParseObject.createWithoutData("_User", senderIsMe ? senderObjectId : receiverObjectId);
            receiver = (ParseUser)ParseObject.createWithoutData("_User", senderIsMe ? receiverObjectId : senderObjectId);

            ParseQuery<ParseObject> q = ParseQuery.getQuery("auction");
            q.whereEqualTo("objectId", auctionObjectId);
            q.include("stockImageFile");
            q.include("manager");
            q.include("agency");

            // On an error or no result the header stays blank and no messages are loaded.
            q.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(final ParseObject object, ParseException e) {
                    if (e == null && object != null) {
                        auctionObject = object;

                        // title
                        if (object.containsKey("title")) {
                            String title = object.getString("title");
                            // A deleted auction keeps its title but gets a localized suffix and
                            // strike-through, so chats about removed auctions stay readable.
                            if (object.containsKey("deleted") && object.getBoolean("deleted")) {
                                title += " ( " + getString(R.string.deleted) + " )";
                                auctionTitle.setPaintFlags(auctionTitle.getPaintFlags()
                                        | Paint.STRIKE_THRU_TEXT_FLAG);
                            }
                            auctionTitle.setText(title);
                        }

                        // image
                        if (auctionObject.containsKey("thumbnailURL") && !auctionObject.getString("thumbnailURL").isEmpty()) {
                            ImageLoader.getInstance().displayImage(auctionObject.getString("thumbnailURL"), auctionImage, Constants.imageLoaderOptions);
                        } else if (auctionObject.containsKey("imageURL") && !auctionObject.getString("imageURL").isEmpty()) {
                            ImageLoader.getInstance().displayImage(auctionObject.getString("imageURL"), auctionImage, Constants.imageLoaderOptions);
                        } else if (auctionObject.containsKey("mainImageFile") && auctionObject.getParseObject("mainImageFile") != null) {
                            ParseObject mainImageFile = auctionObject.getParseObject("mainImageFile");
                            // The image object may only be a pointer, so it is fetched before its
                            // files are read; if neither file has a URL the image view is left
                            // unchanged.
                            mainImageFile.fetchIfNeededInBackground( new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject imageObject, ParseException e) {
                                    if (imageObject != null && imageObject.get("fileSmall") != null && ((ParseFile) imageObject.get("fileSmall")).getUrl() != null) {
                                        String imageUrl = ((ParseFile) imageObject.get("fileSmall")).getUrl();
                                        ImageLoader.getInstance().displayImage(imageUrl, auctionImage, Constants.imageLoaderOptions);
                                    } else if (imageObject != null && imageObject.get("file") != null && ((ParseFile) imageObject.get("file")).getUrl() != null) {
                                        String imageUrl = ((ParseFile) imageObject.get("file")).getUrl();
                                        ImageLoader.getInstance().displayImage(imageUrl, auctionImage, Constants.imageLoaderOptions);
                                    }
                                }
                            });
                        }
                        // First message load; it runs as soon as the auction is known, without
                        // waiting for the image fetch above.
                        loadMessages();
                    }
                }
            });
        }

        // dismiss keyboard
        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                return false;
            }
        });

    }

    /**
     * Replaces the default title with a custom view holding the opponent name and a refresh
     * button, and wires both.
     */
    private void setupActionBar(){

        View v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_actionbar_chat, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(v);

        // The opponent is whichever extra id is not the current user; with an empty sender extra
        // the id stays empty.
        String opponentID = "";
        if(!getIntent().getStringExtra("senderObjectId").isEmpty()){
            // have to determine the opponent
            if( getIntent().getStringExtra("senderObjectId").equalsIgnoreCase( ParseUser.getCurrentUser().getObjectId() ) ){
                opponentID = getIntent().getStringExtra("receiverObjectId");
            } else {
                opponentID = getIntent().getStringExtra("senderObjectId");
            }

        }

        opponentButton = (TextView) actionBar.getCustomView().findViewById(R.id.opponentButton);
        opponentButton.setEnabled(true);
        ParseQuery<ParseUser> opponentQuery = ParseUser.getQuery();
        opponentQuery.whereEqualTo("objectId", opponentID);
        // The opponent is looked up separately from the auction, so the name may appear before or
        // after the header.
        opponentQuery.getFirstInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser user, ParseException e) {
                opponent = user;
                // A missing or empty displayName falls back to a generic localized label rather
                // than showing the username.
                if( e == null && user.containsKey("displayName") && !user.getString("displayName").isEmpty() ){
                    opponentButton.setText( user.getString("displayName") );
                } else {
                    opponentButton.setText( getString(R.string.opponent) );
                }

                // Without a found user the name button keeps no click handler.
                if( opponent == null ){
                    return;
                }

                final String finalOpponentID = opponent.getObjectId();
                // Store accounts open the store profile screen; all others open the personal
                // public profile, both receiving the id under managerObjectId.
                final boolean isStore = opponent.containsKey("userType") && opponent.getString("userType").equalsIgnoreCase("store");
                opponentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( !getIntent().getStringExtra("senderObjectId").isEmpty() && !finalOpponentID.isEmpty() ){

                            if( isStore ){
                                Intent i = new Intent(getApplicationContext(), StorePublicProfileActivity.class);
                                i.putExtra("managerObjectId", finalOpponentID);
                                startActivity(i);
                            } else {
                                Intent i = new Intent(getApplicationContext(), MePublicProfile.class);
                                i.putExtra("managerObjectId", finalOpponentID);
                                startActivity(i);
                            }

                        }
                    }
                });
            }
        });

        refreshButton = (ImageView) actionBar.getCustomView().findViewById(R.id.refreshButton);
        refreshButton.setEnabled(true);
        // Manual reload; before the auction fetch finishes this does nothing because of the guard
        // in loadMessages.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMessages();
            }
        });

    }

    /**
     * Loads every chat object for this auction whose sender and receiver are the two participants
     * in either order, replaces the list contents, and flags incoming undelivered messages as
     * delivered on the server.
     */
    private void loadMessages(){
        // sender and receiver are only set in onCreate when all ids were present, and
        // auctionObject only after its fetch, so this guard skips early calls.
        if( auctionObject != null && !auctionObject.getObjectId().isEmpty() && sender != null && receiver != null ){
            ParseQuery<ParseObject> senderQ = new ParseQuery<>("chat");
            senderQ.whereEqualTo("sender", sender);
            senderQ.whereEqualTo("receiver", receiver);

            ParseQuery<ParseObject> receiverQ = new ParseQuery<>("chat");
            receiverQ.whereEqualTo("receiver", sender);
            receiverQ.whereEqualTo("sender", receiver);

            // The OR of the two one-way queries covers messages from either participant to the
            // other; the auction filter and ordering are then applied to the combined query.
            ParseQuery<ParseObject> finalQ = ParseQuery.or( Arrays.asList(senderQ, receiverQ) );
            finalQ.whereEqualTo("auction", auctionObject);
            // Ascending creation time puts the oldest message first, matching the list's bottom
            // stacking.
            finalQ.orderByAscending("createdAt");
            // Including both users lets getView read the sender's displayName or username without
            // extra fetches.
            finalQ.include("sender");
            finalQ.include("receiver");

            finalQ.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> chats, ParseException e) {
                    if( e == null ){

                        // Clearing first drops any locally added messages from the send button;
                        // the server copies replace them with server timestamps.
                        convList.clear();
                        for( ParseObject chat : chats ){
                            // A message with no content field shows as an empty bubble instead of
                            // being skipped.
                            String s = chat.containsKey("content") ? chat.getString("content") : "";
                            Date createdAt = chat.getCreatedAt();
                            Conversation conversation = new Conversation(s, createdAt, chat.getParseUser("sender"), chat.getParseUser("receiver"), "");
                            convList.add(conversation);
                        }
                        adp.notifyDataSetChanged();

                        for(ParseObject chat : chats){
                            // A fresh list per message means each changed message is saved with
                            // its own save call.
                            ArrayList<ParseObject> toUpdate = new ArrayList<>();

                            // mark messages addressed to the current user as delivered
                            if( chat.has("receiver") && chat.getParseUser("receiver").getObjectId().equals( ParseUser.getCurrentUser().getObjectId() ) ){
                                // Only messages that carry the field and have it false are
                                // changed; messages without the field are left alone.
                                if( chat.has("delievered") && !chat.getBoolean("delievered") ){
                                    chat.put("delievered", true);
                                    toUpdate.add(chat);
                                }
                            }

                            if( toUpdate.size()>0 ){
                                ParseObject.saveAllInBackground(toUpdate, new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        // A failed save is only logged; the local object keeps the
                                        // true value, so the message is retried only if a later
                                        // load sees it as false again.
                                        if(e != null ){
                                            Log.i("Chat", "error saving chat delievered field to true ");
                                        }
                                    }
                                });
                            }
                        }

                    }
                }
            });

        }
    }

    /**
     * Handles both the send button and the auction header tap.
     */
    @OnClick({R.id.auctionLayout, R.id.btnSend})
    public void onClick(View view) {
        switch(view.getId()){

            case R.id.btnSend :{

                // Before the auction has loaded, sending is ignored and the typed text remains in
                // the input.
                if( auctionObject == null ){
                    break;
                }
                ParseObject chat = new ParseObject("chat");
                chat.put("sender", sender);
                chat.put("receiver", receiver);
                chat.put("auction", auctionObject);
                chat.put("content", messageToSend.getText().toString() );
                chat.put("delievered", false);
                // Only the two participants get read and write access to the new message.
                ParseACL acl = new ParseACL();
                acl.setReadAccess(sender, true);
                acl.setWriteAccess(sender, true);
                acl.setReadAccess(receiver, true);
                acl.setWriteAccess(receiver, true);
                chat.setACL(acl);

                // temporarily displaying this message until we refresh again with the server
                Conversation newConv = new Conversation(chat.getString("content"), new Date(), sender, receiver, "");
                convList.add(newConv);
                adp.notifyDataSetChanged();

                // The input is cleared before the save finishes; if the save fails the message
                // remains only in the local list until the next reload clears it.
                messageToSend.setText("");
                chat.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if(e != null){
                            Log.i("chatdev", "error sending out message");
                        }
                    }
                });

                // scroll to the very bottom of the listview
                messageList.post(new Runnable() {
                    @Override
                    public void run() {
                        messageList.setSelection(adp.getCount() - 1);
                    }
                });

                break;

            }

            // go to auction page
            case R.id.auctionLayout: {
                // Uses the id from the intent, so this works even if the auction fetch failed.
                Intent i = new Intent(this, AuctionPageActivity.class);
                i.putExtra("auctionObjectId", auctionObjectId );
                startActivity(i);
                break;
            }

        }
    }

    /**
     * Bound to the same send button and has no body; the sending work is done by the View-taking
     * overload above.
     */
    @OnClick(R.id.btnSend)
    public void onClick() {
    }

    @Override
    public void onResume(){
        super.onResume();
        // Registered here and unregistered in onPause, so reloads from the broadcast only happen
        // while this screen is in the foreground.
        registerReceiver(broadcastReceiver, new IntentFilter("zone.lofo.bookloud.refreshchat"));
    }

    @Override
    protected void onPause(){
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    // once we leave Chat.java
    @Override
    protected void onStop(){
        // onPause has already unregistered this activity's receiver, so it does not reload itself
        // from this broadcast; any other receiver in the app registered for the action still gets
        // it.
        super.onStop();
        Log.i("chatdev", "Chat.class is sending the broadcast");
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("zone.lofo.bookloud.refreshchat");
        // Setting the package limits delivery to receivers inside this app.
        broadcastIntent.setPackage( context.getPackageName() );
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Reloads the thread whenever the refresh broadcast arrives while registered.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages();
        }
    };

    /**
     * Renders convList; item ids are just positions, so they change if the list is rebuilt.
     */
    private class ChatAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return convList.size();
        }

        @Override
        public Conversation getItem(int position) {
            return convList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v;
            Conversation c = getItem(position);

            // A new row is inflated for every call and convertView is never reused, because sent
            // and received rows use different layouts.
            if (c.isSent()) {
                v = getLayoutInflater().inflate(R.layout.chat_item_sent, null);
            } else {
                v = getLayoutInflater().inflate(R.layout.chat_item_rcv, null);
            }

            try {
                TextView lbl1 = (TextView) v.findViewById(R.id.lbl1);
                // Times are shown relative with second precision; once a message is older than one
                // day the string switches to an absolute date and time.
                lbl1.setText(DateUtils.getRelativeDateTimeString(Chat.this, c.getDate().getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0));

                TextView lbl2 = (TextView) v.findViewById(R.id.lbl2);
                lbl2.setText(c.getMsg());

                // Only received messages show a sender name, preferring displayName and falling
                // back to username.
                if( ! c.isSent() ){
                    TextView senderField = (TextView) v.findViewById(R.id.senderName);
                    senderField.setText( c.getSender().containsKey("displayName") ? c.getSender().getString("displayName") : c.getSender().getString("username") );
                }

            } catch (Exception e) { }

            return v;
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = this.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

}
