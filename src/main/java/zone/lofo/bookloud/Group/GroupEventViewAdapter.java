/*
 * Shows a group's events in a RecyclerView, one row per Parse event object, or a single
 * placeholder row when the list is empty. getItemCount and getItemViewType work together so that
 * an empty list yields exactly one row of the empty type; onCreateViewHolder inflates the empty
 * layout for it and onBindViewHolder leaves it unfilled. Tapping an event row sends anonymous
 * users to the login screen. Other users reach the event page only if setCanViewEvent(true) was
 * called or they are the leader. Leaders also get a delete icon that confirms in a dialog, deletes
 * the object in the background and removes its row only after the delete succeeds.
 */
package zone.lofo.bookloud.Group;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.DeleteCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.List;

import zone.lofo.bookloud.LoginAnonymous;
import zone.lofo.bookloud.R;

public class GroupEventViewAdapter extends RecyclerView.Adapter<GroupEventViewAdapter.ViewHolder> {


    /**
     * Holds the caller's list by reference, so rows removed after a delete also vanish from that
     * list, and the caller's own changes need a notify call on this adapter.
     */
    private List<ParseObject> items;

    /**
     * Renders eventTime as year/month/day followed by a 24-hour clock with minutes.
     */
    SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    private Context context;

    /**
     * Only the empty type is ever chosen when items is empty, and only the normal type otherwise.
     */
    private static final int VIEW_TYPE_NORMAL = 1;
    private static final int VIEW_TYPE_EMPTY = 2;

    /**
     * Fixed at construction. It shows the delete icon and lets the leader open events even when
     * canViewEvent is false.
     */
    private boolean isLeader = false;
    /**
     * Starts false, so non-leaders are refused until setCanViewEvent(true) is called.
     */
    private boolean canViewEvent= false;

    public GroupEventViewAdapter(Context ctx, List<ParseObject> dataset, boolean isLeader ) {
        items = dataset;
        context = ctx;
        this.isLeader = isLeader;
    }

    /**
     * The flag is read when a row is tapped, not when it is bound, so changing it takes effect on
     * rows already on screen without rebinding.
     */
    public void setCanViewEvent(boolean value){
        this.canViewEvent = value;
    }

    // Provide a reference to the views for each data item
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView eventTitle;
        public TextView eventDescription;
        public TextView eventLocation;
        public TextView eventTimestamp;
        public ImageView deleteButton;


        /**
         * Looks up the row's views once, so each later bind can reuse them without searching the
         * view tree again.
         */
        public ViewHolder(View v) {
            super(v);
            eventTitle = (TextView) v.findViewById(R.id.eventtitle);
            eventDescription = (TextView) v.findViewById(R.id.eventdescription);
            eventLocation = (TextView) v.findViewById(R.id.eventlocation);
            eventTimestamp = (TextView) v.findViewById(R.id.eventtimestamp);
            deleteButton = (ImageView) v.findViewById(R.id.deleteButton);
        }
    }


    // Create new views (invoked by the layout manager)
    @Override
    public GroupEventViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
        // create a new view
        View v ;
        // viewType comes from getItemViewType, so the placeholder layout is inflated only while
        // the list is empty.
        if (viewType == VIEW_TYPE_EMPTY){
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_row_layout, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.group_event_layout, parent, false);
        }
        GroupEventViewAdapter.ViewHolder evh = new GroupEventViewAdapter.ViewHolder(v);
        return evh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final GroupEventViewAdapter.ViewHolder viewHolder, int position) {

        // Placeholder rows get nothing bound; only real events fill the text views and listeners.
        if (getItemViewType(position) == VIEW_TYPE_NORMAL){
            final ParseObject thisEvent = items.get(position);

            // Each text view is set only when the event object has that key.
            if (thisEvent.containsKey("eventTitle")) {
                viewHolder.eventTitle.setText(thisEvent.getString("eventTitle"));
            }
            if (thisEvent.containsKey("eventDescription")) {
                viewHolder.eventDescription.setText(thisEvent.getString("eventDescription"));
            }
            if (thisEvent.containsKey("eventLocation")) {
                viewHolder.eventLocation.setText(thisEvent.getString("eventLocation"));
            }
            if (thisEvent.containsKey("eventTime")) {
                viewHolder.eventTimestamp.setText(f.format(thisEvent.getDate("eventTime")));
            }

            // The listener captures thisEvent at bind time, and it checks the current user and the
            // viewing flags at tap time.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Anonymous users are sent to log in before any permission check runs.
                    if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())){

                        // anonymous users have to log in first
                        Intent i = new Intent(context, LoginAnonymous.class);
                        context.startActivity(i);
                    } else {

                        // With both flags false, the refusal is handled by the host activity, and
                        // only when the context is a GroupMainActivity; any other context gets no
                        // response to the tap.
                        if(canViewEvent == false && isLeader == false) {
                            if (context instanceof GroupMainActivity) {
                                ((GroupMainActivity) context).userNotAllowedToSeeEvent();
                            }
                        } else {
                            Intent i = new Intent(context, GroupEventPageActivity.class);
                            // Only the objectId is passed, under the extra key "bookEventId".
                            i.putExtra("bookEventId",thisEvent.getObjectId());
                            context.startActivity(i);
                        }
                    }
                }
            });
            // The delete icon and its listener are set up only for the leader.
            if (isLeader == true) {
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
                viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        SweetAlertDialog pDialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(context.getString(R.string.title_delete))
                                .setContentText(context.getString(R.string.msg_delete_event))
                                .setCancelText(context.getString(R.string.cancel))
                                .setConfirmText(context.getString(R.string.yes_im_sure))
                                .showCancelButton(true)
                                .setCancelClickListener(null)
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(final SweetAlertDialog sDialog) {
                                        // The dialog is closed before the delete starts, so the
                                        // row stays visible until the background call returns.
                                        sDialog.dismiss();
                                        // A row already removed, e.g. from a second dialog, has
                                        // no position and is left alone.
                                        int position = viewHolder.getAdapterPosition();
                                        if (position == RecyclerView.NO_POSITION) {
                                            return;
                                        }
                                        // The row is removed once the background delete succeeds;
                                        // a failed delete leaves it.
                                        thisEvent.deleteInBackground(new DeleteCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                // The row is found again by object after the
                                                // background delete, because earlier removals may
                                                // have shifted its position; if it is no longer in
                                                // the list, nothing changes.
                                                int index = items.indexOf(thisEvent);
                                                if (e != null || index < 0) {
                                                    return;
                                                }
                                                items.remove(index);
                                                notifyItemRemoved(index);
                                                // Rebinds the rows from the removed index onward so
                                                // their positions line up with the shortened list.
                                                notifyItemRangeChanged(index, getItemCount());
                                            }
                                        });
                                    }
                                });
                        pDialog.show();
                    }
                });
            } else {
                // Non-leaders get the icon hidden, which also hides it again on a recycled row
                // that a leader binding had shown.
                viewHolder.deleteButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int pos) {
        // The type depends only on whether the list is empty, not on pos.
        return items.size() == 0? VIEW_TYPE_EMPTY:VIEW_TYPE_NORMAL;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        int itemCount =  items == null ? 0 : items.size();
        // For example, a null or empty list gives 1 row (the placeholder), and 5 events give 5
        // rows.
        return itemCount == 0? 1:itemCount;
    }
}
