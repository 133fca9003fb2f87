/*
 * Shows a store user's public profile from Parse and lets the current user add or remove that
 * store from their friend list. onCreate picks the user from the "managerObjectId" extra, falling
 * back to the current user, and fetches it. It then fills the views and starts three more
 * background requests: a friendList lookup, a cloud book-count call and a fetch of the linked
 * storeDetails object. The lookup fills friendRelationships and isFriended. The add-friend handler
 * reads these to choose between saving a new friendList row, within a quota, and deleting the
 * existing rows, and setFriendIcon keeps the button image matched to the flag.
 */
package zone.lofo.bookloud;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zone.lofo.bookloud.myutils.Constants;

public class StorePublicProfileActivity extends AppCompatActivity {

    /**
     * Assigned by ButterKnife.bind in onCreate through the generated binding class; they are null
     * until then.
     */
    @BindView(R.id.profileImage) CircleImageView profileImage;
    @BindView(R.id.valueEmail) TextView valueEmail;
    @BindView(R.id.valuePhone) TextView valuePhone;
    @BindView(R.id.userDescription) TextView userDescription;
    @BindView(R.id.valueStoreName) TextView valueStoreName;
    @BindView(R.id.valueStoreAddress) TextView valueStoreAddress;
    @BindView(R.id.valueNumBooks) TextView valueNumBooks;
    @BindView(R.id.checkkbox1) ImageView checkkbox1;
    @BindView(R.id.checkkbox2) ImageView checkkbox2;
    @BindView(R.id.checkkbox3) ImageView checkkbox3;
    @BindView(R.id.valueRemarks) TextView valueRemarks;
    @BindView(R.id.rowRemarks) LinearLayout rowRemarks;
    @BindView(R.id.buttonAddFriend) ImageView buttonAddFriend;

    /**
     * Spinner shown only while the profile user is being fetched; the later requests run without
     * it.
     */
    private KProgressHUD hud;

    /**
     * Stays empty when no "managerObjectId" extra is given, and onCreate then shows the current
     * user.
     */
    private String thisUserObjectId = "";
    /**
     * Starts as the current user or an id-only pointer and is replaced by the fetched object once
     * the fetch succeeds.
     */
    private ParseUser thisUser;

