package zone.lofo.bookloud.Group;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.List;

import zone.lofo.bookloud.R;

/**
 * Shows group news entries; only the leader sees and can use the delete button.
 */
public class GroupNewsViewAdapter
        extends RecyclerView.Adapter<GroupNewsViewAdapter.ViewHolder> {
    private List<ParseObject> items;
    /**
     * SimpleDateFormat isn't thread-safe, so this instance should only be used while binding on
     * the UI thread. It formats in the default time zone, e.g. "2020/01/31 14:05".
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    private Context context;
    private static final int VIEW_TYPE_NORMAL = 1;
    private static final int VIEW_TYPE_EMPTY = 2;
    private boolean isLeader = false;

    public GroupNewsViewAdapter(Context context, List<ParseObject> dataset, boolean isLeader) {
        this.items = dataset;
        this.context = context;
        this.isLeader=isLeader;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public GroupNewsViewAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // create a new view
        View v;
        if (viewType == VIEW_TYPE_EMPTY) {
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.empty_row_layout, viewGroup, false);
        } else {
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.group_news_layout, viewGroup, false);
        }

        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }
    // Replace the contents of views (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        // Get element from your dataset at this position
        // replace the contents of the view with that element
        if (getItemViewType(i) == VIEW_TYPE_NORMAL) {
            final ParseObject news = items.get(i);

            // Missing fields leave the text from the recycled row in place.
            if(news.containsKey("title")){
                viewHolder.newsTitle.setText(news.getString("title"));
            }
            if(news.containsKey("description")){
                viewHolder.newsDescription.setText(news.getString("description"));
            }
            // getCreatedAt() is null for objects that have not been saved yet, and format would
            // throw on that.
            viewHolder.newsTimestamp.setText(dateFormat.format(news.getCreatedAt()));

            // isLeader is fixed at construction, so changing it means building a new adapter.
            if(isLeader){
                viewHolder.deleteButton.setVisibility(View.VISIBLE);

                viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(context.getString(R.string.title_delete))
                                .setContentText(context.getString(R.string.msg_delete_news))
                                .setCancelText(context.getString(R.string.cancel))
                                .setConfirmText(context.getString(R.string.yes_im_sure))
                                .showCancelButton(true)
                                .setCancelClickListener(null)
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                // A row already removed, e.g. from a second dialog, has no
                                // position and is left alone. The entry is removed locally only
                                // once the server delete succeeds.
                                int position = viewHolder.getAdapterPosition();
                                if (position == RecyclerView.NO_POSITION) {
                                    return;
                                }
                                news.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        int index = items.indexOf(news);
                                        if (e != null || index < 0) {
                                            return;
                                        }
                                        items.remove(index);
                                        notifyItemRemoved(index);
                                        // Removing the only item leaves an empty list, so the count
                                        // returns 1 and the placeholder row appears.
                                        notifyItemRangeChanged(index, getItemCount());
                                    }
                                });
                            }
                        }).show();

                    }
                });
            }
            else{
                viewHolder.deleteButton.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the list is empty; a null list throws here.
        return items.size() == 0 ? VIEW_TYPE_EMPTY : VIEW_TYPE_NORMAL;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        int i=0;
        if(items!=null){
            i = items.size();
        }
        // Never returns 0: an empty or null list gives one placeholder row.
        return i == 0 ? 1 : i;
    }


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView newsTitle;
        public TextView newsDescription;
        public TextView newsTimestamp;
        public ImageView deleteButton;

        public ViewHolder(View itemView) {
            super(itemView);
            newsTitle = (TextView)itemView.findViewById(R.id.newstitle);
            newsDescription = (TextView)itemView.findViewById(R.id.newsdescription);
            newsTimestamp = (TextView)itemView.findViewById(R.id.newstimestamp);
            deleteButton = (ImageView)itemView.findViewById(R.id.deleteButton);
        }
    }
}
