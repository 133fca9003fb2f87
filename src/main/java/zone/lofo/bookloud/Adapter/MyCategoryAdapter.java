/*
 * Shows a list of categories, each with a label and an image resource taken from its
 * CategoryCardViewData. Tapping a row opens SearchableActivity with that category's index string
 * and title, and asks for the filter to be shown.
 */
package zone.lofo.bookloud.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import zone.lofo.bookloud.R;
import zone.lofo.bookloud.SearchableActivity;

public class MyCategoryAdapter extends RecyclerView.Adapter<MyCategoryAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView catLabel;
        public ImageView catImage;

        public ViewHolder(View v) {
            super(v);
            catLabel = (TextView) v.findViewById(R.id.catLabel);
            catImage = (ImageView) v.findViewById(R.id.catImage);
        }
    }
    private List<CategoryCardViewData> mDataset;
    private Context context;
    /**
     * The list is kept by reference, so a caller who changes it must also notify the adapter.
     */
    public MyCategoryAdapter(Context context,  List<CategoryCardViewData> myDataset) {

        this.mDataset = myDataset;
        this.context = context;
    }

    @Override
    public MyCategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,  int viewType) {
        // create a new view
        View v;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_category_layout, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CategoryCardViewData categoryCardViewData = mDataset.get(position);

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.catLabel.setText(categoryCardViewData.getCatTitle());
        holder.catImage.setImageResource(categoryCardViewData.getImageResouceID() );

        // The listener captures this row's data item, and binding again replaces it, so a recycled
        // row opens the category it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, SearchableActivity.class);
                // The category is sent as its index string, not its title. The title goes in a
                // separate extra.
                i.putExtra("categories", categoryCardViewData.getIndexStr());
                i.putExtra("categoryTitle",categoryCardViewData.getCatTitle() );
                i.putExtra("showFilter",true);
                Log.i("jlai", "image resouce ID = " +categoryCardViewData.getImageResouceID() );

                // The activity is started from the stored Context, not from the clicked view.
                context.startActivity(i);

            }
        });

    }


    @Override
    public int getItemCount() {
        // A null dataset counts as zero rows, so unlike the book card adapter, no placeholder is
        // shown.
        return mDataset == null ? 0 : mDataset.size();

    }

}
