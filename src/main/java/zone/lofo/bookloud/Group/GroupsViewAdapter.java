package zone.lofo.bookloud.Group;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import zone.lofo.bookloud.LoginAnonymous;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.myutils.Constants;

/**
 * Lists group summaries; an empty list still shows one row, the empty-group placeholder, so the
 * list area is never blank.
 */
public class GroupsViewAdapter extends RecyclerView.Adapter<GroupsViewAdapter.ViewHolder> {

    private Context context;
    private List<GroupViewData> mDataset;

    private static final int VIEW_TYPE_NORMAL = 1;
    private static final int VIEW_TYPE_EMPTY = 2;


    /**
     * The list is held, not copied: callers change it and then notify this adapter for the display
     * to follow.
     */
    public GroupsViewAdapter(Context context, List<GroupViewData> dataset) {
        this.context = context;
        this.mDataset = dataset;

    }

    // Create new views (invoked by the layout manager)
    @Override
    public GroupsViewAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // create a new view

        View v;

        // The empty type only arises when the dataset has no entries, and then there is exactly
        // one row, so this layout is used at most once.
        if (viewType == VIEW_TYPE_EMPTY) {
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.empty_group_view, viewGroup, false);
        } else {
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.row_group_layout, viewGroup, false);
        }

        GroupsViewAdapter.ViewHolder vh = new GroupsViewAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends on the whole list, not the position: with zero entries the single
        // reported row is the placeholder, otherwise every row is normal.
        int viewType = mDataset.size() == 0 ? VIEW_TYPE_EMPTY : VIEW_TYPE_NORMAL;
        return viewType;
    }

    @Override
    public void onBindViewHolder(GroupsViewAdapter.ViewHolder viewHolder, final int i) {

        // Placeholder rows bind nothing, because the dataset has no element at index zero to read.
        int viewType = getItemViewType(i);
        if (viewType == VIEW_TYPE_NORMAL) {
            // - get element from the dataset at this position
            // - replace the contents of the view with that element

            final GroupViewData groupViewData = mDataset.get(i);

            viewHolder.gTitle.setText(groupViewData.getTitle());
            viewHolder.gDescription.setText(groupViewData.getDescription());
            // The location and member count are appended to localized prefixes, so the prefix text
            // must already hold any separator it needs.
            viewHolder.gLocation.setText(context.getString(R.string.meetup_loc_is) + groupViewData.getLocation());
            viewHolder.gNumMember.setText(context.getString(R.string.num_member_is) + groupViewData.getNumMember());
            // An empty URL falls back to the grey drawable; because the image is set on both
            // branches, a recycled row never keeps the previous group's picture.
            if (!groupViewData.getImageUrl().isEmpty()) {
                ImageLoader.getInstance().displayImage(groupViewData.getImageUrl(), viewHolder.userImage, Constants.imageLoaderOptionsGroup);
            } else {
                viewHolder.userImage.setImageResource(R.drawable.grey_user);
            }

            final GroupViewData groupData= mDataset.get(i);
            final ParseObject group = groupData.getGroup();
            // Without a backing object the click listener is cleared, so a recycled holder does
            // not keep a listener that an earlier binding gave it.
            if (group != null) {


                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Anonymous users go to the login screen instead of the group, so only
                        // linked accounts reach the group screen.
                        if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                            Intent i = new Intent(context, LoginAnonymous.class);
                            context.startActivity(i);

                        } else {
                            Intent i = new Intent(context, GroupMainActivity.class);
                            i.putExtra("groupId", group.getObjectId());
                            context.startActivity(i);
                        }
                    }
                });
            } else {
                viewHolder.itemView.setOnClickListener(null);
            }
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // when empty, report one item so the empty view is shown
        int count = mDataset == null ? 0 : mDataset.size();
        // With no entries (or no list at all) one row is still reported for the placeholder, for
        // example 0 entries give 1 and 3 entries give 3.
        return count == 0 ? 1 : count;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView gTitle;
        public TextView gDescription;
        public CircleImageView userImage;
        public TextView gLocation;
        public TextView gNumMember;

        public ViewHolder(View itemView) {
            super(itemView);

            gTitle = (TextView) itemView.findViewById(R.id.gtitle);
            gDescription= (TextView) itemView.findViewById(R.id.gdescription);
            userImage= (CircleImageView) itemView.findViewById(R.id.uimage);
            gLocation= (TextView) itemView.findViewById(R.id.glocation);
            gNumMember= (TextView) itemView.findViewById(R.id.gNumMember);

        }

    }

}
