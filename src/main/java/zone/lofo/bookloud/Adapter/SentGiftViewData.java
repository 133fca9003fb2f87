/*
 * Wraps a gift (a "catalog" ParseObject) or a cash entry that the current user sent, and copies
 * its title, price, quantity, recipient, sent time and image URL into fields once, at construction.
 * The caller puts quantity, sentTime, recipient (and isMoney for cash) on the object before, and
 * may reuse the same object for the next row: later changes are not reflected in these fields.
 */
package zone.lofo.bookloud.Adapter;

import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.Date;

public class SentGiftViewData {

    private String title = "";
    private double price = -1;
    private int quantity = 1;
    private String recipient = "";
    private Date sentTimestamp = null;
    private boolean isMoney = false;
    private String imageUrl = "";

    public SentGiftViewData(ParseObject gift) {
        this.title = gift.getString("title") == null ? "" : gift.getString("title");
        this.price = gift.getDouble("price");
        if (gift.containsKey("quantity")) {
            this.quantity = gift.getInt("quantity");
        }
        this.recipient = gift.getString("recipient") == null ? "" : gift.getString("recipient");
        this.sentTimestamp = gift.getDate("sentTime");
        this.isMoney = gift.getBoolean("isMoney");
        ParseFile mainImageFile = (ParseFile) gift.get("imageFile");
        if (mainImageFile != null && mainImageFile.getUrl() != null) {
            this.imageUrl = mainImageFile.getUrl();
        }
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * The double is appended as is, like GiftViewData: 4.5 gives "$4.5".
     */
    public String getPriceFormatted() {
        return "$" + this.price;
    }

    public int getQuantity() {
        return this.quantity;
    }

    public String getRecipient() {
        return this.recipient;
    }

    public Date getSentTimestamp() {
        return this.sentTimestamp;
    }

    public boolean isMoney() {
        return this.isMoney;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }
}
