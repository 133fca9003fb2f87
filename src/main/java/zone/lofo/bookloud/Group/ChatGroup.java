/*
 * Shows and sends the messages between two users inside one bookGroup, using Parse for storage.
 * onCreate reads the sender, receiver and group ids from the launching intent and fetches the
 * group to fill the header. Only once that group arrives does it call loadMessages, which replaces
 * convList and redraws the list through ChatAdapter. Sending adds the message to convList at once
 * and saves it in the background. The refresh button and a package-scoped refresh broadcast reload
 * from the server, and the action bar names the other participant and links to their profile.
 */
package zone.lofo.bookloud.Group;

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

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import zone.lofo.bookloud.Fragments.MePublicProfile;
import zone.lofo.bookloud.LoginAnonymous;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.StorePublicProfileActivity;
import zone.lofo.bookloud.model.Conversation;
import zone.lofo.bookloud.myutils.Constants;

public class ChatGroup extends AppCompatActivity {

	/**
	 * Application context, used for building intents, reading resources and sending the refresh
	 * broadcast.
	 */
	private Context context;
	private ChatAdapter adp;
	private EditText txt;
	@BindView(R.id.overallChatLayout) LinearLayout overallChatLayout;
	private Date lastMsgDate;
	ImageView refreshButton;
    private ParseUser opponent;

    TextView opponentButton;

	@BindView(R.id.auctionImage) ImageView auctionImage;
	@BindView(R.id.auctionTitle) TextView auctionTitle;
	/**
	 * Stays null until the group query succeeds, and while it is null loadMessages and sending do
	 * nothing.
	 */
	private ParseObject groupObject;//points to the bookGroup object

	/**
	 * Empty by default, and filled from the intent only when all three required extras are
	 * present.
	 */
	private String senderObjectId = "", receiverObjectId = "";
	private ParseUser buddy;
	/**
	 * Backing list for ChatAdapter: loadMessages clears and refills it, and sending appends to it.
	 */
	private ArrayList<Conversation> convList;
	/**
	 * Pointers built from object ids alone, so only their ids are known and nothing about the
	 * users is fetched.
	 */
	private ParseUser sender, receiver;

