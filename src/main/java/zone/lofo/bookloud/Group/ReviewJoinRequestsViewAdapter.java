package zone.lofo.bookloud.Group;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.List;

import zone.lofo.bookloud.Interfaces.OnMemberRequestClick;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.myutils.Constants;

/**
 * Lists join requests with approve and reject buttons; with no requests it shows a single
 * empty-page row instead.
 */
public class ReviewJoinRequestsViewAdapter extends RecyclerView.Adapter<ReviewJoinRequestsViewAdapter.ViewHolder> {
    private static final int VIEW_TYPE_NORMAL = 1;
    private static final int VIEW_TYPE_EMPTY = 2;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    private List<ParseObject> requests;
    private Context context;
    private OnMemberRequestClick callback;

    // Provide a suitable constructor (depends on the kind of dataset)
    public ReviewJoinRequestsViewAdapter(Context context, List<ParseObject> dataset, OnMemberRequestClick listener) {
        requests = dataset;
        this.context = context;
        this.callback = listener;
    }


    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        ViewHolder vh = null;
        View v = null;
        // The empty layout has none of the ids the holder looks up, so its view fields are null.
        if (viewType == VIEW_TYPE_EMPTY) {
            // no data page
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_page_layout, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.join_request_user_layout, parent, false);
        }

        vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        int viewtype = getItemViewType(position);

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        if (viewtype == ReviewJoinRequestsViewAdapter.VIEW_TYPE_NORMAL) {
            final ParseObject request = requests.get(position);

            // A request without a user skips binding, so a recycled holder keeps the previous
            // row's text and image; its buttons are cleared so they act on no other request.
            if (request.containsKey("user") && !(request.getParseUser("user").getObjectId().isEmpty())) {
                final ParseUser user = request.getParseUser("user");
                if (user.containsKey("displayName")) {
                    holder.uName.setText(user.getString("displayName"));
                } else {
                    holder.uName.setText(context.getString(R.string.member));
                }

                if (user.containsKey("locationTitle") && !(user.getString("locationTitle").isEmpty())) {
                    String newAddress = "";
                    if (user.getString("locationTitle").length() > 3) {
                        // Hides the last three characters, e.g. "Berlin" becomes "Ber***"; titles
                        // of three or fewer characters become just "***".
                        newAddress = user.getString("locationTitle").substring(0, user.getString("locationTitle").length() - 3) + "***";
                    } else {
                        newAddress = "***";
                    }
                    holder.uLocation.setText(newAddress);
                } else if (user.containsKey("city") && !(user.getString("city").isEmpty())) {
                    holder.uLocation.setText(user.getString("city"));
                } else {
                    holder.uLocation.setText("");
                }

                holder.uTimestamp.setText(context.getString(R.string.applied_on) + dateFormat.format(request.getCreatedAt()));

                // Without a usable image URL the grey placeholder is set, so a recycled row never
                // shows an older image.
                if (user.containsKey("imageFile") && user.getParseFile("imageFile") != null
                        && !(user.getParseFile("imageFile").getUrl().isEmpty())) {
                    ParseFile imgFile = user.getParseFile("imageFile");
                    String thumbUrl = imgFile.getUrl();
                    ImageLoader.getInstance().displayImage(
                            thumbUrl, holder.uImageView,
                            Constants.imageLoaderOptionsUser);
                } else {
                    holder.uImageView.setImageResource(R.drawable.grey_user);
                }


                holder.approve.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row's place now: rows above it may have gone since it was bound, and a
                        // second tap on a row that is going finds its request gone already.
                        int position = requests.indexOf(request);
                        if (position < 0) return;
                        // The callback runs before the save and removal, and takes no data about
                        // which request was handled.
                        callback.onRequestClick();

                        //set request as active
                        request.put("status", "active");
                        // The row is removed without waiting for the save to finish.
                        request.saveInBackground();

                        //remove from list
                        requests.remove(position);

                        //refresh
                        notifyItemRemoved(position);
                        // Later rows shift down by one, so they are rebound with their new
                        // position.
                        notifyItemRangeChanged(position, getItemCount());
                    }
                });
                holder.reject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = requests.indexOf(request);
                        if (position < 0) return;
                        callback.onRequestClick();

                        //set request as rejected
                        request.put("status", "rejected");
                        request.saveInBackground();

                        //remove from list
                        requests.remove(position);

                        //refresh
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, getItemCount());
                    }
                });
            } else {
                holder.approve.setOnClickListener(null);
                holder.reject.setOnClickListener(null);
            }

        }
    }

    // Return the view type: empty page when there is no data
    @Override
    public int getItemViewType(int position) {
        int viType = VIEW_TYPE_NORMAL;
        // A null or empty list makes position 0 the empty row, matching the count of 1 below.
        if (requests == null || requests.size() == 0) {
            //no data
            viType = VIEW_TYPE_EMPTY;
        }
        return viType;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Never returns 0, so the empty-page layout always has a row to fill.
        int itemcount = requests == null ? 0 : requests.size();
        //special for empty row
        if (itemcount == 0) {
            itemcount = 1;
        }
        return itemcount;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView uName;
        public TextView uLocation;
        public TextView uTimestamp;
        public ImageView uImageView;
        public Button approve;
        public Button reject;

        public ViewHolder(View itemView) {
            super(itemView);

            uName = (TextView) itemView.findViewById(R.id.uName);
            uLocation = (TextView) itemView.findViewById(R.id.uLocation);
            uTimestamp = (TextView) itemView.findViewById(R.id.uTimestamp);
            uImageView = (ImageView) itemView.findViewById(R.id.uImageView);
            approve = (Button) itemView.findViewById(R.id.buttonApprove);
            reject = (Button) itemView.findViewById(R.id.buttonReject);

        }
    }
}
