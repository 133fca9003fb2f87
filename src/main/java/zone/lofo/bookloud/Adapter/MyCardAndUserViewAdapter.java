/*
 * Adapts one of two lists to a RecyclerView: book cards built from CardViewData, in a normal or a
 * compact layout, or user rows built from ParseUser objects, with gridType deciding which list is
 * read and which layout is inflated. When the chosen list is empty, getItemCount reports one item
 * and getItemViewType marks it empty, so a single full-span placeholder row is shown. Tapping a
 * row opens an auction page or a public profile through the host activity, but sends anonymous
 * users to the login screen. In the normal card layout the like button keeps the shared followed
 * map and the server's "following" records in step, and sets a preference flag.
 */
package zone.lofo.bookloud.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.like.LikeButton;
import com.like.OnLikeListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.FindCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;

import zone.lofo.bookloud.Fragments.AuctionPageActivity;
import zone.lofo.bookloud.Fragments.MePublicProfile;
import zone.lofo.bookloud.LoginAnonymous;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.StorePublicProfileActivity;
import zone.lofo.bookloud.myutils.Constants;
import zone.lofo.bookloud.myutils.FontManager;

public class MyCardAndUserViewAdapter extends RecyclerView.Adapter<MyCardAndUserViewAdapter.ViewHolder> {


    private Context context;
    /**
     * Keyed by auction object id; only the presence of a key counts as followed. The caller's own
     * map is stored, so the like handlers below change the caller's instance.
     */
    private HashMap<String, Boolean> followed;
    private Activity activity;
    /**
     * Any value other than 1 or 2 inflates the user row layout, but only 3 binds user data.
     */
    private int gridType = 1; //1 normal, 2 compact, 3 users.
    private static final int VIEW_TYPE_NORMAL = 1;
    private static final int VIEW_TYPE_EMPTY = 2;
    /**
     * Read only when gridType is not 3; positions index it directly.
     */
    private List<CardViewData> mDataset;
    /**
     * Read only when gridType is 3; positions index it directly.
     */
    private List<ParseUser> users;


    /**
     * The lists and the map are kept as references, so later changes the caller makes to them show
     * up on the next bind or count.
     */
    public MyCardAndUserViewAdapter(Context context, Activity activity, List<CardViewData> myDataset, List<ParseUser> users, HashMap<String, Boolean> followed, int type) {
        this.activity = activity;
        mDataset = myDataset;
        this.users = users;
        this.context = context;
        this.followed = followed;
        gridType = type;

    }


    /**
     * Only changes the value that later create, bind and count calls read; it does not notify the
     * adapter of any change.
     */
    public void setGriType(int type){
        gridType = type;
    }

