/*
 * Binds a list of ParseUser records to RecyclerView rows, one member per row. Each row shows the
 * member's name with an upload count, a masked location, a profile picture and an icon for the
 * friendIntent value. When the list is empty, getItemCount reports one row and getItemViewType
 * marks it as the empty type, so onCreateViewHolder inflates a placeholder layout and
 * onBindViewHolder leaves it as is. Tapping a member row sends anonymous users to LoginAnonymous
 * and everyone else to a store or member public profile, keyed by the tapped user's objectId.
 */
package zone.lofo.bookloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.List;

import zone.lofo.bookloud.Fragments.MePublicProfile;
import zone.lofo.bookloud.myutils.Constants;
import zone.lofo.bookloud.myutils.FontManager;

public class FilterMemberBrowseAdapter extends RecyclerView.Adapter<FilterMemberBrowseAdapter.ViewHolder> {
    /**
     * Held by reference, not copied; the adapter only reads from it.
     */
    private List<ParseUser> mDataset;
    private static final int VIEW_TYPE_NORMAL = 1;
    private static final int VIEW_TYPE_EMPTY = 2;

    /**
     * Used for string resources and fonts, and to start profile activities from row clicks.
     */
    private Context context;

    public FilterMemberBrowseAdapter(Context context, List<ParseUser> dataset) {
        mDataset = dataset;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        // The placeholder layout is used only for the single row shown when the dataset is empty.
        if (viewType == VIEW_TYPE_EMPTY) {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.empty_row_layout,
                    viewGroup, false);
        } else {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.filter_member_layout,
                    viewGroup, false);
        }

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {

        switch (getItemViewType(i)) {
            case VIEW_TYPE_NORMAL:

                // Declared final so the click listener below opens the profile of this row's user.
                final ParseUser user = mDataset.get(i);
                String title;

                // Users without displayName get an empty title.
                if (user.containsKey("displayName")) {

                    title = user.getString("displayName");

                    // A missing or non-positive numUpload shows as 0; for example, displayName
                    // "Reader" with numUpload 4 gives "Reader: 4" followed by the book_unit
                    // string.
                    if (user.containsKey("numUpload") &&  user.getInt("numUpload") > 0) {
                        viewHolder.mTitle.setText(title+": "+user.getInt("numUpload") + context.getString(R.string.book_unit));
                    } else {
                        viewHolder.mTitle.setText(title+": " + "0"+ context.getString(R.string.book_unit));
                    }

                } else {
                    viewHolder.mTitle.setText("");
                }

                // Locations longer than three characters have their last three replaced by "***",
                // so "Harbor Road" (11 chars) becomes "Harbor R***". Three characters or fewer, or
                // no location at all, show the unknown string.
                if (user.containsKey("locationTitle")&& user.getString("locationTitle").length()>3){

                    viewHolder.mTimestamp.setText(user.getString("locationTitle").substring(0,user.getString("locationTitle").length()-3)+"***");
                }
                else{
                    viewHolder.mTimestamp.setText(context.getString(R.string.unknown));
                }

                // Load profile image
                if (user.containsKey("thumbnail") && user.getParseFile("thumbnail") != null) {

                    // thumbnail takes priority and imageFile is the fallback; the grey placeholder
                    // is used only when neither field holds a file. An empty URL skips the image
                    // load.
                    ParseFile imageFile = (ParseFile) user.getParseFile("thumbnail");

                    if (!imageFile.getUrl().isEmpty()) {

                        ImageLoader.getInstance().displayImage(imageFile.getUrl(),
                                viewHolder.mImage,
                                Constants.imageLoaderOptionsUser);
                    }

                } else if (user.containsKey("imageFile") && user.getParseFile("imageFile") != null) {

                    ParseFile imageFile = (ParseFile) user.getParseFile("imageFile");

                    if (!imageFile.getUrl().isEmpty()) {

                        ImageLoader.getInstance().displayImage(imageFile.getUrl(),
                                viewHolder.mImage,
                                Constants.imageLoaderOptionsUser);
                    }

                } else {
                    viewHolder.mImage.setImageResource(R.drawable.grey_user);
                }

                // The icon font is applied on every bind so that intentIcon draws the fa_icon
                // strings as glyphs.
                Typeface iconFont = FontManager.getTypeface(context, "fonts/fontawesome-webfont.ttf");
                FontManager.markAsIconContainer(viewHolder.intentIcon, iconFont);

                // Only a friendIntent of "dnd", in any letter case, shows the ban icon; a missing
                // or empty value, or any other value, shows the users icon.
                if (user.containsKey("friendIntent") && !user.getString("friendIntent").isEmpty()) {

                    if (user.getString("friendIntent").equalsIgnoreCase("dnd")) {
                        viewHolder.intentIcon.setText(context.getString(R.string.fa_icon_ban));
                    } else {
                        viewHolder.intentIcon.setText(context.getString(R.string.fa_icon_users));
                    }
                } else {
                    viewHolder.intentIcon.setText(context.getString(R.string.fa_icon_users));
                }

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Anonymous sessions are sent to log in instead of opening a profile.
                        if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                            Intent i = new Intent(context,LoginAnonymous.class);
                            context.startActivity(i);
                        } else {

                            // userType "store" in any case opens the store profile; both profile
                            // screens receive the user's objectId under managerObjectId.
                            if (user.containsKey("userType") && user.getString("userType").equalsIgnoreCase("store")) {

                                Intent i = new Intent(context,StorePublicProfileActivity.class);
                                i.putExtra("managerObjectId", user.getObjectId());
                                context.startActivity(i);

                            } else {

                                Intent i = new Intent(context,MePublicProfile.class);
                                i.putExtra("managerObjectId", user.getObjectId());
                                context.startActivity(i);
                            }
                        }
                    }
                });

                break;
            case VIEW_TYPE_EMPTY:
                break;
        }
    }

    /**
     * One holder type wraps both layouts; onBindViewHolder touches these fields only for normal
     * rows.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitle;
        public TextView mTimestamp;
        public ImageView mImage;
        public TextView intentIcon;

        public ViewHolder(View itemView) {
            super(itemView);

            mTitle = (TextView) itemView.findViewById(R.id.bookTitle);
            mTimestamp = (TextView) itemView.findViewById(R.id.row_timestamp);
            mImage = (ImageView) itemView.findViewById(R.id.row_image);
            intentIcon = (TextView) itemView.findViewById(R.id.intentIcon);
        }

    }

    @Override
    public int getItemViewType(int position) {

        // Every position gets the same type: all rows are the empty type when the list has no
        // items, and normal otherwise.
        return (mDataset.size() == 0) ? VIEW_TYPE_EMPTY : VIEW_TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        int itemCount = (mDataset == null) ? 0 : mDataset.size();
        // An empty or null dataset still yields one row, so the placeholder appears instead of a
        // blank list.
        return ((itemCount == 0) ? 1 : itemCount);
    }
}
