/*
 * Turns one friend-history record into display fields: type, amount, the two referral users, a
 * timestamp and an icon. The timestamp and icon are chosen by type, and a basic record is dated by
 * the current user's account creation rather than by the record itself.
 */
package zone.lofo.bookloud.Adapter;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;

import zone.lofo.bookloud.R;

public class FriendHistoryViewData {
    private Date timestamp;
    private int amount = 0;
    private String type = "";
    /**
     * Stays -1 when the type matches none of basic, referral or subscription.
     */
    private int iconResource = -1;
    private ParseUser codeEntered;
    private ParseUser codeOwner;

    public FriendHistoryViewData(ParseObject record) {
        type = record.getString("type");
        amount = record.getInt("amount");
        // Each user side is null when the record lacks that key; the adapter checks for null
        // before comparing ids.
        codeEntered = record.containsKey("codeEntered") ? record.getParseUser("codeEntered") : null;
        codeOwner = record.containsKey("codeOwner") ? record.getParseUser("codeOwner") : null;
        if (record.getString("type").equalsIgnoreCase("basic")) {
            timestamp = ParseUser.getCurrentUser().getCreatedAt();
        } else {
            timestamp = record.getCreatedAt();
        }
        // Type matching here ignores case, the same way the adapter's title matching does.
        if (record.getString("type").equalsIgnoreCase("basic")) {
            iconResource = R.drawable.iconbasic;
        } else if (record.getString("type").equalsIgnoreCase("referral")) {
            iconResource = R.drawable.iconreferral;
        } else if (record.getString("type").equalsIgnoreCase("subscription")) {
            iconResource = R.drawable.friends;
        }
    }

    public ParseUser getCodeEntered() {
        return codeEntered;
    }

    public ParseUser getCodeOwner() {
        return codeOwner;
    }

    public int getIconResource() {
        return iconResource;
    }

    public String getType() {
        return type;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public int getAmount() {
        return amount;
    }
}
