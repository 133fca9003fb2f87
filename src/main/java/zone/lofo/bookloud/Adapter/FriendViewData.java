/*
 * Builds the display fields for one friend entry from a friend-list record: the friend user,
 * display name, a location line, gender, avatar URL and a store flag. When the record has no
 * usable friend pointer, friend stays null and every string keeps its empty default.
 */
package zone.lofo.bookloud.Adapter;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;

public class FriendViewData {
    private ParseObject friendList;
    private ParseUser friend;
    private Date timestamp;
    private String imageUrl = "";
    private String title = "";
    private String description = "";
    private String gender = "";
    private boolean isStoreType = false;

    public FriendViewData(ParseObject record) {
        friendList = record;
        timestamp = record.getCreatedAt();

        // The fields are filled only when the record has a friend pointer with a non-empty object
        // id.
        if (record.containsKey("friend") && !record.getParseUser("friend").getObjectId().isEmpty()) {

            friend = record.getParseUser("friend");
            title = friend.getString("displayName");
            if (friend.containsKey("userType") && friend.getString("userType").equalsIgnoreCase("store")) {
                isStoreType = true;
            }


            // The first non-empty value among locationTitle, city and country wins; for example,
            // an empty locationTitle with city Lyon gives "Lyon". If all three are empty, the
            // description stays empty.
            if (!friend.getString("locationTitle").isEmpty()) {
                description = friend.getString("locationTitle");
            } else if (!friend.getString("city").isEmpty()) {
                description = friend.getString("city");
            } else if (!friend.getString("country").isEmpty()) {
                description = friend.getString("country");
            }

            // Gender is normalised to lower-case "female" or "male"; any other value leaves it
            // empty.
            if (friend.containsKey("gender") && !friend.getString("gender").isEmpty()) {
                if (friend.getString("gender").equalsIgnoreCase("female")) {
                    gender = "female";
                } else if (friend.getString("gender").equalsIgnoreCase("male")) {
                    gender = "male";
                }
            }
            // The URL is taken only from an image file that exists and has a non-empty URL;
            // otherwise it stays empty.
            if (friend.containsKey("imageFile") && friend.getParseFile("imageFile") != null && !friend.getParseFile("imageFile").getUrl().isEmpty()) {
                imageUrl = friend.getParseFile("imageFile").getUrl();
            }
        }

    }

    /**
     * True only when the friend's userType equals "store", ignoring case.
     */
    public boolean isStoreType() {
        return isStoreType;
    }

    public ParseObject getFriendList() {
        return friendList;
    }

    /**
     * The setters overwrite single fields without recomputing the values derived from them in the
     * constructor.
     */
    public void setFriendList(ParseObject friendList) {
        this.friendList = friendList;
    }

    public ParseUser getFriend() {
        return friend;
    }

    public void setFriend(ParseUser friend) {
        this.friend = friend;
    }

    public Date getTimestamp() {
        return timestamp;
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
