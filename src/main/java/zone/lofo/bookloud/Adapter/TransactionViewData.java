/*
 * Turns one transaction record into the display fields for a list row: book title, creation time,
 * book id, deleted flag, a localized status line and an image URL. The constructor does all the
 * work once, and the getters and setters only read or replace the results. The transactionType
 * argument picks the wording: "points" builds a type prefix plus the points text, anything else
 * builds a type prefix plus the opponent's displayName. The image URL comes from the book's
 * thumbnailURL, then imageURL, then a background fetch of its mainImageFile object that fills the
 * field later.
 */
package zone.lofo.bookloud.Adapter;

import android.content.Context;
import android.util.Log;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.Date;

import zone.lofo.bookloud.R;

public class TransactionViewData {
    /**
     * Always replaced by the constructor's record, so this starting instance is never handed out.
     */
    private ParseObject recordObject = new ParseObject("lofoCoins");
    private String bookObjectId = "";
    private String amount = "";
    private String title = "";
    private String status = "";
    private boolean isDeleted = false;
    private String imageUrl = "";
    /**
     * Stays null when the record has no type or no book.
     */
    private Date sentTimestamp;

    public TransactionViewData(ParseObject record, String transactionType, Context context) {
        recordObject = record;
        // A missing type becomes "", which fails the check below and skips all field filling.
        String type = record.containsKey("type") ? record.getString("type") : "";
        ParseObject book = record.containsKey("book") ? record.getParseObject("book") : null;

        // Both type and book are required; otherwise every field keeps its default and only an
        // error is logged.
        if (type.isEmpty() == false && book != null) {
            title = book.containsKey("title") ? book.getString("title") : "";
            sentTimestamp = record.getCreatedAt();
            bookObjectId = book.getObjectId();
            // True only when the key exists and holds true; a missing key counts as not deleted.
            isDeleted = book.containsKey("deleted") && book.getBoolean("deleted") == true ? true : false;
            // A missing points value counts as 0, so the text still shows a number.
            int points = record.containsKey("points") ? record.getInt("points") : 0;

            // Any value other than "points", in any letter case, takes the opponent wording
            // branch.
            if (transactionType.equalsIgnoreCase("points")) {
                // Example: 5 points gives "5" followed by the R.string.points text, and the
                // type-specific prefix is then put in front of it.
                String baseStr = Integer.toString(points) + context.getString(R.string.points);
                switch (type) {
                    case "shareFB":
                        status = context.getString(R.string.a_sharefb) + baseStr;
                        break;
                    case "borrow":
                        status = context.getString(R.string.a_borrow) + baseStr;
                        break;
                    case "lend":
                        status = context.getString(R.string.a_lend) + baseStr;
                        break;
                    case "receive":
                        status = context.getString(R.string.a_receive) + baseStr;
                        break;
                    case "give":
                        status = context.getString(R.string.a_give) + baseStr;
                        break;
                    case "want":
                        status = context.getString(R.string.a_want) + baseStr;
                        break;
                    case "list":
                        status = context.getString(R.string.a_list) + baseStr;
                        break;
                    // An unknown type gives an empty status rather than a bare number.
                    default:
                        status = "";
                }
            } else {
                String opponentTitle = "";
                // Each step is checked before the next call, so a missing opponent or name leaves
                // opponentTitle empty and the status is just the prefix.
                if (record.containsKey("opponent") &&
                        record.getParseObject("opponent") != null &&
                        record.getParseObject("opponent").containsKey("displayName"))
                    opponentTitle = record.getParseObject("opponent").getString("displayName");

                switch (type) {
                    // shareFB, want and list have no opponent wording and show an empty status.
                    case "shareFB":
                        status = "";
                        break;
                    case "borrow":
                        status = context.getString(R.string.opponent_borrow) + opponentTitle;
                        break;
                    case "lend":
                        status = context.getString(R.string.opponent_lend) + opponentTitle;
                        break;
                    case "receive":
                        status = context.getString(R.string.opponent_receive) + opponentTitle;
                        break;
                    case "give":
                        status = context.getString(R.string.opponent_give) + opponentTitle;
                        break;
                    case "want":
                        status = "";
                        break;
                    case "list":
                        status = "";
                        break;
                    default:
                        status = "";
                }
            }

            // An empty URL string counts as absent, so the next source is tried.
            if (book.containsKey("thumbnailURL") && book.getString("thumbnailURL").isEmpty() == false) {
                this.imageUrl = book.getString("thumbnailURL");
            } else if (book.containsKey("imageURL") && book.getString("imageURL").isEmpty() == false) {
                this.imageUrl = book.getString("imageURL");
            } else if (book.containsKey("mainImageFile") && book.getParseObject("mainImageFile") != null) {
                ParseObject mainImageFile = book.getParseObject("mainImageFile");
                // The fetch runs in the background, so imageUrl is still "" when the constructor
                // returns and only changes when done runs; a caller must read getImageUrl again
                // after that to see it.
                mainImageFile.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject imageObject, ParseException e) {
                        // fileSmall is preferred over file; a failed fetch gives a null
                        // imageObject and leaves the URL "".
                        if (imageObject != null && imageObject.get("fileSmall") != null && ((ParseFile) imageObject.get("fileSmall")).getUrl() != null) {
                            imageUrl = ((ParseFile) imageObject.get("fileSmall")).getUrl();
                        } else if (imageObject != null && imageObject.get("file") != null && ((ParseFile) imageObject.get("file")).getUrl() != null) {
                            imageUrl = ((ParseFile) imageObject.get("file")).getUrl();
                        } else
                            imageUrl = "";
                    }
                });
            }

        } else {
            // The record is still kept in recordObject even when it is rejected here.
            Log.e("TransactionViewDate", "bad bookTransaction record for transaction " + record.getObjectId());
        }
    }

    public boolean getIsDeleted() {
        return this.isDeleted;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getSentTimestamp() {
        return sentTimestamp;
    }

    public void setSentTimestamp(Date sentTimestamp) {
        this.sentTimestamp = sentTimestamp;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * Returns the same value as getSentTimestamp.
     */
    public Date getTimestamp() {
        return sentTimestamp;
    }

    public String getBookObjectId() {
        return this.bookObjectId;
    }

    /**
     * Returns the record passed to the constructor.
     */
    public ParseObject getpaymentObject() {
        return this.recordObject;
    }
}