    /**
     * friendList rows whose person is the current user and whose friend is the shown user. They
     * are filled by the lookup and by a successful add, all deleted together on unfriend, then
     * cleared.
     */
    private ArrayList<ParseObject> friendRelationships = new ArrayList<>();
    /**
     * True once at least one matching row is found or saved; decides whether a tap adds or
     * removes.
     */
    private boolean isFriended = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_public_profile);
        // Must run before any bound field is touched, or those fields are still null.
        ButterKnife.bind(this);

        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        if (getIntent().getStringExtra("managerObjectId") != null) {
            thisUserObjectId = getIntent().getStringExtra("managerObjectId");
        }
        if (thisUserObjectId.isEmpty()) {
            thisUser = ParseUser.getCurrentUser();
        }
        else {
            // A pointer holding only the object id, so its other fields cannot be read until the
            // fetch below completes.
            thisUser = (ParseUser) ParseObject.createWithoutData("_User", thisUserObjectId);
        }

        // Own profile (matching id, or the empty-id path that shows the current user) hides the
        // friend toggle.
        if (thisUserObjectId.isEmpty() ||
            thisUserObjectId.equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())) {
            buttonAddFriend.setVisibility(View.GONE);
        }

        hud.show();
        thisUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(final ParseUser user, ParseException e) {
                // A failed fetch leaves the view as laid out.
                hud.dismiss();
                if (e != null || user == null) {
                    return;
                }
                // Replaces the pointer so the friend query, the click handlers and the saved
                // friendList row all use the fetched user.
                thisUser = user;
                setTitle(getString(R.string.inStoreRentalStore));

                String displayName = "";
                if (user.containsKey("displayName")) {
                    displayName = user.getString("displayName");
                }
                valueStoreName.setText(displayName);

                if (user.containsKey("description") &&
                    !user.getString("description").isEmpty()) {
                    userDescription.setVisibility(View.VISIBLE);
                    userDescription.setText(user.getString("description"));
                }
                else {
                    userDescription.setVisibility(View.GONE);
                }

                // Looks for rows linking the current user (person) to the shown user (friend). It
                // starts only after a successful fetch, so thisUser already holds the fetched
                // object.
                ParseQuery<ParseObject> friendQ = new ParseQuery<>("friendList");
                friendQ.whereEqualTo("person", ParseUser.getCurrentUser());
                friendQ.whereEqualTo("friend", thisUser);
                friendQ.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> friendLists, ParseException e) {
                        if (e == null && friendLists != null) {
                            // Every matching row is kept, so duplicates are all removed on
                            // unfriend. With no rows the loop is skipped, isFriended stays false
                            // and the add icon is set.
                            for (ParseObject friendList : friendLists) {
                                friendRelationships.add(friendList);
                                isFriended = true;
                            }
                            setFriendIcon(isFriended);
                        }
                    }
                });

                // The address is picked in order: locationTitle, then city, then country. With
                // locationTitle empty and city set, the city is shown. If all three are missing or
                // empty, the view keeps its layout text.
                if (user.containsKey("locationTitle") &&
                    !user.getString("locationTitle").isEmpty()) {
                    String newAddress = user.getString("locationTitle");
                    valueStoreAddress.setText(newAddress);
                }
                else if (user.containsKey("city") &&
                         !user.getString("city").isEmpty()) {
                    valueStoreAddress.setText(user.getString("city"));
                }
                else if (user.containsKey("country") &&
                        !user.getString("country").isEmpty()) {
                    valueStoreAddress.setText(user.getString("country"));
                }

                // A missing key shows an empty string rather than leaving the layout text.
                String contactPersonEmail = "";
                if (user.containsKey("contactPersonEmail")) {
                    contactPersonEmail = user.getString("contactPersonEmail");
                }
                valueEmail.setText(contactPersonEmail);

                String contactPersonPhone = "";
                if (user.containsKey("contactPersonPhone")) {
                    contactPersonPhone = user.getString("contactPersonPhone");
                }
                valuePhone.setText(contactPersonPhone);

                if (!user.getObjectId().isEmpty()) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("userID", user.getObjectId());
                    // Asks the cloud function getUserBookCount for the count, passing the user's
                    // object id as "userID".
                    ParseCloud.callFunctionInBackground("getUserBookCount", params, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object object, ParseException e) {
                            if (e == null && object != null) {
                                int numBooks = (int) object;
                                // A zero or negative count, an error or a null result all show
                                // "0"; only a positive count is printed as returned.
                                if (numBooks > 0) {
                                    valueNumBooks.setText(Integer.toString(numBooks));
                                }
                                else {
                                    valueNumBooks.setText("0");
                                }
                            }
                            else {
                                valueNumBooks.setText("0");
                            }
                        }
                    });
                }

                // The image is picked in order: thumbnail, then imageFile, then the grey_user
                // drawable. A file whose URL is empty leaves the image as laid out.
                if (user.containsKey("thumbnail") &&
                    user.getParseFile("thumbnail") != null) {
                    ParseFile imageFile = user.getParseFile("thumbnail");
                    if (!imageFile.getUrl().isEmpty()) {
                        ImageLoader.getInstance().displayImage(
                                imageFile.getUrl(), profileImage, Constants.imageLoaderOptionsUser);
                    }
                }
                else if (user.containsKey("imageFile") &&
                         user.getParseFile("imageFile") != null) {
                    ParseFile imageFile = user.getParseFile("imageFile");
                    if (!imageFile.getUrl().isEmpty()) {
                        ImageLoader.getInstance().displayImage(
                                imageFile.getUrl(), profileImage, Constants.imageLoaderOptionsUser);
                    }
                }
                else {
                    profileImage.setImageResource(R.drawable.grey_user);
                }

                // All three boxes start unchecked, so a missing storeDetails, a failed fetch or an
                // absent flag reads as unchecked.
                checkkbox1.setImageResource(R.drawable.box_unchecked);
                checkkbox2.setImageResource(R.drawable.box_unchecked);
                checkkbox3.setImageResource(R.drawable.box_unchecked);

                if (user.containsKey("storeDetails") &&
                    user.getParseObject("storeDetails") != null) {

                    ParseObject storeDetails = user.getParseObject("storeDetails");
                    // Fetched separately because the user's storeDetails pointer need not carry
                    // the object's fields.
                    storeDetails.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject fetchedSD, ParseException fetchErr) {
                            if (fetchErr == null) {

                                // Each box is checked only when its key is present and true:
                                // rentalInStore for box 1, rentalOutStore for box 2, forSale for
                                // box 3.
                                if (fetchedSD.containsKey("rentalInStore") &&
                                        fetchedSD.getBoolean("rentalInStore")) {
                                    checkkbox1.setImageResource(R.drawable.box_checked);
                                }

                                if (fetchedSD.containsKey("rentalOutStore") &&
                                        fetchedSD.getBoolean("rentalOutStore")) {
                                    checkkbox2.setImageResource(R.drawable.box_checked);
                                }

                                if (fetchedSD.containsKey("forSale") &&
                                        fetchedSD.getBoolean("forSale")) {
                                    checkkbox3.setImageResource(R.drawable.box_checked);
                                }

                                // rules text replaces the remarks only when non-empty; otherwise
                                // valueRemarks keeps its layout text.
                                if (fetchedSD.containsKey("rules")) {
                                    String remarks = fetchedSD.getString("rules");
                                    if (!remarks.isEmpty()) {
                                        valueRemarks.setText(remarks);
                                    }
                                }

                            }
                        }
                    });
                }
            }
        });
    }

    @OnClick(R.id.buttonAllListings)
    void buttonAllListingsClicked() {
        Bundle argument = new Bundle();
        // Without an object id the search screen starts with an empty bundle and gets no store
        // filter.
        if (!thisUser.getObjectId().isEmpty()) {
            argument.putString("storeObjectId", thisUser.getObjectId());
        }

        Intent intent = new Intent(this, SearchableActivity.class);
        intent.putExtras(argument);
        startActivity(intent);
    }

    @OnClick(R.id.profileImage)
    public void onProfileImageClicked() {
        Intent intent = new Intent(this, ProfilePictureActivity.class);
        Bundle argument = new Bundle();
        // Unlike the listings button, nothing starts when the id is empty.
        if (!thisUser.getObjectId().isEmpty()) {
            argument.putString("userObjectId", thisUser.getObjectId());
            intent.putExtras(argument);
            startActivity(intent);
        }
    }

    @OnClick(R.id.buttonAddFriend)
    public void onbuttonAddFriendClicked() {
        // The flag is set on every tap, before the add or remove runs and even if it later fails.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("myFriendListModified", true);
        editor.apply();

        if (!isFriended) {
            // Counts all of the current user's friendList rows, whichever friend they point at, to
            // check the quota.
            ParseQuery<ParseObject> friendQ = new ParseQuery<>("friendList");
            friendQ.whereEqualTo("person", ParseUser.getCurrentUser());
            friendQ.countInBackground(new CountCallback() {
                @Override
                public void done(int friendCnt, ParseException e) {
                    if (e == null) {
                        // The quota defaults to 3 and is raised only by a larger numFriendQuota.
                        // With numFriendQuota 5, a count of 5 hits 5 >= 5 and shows the dialog,
                        // while a count of 4 saves. With numFriendQuota 2, the limit stays 3.
                        int limit = 3;
                        ParseUser me = ParseUser.getCurrentUser();
                        if (me.containsKey("numFriendQuota") &&
                                me.getInt("numFriendQuota") > limit) {
                            limit = me.getInt("numFriendQuota");
                        }
                        if (friendCnt >= limit) {
                            // The error text is formatted with the active limit. Confirm opens
                            // VirtualShopActivity2, and cancel has no listener, so it only closes
                            // the dialog.
                            SweetAlertDialog alertDialog = new SweetAlertDialog(StorePublicProfileActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(getString(R.string.oops))
                                    .setContentText(getString(R.string.err_friend_over_3, limit))
                                    .setCancelText(getString(R.string.no_cancel))
                                    .setConfirmText(getString(R.string.goodiesShop))
                                    .showCancelButton(true)
                                    .setCancelClickListener(null)
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                            Intent vsa = new Intent(getApplicationContext(), VirtualShopActivity2.class);
                                            startActivity(vsa);
                                        }
                                    });
                            alertDialog.show();
                            // The confirm button is looked up after show() and given the theme
                            // background.
                            Button confirmBtn = (Button) alertDialog.findViewById(R.id.confirm_button);
                            confirmBtn.setBackgroundResource(R.drawable.button_bg_theme_solid);
                        }
                        else {
                            // The row stores person as the current user and friend as the shown
                            // user, the same pairing the lookup in onCreate queries.
                            ParseObject friendObj = new ParseObject("friendList");
                            friendObj.put("person", me);
                            friendObj.put("friend", thisUser);
                            friendObj.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        Toast.makeText(StorePublicProfileActivity.this, R.string.store_added, Toast.LENGTH_LONG).show();
                                        // The row is tracked only after a successful save, so a
                                        // later unfriend deletes it too. A failed save changes
                                        // nothing and shows no message.
                                        friendRelationships.add(friendObj);
                                        isFriended = true;
                                        setFriendIcon(isFriended);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
        else {
            if (friendRelationships != null) {
                // The toast is shown once the delete finishes; a failure shows its message.
                ParseObject.deleteAllInBackground(friendRelationships, new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Toast.makeText(StorePublicProfileActivity.this, R.string.friend_deleted, Toast.LENGTH_LONG).show();
                            // Clearing after a successful delete keeps a later add from
                            // re-deleting stale rows. On failure the list and flag stay as they
                            // were, so another tap retries the same rows.
                            friendRelationships.clear();
                            isFriended = false;
                            setFriendIcon(isFriended);
                        }
                        else {
                            Toast.makeText(StorePublicProfileActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Minus icon while friended, add icon otherwise; called after the lookup, a successful add and
     * a successful delete.
     */
    private void setFriendIcon(boolean isAlreadyFriend) {
        if (isAlreadyFriend) {
            buttonAddFriend.setImageResource(R.drawable.friend_minus);
        }
        else {
            buttonAddFriend.setImageResource(R.drawable.friend_add);
        }
    }

}
