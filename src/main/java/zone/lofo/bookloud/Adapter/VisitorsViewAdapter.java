/*
 * Feeds a RecyclerView with profile visitors, one row per entry showing name and visit count, last
 * visit time, a store icon and an avatar with a gender-coloured border. A null or empty list is
 * shown as a single placeholder row from empty_visitor_view, which is left unbound. Tapping a row
 * sends anonymous users to the login screen and others to the store or personal public profile,
 * passing the visitor's object id under "managerObjectId".
 */
package zone.lofo.bookloud.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.List;

import zone.lofo.bookloud.Fragments.MePublicProfile;
import zone.lofo.bookloud.LoginAnonymous;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.StorePublicProfileActivity;
import zone.lofo.bookloud.myutils.Constants;

public class VisitorsViewAdapter extends RecyclerView.Adapter<VisitorsViewAdapter.ViewHolder> {
    private Context context;
    /**
     * The caller's list is kept by reference, not copied, so changes to it appear once the adapter
     * is notified.
     */
    private List<VisitorViewData> mDataset;
    private static final int VIEW_TYPE_NORMAL = 1;
    private static final int VIEW_TYPE_EMPTY = 2;

    public VisitorsViewAdapter(Context context, List<VisitorViewData> dataset) {
        this.context = context;
        mDataset = dataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public VisitorsViewAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // create a new view
        View v;
        // EMPTY only comes from getItemViewType when there is no data.
        if (viewType == VIEW_TYPE_EMPTY){
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.empty_visitor_view, viewGroup, false);
        }
        else{
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_visitor_layout, viewGroup, false);
        }
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // An empty (or missing) dataset shows a single placeholder row
    @Override
    public int getItemViewType(int position) {
        // The position is ignored: every row is placeholder or every row is normal.
        return mDataset == null || mDataset.size() == 0 ? VIEW_TYPE_EMPTY : VIEW_TYPE_NORMAL;
    }

    @Override
    public void onBindViewHolder( ViewHolder viewHolder, int i) {

        // Guards the list access, since the placeholder sits at position 0 of an empty list.
        if (getItemViewType(i) == VIEW_TYPE_NORMAL) {
            final VisitorViewData visitorViewData = mDataset.get(i);
            // Example: title "Ann" with 3 visits gives "Ann" + visited_your_profile text + "3" +
            // times text.
            viewHolder.userTItle.setText(visitorViewData.getTitle() + this.context.getString(R.string.visited_your_profile) + visitorViewData.getNumVisits() + this.context.getString(R.string.times));
            // Formats as year/month/day then 24-hour hour:minute, using the device's default
            // locale and time zone.
            viewHolder.userTimestamp.setText(this.context.getString(R.string.last_visited) + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(visitorViewData.getTimestamp()));
            // Both branches set visibility because holders are reused and would otherwise keep the
            // previous row's icon state.
            if (visitorViewData.isStoreType())
                viewHolder.instoreIcon.setVisibility(View.VISIBLE);
            else
                viewHolder.instoreIcon.setVisibility(View.GONE);

            if (visitorViewData.getImageUrl().isEmpty() == false)
                ImageLoader.getInstance().displayImage(visitorViewData.getImageUrl(), viewHolder.userImage, Constants.imageLoaderOptions);
            else {
                // Set explicitly so a reused holder does not keep the previous row's avatar.
                viewHolder.userImage.setImageResource(R.drawable.grey_user);
            }

            // Same element as visitorViewData, read again for the click handler.
            final VisitorViewData friendData = mDataset.get(i);
            final ParseUser friend = friendData.getVisitor();
            // With a null visitor the click listener and border are cleared, so a recycled holder
            // does not keep the ones from the earlier row.
            if (friend != null) {
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checked at click time, so the current user's state when tapping decides
                        // the destination.
                        if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                            Intent i = new Intent(context, LoginAnonymous.class);
                            context.startActivity(i);
                        } else {
                            // Reads userType from the user object at click time rather than the
                            // stored isStoreType flag.
                            if (friend.containsKey("userType") && friend.getString("userType").equalsIgnoreCase("store")) {
                                Intent i = new Intent(context, StorePublicProfileActivity.class);
                                // Both profile screens receive the id under the same extra key.
                                i.putExtra("managerObjectId", friend.getObjectId());
                                context.startActivity(i);
                            } else {
                                Intent i = new Intent(context, MePublicProfile.class);
                                i.putExtra("managerObjectId", friend.getObjectId());
                                context.startActivity(i);
                            }
                        }
                    }
                });
                // The border colour follows the stored gender; anything other than female or male
                // gets white.
                viewHolder.userImage.setBorderWidth(3);
                if (visitorViewData.getGender().equalsIgnoreCase("female"))
                    viewHolder.userImage.setBorderColorResource(R.color.userFemale);
                else if (visitorViewData.getGender().equalsIgnoreCase("male"))
                    viewHolder.userImage.setBorderColorResource(R.color.userMale);
                else
                    viewHolder.userImage.setBorderColorResource(R.color.white);
            } else {
                viewHolder.itemView.setOnClickListener(null);
                viewHolder.userImage.setBorderWidth(0);
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        int size = mDataset == null ? 0 : mDataset.size();
        // Reports 1 for an empty list so the placeholder row is still laid out.
        return size == 0 ? 1 : size;
    }


    // Provide a reference to the views for each data item
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView userTItle,userTimestamp;
        public CircleImageView userImage;
        public ImageView instoreIcon;
        /**
         * The same holder type also wraps the placeholder view, whose fields are only read for
         * normal rows.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            userTItle  = (TextView) itemView.findViewById(R.id.vtitle);
            userImage  = (CircleImageView) itemView.findViewById(R.id.vimage);
            instoreIcon = (ImageView) itemView.findViewById(R.id.instoreIcon);
            userTimestamp  = (TextView) itemView.findViewById(R.id.vtimestamp);
        }
    }
}
