/*
 * Shows the user's friends in a RecyclerView, or one placeholder row when the list is empty. For
 * an empty list, getItemCount reports one row and getItemViewType reports the empty type, so
 * onCreateViewHolder inflates the placeholder layout and onBindViewHolder leaves it alone. A
 * normal row shows the friend's name, description, date added, avatar, store badge and gender
 * border colour. Tapping the row opens a profile screen. The unfriend button asks for
 * confirmation, then deletes the friendship in the background and removes the row. The constructor
 * stores the caller's list itself, so removals made here also change that list.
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

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.DeleteCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.List;

import zone.lofo.bookloud.Fragments.MePublicProfile;
import zone.lofo.bookloud.LoginAnonymous;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.StorePublicProfileActivity;
import zone.lofo.bookloud.myutils.Constants;

/**
 * Adapter to show friend list
 */

public class FriendsViewAdapter extends RecyclerView.Adapter<FriendsViewAdapter.ViewHolder> {

    /**
     * Holds the list passed to the constructor; the unfriend action removes entries from it
     * directly.
     */
    private List<FriendViewData> mDataset;
    private static final int VIEW_TYPE_EMPTY = 2;
    private static final int VIEW_TYPE_NORMAL = 1;
    private Context context;
    /**
     * Serves both the placeholder layout and the normal row layout; binding reads these fields
     * only for normal rows.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView userTItle;
        public TextView userLocation;
        public CircleImageView userImage;
        public ImageView buttonUnfriend;
        public ImageView instoreIcon;
        public TextView userTimestamp;

        public ViewHolder(View itemView) {
            super(itemView);
            userTItle = (TextView) itemView.findViewById(R.id.utitle);
            userLocation = (TextView) itemView.findViewById(R.id.ulocation);
            userImage = (CircleImageView) itemView.findViewById(R.id.uimage);
            buttonUnfriend = (ImageView) itemView.findViewById(R.id.uButtonUnfriend);
            instoreIcon = (ImageView) itemView.findViewById(R.id.instoreIcon);
            userTimestamp = (TextView) itemView.findViewById(R.id.utimestamp);
        }
    }

    /**
     * The context is kept for string lookups, dialogs and starting activities, so it must be able
     * to start activities.
     */
    public FriendsViewAdapter(Context context, List<FriendViewData> dataset) {
        this.context = context;
        mDataset = dataset;
    }

    @Override
    public FriendsViewAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        if(viewType == VIEW_TYPE_EMPTY){
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.empty_friend_view, viewGroup, false);
        }else{
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.row_user_layout_long, viewGroup, false);
        }
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends on whether the list is empty, not on position: an empty list gives the
        // single placeholder at position 0, and otherwise every row is normal.
        return mDataset.size() == 0 ? VIEW_TYPE_EMPTY : VIEW_TYPE_NORMAL;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        // Placeholder rows have nothing to bind and are skipped.
        int viewType = getItemViewType(i);
        if (viewType == VIEW_TYPE_NORMAL) {
            final FriendViewData friendViewData = mDataset.get(i);
            viewHolder.userTItle.setText(friendViewData.getTitle());
            viewHolder.userLocation.setText(friendViewData.getDescription());
            // The date is printed as year/month/day with 24-hour time after the "added on" text;
            // the timestamp must be non-null or formatting throws.
            viewHolder.userTimestamp.setText(context.getString(R.string.added_on) +
                    (new SimpleDateFormat("yyyy/MM/dd HH:mm")).format(friendViewData.getTimestamp()));
            // Set image if it exists
            if (!friendViewData.getImageUrl().isEmpty()) {
                // getImageUrl must not be null, because isEmpty is called on it just above.
                ImageLoader.getInstance()
                        .displayImage(friendViewData.getImageUrl(), viewHolder.userImage, Constants.imageLoaderOptionsUser);
            } else {
                viewHolder.userImage.setImageResource(R.drawable.grey_user);
            }
            // This fetches the same element as friendViewData; the listeners below capture it to
            // reach the friendship record.
            final FriendViewData friendData = mDataset.get(i);

            // A row without a friend user has its click listeners cleared; no badge or border is set
            // during this bind.
            final ParseUser friend = friendData.getFriend();
            if (friend != null) {
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the current user is anonymous, the tap opens the anonymous-login
                        // screen instead of a profile.
                        if(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())){
                            Intent i = new Intent(context, LoginAnonymous.class);
                            context.startActivity(i);
                        }else {
                            // Store accounts open the store profile and all other users open
                            // MePublicProfile. Both receive the friend's object id under
                            // "managerObjectId".
                            if(friend.containsKey("userType") && friend.getString("userType").equalsIgnoreCase("store")) {
                                Intent i = new Intent(context, StorePublicProfileActivity.class);
                                i.putExtra("managerObjectId", friend.getObjectId());
                                context.startActivity(i);
                            }else{
                                Intent i = new Intent(context, MePublicProfile.class);
                                i.putExtra("managerObjectId", friend.getObjectId());
                                context.startActivity(i);
                            }
                        }
                    }
                });
                // The literal comes first, so a missing userType (null) hides the badge instead of
                // throwing.
                if("store".equalsIgnoreCase(friend.getString("userType"))){
                    viewHolder.instoreIcon.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.instoreIcon.setVisibility(View.GONE);
                }

                viewHolder.buttonUnfriend.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                                        .setTitleText(context.getString(R.string.title_unfriend))
                                        .setContentText(context.getString(R.string.msg_unfriend))
                                        .setCancelText(context.getString(R.string.MSG_CANCEL_PLZ))
                                        .setConfirmText(context.getString(R.string.answer_unfriend))
                                        .showCancelButton(true)
                                        .setCancelClickListener(null)
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismiss();
                                                // A row already removed, e.g. from a second dialog,
                                                // has no position and is left alone.
                                                int position = viewHolder.getAdapterPosition();
                                                if (position == RecyclerView.NO_POSITION) {
                                                    return;
                                                }
                                                // remove the item from recyclerview
                                                friendData.getFriendList().deleteInBackground(new DeleteCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        int index = mDataset.indexOf(friendData);
                                                        if (e != null || index < 0) {
                                                            return;
                                                        }
                                                        mDataset.remove(index);
                                                        // Removing the last friend leaves the list empty;
                                                        // getItemCount then reports the single placeholder
                                                        // row, which the range refresh covers.
                                                        notifyItemRemoved(index);
                                                        notifyItemRangeChanged(index, getItemCount());
                                                    }
                                                });
                                            }
                                        })
                                        .show();
                            }
                        });

                // The border colour follows gender, ignoring case: "female" and "male" get their
                // own colours and anything else gets white. getGender must be non-null.
                viewHolder.userImage.setBorderWidth(3);
                if (friendViewData.getGender().equalsIgnoreCase("female")) {
                    viewHolder.userImage.setBorderColorResource(R.color.userFemale);
                } else if (friendViewData.getGender().equalsIgnoreCase("male")) {
                    viewHolder.userImage.setBorderColorResource(R.color.userMale);
                } else {
                    viewHolder.userImage.setBorderColorResource(R.color.white);
                }
            } else {
                viewHolder.itemView.setOnClickListener(null);
                viewHolder.buttonUnfriend.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list still yields one row, the placeholder.
        int size = mDataset == null ? 0 : mDataset.size();
        if (size == 0) {
            size += 1;//for empty view
        }
        return size;
    }
}
