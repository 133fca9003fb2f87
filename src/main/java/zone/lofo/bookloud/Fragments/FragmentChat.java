package zone.lofo.bookloud.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import zone.lofo.bookloud.Adapter.MessageViewData;
import zone.lofo.bookloud.BookloudMessageActivity;
import zone.lofo.bookloud.Chat;
import zone.lofo.bookloud.Group.ChatGroup;
import zone.lofo.bookloud.MyCustomReceiver;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.myutils.Constants;

/**
 * The chat tab: the current user's conversations about books (class "chat"), the messages from
 * Bookloud (class "bookloudMsg") and the conversations inside groups (class "chatGroup"), each
 * newest first. A conversation is one row per book (or group) and opponent, showing its latest
 * message, and is marked while it holds a message to the current user not yet delivered.
 */
public class FragmentChat extends Fragment {

    @BindView(R.id.messageListUser)
    ListView messageListUser;
    @BindView(R.id.messageListBookloud)
    ListView messageListBookloud;
    @BindView(R.id.messageListGroup)
    ListView messageListGroup;
    @BindView(R.id.header1)
    TextView header1;
    @BindView(R.id.header2)
    TextView header2;
    @BindView(R.id.header3)
    TextView header3;

    private ArrayList<MessageRow> userMessages = new ArrayList<>();
    private ArrayList<MessageRow> bookloudMessages = new ArrayList<>();
    private ArrayList<MessageRow> groupMessages = new ArrayList<>();
    private MessageAdapter userAdapter;
    private MessageAdapter bookloudAdapter;
    private MessageAdapter groupAdapter;

    public FragmentChat() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        ButterKnife.bind(this, view);

        userAdapter = new MessageAdapter(userMessages);
        bookloudAdapter = new MessageAdapter(bookloudMessages);
        groupAdapter = new MessageAdapter(groupMessages);
        messageListUser.setAdapter(userAdapter);
        messageListBookloud.setAdapter(bookloudAdapter);
        messageListGroup.setAdapter(groupAdapter);

        messageListUser.setOnItemClickListener(opensConversation(userMessages, userAdapter, Chat.class, "auctionObjectId"));

