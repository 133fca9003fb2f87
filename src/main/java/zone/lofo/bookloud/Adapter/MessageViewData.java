/*
 * Builds the display values for one chat conversation row from a chat message, the book it
 * concerns and the other user, all computed once in the constructor. The key joins the book and
 * opponent ids. The title is the book title, marked when the book is deleted. The name and image
 * come from the opponent's profile fields. The timestamp shows the date or the time depending on
 * whether the message was sent before today.
 */
package zone.lofo.bookloud.Adapter;

import android.content.Context;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import zone.lofo.bookloud.R;

public class MessageViewData {
    private String title = "";
    private String opponentName = "";
    private String message = "";
    private String imageURL = "";
    private boolean deleted = false;
    private String key = "";
    private String timestamp = "";
    /**
     * Each instance has its own formatters: month/day for older messages and 24-hour time for
     * today's.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    Context context;


    /**
     * chat must be non-null. If book or opponent is null, only message is set and every other
     * field keeps its empty default.
     */
    public MessageViewData(Context context, ParseObject chat, ParseObject book, ParseUser opponent){
        this.context = context;
        this.message = chat.containsKey("content")? chat.getString("content") : "";
       if(opponent != null && book != null) {
           // For example, book id "abc" and opponent id "xyz" give key "abc-xyz", one key per book
           // and opponent pair.
           this.key = book.getObjectId() + "-" + opponent.getObjectId();

           this.title = book.containsKey("title") ? book.getString("title") : "";
           // For a deleted book, the localized "deleted" word in parentheses is appended to the
           // title and the deleted flag is set.
           if (book.containsKey("deleted") && book.getBoolean("deleted")) {
               this.title += " ( " + context.getResources().getString(R.string.deleted) + " )";
               this.deleted = true;
           } else {
               this.deleted = false;
           }

           // Prefers displayName, then username, then an empty string.
           this.opponentName = opponent.containsKey("displayName") ? opponent.getString("displayName") : opponent.containsKey("username") ? opponent.getString("username") : "";


           // The thumbnail wins over the full imageFile; a file with an empty URL leaves imageURL
           // empty.
           if (opponent.containsKey("thumbnail") && opponent.getParseFile("thumbnail") != null) {
               ParseFile imageFile = opponent.getParseFile("thumbnail");
               if (!imageFile.getUrl().isEmpty()) {
                   this.imageURL = imageFile.getUrl();
               }
           } else if(opponent.containsKey("imageFile") && opponent.getParseFile("imageFile") != null){
               ParseFile imageFile = opponent.getParseFile("imageFile");
               if (!imageFile.getUrl().isEmpty()) {
                   this.imageURL = imageFile.getUrl();
               }
           }
           // start of today: older messages show the date, today's show the time
           Calendar c = Calendar.getInstance();
           c.set(Calendar.HOUR_OF_DAY, 0);
           c.set(Calendar.MINUTE, 0);
           c.set(Calendar.SECOND, 0);
           c.set(Calendar.MILLISECOND, 0);
           Date today = c.getTime();
           // Anything created before midnight today shows as "MM/dd", for example "03/05", and
           // today's messages show "HH:mm", for example "14:07". The chat must have a creation
           // time.
           if (chat.getCreatedAt().before(today)) {
               this.timestamp = dateFormat.format(chat.getCreatedAt());
           } else {
               this.timestamp = timeFormat.format(chat.getCreatedAt());
           }
       }
    }

    public boolean getIsDeleted(){
        return this.deleted;
    }

    public String getTitle() {
        return this.title;
    }

    public String getOpponentName() {
        return this.opponentName;
    }

    public String getMessage() {
        return this.message;
    }

    public String getImageURL() {
        return this.imageURL;
    }

    /**
     * Returns the same flag as getIsDeleted.
     */
    public boolean isDeleted() {
        return this.deleted;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public String getKey() {
        return this.key;
    }

}
