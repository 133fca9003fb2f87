/*
 * Shows friend-credit history records, one row per record, or a single placeholder row when the
 * list is empty. Each row's title is chosen by the record type (basic, referral or subscription).
 * For a referral, both the title and the tap target depend on which side of the referral the
 * current user is on. Tapping a referral row opens the other user's store or personal public
 * profile, depending on that user's userType; an anonymous current user is sent to the login
 * screen instead.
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

import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.List;

import zone.lofo.bookloud.Fragments.MePublicProfile;
import zone.lofo.bookloud.LoginAnonymous;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.StorePublicProfileActivity;

public class FriendHistoryViewAdapter extends RecyclerView.Adapter<FriendHistoryViewAdapter.ViewHolder> {

    private static final int VIEW_TYPE_EMPTY = 2;
    private static final int VIEW_TYPE_NORMAL = 1;

    /**
     * This list must not be null here, because getItemViewType calls size on it directly, unlike
     * getItemCount.
     */
    private List<FriendHistoryViewData> mDataset;

    private Context context;

    // Provide a suitable constructor (depends on the kind of dataset)
    public FriendHistoryViewAdapter(Context context, List<FriendHistoryViewData> listItems) {
        // The context is used for string lookups and also to start activities from row taps.
        this.context = context;
        mDataset = listItems;
    }


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView historyTitle;
        public ImageView historyIcon;
        public TextView historyAmount;
        public TextView historyTimestamp;


        public ViewHolder(View v) {
            super(v);
            historyTitle = (TextView) v.findViewById(R.id.ftitle);
            historyIcon = (ImageView) v.findViewById(R.id.fimage);
            historyAmount = (TextView) v.findViewById(R.id.fAmount);
            historyTimestamp = (TextView) v.findViewById(R.id.ftimestamp);

        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v;
        if (viewType == VIEW_TYPE_EMPTY) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_friend_history_view, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_friend_history, parent, false);
        }

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // The position is ignored, so an empty list makes the single placeholder row use the empty
        // layout.
        return mDataset.size() == 0 ? VIEW_TYPE_EMPTY : VIEW_TYPE_NORMAL;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        if (getItemViewType(position) == VIEW_TYPE_NORMAL) {
            FriendHistoryViewData friendHistoryViewData = mDataset.get(position);
            // Type matching ignores case; a type matching none of the three leaves the title text
            // untouched.
            if (friendHistoryViewData.getType().equalsIgnoreCase("basic")) {
                viewHolder.historyTitle.setText(context.getString(R.string.friend_title_basic));
            } else if (friendHistoryViewData.getType().equalsIgnoreCase("referral")) {
                String meID = ParseUser.getCurrentUser().getObjectId();
                // If the current user entered the code, the title names the code owner ("you
                // entered", the owner's name, then the referral-code suffix); if the current user
                // owns the code, it names the person who entered it. If there is no displayName,
                // or the user is on neither side, no title is set.
                if (friendHistoryViewData.getCodeEntered() != null && friendHistoryViewData.getCodeEntered().getObjectId().equalsIgnoreCase(meID)) {
                    ParseUser user = friendHistoryViewData.getCodeOwner();
                    if (user.containsKey("displayName"))
                        viewHolder.historyTitle.setText(context.getString(R.string.you_entered) + user.getString("displayName") + context.getString(R.string.s_referral_code));
                } else if (friendHistoryViewData.getCodeOwner() != null && friendHistoryViewData.getCodeOwner().getObjectId().equalsIgnoreCase(meID)) {
                    ParseUser user = friendHistoryViewData.getCodeEntered();
                    if (user.containsKey("displayName"))
                        viewHolder.historyTitle.setText(user.getString("displayName") + context.getString(R.string.entered_your_referral_code));
                }
            } else if (friendHistoryViewData.getType().equalsIgnoreCase("subscription")) {
                viewHolder.historyTitle.setText(context.getString(R.string.friend_title_subscription));
            }
            // An amount of 5 is shown as "+5"; the plus sign is added whatever the amount's sign.
            viewHolder.historyAmount.setText("+" + friendHistoryViewData.getAmount());
            // Formatted as year/month/day hour:minute using the default locale and time zone, with
            // a new formatter created on each bind.
            viewHolder.historyTimestamp.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(friendHistoryViewData.getTimestamp()));
            viewHolder.historyIcon.setImageResource(friendHistoryViewData.getIconResource());

            final FriendHistoryViewData data = mDataset.get(position);
            // The listener is cleared first, so a recycled holder that once showed a referral does
            // not stay tappable for a basic or subscription row.
            viewHolder.itemView.setOnClickListener(null);
            if (friendHistoryViewData.getType().equalsIgnoreCase("referral")) {
                String meID = ParseUser.getCurrentUser().getObjectId();
                final ParseUser friend;

                // the friend is the other side of the referral, not the current user
                if (friendHistoryViewData.getCodeEntered() != null && friendHistoryViewData.getCodeEntered().getObjectId().equalsIgnoreCase(meID)) {
                    friend = friendHistoryViewData.getCodeOwner();
                } else if (friendHistoryViewData.getCodeOwner() != null && friendHistoryViewData.getCodeOwner().getObjectId().equalsIgnoreCase(meID)) {
                    friend = friendHistoryViewData.getCodeEntered();
                } else {
                    friend = null;
                }
                if (friend != null) {
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Anonymous users cannot open profiles, so the tap sends them to the
                            // anonymous login screen instead.
                            if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                                Intent goToLoginAnonymous = new Intent(context, LoginAnonymous.class);
                                context.startActivity(goToLoginAnonymous);
                            } else {
                                // Only a userType equal to "store" (ignoring case) opens the store
                                // profile; a missing or other userType opens the personal profile.
                                // Both screens receive the friend's id as managerObjectId.
                                if (friend.containsKey("userType") && friend.getString("userType").equalsIgnoreCase("store")) {
                                    Intent goToStorePublicProfile = new Intent(context, StorePublicProfileActivity.class);
                                    goToStorePublicProfile.putExtra("managerObjectId", friend.getObjectId());
                                    context.startActivity(goToStorePublicProfile);
                                } else {
                                    Intent goToMePublicProfile = new Intent(context, MePublicProfile.class);
                                    goToMePublicProfile.putExtra("managerObjectId", friend.getObjectId());
                                    context.startActivity(goToMePublicProfile);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {

        int count = 0;
        if (mDataset == null) {
            count = 0;
        } else {
            count = mDataset.size();
        }

        // An empty or null list still yields one row, the placeholder.
        return count == 0 ? 1 : count;
    }
}