        messageListBookloud.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                MessageRow row = bookloudMessages.get(position);
                Intent i = new Intent(getActivity(), BookloudMessageActivity.class);
                i.putExtra("bookloudMsgId", row.objectId);
                startActivity(i);
            }
        });

        messageListGroup.setOnItemClickListener(opensConversation(groupMessages, groupAdapter, ChatGroup.class, "groupId"));

        return view;
    }

    /** Tapping a conversation marks it read and opens it on screen, its topic under topicExtra. */
    private AdapterView.OnItemClickListener opensConversation(final ArrayList<MessageRow> rows, final MessageAdapter adapter,
                                                              final Class<?> screen, final String topicExtra) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                MessageRow row = rows.get(position);
                markRead(row, adapter);
                Intent i = new Intent(getActivity(), screen);
                i.putExtra(topicExtra, row.objectId);
                i.putExtra("senderObjectId", ParseUser.getCurrentUser().getObjectId());
                i.putExtra("receiverObjectId", row.opponentId);
                startActivity(i);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Chat and ChatGroup send this broadcast when they close, and MyCustomReceiver when a chat
        // push arrives while the app is open.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter(MyCustomReceiver.REFRESHCHAT_ACTION));
        loadMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages();
        }
    };

    @OnClick(R.id.refreshButton)
    public void onRefreshButtonClicked() {
        loadMessages();
    }

    private void loadMessages() {
        if (ParseUser.getCurrentUser() == null || ParseUser.getCurrentUser().getObjectId() == null) {
            return;
        }
        loadConversations("chat", "auction", userMessages, userAdapter, messageListUser);
        loadConversations("chatGroup", "group", groupMessages, groupAdapter, messageListGroup);
        loadBookloudMessages();
    }

    /**
     * Reads the current user's messages of chatClass, newest first, and keeps the newest one of
     * each pair of topic (the object under topicField) and opponent.
     */
    private void loadConversations(String chatClass, final String topicField, final ArrayList<MessageRow> rows,
                                   final MessageAdapter adapter, final ListView list) {
        final ParseUser me = ParseUser.getCurrentUser();

        ParseQuery<ParseObject> sentQ = new ParseQuery<>(chatClass);
        sentQ.whereEqualTo("sender", me);
        ParseQuery<ParseObject> receivedQ = new ParseQuery<>(chatClass);
        receivedQ.whereEqualTo("receiver", me);

        ParseQuery<ParseObject> finalQ = ParseQuery.or(Arrays.asList(sentQ, receivedQ));
        finalQ.include("sender");
        finalQ.include("receiver");
        finalQ.include(topicField);
        finalQ.orderByDescending("createdAt");
        finalQ.setLimit(1000);
        finalQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> chats, ParseException e) {
                if (e != null || chats == null || !isAdded()) {
                    return;
                }

                LinkedHashMap<String, MessageRow> conversations = new LinkedHashMap<>();
                for (ParseObject chat : chats) {
                    ParseUser sender = chat.getParseUser("sender");
                    ParseUser receiver = chat.getParseUser("receiver");
                    ParseObject topic = chat.getParseObject(topicField);
                    if (sender == null || receiver == null || topic == null) {
                        continue;
                    }
                    boolean toMe = receiver.getObjectId().equals(me.getObjectId());
                    ParseUser opponent = toMe ? sender : receiver;

                    MessageViewData data = new MessageViewData(getActivity(), chat, topic, opponent);
                    MessageRow row = conversations.get(data.getKey());
                    if (row == null) {
                        // the first message of a conversation is its newest
                        row = new MessageRow();
                        row.data = data;
                        row.objectId = topic.getObjectId();
                        row.opponentId = opponent.getObjectId();
                        row.imageURL = data.getImageURL();
                        conversations.put(data.getKey(), row);
                    }
                    // the same test Chat and ChatGroup use to mark messages delivered
                    if (toMe && chat.has("delievered") && !chat.getBoolean("delievered")) {
                        row.unread = true;
                    }
                }

                rows.clear();
                rows.addAll(conversations.values());
                adapter.notifyDataSetChanged();
                list.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
    }

    private void loadBookloudMessages() {
        ParseQuery<ParseObject> q = new ParseQuery<>("bookloudMsg");
        q.orderByDescending("createdAt");
        q.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> msgs, ParseException e) {
                if (e != null || msgs == null || !isAdded()) {
                    return;
                }

                bookloudMessages.clear();
                for (ParseObject msg : msgs) {
                    MessageRow row = new MessageRow();
                    row.objectId = msg.getObjectId();
                    row.name = msg.containsKey("title") ? msg.getString("title") : "";
                    row.message = msg.containsKey("description") ? msg.getString("description") : "";
                    row.timestamp = formatTimestamp(msg.getCreatedAt());
                    if (msg.containsKey("imageFile") && msg.getParseFile("imageFile") != null) {
                        row.imageURL = msg.getParseFile("imageFile").getUrl();
                    }
                    bookloudMessages.add(row);
                }
                bookloudAdapter.notifyDataSetChanged();
                messageListBookloud.setVisibility(bookloudMessages.isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
    }

    private void markRead(MessageRow row, MessageAdapter adapter) {
        if (row.unread) {
            row.unread = false;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same form as MessageViewData: "MM/dd" before today, "HH:mm" today.
     */
    private String formatTimestamp(Date date) {
        if (date == null) {
            return "";
        }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (date.before(c.getTime())) {
            return new SimpleDateFormat("MM/dd").format(date);
        }
        return new SimpleDateFormat("HH:mm").format(date);
    }

    /**
     * One row: a conversation (data set) or a Bookloud message (name, message, timestamp set).
     */
    private static class MessageRow {
        MessageViewData data;
        String objectId = "";
        String opponentId = "";
        String name = "";
        String message = "";
        String timestamp = "";
        String imageURL = "";
        boolean unread = false;
    }

    private class MessageAdapter extends BaseAdapter {
        private List<MessageRow> rows;

        MessageAdapter(List<MessageRow> rows) {
            this.rows = rows;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public MessageRow getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chat_message, parent, false);
            }
            TextView name = (TextView) v.findViewById(R.id.chatName);
            TextView title = (TextView) v.findViewById(R.id.chatTitle);
            TextView message = (TextView) v.findViewById(R.id.chatMessage);
            TextView timestamp = (TextView) v.findViewById(R.id.chatTimestamp);
            ImageView image = (ImageView) v.findViewById(R.id.chatImage);
            View unreadMark = v.findViewById(R.id.chatUnread);

            MessageRow row = getItem(position);
            if (row.data != null) {
                name.setText(row.data.getOpponentName());
                title.setText(row.data.getTitle());
                title.setVisibility(View.VISIBLE);
                if (row.data.isDeleted()) {
                    title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    title.setPaintFlags(title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
                message.setText(row.data.getMessage());
                timestamp.setText(row.data.getTimestamp());
            } else {
                name.setText(row.name);
                title.setVisibility(View.GONE);
                message.setText(row.message);
                timestamp.setText(row.timestamp);
            }

            name.setTypeface(null, row.unread ? Typeface.BOLD : Typeface.NORMAL);
            message.setTypeface(null, row.unread ? Typeface.BOLD : Typeface.NORMAL);
            unreadMark.setVisibility(row.unread ? View.VISIBLE : View.INVISIBLE);

            image.setImageResource(row.data != null ? R.drawable.grey_user : R.drawable.default_group);
            if (row.imageURL != null && !row.imageURL.isEmpty()) {
                ImageLoader.getInstance().displayImage(row.imageURL, image, Constants.imageLoaderOptionsUser);
            }
            return v;
        }
    }
}
