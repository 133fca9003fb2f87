/*
 * Copies a "lofoCoins" payment ParseObject's id, payment type, amount and creation time into
 * fields once, at construction, for LoFoCoinsViewAdapter to display. The object itself is kept and
 * returned by getpaymentObject.
 */
package zone.lofo.bookloud.Adapter;

import com.parse.ParseObject;

import java.util.Date;

public class LoFoCoinsViewData {
    /**
     * The constructor always replaces these initial values, including this placeholder object.
     */
    private ParseObject paymentObject = new ParseObject("lofoCoins");
    private String paymentObjectId = ""; // Object ID
    private int amount = 1;
    private String type = ""; // e.g. purchase, see30
    private Date sentTimestamp = null;

    public LoFoCoinsViewData(ParseObject payment) {
        this.paymentObject = payment;
        this.paymentObjectId = payment.getObjectId();
        // A missing paymentType becomes an empty string, which the adapter's type switch does not
        // match.
        this.type = payment.getString("paymentType") == null ? "" : payment.getString("paymentType");
        this.amount = payment.getInt("amount");
        // The server's creation time is used as the entry's timestamp.
        this.sentTimestamp = payment.getCreatedAt();
    }

    public Date getTimestamp() {
        return this.sentTimestamp;
    }

    public String getpaymentObjectId() {
        return this.paymentObjectId;
    }

    public ParseObject getpaymentObject() {
        return this.paymentObject;
    }

    public String getType() {
        return this.type;
    }


    public int getAmount() {
        return this.amount;
    }


}
