package zone.lofo.bookloud.Adapter;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * Card data for one listing (an "auction" object), read once at construction; the lists that change
 * a vote keep it here too. Missing texts become empty strings, so callers can test them with isEmpty.
 * Pointers that the query did not include (stockImageFile, mainImageFile, manager, bookReview) are
 * skipped rather than fetched.
 */
public class CardViewData {

    private ParseObject auctionObject;
    private String auctionObjectId = "";
    private String title = "";
    private String author = "";
    private String isbn = "";
    private String imageUrl = "";
    private boolean isDeleted = false;
    private boolean isWanted = false;
    private boolean isLiked = false;
    private boolean isDisliked = false;
    private boolean isStoreType = false;
    // selection state while the list is in edit mode; not stored on the server
    private boolean checked = false;

    public CardViewData(ParseObject auction, boolean followed) {
        this.auctionObject = auction;
        this.auctionObjectId = auction.getObjectId() == null ? "" : auction.getObjectId();

        this.title = auction.getString("title") == null ? "" : auction.getString("title");
        this.author = auction.getString("author") == null ? "" : auction.getString("author");
        this.isbn = auction.getString("ISBN") == null ? "" : auction.getString("ISBN");
        this.isDeleted = auction.getBoolean("deleted");
        this.isWanted = auction.getBoolean("isWanted");

        ParseUser manager = auction.getParseUser("manager");
        if (manager != null && manager.isDataAvailable() && manager.containsKey("userType")
                && "store".equalsIgnoreCase(manager.getString("userType"))) {
            isStoreType = true;
        }

        // The user's own vote on this book: up or down greater than 0
        ParseObject bookReview = auction.getParseObject("bookReview");
        if (bookReview != null && bookReview.isDataAvailable()) {
            isLiked = bookReview.getInt("up") > 0;
            isDisliked = bookReview.getInt("down") > 0;
        }

        // Image source order: the stock image (small, then full size), thumbnailURL, imageURL,
        // then the first own photo (small, then full size). An empty string counts as absent.
        imageUrl = fileUrl(auction.getParseObject("stockImageFile"));
        if (imageUrl.isEmpty() && auction.getString("thumbnailURL") != null) {
            imageUrl = auction.getString("thumbnailURL");
        }
        if (imageUrl.isEmpty() && auction.getString("imageURL") != null) {
            imageUrl = auction.getString("imageURL");
        }
        if (imageUrl.isEmpty()) {
            imageUrl = fileUrl(auction.getParseObject("mainImageFile"));
        }
    }

    /**
     * URL of an image object's "fileSmall", else of its "file"; empty when neither is there or the
     * object was not fetched.
     */
    private static String fileUrl(ParseObject imageObject) {
        if (imageObject == null || !imageObject.isDataAvailable()) {
            return "";
        }
        ParseFile small = imageObject.getParseFile("fileSmall");
        if (small != null && small.getUrl() != null && !small.getUrl().isEmpty()) {
            return small.getUrl();
        }
        ParseFile file = imageObject.getParseFile("file");
        if (file != null && file.getUrl() != null) {
            return file.getUrl();
        }
        return "";
    }

    public ParseObject getAuctionObject() {
        return this.auctionObject;
    }

    public String getAuctionObjectId() {
        return this.auctionObjectId;
    }

    public String getTitle() {
        return this.title;
    }

    public String getAuthor() {
        return this.author;
    }

    public String getISBN() {
        return this.isbn;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public boolean getIsDeleted() {
        return this.isDeleted;
    }

    public boolean getIsWanted() {
        return this.isWanted;
    }

    public boolean getIsLiked() {
        return this.isLiked;
    }

    public boolean getIsDisliked() {
        return this.isDisliked;
    }

    public void setIsLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }

    public void setIsDisliked(boolean isDisliked) {
        this.isDisliked = isDisliked;
    }

    public boolean isStoreType() {
        return this.isStoreType;
    }

    public boolean getChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
