package zone.lofo.bookloud.model;

import com.parse.ParseUser;

import java.util.Date;

/**
 * One message of a chat between two users: its text, when it was sent, who sent it to whom and a
 * status. A message counts as sent when its sender is the current user, so it is drawn on the
 * sender's side; all others are received.
 */
public class Conversation {

    private String msg;
    private Date date;
    private ParseUser sender;
    private ParseUser receiver;
    private String status;

    public Conversation(String msg, Date date, ParseUser sender, ParseUser receiver, String status) {
        this.msg = msg;
        this.date = date;
        this.sender = sender;
        this.receiver = receiver;
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public Date getDate() {
        return date;
    }

    public ParseUser getSender() {
        return sender;
    }

    /**
     * Compares object ids, since the sender may be a pointer without data or a fetched user.
     */
    public boolean isSent() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        return sender != null && currentUser != null && sender.getObjectId() != null
                && sender.getObjectId().equals(currentUser.getObjectId());
    }
}