    /**
     * The layout is chosen first by view type, then by gridType, so the empty placeholder looks
     * the same in every mode.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = null;

        if (viewType == VIEW_TYPE_EMPTY){
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_search_result, parent, false);
        }else {
            if (gridType ==1){
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout, parent, false);
            } else if (gridType ==2) {
                v =LayoutInflater.from(parent.getContext()).inflate(R.layout.small_row_layout, parent, false);
            }else {
                v =LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_layout, parent, false);
            }
        }

        return new ViewHolder(v);
    }

    /**
     * Every view that a mode touches is set on both branches of each check, because holders are
     * recycled and would otherwise keep the previous row's state.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        if (getItemViewType(position) == VIEW_TYPE_NORMAL) {
            if (gridType == 1 || gridType ==2) {
                final CardViewData cardViewData = mDataset.get(position);
                if (cardViewData.isStoreType()==true){
                    holder.instoreIcon.setVisibility(View.VISIBLE);
                }else {
                    holder.instoreIcon.setVisibility(View.GONE);
                }
                // The listener is replaced on each bind, so it always captures the card now shown
                // at this position.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                            Intent i = new Intent(context, LoginAnonymous.class);
                            context.startActivity(i);
                        } else {
                            Intent i = new Intent(context, AuctionPageActivity.class);
                            i.putExtra("auctionObjectId", cardViewData.getAuctionObjectId());
                            if (activity != null) {
                                // The auction page is started for a result with request code 124;
                                // without an activity the tap does nothing.
                                activity.startActivityForResult(i, 124);
                            }
                        }

                    }
                });

                if (gridType == 1 || gridType ==2) {
                    // An empty URL falls back to the bundled book drawable, which also overwrites
                    // any image left by a recycled holder.
                    if (!cardViewData.getImageUrl().isEmpty()) {
                        ImageLoader.getInstance().displayImage(cardViewData.getImageUrl(), holder.mImage, Constants.imageLoaderOptions);
                    }else {
                        holder.mImage.setImageResource(R.drawable.book);
                    }
                }


                // Only the normal layout binds the title, the author and the like button; the
                // compact layout shows just the image and the store badge.
                if (gridType == 1) {

                String title = cardViewData.getTitle();
                if (cardViewData.getIsDeleted()){
                    // For example, a deleted card titled "Dune" reads "Dune ( " followed by the
                    // deleted string and " )", drawn with strike-through.
                    title += " ("+" "+context.getString(R.string.deleted)+" )";
                    holder.mTitle.setPaintFlags(holder.mTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }else {
                    // Clears the strike-through a recycled holder may still carry from a deleted
                    // item. Other paint flags the view had are kept.
                    holder.mTitle.setPaintFlags(holder.mTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
                    holder.mTitle.setText(title);

                String authorStr;
                // An empty author shows the unknown string instead of a blank line.
                if (cardViewData.getAuthor().isEmpty()){
                    authorStr = context.getString(R.string.unknown);
                }else {
                    authorStr = cardViewData.getAuthor();
                }
                    holder.mTimestamp.setText(authorStr);


                // Anonymous users get a disabled button and no listener.
                if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                    holder.likeButton.setEnabled(false);
                } else {
                    // The liked state is restored from the map on every bind, since the holder may
                    // have shown another card.
                    final boolean liked = followed.containsKey(cardViewData.getAuctionObjectId());
                    holder.likeButton.setLiked(liked);
                    holder.likeButton.setOnLikeListener(new OnLikeListener() {
                        @Override
                        public void liked(LikeButton likeButton) {
                            // The map is updated at once, before the save finishes; a failed save
                            // is only logged and the map keeps the entry.
                            likeButtonClicked();
                            String objectId = cardViewData.getAuctionObjectId();
                            followed.put(objectId, true);
                            // Each like saves a new "following" row that links the current user to
                            // the auction object.
                            ParseObject followObj = new ParseObject("following");
                            followObj.put("watchingUser", ParseUser.getCurrentUser());
                            followObj.put("watchedAuction", cardViewData.getAuctionObject());
                            followObj.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e != null) {
                                        Log.i("jlai", "error saving following object");
                                    }
                                }
                            });
                        }

                        @Override
                        public void unLiked(LikeButton likeButton) {
                            likeButtonClicked();
                            String objectId = cardViewData.getAuctionObjectId();
                            // The map entry is removed even if the server lookup or delete later
                            // fails.
                            followed.remove(objectId);
                            ParseQuery<ParseObject> followQ = new ParseQuery<ParseObject>("following");
                            followQ.whereEqualTo("watchingUser", ParseUser.getCurrentUser());
                            // Every row matching this user and auction is found, and all of them
                            // are deleted, so duplicate rows from repeated likes go too.
                            followQ.whereEqualTo("watchedAuction", cardViewData.getAuctionObject());
                            followQ.findInBackground(new FindCallback<ParseObject>() {
                                @Override
                                public void done(List<ParseObject> objects, ParseException e) {
                                    if (e != null) {
                                        Log.i("jlai", "error finding following object");
                                        return;
                                    }
                                    ParseObject.deleteAllInBackground(objects);
                                }
                            });
                        }
                    });
                }
                }

            } else if (gridType ==3){ //user type
                // Position indexes the user list directly; only ParseObject accessors are used.
                final ParseObject user = users.get(position);

                // The store badge appears when userType equals "store" in any letter case.
                if (user.containsKey("userType")&&user.getString("userType").equalsIgnoreCase("store")){
                    holder.instoreIcon.setVisibility(View.VISIBLE);
                }else {
                    holder.instoreIcon.setVisibility(View.GONE);
                }

                if (user.containsKey("displayName")) {
                    String title = user.getString("displayName")+context.getString(R.string.s_library);
                    // The upload count is shown only when positive; a missing or zero count prints
                    // ": 0". Without a displayName, the title shows the unknown text.
                    if (user.containsKey("numUpload")&& user.getInt("numUpload")>0) {
                        holder.mTitle.setText(title +": "+Integer.toString(user.getInt("numUpload")));
                    }else {
                        holder.mTitle.setText(title +": 0");
                    }
                } else {
                    holder.mTitle.setText(context.getString(R.string.unknown));
                }
                // Hides the last three characters of the location: "Springfield" (11 characters)
                // becomes "Springfi***". A value of three characters or fewer shows the unknown
                // string.
                if (user.containsKey("locationTitle") && (user.getString("locationTitle").length()>3)) {
                    holder.mTimestamp.setText(user.getString("locationTitle").substring(0, user.getString("locationTitle").length() - 3) +"***");
                }else {
                    holder.mTimestamp.setText(context.getString(R.string.unknown));
                }

                // The intent icon is a text glyph drawn with this icon font; the glyph strings
                // come from the fa_icon_ string resources.
                Typeface font = FontManager.getTypeface(context, "fonts/fontawesome-webfont.ttf");
                FontManager.markAsIconContainer(holder.intentIcon, font);
                // A friendIntent of "dnd" in any case shows the ban glyph; any other value, an
                // empty one or a missing key shows the users glyph.
                if (user.containsKey("friendIntent")&&(!user.getString("friendIntent").isEmpty())) {
                    if (user.getString("friendIntent").equalsIgnoreCase("dnd")){
                        holder.intentIcon.setText(context.getString(R.string.fa_icon_ban));
                    }else {
                        holder.intentIcon.setText(context.getString(R.string.fa_icon_users));
                    }

                }else {
                    holder.intentIcon.setText(context.getString(R.string.fa_icon_users));
                }

                // Store users open StorePublicProfileActivity and all others open MePublicProfile;
                // both receive the object id under "managerObjectId" and use request code 125.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                            Intent i = new Intent(context, LoginAnonymous.class);
                            context.startActivity(i);
                        } else {
                            if (user != null) {
                                if (user.containsKey("userType")&&user.getString("userType").equalsIgnoreCase("store")){
                                    Intent i = new Intent(context, StorePublicProfileActivity.class);
                                    i.putExtra("managerObjectId", user.getObjectId());
                                    if (activity != null) {
                                        activity.startActivityForResult(i, 125);
                                    }
                                }else {
                                    Intent i = new Intent(context, MePublicProfile.class);
                                    i.putExtra("managerObjectId", user.getObjectId());
                                    if (activity != null) {
                                        activity.startActivityForResult(i, 125);
                                    }
                                }
                            }

                        }

                    }
                });
//Change the default holder.mImage

                if (user.containsKey("thumbnail")&& user.getParseFile("thumbnail") != null) {
                    ParseFile imageFile = user.getParseFile("thumbnail");
                    if (!imageFile.getUrl().isEmpty()) {
                        ImageLoader.getInstance().displayImage(imageFile.getUrl(), holder.mImage, Constants.imageLoaderOptionsUser);
                    }

                } else if ( user.containsKey("imageFile") &&user.getParseFile("imageFile") != null) {
                    ParseFile imageFile = user.getParseFile("imageFile");
                    if (!imageFile.getUrl().isEmpty()) {
                        ImageLoader.getInstance().displayImage(imageFile.getUrl(), holder.mImage, Constants.imageLoaderOptionsUser);
                    }

                } else {
                    holder.mImage.setImageResource(R.drawable.grey_user);
                }

                ((CircleImageView) holder.mImage).setBorderWidth(3);
                // The border is female or male coloured for those values in any case; a missing,
                // empty or other gender gives white.
                if (user.containsKey("gender")) {
                    if (!user.getString("gender").isEmpty()){
                    if (user.getString("gender").equalsIgnoreCase("female")) {
                        ((CircleImageView) holder.mImage).setBorderColorResource(R.color.userFemale);
                    } else if (user.getString("gender").equalsIgnoreCase("male")) {
                        ((CircleImageView) holder.mImage).setBorderColorResource(R.color.userMale);
                    } else {
                        ((CircleImageView) holder.mImage).setBorderColorResource(R.color.white);
                    }
                    }else {
                        ((CircleImageView) holder.mImage).setBorderColorResource(R.color.white);
                    }
                } else {
                    ((CircleImageView) holder.mImage).setBorderColorResource(R.color.white);
                }
            }

        } else {
            // change the full span to true for our grid empty view holder
            if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams){
                // Only staggered grid layout params have a full-span setting; under other layout
                // managers the placeholder is left as is.
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams)holder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
            }

        }

    }

    /**
     * Writes the "myBookLikeModified" flag as true to the default shared preferences. apply()
     * saves it to disk asynchronously. Nothing in this adapter ever clears the flag.
     */
    private void likeButtonClicked(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("myBookLikeModified",true);
        editor.apply();
    }

