/*
 * Shows a group's members as rows with name and upload count, a partly masked location, an avatar,
 * a leader badge and an intent icon, and handles the row's chat button and row taps. Every
 * listener is set again on each bind and closes over that row's ParseUser, so clicks act on the
 * member rather than on a saved position. The inDeleteMode flag is read both when binding and when
 * a row is tapped. In delete mode, a confirmed tap finds the bookGroupUser rows that link the
 * member to groupId and deletes them on the server. Only after that delete succeeds is the member
 * dropped from the shared list and the change reported to the RecyclerView. An empty list is shown
 * as one placeholder row.
 */
package zone.lofo.bookloud.Group;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;
import java.util.Locale;

import zone.lofo.bookloud.Fragments.MePublicProfile;
import zone.lofo.bookloud.LoginAnonymous;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.StorePublicProfileActivity;
import zone.lofo.bookloud.myutils.Constants;
import zone.lofo.bookloud.myutils.FontManager;

/**
 * Adapter over a member list for one group, whose leader is set once in the constructor.
 */
public class GroupMemberDetailedViewAdapter
        extends RecyclerView.Adapter<GroupMemberDetailedViewAdapter.ViewHolder> {
    /**
     * Holds the caller's own list, not a copy, so a member removed after a delete also leaves the
     * list the caller passed in.
     */
    private List<ParseUser> mDataset;

    private Context context;
    /**
     * The two row kinds; EMPTY is used only when the list has no members and then covers the
     * single placeholder row.
     */
    private static final int VIEW_TYPE_NORMAL = 1;
    private static final int VIEW_TYPE_EMPTY = 2;
    /**
     * groupId goes into the chat intent and into the membership query; leaderObjectId is matched
     * against each member's objectId, ignoring case.
     */
    private String groupId="", leaderObjectId="";
    private boolean inDeleteMode=false;

    public GroupMemberDetailedViewAdapter(Context context, List<ParseUser> dataset, String leaderId, String groupId) {
        this.mDataset = dataset;
        this.context = context;
        this.leaderObjectId = leaderId;
        this.groupId = groupId;
    }

    /**
     * Sends no change notification, so rows already on screen keep their delete icon state until
     * they are bound again. Row taps read the flag at click time and follow the new mode at once.
     */
    public void setInDeleteMode(boolean b){
        inDeleteMode = b;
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
                    .inflate(R.layout.group_member_layout_deletable, viewGroup, false);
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
            // Reached only for a non-empty list, so i is a real index into mDataset.
            final ParseUser user = mDataset.get(i);
            if(user.containsKey("displayName")){
                String t = user.getString("displayName");
                // Example: displayName "Ann" with numUpload 5 gives "Ann: 5" followed by the book
                // unit; a missing count, zero or a negative value gives "Ann: 0" instead.
                if(user.containsKey("numUpload") && user.getInt("numUpload")>0) {
                    t += ": " + user.getInt("numUpload") + context.getString(R.string.book_unit);
                }
                else{
                    t += ": 0" + context.getString(R.string.book_unit);
                }
                viewHolder.mTitle.setText(t);
            }
            else{
                // Without displayName the row shows only the generic member label, with no count.
                viewHolder.mTitle.setText(context.getString(R.string.member));
            }
            // Example: "Taipei City" (11 chars) is shown as "Taipei C***"; a value of 3 or fewer
            // characters falls through to the unknown label, since trimming it would leave
            // nothing.
            if(user.containsKey("locationTitle") && user.getString("locationTitle").length()>3) {
                //hide the last 3 characters for privacy
                viewHolder.mTimestamp.setText(user.getString("locationTitle").substring(0, user.getString("locationTitle").length() - 3) + "***");
            }
            else{
                viewHolder.mTimestamp.setText(context.getString(R.string.unknown));
            }

            // Sets the user image
            if(user.containsKey("thumbnail") && user.getParseFile("thumbnail") != null) {
                ParseFile imageFile = user.getParseFile("thumbnail");
                // An empty URL shows the default grey user image.
                if (!imageFile.getUrl().isEmpty()) {
                    ImageLoader.getInstance()
                            .displayImage(imageFile.getUrl(), viewHolder.mImage, Constants.imageLoaderOptionsUser);
                }
                else {
                    viewHolder.mImage.setImageResource(R.drawable.grey_user);
                }

            }
            else if(user.containsKey("imageFile") && user.getParseFile("imageFile") != null) {
                // Used only when no thumbnail is present, with the same empty-URL rule as the
                // thumbnail.
                ParseFile imageFile = user.getParseFile("imageFile");
                if (!imageFile.getUrl().isEmpty()) {
                    ImageLoader.getInstance()
                            .displayImage(imageFile.getUrl(), viewHolder.mImage, Constants.imageLoaderOptionsUser);
                }
                else {
                    viewHolder.mImage.setImageResource(R.drawable.grey_user);
                }

            }
            else {
                // Set explicitly so a recycled holder does not keep the previous member's picture.
                viewHolder.mImage.setImageResource(R.drawable.grey_user);
            }

            //mark the leader
            if(user.getObjectId().equalsIgnoreCase(leaderObjectId)){
                viewHolder.leaderIcon.setVisibility(View.VISIBLE);
                // The leader badge image is chosen by the device language: "zh" gets one drawable,
                // every other language gets the _en one.
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")){
                    viewHolder.leaderIcon.setImageResource(R.drawable.group_leader);
                }else{
                    viewHolder.leaderIcon.setImageResource(R.drawable.group_leader_en);
                }

            }else{
                // Hidden explicitly because holders are reused and may still show a badge from a
                // leader's row.
                viewHolder.leaderIcon.setVisibility(View.GONE);
            }

            // Only the icon's visibility changes here; it gets no listener, and deletion starts
            // from a tap on the whole row.
            if(inDeleteMode) {
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
            }
            else{
                viewHolder.deleteButton.setVisibility(View.GONE);
            }

            // The typeface is looked up and applied on every bind, before the icon text below is
            // set.
            Typeface iconFont = FontManager.getTypeface(context, "fonts/fontawesome-webfont.ttf");
            FontManager.markAsIconContainer(viewHolder.intentIcon, iconFont);

            //set the Intent message with Font Awesome
            if(user.containsKey("friendIntent") && !user.getString("friendIntent").isEmpty()) {
                // Only "dnd", in any case, gives the ban icon; any other value, an empty string or
                // a missing field gives the users icon.
                if (user.getString("friendIntent").equalsIgnoreCase("dnd")) {
                    viewHolder.intentIcon.setText(context.getString(R.string.fa_icon_ban));
                } else {
                    viewHolder.intentIcon.setText(context.getString(R.string.fa_icon_users));
                }
            }
            else{
                viewHolder.intentIcon.setText(context.getString(R.string.fa_icon_users));
            }

            viewHolder.buttonMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Chatting with yourself is refused with a warning, and no activity is
                    // started.
                    if(user.getObjectId().equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())){
                        new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(context.getString(R.string.oops))
                                .setContentText(context.getString(R.string.chat_self_not_available))
                                .show();
                    }
                    else{
                        // Opens the group chat with this member, passing the group, the current
                        // user as sender and this member as receiver.
                        Intent c = new Intent(context, ChatGroup.class);
                        c.putExtra("groupId", groupId);
                        c.putExtra("senderObjectId", ParseUser.getCurrentUser().getObjectId());
                        c.putExtra("receiverObjectId", user.getObjectId());
                        context.startActivity(c);
                    }
                }
            });

            //click on each member to see the detailed profile page
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Anonymous users are sent to login before delete mode is checked, so they can
                    // neither remove members nor open profiles.
                    if(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                        // Start an intent for the login activity
                        Intent i = new Intent(context, LoginAnonymous.class);
                        context.startActivity(i);
                    }
                    else if(inDeleteMode){
                        // The leader's row can never be removed; the check is against the stored
                        // leader id, not against the current user.
                        if(user.getObjectId().equalsIgnoreCase(leaderObjectId)){
                            new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(context.getString(R.string.oops))
                                    .setContentText(context.getString(R.string.error_delete_self))
                                    .show();
                        }else {

                            // Falls back to the generic member label for the confirmation text
                            // when the member has no displayName.
                            String memberName = context.getString(R.string.member);
                            if(user.containsKey("displayName")){
                                memberName = user.getString("displayName");
                            }

                            new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(context.getString(R.string.title_delete_member))
                                    .setContentText(context.getString(R.string.msg_delete_member, memberName))
                                    .setConfirmText(context.getString(R.string.delete))
                                    .setCancelText(context.getString(R.string.cancel))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    // The dialog is closed before the background work starts, so
                                    // the result is reported only by toast.
                                    sweetAlertDialog.dismiss();
                                    //remove the member from the group
                                    ParseQuery<ParseObject> bookGroupUserQ = new ParseQuery<ParseObject>("bookGroupUser");
                                    // The match is on both the user and a group pointer made from
                                    // groupId without fetching it; every matching link row is
                                    // deleted, so duplicate links are removed too.
                                    bookGroupUserQ.whereEqualTo("user", user);
                                    bookGroupUserQ.whereEqualTo("bookGroup", ParseObject.createWithoutData("bookGroup", groupId));
                                    bookGroupUserQ.findInBackground(new FindCallback<ParseObject>() {
                                        @Override
                                        public void done(List<ParseObject> objects, ParseException e) {
                                            if(e == null){
                                                // The row is dropped from the list and success is
                                                // shown only after the server confirms the deletes.
                                                ParseObject.deleteAllInBackground(objects, new DeleteCallback() {
                                                    @Override
                                                    public void done(ParseException e2) {
                                                        if(e2 == null){
                                                            // The position is looked up now, not taken
                                                            // from the bind-time index, because earlier
                                                            // removals may have moved the row. It is -1
                                                            // if the member has left the list.
                                                            int position = mDataset.indexOf(user);
                                                            if(position >= 0) {
                                                                mDataset.remove(position);
                                                                notifyItemRemoved(position);
                                                                // Rebinds the rows after the removed one so their
                                                                // views reflect their new positions.
                                                                notifyItemRangeChanged(position, getItemCount());
                                                            }

                                                            Toast.makeText(context, R.string.result_deleted_success, Toast.LENGTH_SHORT).show();
                                                        }
                                                        else{
                                                            Toast.makeText(context, R.string.result_deleted_fail, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            }
                                            else{
                                                // Query failure: nothing is deleted and the list is
                                                // left as it was.
                                                Toast.makeText(context, R.string.result_deleted_fail, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }).show();
                        }
                    }
                    else{
                        // Store accounts, matched ignoring case, open the store profile, and
                        // everyone else opens the personal profile; both screens receive the
                        // member's id under "managerObjectId".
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
        // With an empty list the only position, 0, is the placeholder; otherwise every position is
        // a normal member row.
        return mDataset.size() == 0 ? VIEW_TYPE_EMPTY : VIEW_TYPE_NORMAL;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Examples: a null list or 0 members gives 1, the placeholder row; 4 members gives 4.
        int i=0;
        if(mDataset!=null){
            i = mDataset.size();
        }
        return i == 0 ? 1 : i;
    }


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitle, mTimestamp, intentIcon;
        public ImageView mImage, deleteButton, leaderIcon;
        public Button buttonMsg;

        /**
         * Views are looked up once per holder and reused across binds; onBindViewHolder reads
         * these fields only for normal rows.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            mTitle = (TextView)itemView.findViewById(R.id.bookTitle);
            mTimestamp = (TextView)itemView.findViewById(R.id.row_timestamp);
            mImage = (ImageView)itemView.findViewById(R.id.row_image);
            buttonMsg = (Button)itemView.findViewById(R.id.buttonMsg);
            intentIcon = (TextView)itemView.findViewById(R.id.intentIcon);
            leaderIcon = (ImageView)itemView.findViewById(R.id.leaderIcon);
            deleteButton = (ImageView)itemView.findViewById(R.id.deleteButton);
        }
    }
}
