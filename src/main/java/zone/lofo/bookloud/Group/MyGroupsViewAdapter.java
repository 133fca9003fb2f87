/*
 * Binds the current user's groups into rows that carry a delete button, in one of two modes chosen
 * by type: rows are either membership objects whose group is reached through the bookGroup
 * pointer, or group objects themselves. Both modes then fill the same title, description, image
 * and click handling from the group. The delete button asks for confirmation, then leaves or
 * deletes the group on the server and removes the row from the shared list only if the list still
 * holds it. An empty list is shown as one placeholder row.
 */
package zone.lofo.bookloud.Group;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.List;

import zone.lofo.bookloud.LoginAnonymous;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.myutils.Constants;

/**
 * Adapter for the groups the user joined or started
 */
public class MyGroupsViewAdapter extends RecyclerView.Adapter<MyGroupsViewAdapter.ViewHolder> {

    /**
     * The context supplies strings and dialogs and starts the login screen; group screens are
     * started through fragment instead, so their results return to it.
     */
    private Context context;
    private Fragment fragment;
    private List<ParseObject> mDataset;
    /**
     * A value other than 0 or 1 binds no group data into normal rows, since neither branch below
     * sets bookGroup.
     */
    private int type = 0; // 0: joined; 1: hosted

    /**
     * Formats createdAt as year/month/day followed by 24-hour hours and minutes, in the device's
     * default time zone.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    /**
     * getItemViewType, getItemCount and onBindViewHolder work together on these: an empty dataset
     * reports one item of the empty type, and binding skips it.
     */
    private static final int VIEW_TYPE_NORMAL = 1;
    private static final int VIEW_TYPE_EMPTY = 2;


