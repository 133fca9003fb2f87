package zone.lofo.bookloud.Adapter;

/**
 * One category card: its title, image resource, position in the category list and the key that
 * listings store in "categories".
 */
public class CategoryCardViewData {
    private String catTitle = "";
    private int imageResouceID;
    private int index;
    private String indexStr = "";

    public CategoryCardViewData(String catTitle, int imageResouceID, int index, String indexStr) {
        this.catTitle = catTitle;
        this.imageResouceID = imageResouceID;
        this.index = index;
        this.indexStr = indexStr;
    }

    public String getCatTitle() {
        return catTitle;
    }

    public int getImageResouceID() {
        return imageResouceID;
    }

    public String getIndexStr() {
        return indexStr;
    }
}
