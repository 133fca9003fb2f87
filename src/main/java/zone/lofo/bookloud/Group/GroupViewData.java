/*
 * Wraps one Parse group object for a list row. The constructor reads title, description, location,
 * member count and picture URL into fields once, and each getter returns its stored field, so
 * later changes to the object show only through getGroup.
 */
package zone.lofo.bookloud.Group;

import com.parse.ParseFile;
import com.parse.ParseObject;

/**
 * Row data for one "bookGroup", read once at construction. Missing texts become empty strings.
 */
public class GroupViewData {
    private ParseObject group;
    private String title = "";
    private String description = "";
    private String location = "";
    private int numMember = 0;
    private String imageUrl = "";

    public GroupViewData(ParseObject group) {
        this.group = group;
        this.title = group.getString("title") == null ? "" : group.getString("title");
        this.description = group.getString("description") == null ? "" : group.getString("description");
        this.location = group.getString("location") == null ? "" : group.getString("location");
        // getInt gives 0 when numMember is absent or not a number.
        this.numMember = group.getInt("numMember");
        // imageUrl stays empty when the group has no picture
        ParseFile imageFile = group.getParseFile("imageFile");
        // A group with no file, or a file without a URL, keeps imageUrl as the empty string.
        if (imageFile != null && imageFile.getUrl() != null) {
            this.imageUrl = imageFile.getUrl();
        }
    }

    public ParseObject getGroup() {
        return group;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public int getNumMember() {
        return numMember;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
