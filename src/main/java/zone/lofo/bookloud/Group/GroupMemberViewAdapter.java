package zone.lofo.bookloud.Group;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.List;

import zone.lofo.bookloud.Fragments.MePublicProfile;
import zone.lofo.bookloud.LoginAnonymous;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.StorePublicProfileActivity;
import zone.lofo.bookloud.myutils.Constants;

/**
 * Compact member list that shows only the avatar and leader badge; a tap opens the member's
 * profile.
 */
public class GroupMemberViewAdapter
        extends RecyclerView.Adapter<GroupMemberViewAdapter.ViewHolder> {
    private List<ParseUser> mDataset;

    private Context context;
    private static final int VIEW_TYPE_NORMAL = 1;
    private static final int VIEW_TYPE_EMPTY = 2;
    private String leaderObjectId="";

    /**
     * The id is the leader's objectId, compared ignoring case on each bind.
     */
    public GroupMemberViewAdapter(Context context, List<ParseUser> dataset, String id) {
        this.mDataset = dataset;
        this.context = context;
        this.leaderObjectId = id;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // create a new view
        View v;
        if (viewType == VIEW_TYPE_EMPTY) {
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.empty_row_layout, viewGroup, false);
        } else {
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.group_member_layout, viewGroup, false);
        }
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }
    // Replace the contents of views (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder,final int i) {
        // Get element from your dataset at this position
        // replace the contents of the view with that element
        if (getItemViewType(i) == VIEW_TYPE_NORMAL) {
            final ParseUser user = mDataset.get(i);
            // Sets the user image
            if(user.containsKey("thumbnail") && user.getParseFile("thumbnail") != null) {
                ParseFile imageFile = user.getParseFile("thumbnail");
                // An empty URL shows the default grey user image.
                if (!imageFile.getUrl().isEmpty()) {
                    ImageLoader.getInstance()
                            .displayImage(imageFile.getUrl(), viewHolder.memberImage, Constants.imageLoaderOptionsUser);
                }
                else {
                    viewHolder.memberImage.setImageResource(R.drawable.grey_user);
                }

            }
            else if(user.containsKey("imageFile") && user.getParseFile("imageFile") != null) {
                ParseFile imageFile = user.getParseFile("imageFile");
                if (!imageFile.getUrl().isEmpty()) {
                    ImageLoader.getInstance()
                            .displayImage(imageFile.getUrl(), viewHolder.memberImage, Constants.imageLoaderOptionsUser);
                }
                else {
                    viewHolder.memberImage.setImageResource(R.drawable.grey_user);
                }

            }
            else {
                viewHolder.memberImage.setImageResource(R.drawable.grey_user);
            }

            //mark the leader
            if(user.getObjectId().equalsIgnoreCase(leaderObjectId)){
                viewHolder.leaderIcon.setVisibility(View.VISIBLE);
                // The leader badge here always uses the same drawable, with no language switch.
                viewHolder.leaderIcon.setImageResource(R.drawable.group_leader);
            }else{
                viewHolder.leaderIcon.setVisibility(View.GONE);
            }

            //click on each member to see the detailed profile page
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Anonymous users have to log in before they can view a profile.
                    if(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                        // Start an intent for the login activity
                        Intent i = new Intent(context, LoginAnonymous.class);
                        context.startActivity(i);
                    }
                    else{
                        // Only a userType of "store", in any case, opens the store profile page.
                        if(user.containsKey("userType") && user.getString("userType").equalsIgnoreCase("store")) {
                            Intent i = new Intent(context, StorePublicProfileActivity.class);
                            i.putExtra("managerObjectId", user.getObjectId());
                            context.startActivity(i);
                        }
                        else{
                            Intent i = new Intent(context, MePublicProfile.class);
                            i.putExtra("managerObjectId", user.getObjectId());
                            context.startActivity(i);
                        }
                    }
                }
            });

        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null list is treated as empty, as in getItemCount.
        return (mDataset == null || mDataset.size() == 0) ? VIEW_TYPE_EMPTY : VIEW_TYPE_NORMAL;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        int i=0;
        if(mDataset!=null){
            i = mDataset.size();
        }
        // Returns 1 for a null or empty list so the empty-row placeholder is shown.
        return i == 0 ? 1 : i;
    }


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView memberImage;
        public ImageView leaderIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            memberImage = (ImageView)itemView.findViewById(R.id.memberImage);
            leaderIcon = (ImageView)itemView.findViewById(R.id.leaderIcon);
        }
    }
}