    public MyGroupsViewAdapter(Context context, Fragment fragment, List<ParseObject> dataset, int type) {
        this.context = context;
        this.mDataset = dataset;
        this.type = type;
        this.fragment = fragment;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyGroupsViewAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // create a new view

        View v;

        // The empty layout gets the same holder type, so any of its fields missing from that
        // layout stay null; onBindViewHolder never reads them for the empty type.
        if (viewType == VIEW_TYPE_EMPTY) {
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.empty_view_layout, viewGroup, false);
        } else {
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.row_group_layout_deletable, viewGroup, false);
        }

        MyGroupsViewAdapter.ViewHolder vh = new MyGroupsViewAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the whole list is empty, not on the position: with
        // three rows every position is normal, and with none the single reported position 0 is
        // empty.
        int viewType = mDataset.size() == 0 ? VIEW_TYPE_EMPTY : VIEW_TYPE_NORMAL;
        return viewType;
    }

    @Override
    public void onBindViewHolder(final MyGroupsViewAdapter.ViewHolder viewHolder, int i) {

        int viewType = getItemViewType(i);
        if ( viewType== VIEW_TYPE_NORMAL) {
            // - get element from the dataset at this position
            // - replace the contents of the view with that element

            ParseObject bookGroup = null; // ready to extract data
            // In joined mode the row is a membership; one without a group pointer gets no
            // timestamp, no delete listener and no group data below, only the hidden request
            // label.
            if (type == 0) {
                final ParseObject bookGroupUser = mDataset.get(i);
                if (bookGroupUser.containsKey("bookGroup")) {
                    bookGroup = bookGroupUser.getParseObject("bookGroup");
                    // The timestamp is the membership's own creation time, not the group's.
                    viewHolder.gtimestamp.setText(context.getString(R.string.joined_time_is)
                            + dateFormat.format(bookGroupUser.getCreatedAt()));

                    // The listener is set on every bind, replacing whatever a recycled holder
                    // carried from an earlier row.
                    viewHolder.gdeletebutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(context.getString(R.string.title_wanna_leave))
                                    .setContentText(context.getString(R.string.msg_wanna_leave))
                                    .setCancelText(context.getString(R.string.cancel))
                                    .setConfirmText(context.getString(R.string.group_leave))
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

                                            // The row is removed once the server delete succeeds;
                                            // a failed delete leaves it.
                                            bookGroupUser.deleteInBackground(new DeleteCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    // The index is looked up again after the delete
                                                    // because the list may have changed while it ran; a
                                                    // row already gone gives -1 and is skipped.
                                                    int index = mDataset.indexOf(bookGroupUser);
                                                    if (e != null || index < 0) {
                                                        return;
                                                    }
                                                    mDataset.remove(index);
                                                    notifyItemRemoved(index);
                                                    // Rebinding from the removed index onward refreshes
                                                    // the rows that moved up one place.
                                                    notifyItemRangeChanged(index, getItemCount());
                                                }
                                            });
                                        }
                                    })
                                    .show();
                        }
                    });
                }
                // Pending-request counts are shown only in hosted mode.
                viewHolder.numJoinRequests.setVisibility(View.GONE);
            }
            else if (type ==1) {
                // In hosted mode the row is the group itself, so the group's creation time is
                // shown.
                bookGroup = mDataset.get(i);
                viewHolder.gtimestamp.setText(context.getString(R.string.created_time_is)
                        + dateFormat.format(bookGroup.getCreatedAt()));

                final ParseObject finalBookGroup = bookGroup;
                viewHolder.gdeletebutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(context.getString(R.string.title_wanna_delete))
                                .setContentText(context.getString(R.string.msg_wanna_delete))
                                .setCancelText(context.getString(R.string.cancel))
                                .setConfirmText(context.getString(R.string.delete))
                                .showCancelButton(true)
                                .setCancelClickListener(null)
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();

                                        // mark the group as delete
                                        // find the users and remove all
                                        ParseQuery<ParseObject> userQ = new ParseQuery<ParseObject>("bookGroupUser");
                                        // Membership rows are matched by pointer to this group, so
                                        // every member's link to it is found, including the
                                        // manager's own if one exists.
                                        userQ.whereEqualTo("bookGroup", finalBookGroup);
                                        userQ.findInBackground(new FindCallback<ParseObject>() {
                                            @Override
                                            public void done(List<ParseObject> objects, ParseException e) {

                                                // On a failed query nothing is deleted or flagged
                                                // and the row stays. On success the membership
                                                // deletes and the group save are started without
                                                // callbacks, and the row is removed right away
                                                // instead of after they finish.
                                                if (e == null){
                                                    for (ParseObject object: objects) {
                                                        object.deleteInBackground();
                                                    }

                                                    // The group object is kept and only flagged;
                                                    // ListFragmentGroup's started-groups query skips
                                                    // flagged groups.
                                                    finalBookGroup.put("deleted", true);
                                                    finalBookGroup.saveInBackground();

                                                    // The position is looked up now, not taken
                                                    // before the query, because the list may have
                                                    // changed meanwhile. It is -1 if the group has
                                                    // left the list.
                                                    int position = mDataset.indexOf(finalBookGroup);
                                                    if (position >= 0) {
                                                        mDataset.remove(position);
                                                        notifyItemRemoved(position);
                                                        notifyItemRangeChanged(position, getItemCount());
                                                    }
                                                }
                                            }
                                        });
                                    }
                                })
                                .show();
                    }
                });

                // check and set if we have waiting requests
                if (bookGroup.containsKey("numPendingRequests") && bookGroup.getInt("numPendingRequests") > 0) {
                    // A count of 3, for example, shows the digit 3 followed by the waiting text; a
                    // missing or zero count hides the label, which a recycled holder needs since
                    // it may have shown a count before.
                    viewHolder.numJoinRequests.setVisibility(View.VISIBLE);
                    viewHolder.numJoinRequests.setText(String.valueOf(bookGroup.getInt("numPendingRequests"))
                                                            + context.getString(R.string.waiting_to_be_approved));
                } else {
                    viewHolder.numJoinRequests.setVisibility(View.GONE);
                }
            }

            // bookGroup is null only when a joined row has no group pointer or type is neither 0
            // nor 1.
            if (bookGroup != null) {

                if (bookGroup.containsKey("title")) {
                    viewHolder.gtitle.setText(bookGroup.getString("title"));
                }
                if (bookGroup.containsKey("description")) {
                    viewHolder.gdescription.setText(bookGroup.getString("description"));
                }
                // The URL is used only when the file field exists, holds a file and that file has
                // a non-empty URL; otherwise the bundled placeholder is set, so a recycled row
                // does not keep the previous group's picture.
                if (bookGroup.containsKey("imageFile") && bookGroup.getParseFile("imageFile") != null
                        && !bookGroup.getParseFile("imageFile").getUrl().isEmpty()) {
                    String url = bookGroup.getParseFile("imageFile").getUrl();
                    ImageLoader.getInstance().displayImage(url, viewHolder.gimage, Constants.imageLoaderOptionsUser);
                }
                else {
                    viewHolder.gimage.setImageResource(R.drawable.friends);
                }

                // Captured as a final local so the listener opens the group bound now; the
                // listener is replaced on each bind.
                final String groupId = bookGroup.getObjectId();
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Anonymous users are sent to the login screen instead of the group.
                        if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                            Intent i = new Intent(context, LoginAnonymous.class);
                            context.startActivity(i);

                        } else {
                            if (fragment != null) {
                                Intent i = new Intent(context, GroupMainActivity.class);
                                i.putExtra("groupId", groupId);
                                // 8888 is the request code that reaches ListFragmentGroup's
                                // onActivityResult; without a fragment the click does nothing.
                                fragment.startActivityForResult(i, 8888);
                            }
                        }
                    }
                });
            }
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // when empty, report one item so the empty view is shown
        int count = mDataset == null ? 0 : mDataset.size();
        // Returning 1 for an empty or null list gives the placeholder row, but getItemViewType
        // still calls mDataset.size(), so the list must not be null once rows are laid out.
        return count == 0 ? 1 : count;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per holder, so binding a recycled row does not search its view tree
         * again.
         */
        public TextView gtitle;
        public TextView gdescription;
        public CircleImageView gimage;
        public TextView gtimestamp;
        public ImageView gdeletebutton;
        public TextView numJoinRequests;

        public ViewHolder(View itemView) {
            super(itemView);

            gtitle = (TextView) itemView.findViewById(R.id.gtitle);
            gdescription= (TextView) itemView.findViewById(R.id.gdescription);
            gimage= (CircleImageView) itemView.findViewById(R.id.gimage);
            gtimestamp= (TextView) itemView.findViewById(R.id.gtimestamp);
            gdeletebutton= (ImageView) itemView.findViewById(R.id.gdeletebutton);
            numJoinRequests = (TextView) itemView.findViewById(R.id.numJoinRequests);
        }
    }
}