	@BindView(R.id.list) ListView messageList;
	@BindView(R.id.btnSend)
    Button btnSend;
	@BindView(R.id.txt)
	EditText messageToSend;
	/**
	 * Set from the group's "deleted" flag, and then both strikes through the title and blocks
	 * opening the group page.
	 */
	private boolean deleted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_chat_group);

		ButterKnife.bind(this);

        setupActionBar();


		context = getApplicationContext();

		convList = new ArrayList<Conversation>();
		adp = new ChatAdapter();
		messageList.setAdapter(adp);
		// Together with stackFromBottom, keeps the newest message at the bottom and scrolls down
		// whenever items are added.
		messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		messageList.setStackFromBottom(true);
		messageToSend.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// All three extras are required; without them no group is fetched, the list stays empty
		// and sending does nothing.
		if(getIntent() != null && getIntent().hasExtra("receiverObjectId") && getIntent().hasExtra("senderObjectId") && getIntent().hasExtra("groupId")){
			String groupId = getIntent().getExtras().getString("groupId");
			senderObjectId = getIntent().getExtras().getString("senderObjectId");
			receiverObjectId = getIntent().getExtras().getString("receiverObjectId");
			sender = (ParseUser) ParseObject.createWithoutData("_User", senderObjectId);
			receiver = (ParseUser) ParseObject.createWithoutData("_User", receiverObjectId);

			ParseQuery<ParseObject> q = new ParseQuery<ParseObject>("bookGroup");
			q.whereEqualTo("objectId", groupId);
			q.include("manager");
			q.getFirstInBackground(new GetCallback<ParseObject>() {
				@Override
				public void done(ParseObject object, ParseException e) {
					// On an error or a missing group, the header and the message list are left
					// unfilled.
					if(e == null && object != null){
						groupObject = object;

						if(object.containsKey("deleted") && object.getBoolean("deleted")){
							deleted = true;
						}
						String title;
						if(object.containsKey("title")) {title = object.getString("title");}
						else {title = "";}
						// For example, a title "Maths" on a deleted group becomes "Maths ( " + the
						// deleted string + " )".
						if(deleted) {title += " ( " + context.getResources().getString(R.string.deleted) + " )";}

						auctionTitle.setText(title);
						if(deleted) {auctionTitle.setPaintFlags(auctionTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);}
						else{
							// Clear only the strike-through flag so it never lingers when the group
							// is not deleted.
							auctionTitle.setPaintFlags(auctionTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
						}

						// A placeholder image is shown first and is replaced only when the group
						// has a file with a non-empty URL.
						auctionImage.setImageDrawable(getResources().getDrawable(R.drawable.friends));
						if(groupObject.containsKey("imageFile") && groupObject.getParseFile("imageFile") != null && !groupObject.getParseFile("imageFile").getUrl().isEmpty()){
							String url = groupObject.getParseFile("imageFile").getUrl();
							ImageLoader.getInstance().displayImage(url, auctionImage, Constants.imageLoaderOptions);
						}

						// Messages load only after the group is known, because the message query
						// filters on groupObject.
						loadMessages();
					}
				}
			});
		}

		messageList.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				// Returning false lets the list still handle the touch and scroll normally.
				return false;
			}
		});

	}

    private void setupActionBar(){
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = mInflater.inflate(R.layout.custom_actionbar_chat, null);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(v);

        // Picks whichever of the two ids is not the current user, comparing ignoring case: if
        // senderObjectId matches the current user, the receiver id is used. If the extra is
        // missing or empty, the id stays "" and the query finds no user.
        String opponentID = "";
        if (getIntent().getStringExtra("senderObjectId") != null && !getIntent().getStringExtra("senderObjectId").isEmpty())
            if (getIntent().getStringExtra("senderObjectId").equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId()))
                opponentID = getIntent().getStringExtra("receiverObjectId");
            else
                opponentID = getIntent().getStringExtra("senderObjectId");

        opponentButton = (TextView)actionBar.getCustomView().findViewById(R.id.opponentButton);
        opponentButton.setEnabled(true);

        ParseQuery<ParseUser> opponentQuery = ParseUser.getQuery();
        opponentQuery.whereEqualTo("objectId", opponentID);
        opponentQuery.getFirstInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser user, ParseException e) {
                opponent = user;
                // On an error, or when displayName is absent or empty, the button falls back to
                // the generic opponent label.
                if (e == null && user.containsKey("displayName") && !user.getString("displayName").isEmpty()) {
                    opponentButton.setText(user.getString("displayName"));
                } else {
                    opponentButton.setText(getString(R.string.opponent));
                }

                // Without a user, the button keeps its label but gets no click listener.
                if (opponent == null)
                    return;

                final String finalOpponentID = opponent.getObjectId();
                // The store check is made once here, from userType compared ignoring case.
                final boolean isStore = opponent.containsKey("userType") && opponent.getString("userType").equalsIgnoreCase("store");
                opponentButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        goToProfilePage(finalOpponentID, isStore);
                    }
                });
            }
        });

        refreshButton = (ImageView)actionBar.getCustomView().findViewById(R.id.refreshButton);
        refreshButton.setEnabled(true);
        refreshButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                loadMessages();
            }
        });
    }

    /**
     * Both profile screens receive the id under the same "managerObjectId" key; nothing opens when
     * either id is empty.
     */
    private void goToProfilePage(String finalOpponentID, boolean isStore) {
        if (getIntent().getStringExtra("senderObjectId").isEmpty() || finalOpponentID.isEmpty())
            return;

        if (isStore) {
            Intent i = new Intent(getApplicationContext(), StorePublicProfileActivity.class);
            i.putExtra("managerObjectId", finalOpponentID);
            startActivity(i);
        } else {
            Intent i = new Intent(getApplicationContext(), MePublicProfile.class);
            i.putExtra("managerObjectId", finalOpponentID);
            startActivity(i);
        }
    }


	private void loadMessages(){
		// Needs the group and both user pointers, so calls made before the group query finishes
		// return here without effect.
		if(groupObject == null || groupObject.getObjectId().isEmpty() || sender == null || receiver == null) {return;}

		final ParseQuery<ParseObject> senderQ = new ParseQuery<ParseObject>("chatGroup");
		senderQ.whereEqualTo("sender", sender);
		senderQ.whereEqualTo("receiver", receiver);

		ParseQuery<ParseObject> receiverQ = new ParseQuery<ParseObject>("chatGroup");
		receiverQ.whereEqualTo("receiver", sender);
		receiverQ.whereEqualTo("sender", receiver);

		// Matches messages in either direction between the two users, limited to this group,
		// oldest first so the list reads from top to bottom.
		ParseQuery<ParseObject> finalQ = ParseQuery.or(Arrays.asList(senderQ, receiverQ));
		finalQ.whereEqualTo("group", groupObject);
		finalQ.orderByAscending("createdAt");
		// Including both users lets ChatAdapter read the sender's displayName or username without
		// a further fetch.
		finalQ.include("sender");
		finalQ.include("receiver");
		finalQ.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> chats, ParseException e) {
				if(e == null){
					// Clearing first makes each refresh replace the list, so repeated loads never
					// duplicate messages.
					convList.clear();
					for(ParseObject chat: chats){
						String s = "";
						if(chat.containsKey("content")){
							s = chat.getString("content");
						}
						Date createdAt = chat.getCreatedAt();
						Conversation conversation = new Conversation(s, createdAt, chat.getParseUser("sender"), chat.getParseUser("receiver"), "");
						convList.add(conversation);
					}

					adp.notifyDataSetChanged();

					// Marks as delivered only the messages addressed to the current user whose
					// "delievered" field exists and is false. Messages without the field are left
					// alone, and each changed message gets its own save call, because toUpdate is
					// created anew on every pass.
					for(ParseObject chat: chats){
						ArrayList<ParseObject> toUpdate = new ArrayList<ParseObject>();

						if(chat.has("receiver") && chat.getParseUser("receiver").getObjectId().equals(ParseUser.getCurrentUser().getObjectId())){
							if(chat.has("delievered") && chat.getBoolean("delievered") == false)
							{
								chat.put("delievered", true);
								toUpdate.add(chat);
							}
						}

						if(toUpdate.size() > 0) {
							ParseObject.saveAllInBackground(toUpdate, new SaveCallback() {
								@Override
								public void done(ParseException e) {
									if (e != null) {
										Log.i("ChatGroup", "error saving chat delievered field to true ");
									}
								}
							});
						}
					}

				}
			}
		});
	}

	@OnClick ({R.id.auctionLayout, R.id.btnSend}) public void onClick(View view){
		switch (view.getId()) {
			case R.id.btnSend:
				// Before the group has loaded, a send is ignored and the typed text stays in the
				// box.
				if (groupObject == null) {
					break;
				}
				ParseObject chat = new ParseObject("chatGroup");
				chat.put("sender", sender);
				chat.put("receiver", receiver);
				chat.put("group", groupObject);
				chat.put("content", messageToSend.getText().toString());
				chat.put("delievered", false);

				//make it readable and writable by both participants
				ParseACL acl = new ParseACL();
				acl.setReadAccess(sender, true);
				acl.setWriteAccess(sender, true);
				acl.setReadAccess(receiver, true);
				acl.setWriteAccess(receiver, true);
				chat.setACL(acl);

				// The message is shown at once with the device time, before the save finishes; a
				// failed save is only logged, and the entry stays until the next loadMessages
				// replaces the list.
				Conversation newConv = new Conversation(chat.getString("content"), new Date(), sender, receiver, "");
				convList.add(newConv);
				adp.notifyDataSetChanged();
				messageToSend.setText("");

				chat.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						if(e != null){
							Log.i("chatdev", "error sending out message");
						}
					}
				});

				// Posting defers the selection until the list has laid out the new row, so the
				// last item is the one scrolled to.
				messageList.post(new Runnable() {
					@Override
					public void run() {
						messageList.setSelection(adp.getCount() - 1);
					}
				});

				break;

			case R.id.auctionLayout:
				goToGroupPage();
				break;

		}
	}

	private void goToGroupPage() {
		// A deleted group shows an error dialog and is never opened.
		if(deleted) {new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
				.setTitleText(getString(R.string.oops))
				.setContentText(getString(R.string.err_group_deleted))
				.show();
			return;
		}

		// Anonymous users are sent to LoginAnonymous instead of the group page.
		if(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())){
			Intent i = new Intent(context, LoginAnonymous.class);
			startActivity(i);
		} else if (groupObject != null) {
			Intent i = new Intent(context, GroupMainActivity.class);
			i.putExtra("groupId", groupObject.getObjectId());
			startActivity(i);
		}
	}

	/**
	 * Renders convList rows, choosing a sent or received layout for each item.
	 */
	private class ChatAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return convList.size();
		}

		@Override
		public Conversation getItem(int arg0) {
			return convList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The row position doubles as the item id.
			return arg0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int pos, View v, ViewGroup arg2) {
			Conversation c = getItem(pos);

			// A fresh view is inflated on every call and the recycled view is ignored, since sent
			// and received rows use different layouts.
			if (c.isSent()) {
				v = getLayoutInflater().inflate(R.layout.chat_item_sent, null);
			} else {
				v = getLayoutInflater().inflate(R.layout.chat_item_rcv, null);
			}

			// Any failure while filling the labels leaves the row partly filled instead of ending
			// the activity.
			try {
				TextView lbl = (TextView) v.findViewById(R.id.lbl1);
				// Relative time with one-second resolution; older than one day switches to a
				// date-and-time form.
				lbl.setText(DateUtils.getRelativeDateTimeString(
						ChatGroup.this, c.getDate().getTime(), DateUtils.SECOND_IN_MILLIS,
						DateUtils.DAY_IN_MILLIS, 0));

				TextView lbl1 = (TextView) v.findViewById(R.id.lbl2);
				lbl1.setText(c.getMsg());

				if(!c.isSent()){
					// The sender's name appears only on received rows, with displayName preferred
					// over username.
					TextView lbl2 = (TextView)v.findViewById(R.id.senderName);
					lbl2.setText(c.getSender().containsKey("displayName") ? c.getSender().getString("displayName") : c.getSender().getString("username"));
				}
			} catch (Exception ignored) {
			}

			return v;
		}
	}

	/**
	 * Reloads the conversation whenever the refresh broadcast arrives.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			loadMessages();
		}
	};

	@OnClick(R.id.auctionLayout)
	public void onClick() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered only between onResume and onPause, so broadcasts arriving
		// while paused are not seen.
		registerReceiver(broadcastReceiver, new IntentFilter("zone.lofo.bookloud.refreshchat"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The broadcast is limited to this app's package. Because onPause has already unregistered
		// this activity's receiver, only other registered listeners reload.
		Log.i("chatdev","ChatGroup.class is sending the broadcast");
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("zone.lofo.bookloud.refreshchat");
		broadcastIntent.setPackage(context.getPackageName());
		context.sendBroadcast(broadcastIntent);
	}

	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focused = this.getCurrentFocus();
		// Without a focused view there is no window token, so the keyboard is left as it is.
		if (focused != null) {
			imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}
}
