/*
 * Wraps a "catalog" ParseObject and copies its title, price, available quantity and image URL into
 * fields once, at construction. Later changes to the object are not reflected in these fields, but
 * the object itself stays reachable through getAuctionObject.
 */
package zone.lofo.bookloud.Adapter;

import android.util.Log;

import com.parse.ParseFile;
import com.parse.ParseObject;

/**
 * Wrapper for auction object
 */

public class GiftViewData {

    /**
     * The constructor always replaces these initial values, including this placeholder object.
     */
    private ParseObject auctionObject = new ParseObject("catalog");
    private String auctionObjectId = ""; // Object ID
    private String title = "";
    private double price = -1;
    private int availableQuantity = 10;
    private String imageUrl = "";

    public GiftViewData(ParseObject product) {
        Log.i("devuser", " binding title to " + product.getString("title"));
        this.auctionObject = product;
        this.auctionObjectId = product.getObjectId();
        // A missing title becomes an empty string, so getTitle never returns null.
        this.title = product.getString("title") == null ? "" : product.getString("title");
        this.price = product.getDouble("price");
        this.availableQuantity = product.getInt("availQuantity");
        // imageUrl stays empty when there is no file or the file has no URL.
        ParseFile mainImageFile = (ParseFile) product.get("imageFile");
        if (mainImageFile != null && mainImageFile.getUrl() != null) {
            this.imageUrl = mainImageFile.getUrl();
        }
    }

    public String getAuctionObjectId() {
        return this.auctionObjectId;
    }

    public ParseObject getAuctionObject() {
        return this.auctionObject;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * The double is appended as is: a price of 4.5 gives "$4.5" and 10 gives "$10.0".
     */
    public String getPriceFormatted() {
        return "$" + this.price;
    }

    public String getNegPriceFormatted() {
        return "- $" + this.price;
    }

    public double getPrice() {
        return this.price;
    }

    public int getAvailableQuantity() {
        return this.availableQuantity;
    }
    public String getImageUrl(){
        return this.imageUrl;
    }


}
