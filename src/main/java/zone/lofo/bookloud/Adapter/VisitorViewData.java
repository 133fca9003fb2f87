/*
 * Holds the display fields for one profile-view record: the visiting user, a visit count given by
 * the caller, the record's creation time, display name, a store flag, gender and avatar URL. The
 * constructor reads everything once from the record's "viewer" user; without a viewer only the
 * count and time are set.
 */
package zone.lofo.bookloud.Adapter;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;

public class VisitorViewData {
    /**
     * The default of 1 is always replaced by the constructor argument.
     */
    private int numVisits = 1;

    public ParseUser getVisitor() {
        return visitor;
    }

    private ParseUser visitor;
    private Date timestamp;
    private String imageUrl = "";
    private String title = "";
    private String description = "";
    private String gender = "";

    private ParseObject view;

    public int getNumVisits() {
        return numVisits;
    }

    public VisitorViewData(ParseObject record, int numV) {
        this.view = record;
        this.numVisits = numV;
        this.timestamp = record.getCreatedAt();
        // When this fails, visitor stays null, which the adapter uses to drop the row's click
        // handler and border.
        if (record.containsKey("viewer") && record.getParseUser("viewer").getObjectId().isEmpty() == false) {
            visitor = record.getParseUser("viewer");
            title = visitor.getString("displayName");
            if(visitor.containsKey("userType") && visitor.getString("userType").equalsIgnoreCase("store") )
            { isStoreType = true;}
            if(visitor.containsKey("gender") && visitor.getString("gender").isEmpty() == false){
                // Any letter case is stored as lowercase "female" or "male"; other values leave
                // gender "".
                if(visitor.getString("gender").equalsIgnoreCase("female"))
                { gender = "female"; }
                else if(visitor.getString("gender").equalsIgnoreCase("male"))
                { gender= "male"; }
            }

            // An empty URL leaves imageUrl "", which the adapter shows as the placeholder picture.
            if(visitor.containsKey("imageFile") && visitor.getParseFile("imageFile") != null  && visitor.getParseFile("imageFile").getUrl().isEmpty() == false )
            { imageUrl = visitor.getParseFile("imageFile").getUrl(); }
        }
    }

    /**
     * Field initializers run before the constructor body whatever their position, so this false
     * never overwrites the true set by the constructor.
     */
    private boolean isStoreType = false;

    public boolean isStoreType() {
        return this.isStoreType;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