    /**
     * Every position gets the same type; it is empty only when the list chosen by gridType has no
     * entries, which matches the single placeholder counted in getItemCount.
     */
    @Override
    public int getItemViewType(int position) {

        int viewType;
        if (gridType==3){
            if (users.size() == 0) {
                viewType = VIEW_TYPE_EMPTY;
            } else {
                viewType = VIEW_TYPE_NORMAL;
            }
        }else {
            if (mDataset.size() == 0) {
                viewType = VIEW_TYPE_EMPTY;
            } else {
                viewType = VIEW_TYPE_NORMAL;
            }
        }

        return viewType;
    }


    /**
     * Returns the size of the chosen list, or 1 for the placeholder when that list is null or
     * empty. For example, 5 users in mode 3 give 5, and an empty card list in mode 1 gives 1.
     */
    @Override
    public int getItemCount() {

        int count ;
        if (gridType==3){
            if (users==null||users.size() == 0) {
                count =1;
            } else {
                count = users.size();
            }
        }else {
            if (mDataset==null||mDataset.size() == 0) {
                count =1;
            } else {
                count = mDataset.size();
            }
        }


        return count;
    }



    /**
     * Looks up all six views whatever layout was inflated; a view that is absent from that layout
     * is null, so each bind mode touches only the views its layout has. In mode 3 the image view
     * is cast to CircleImageView, so the user row layout must supply one.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitle;
        public TextView mTimestamp;
        public ImageView mImage;
        public LikeButton likeButton;
        public TextView intentIcon;
        public ImageView instoreIcon;




        public ViewHolder(final View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.bookTitle);

            mTimestamp = (TextView) itemView.findViewById(R.id.row_timestamp);
            mImage = (ImageView) itemView.findViewById(R.id.row_image);
            likeButton = (LikeButton) itemView.findViewById(R.id.star);
            intentIcon = (TextView) itemView.findViewById(R.id.intentIcon);
            instoreIcon = (ImageView) itemView.findViewById(R.id.instoreIcon);

        }


    }


}
