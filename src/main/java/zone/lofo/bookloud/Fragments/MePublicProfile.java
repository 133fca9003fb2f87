/*
 * Shows a user's public profile: the signed-in user when no "managerObjectId" extra is given,
 * otherwise the user with that id. onCreate fetches the user and fills the views, and from the
 * fetch callback starts background queries that unlock rating when past non-list transactions with
 * the viewer exist, load existing friendList rows, and ask a cloud function for book points. Like
 * and dislike counts live in fields that the thumb listeners adjust locally. The review row is
 * written only from onBackPressed, and the friend button either adds one friendList row within a
 * quota or deletes every loaded row.
 */
package zone.lofo.bookloud.Fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.like.LikeButton;
import com.like.OnLikeListener;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import zone.lofo.bookloud.ProfilePictureActivity;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.SearchableActivity;
import zone.lofo.bookloud.VirtualShopActivity2;
import zone.lofo.bookloud.myutils.Constants;
import zone.lofo.bookloud.myutils.FontManager;

public class MePublicProfile extends AppCompatActivity {
    /**
     * Profile owner; starts as a data-less pointer (or the current user) and is replaced by the
     * fetched instance in both fetch callbacks.
     */
    private ParseUser thisUser;
    /**
     * Empty means the viewer is looking at their own profile; filled only from the
     * "managerObjectId" extra.
     */
    private String thisUserObjectId = "";
    private KProgressHUD hud;
    /**
     * Shown counts; they start at 0 and take the server's numLikes/numDislikes only when those are
     * above zero, then the thumb listeners add or subtract one per press.
     */
    private int likes = 0;
    private int dislikes = 0;
    /**
     * Set only when the transaction count finds at least one non-"list" bookTransaction with the
     * viewer as user and this profile as opponent; it gates the save in onBackPressed.
     */
    private boolean allowedToRate = false;
    /**
     * Either the viewer's existing userReview or an unsaved new one; stays null until the review
     * lookup answers, so a back press before that saves nothing.
     */
    private ParseObject review = null;
    /**
     * Set by any thumb press so an untouched review is not rewritten on back.
     */
    private boolean thumbPressed = false;

    /**
     * friendList rows with the viewer as person and this profile as friend; unfriending deletes
     * all of them together.
     */
    private ArrayList<ParseObject> friendRelationships = new ArrayList<>();
    private boolean isFriended = false;

    @BindView(R.id.headerReview) TextView headerReview;
    @BindView(R.id.buttonLike) LikeButton buttonLike;
    @BindView(R.id.buttonDislike) LikeButton buttonDislike;
    @BindView(R.id.numLikes) TextView numLikes;
    @BindView(R.id.numDislikes) TextView numDislikes;
    @BindView(R.id.buttonAllListings) Button buttonAllListings;
    @BindView(R.id.buttonAddFriend) ImageView buttonAddFriend;

    @BindView(R.id.intentIcon) TextView intentIcon;
    @BindView(R.id.userDescription) TextView userDescription;
    @BindView(R.id.valuePerson) TextView valuePerson;
    @BindView(R.id.valueAddress) TextView valueAddress;
    @BindView(R.id.valueCity) TextView valueCity;
    @BindView(R.id.valueIntent) TextView valueIntent;
    @BindView(R.id.valueEmail) TextView valueEmail;
    @BindView(R.id.valuePhone) TextView valuePhone;
    @BindView(R.id.valueJoined) TextView valueJoined;
    @BindView(R.id.profileImage) CircleImageView profileImage;

    @BindView(R.id.valuePoints) TextView valuePoints;

    /**
     * Builds the screen and starts the loads; the add-friend button is hidden for one's own
     * profile, and rating stays locked unless the transaction count allows it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_public_profile);
        ButterKnife.bind(this);

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        Typeface iconFont = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
        FontManager.markAsIconContainer(intentIcon, iconFont);

        // Without the extra the id stays "" and the current user's profile is shown.
        if (getIntent().getStringExtra("managerObjectId") != null) {
            thisUserObjectId = getIntent().getStringExtra("managerObjectId");
        }
        if (thisUserObjectId.isEmpty()) {
            thisUser = ParseUser.getCurrentUser();
        } else {
            // createWithoutData yields an object holding only the id; its fields are usable only
            // after the fetch below.
            thisUser = (ParseUser) ParseUser.createWithoutData("_User", thisUserObjectId);
        }

        // hide the add friend button if viewing my own profile
        if (thisUserObjectId.isEmpty() || thisUserObjectId.equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())) buttonAddFriend.setVisibility(View.GONE);

        // Runs its own fetch in parallel with the one below; both reassign thisUser when they
        // answer, in whichever order they arrive.
        populatesLikeScores();
        // Both thumbs start pressed and disabled, acting as read-only count displays;
        // populateThumbStates clears and enables them only when rating is allowed.
        buttonLike.setLiked(true);
        buttonDislike.setLiked(true);
        buttonLike.setEnabled(false);
        buttonDislike.setEnabled(false);

        // The HUD is dismissed first thing in the callback, so it also closes on the error path.
        hud.show();
        thisUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(final ParseUser user, ParseException e) {
                hud.dismiss();
                // On failure the views keep their layout defaults and none of the follow-up
                // queries run.
                if (e != null || user == null) {
                    return;
                }
                thisUser = user;

                if (!user.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                    // The count covers only transactions the viewer started against this user; a
                    // zero count, or an error, leaves the header text and the locked thumbs as
                    // they are.
                    ParseQuery<ParseObject> transactionQ = new ParseQuery<>("bookTransaction");
                    transactionQ.whereNotEqualTo("type", "list");
                    transactionQ.whereEqualTo("user", ParseUser.getCurrentUser());
                    transactionQ.whereEqualTo("opponent", user);
                    transactionQ.countInBackground(new CountCallback() {
                        @Override
                        public void done(int cnt, ParseException cntErr) {
                            if (cntErr == null) {
                                if (cnt > 0) {
                                    allowedToRate = true;
                                    headerReview.setText(getString(R.string.rateThisUser));
                                    populateThumbStates();
                                }
                            }
                        }
                    });
                }

                String displayName = "";
                if (user.containsKey("displayName")) {
                    displayName = user.getString("displayName");
                }

                // The title is the display name followed by the suffix string; an absent name
                // leaves just the suffix.
                setTitle(displayName + getString(R.string.s_profile));

                // set the person name
                valuePerson.setText(displayName);

                // A missing or empty description hides the view rather than showing a blank block.
                if (user.containsKey("description") && !user.getString("description").isEmpty()) {
                    userDescription.setVisibility(View.VISIBLE);
                    userDescription.setText(user.getString("description"));
                } else {
                    userDescription.setVisibility(View.GONE);
                }

                // check if they have already been friended in the past
                ParseQuery<ParseObject> friendQ = new ParseQuery<>("friendList");
                friendQ.whereEqualTo("person", ParseUser.getCurrentUser());
                friendQ.whereEqualTo("friend", thisUser);
                // Any returned row marks the user as friended; the icon is set even for an empty
                // list, giving the add icon.
                friendQ.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> friendLists, ParseException e) {
                        if (e == null && friendLists != null) {
                            // Every matching row is kept, so duplicates are all removed by a
                            // single unfriend.
                            for (ParseObject friendList : friendLists) {
                                friendRelationships.add(friendList);
                                isFriended = true;
                            }
                            setFriendIcon(isFriended);
                        }
                    }
                });

                // set if there is a locationtitle, else, where they are from
                if (user.containsKey("locationTitle") && !user.getString("locationTitle").isEmpty()) {
                    String newAddress = "";
                    String originalAddress = user.getString("locationTitle");
                    // The last three characters are replaced by "***": "Main St 12" (10 chars)
                    // keeps substring(0, 7) = "Main St" and shows "Main St***"; titles of three
                    // characters or fewer become just "***".
                    if (originalAddress.length() > 3) {
                        newAddress = user.getString("locationTitle").substring(0, user.getString("locationTitle").length() - 3) + "***";
                    } else {
                        newAddress = "***";
                    }

                    valueAddress.setText(newAddress);
                } else {
                    // Without a location title the address falls back to city, then country; with
                    // neither, the view keeps its layout text.
                    if (user.containsKey("city") && !user.getString("city").isEmpty()) {
                        valueAddress.setText(user.getString("city"));
                    } else {
                        if (user.containsKey("country") && !user.getString("country").isEmpty()) {
                            valueAddress.setText(user.getString("country"));
                        }
                    }
                }

                // The city is also shown in its own field, independent of which address text was
                // chosen.
                if (user.containsKey("city") && !user.getString("city").isEmpty()) {
                    valueCity.setText(user.getString("city"));
                }

                // set the user's intent
                String intentTxt = getString(R.string.intentBookFriend);
                // Only "dnd" (any case) gives the do-not-disturb text and ban icon; "friend", any
                // other value or a missing field all give the friend text and users icon.
                if (user.containsKey("friendIntent") && !user.getString("friendIntent").isEmpty()) {
                    if (user.getString("friendIntent").equalsIgnoreCase("dnd")) {
                        intentTxt = getString(R.string.intentDND);
                        intentIcon.setText(getString(R.string.fa_icon_ban));
                    } else if (user.getString("friendIntent").equalsIgnoreCase("friend")) {
                        intentTxt = getString(R.string.intentFriend);
                        intentIcon.setText(getString(R.string.fa_icon_users));
                    } else {
                        intentTxt = getString(R.string.intentFriend);
                        intentIcon.setText(getString(R.string.fa_icon_users));
                    }
                } else {
                    intentTxt = getString(R.string.intentFriend);
                    intentIcon.setText(getString(R.string.fa_icon_users));
                }
                valueIntent.setText(intentTxt);

                // set user email based on settings
                if (user.getBoolean("emailSetting") == true) {
                    // Shown only when emailSetting is true (getBoolean gives false for a missing
                    // key); "email" is preferred and "email2" is the fallback.
                    if (user.containsKey("email") && !user.getString("email").isEmpty()) {
                        valueEmail.setText(user.getString("email"));
                    } else {
                        if (user.containsKey("email2") && !user.getString("email2").isEmpty()) {
                            valueEmail.setText(user.getString("email2"));
                        }
                    }
                }

                // set user phone based on settings
                if (user.getBoolean("phoneSetting") == true &&
                        user.containsKey("countryCode") && !user.getString("countryCode").isEmpty() &&
                        user.containsKey("phone") && !user.getString("phone").isEmpty()) {
                    // Both parts must be non-empty; countryCode "852" with phone "12345678"
                    // displays "+852-12345678".
                    String phoneTxt = "";
                    phoneTxt = "+" + user.getString("countryCode") + "-" + user.getString("phone");
                    valuePhone.setText(phoneTxt);
                }

                if (user.getCreatedAt() != null) {
                    // The join date uses the pattern yyyy/MM/dd in the device's default time zone
                    // and locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                    Date date = user.getCreatedAt();
                    valueJoined.setText(sdf.format(date));
                }

                // display the user's book points
                if (!user.getObjectId().isEmpty()) {
                    // Asks the "userBookPoints" cloud function with the user's id; an error, a
                    // null result or a value of zero or below all display "0".
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("userID", user.getObjectId());
                    ParseCloud.callFunctionInBackground("userBookPoints", params, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object object, ParseException e) {
                            if (e == null && object != null) {
                                int numBooks = (int) object;
                                if (numBooks > 0) valuePoints.setText(Integer.toString(numBooks));
                                else valuePoints.setText("0");
                            } else {
                                valuePoints.setText("0");
                            }
                        }
                    });
                }

                // display the user's profile picture
                profileImage.setBorderWidth(5);
                // Border is width 5, coloured by gender: female and male (any case) get their
                // colours, anything else or no gender gets white.
                if (user.containsKey("gender") && !user.getString("gender").isEmpty()) {
                    if (user.getString("gender").equalsIgnoreCase("female")) {
                        profileImage.setBorderColorResource(R.color.userFemale);
                    } else if (user.getString("gender").equalsIgnoreCase("male")) {
                        profileImage.setBorderColorResource(R.color.userMale);
                    } else {
                        profileImage.setBorderColorResource(R.color.white);
                    }
                } else {
                    profileImage.setBorderColorResource(R.color.white);
                }

                // The thumbnail is preferred, then the full imageFile, then the grey placeholder;
                // a file whose URL is empty leaves the image unchanged.
                if (user.containsKey("thumbnail") && (user.getParseFile("thumbnail") != null)) {
                    ParseFile imageFile = user.getParseFile("thumbnail");

                    if (!imageFile.getUrl().isEmpty()) {
                        // Now load the image using the Universal Image Loader library
                        ImageLoader.getInstance().displayImage(
                                imageFile.getUrl(), profileImage, Constants.imageLoaderOptionsUser);
                    }
                } else {
                    if (user.containsKey("imageFile") && (user.getParseFile("imageFile") != null)) {
                        ParseFile imageFile = user.getParseFile("imageFile");

                        if (!imageFile.getUrl().isEmpty()) {
                            // Now load the image using the Universal Image Loader library
                            ImageLoader.getInstance().displayImage(
                                    imageFile.getUrl(), profileImage, Constants.imageLoaderOptionsUser);
                        }
                    } else {
                        profileImage.setImageResource(R.drawable.grey_user);
                    }
                }
            }
        });
    }

    /**
     * The minus icon means a tap will unfriend, the add icon that a tap will try to friend.
     */
    private void setFriendIcon(boolean isAlreadyFriend) {
        if (isAlreadyFriend)
            buttonAddFriend.setImageResource(R.drawable.friend_minus);
        else
            buttonAddFriend.setImageResource(R.drawable.friend_add);
    }

    /**
     * Uses fetchInBackground, which goes to the server even when data is cached, so the counts
     * reflect the latest stored values; a zero or missing count leaves the field at 0 and the
     * label at its layout text.
     */
    private void populatesLikeScores() {
        // query from the server again to make sure the like scores are most updated
        thisUser.fetchInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser user, ParseException userErr) {
                if (userErr == null && user != null) {
                    thisUser = user;
                    if (user.containsKey("numLikes") && user.getInt("numLikes") > 0) {
                        likes = user.getInt("numLikes");
                        numLikes.setText(Integer.toString(likes));
                    }
                    if (user.containsKey("numDislikes") && user.getInt("numDislikes") > 0) {
                        dislikes = user.getInt("numDislikes");
                        numDislikes.setText(Integer.toString(dislikes));
                    }
                }
            }
        });
    }

    /**
     * Loads the viewer's existing review of this user, or prepares an unsaved one with up and down
     * set to 0. The thumbs are re-enabled once the lookup answers.
     */
    private void populateThumbStates() {
        // Clears the read-only pressed state set in onCreate before the real review state is
        // known.
        buttonLike.setLiked(false);
        buttonDislike.setLiked(false);

        final ParseUser me = ParseUser.getCurrentUser();
        ParseQuery<ParseObject> reviewQ = new ParseQuery<ParseObject>("userReview");
        reviewQ.whereEqualTo("reviewer", me);
        reviewQ.whereEqualTo("reviewee", thisUser);
        reviewQ.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject r, ParseException reviewErr) {
                // The thumbs are enabled whether or not a review exists, since a missing one is
                // created below.
                buttonLike.setEnabled(true);
                buttonDislike.setEnabled(true);
                if (reviewErr == null && r != null) {
                    review = r;
                    // Any positive up or down value shows that thumb pressed; missing keys count
                    // as not pressed.
                    buttonLike.setLiked((r.containsKey("up") && (r.getInt("up") > 0)) ? true : false);
                    buttonDislike.setLiked((r.containsKey("down") && (r.getInt("down") > 0)) ? true : false);
                } else {
                    // Any lookup error, including no match, produces an unsaved review with both
                    // values 0; it reaches the server only through onBackPressed.
                    ParseObject newReview = new ParseObject("userReview");
                    newReview.put("reviewer", me);
                    newReview.put("reviewee", thisUser);
                    newReview.put("up", 0);
                    newReview.put("down", 0);
                    review = newReview;
                }
            }
        });

        // Listeners are attached at once, but the thumbs stay disabled until the lookup answers.
        buttonLike.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                thumbPressed = true;
                // A like adds one and, if the dislike was pressed, clears it and removes one
                // dislike: likes 4 and dislikes 2 with dislike pressed become 5 and 1.
                likes = likes + 1;
                if (buttonDislike.isLiked()) {
                    buttonDislike.setLiked(false);
                    dislikes = dislikes - 1;
                }
                numLikes.setText(Integer.toString(likes));
                numDislikes.setText(Integer.toString(dislikes));
            }

            @Override
            public void unLiked(LikeButton likeButton) {
                // Counts change only locally here; the server-side numLikes and numDislikes are
                // not written by this screen.
                thumbPressed = true;
                buttonLike.setLiked(false);
                likes = likes - 1;
                numLikes.setText(Integer.toString(likes));
            }
        });
        buttonDislike.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                // Mirror of the like handler: a dislike adds one and withdraws a pressed like.
                thumbPressed = true;
                dislikes = dislikes + 1;
                if (buttonLike.isLiked()) {
                    buttonLike.setLiked(false);
                    likes = likes - 1;
                }
                numLikes.setText(Integer.toString(likes));
                numDislikes.setText(Integer.toString(dislikes));
            }

            @Override
            public void unLiked(LikeButton likeButton) {
                thumbPressed = true;
                buttonDislike.setLiked(false);
                dislikes = dislikes - 1;
                numDislikes.setText(Integer.toString(dislikes));
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Saving happens only here; up and down are written as 0 or 1 from the button states, so a
        // review holds at most one vote per direction.
        if (allowedToRate && thumbPressed && review != null) {
            review.put("up", buttonLike.isLiked() ? 1 : 0);
            review.put("down", buttonDislike.isLiked() ? 1 : 0);
            review.saveInBackground();
        }
    }

    @OnClick(R.id.buttonAllListings)
    void buttonAllListingsClicked() {
        // Opens the search screen with storeObjectId set to this user's id so it lists this user's
        // items.
        Bundle argument = new Bundle();
        if (!thisUser.getObjectId().isEmpty()) argument.putString("storeObjectId", thisUser.getObjectId());
        Intent intent = new Intent(this, SearchableActivity.class);
        intent.putExtras(argument);
        startActivity(intent);
    }

    @OnClick(R.id.profileImage) public void onProfileImageClicked() {
        Intent intent = new Intent(this, ProfilePictureActivity.class);
        Bundle argument = new Bundle();
        // The picture screen opens only when the user has a non-empty id; otherwise the tap does
        // nothing.
        if (!thisUser.getObjectId().isEmpty()) {
            argument.putString("userObjectId", thisUser.getObjectId());
            intent.putExtras(argument);
            startActivity(intent);
        }
    }

    @OnClick(R.id.infoIcon) public void onInfoIconClicked() {
        Toast.makeText(this, getResources().getString(R.string.intentInstruction), Toast.LENGTH_LONG).show();
    }

    @OnClick(R.id.buttonAddFriend) public void onbuttonAddFriendClicked() {
        // The friend-list-modified flag is set before the add or remove runs, so it is raised even
        // if that later fails or hits the quota.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("myFriendListModified", true);
        editor.apply();

        if (!isFriended) {
            ParseQuery<ParseObject> friendQ = new ParseQuery<ParseObject>("friendList");
            friendQ.whereEqualTo("person", ParseUser.getCurrentUser());
            friendQ.countInBackground(new CountCallback() {
                @Override
                public void done(int friendCnt, ParseException e) {
                    if (e == null) {
                        // The quota defaults to 3 and is replaced by numFriendQuota only when that
                        // is above 3: with a quota of 5, a count of 5 shows the error, 4 allows
                        // the add.
                        int limit = 3;
                        ParseUser me = ParseUser.getCurrentUser();
                        if (me.containsKey("numFriendQuota") && (me.getInt("numFriendQuota") > 3) ) {
                            limit = me.getInt("numFriendQuota");
                        }
                        if (friendCnt >= limit) {
                            // The over-quota dialog offers the goodies shop as its confirm action
                            // and a plain cancel.
                            SweetAlertDialog alertDialog = new SweetAlertDialog(MePublicProfile.this, SweetAlertDialog.ERROR_TYPE);
                            alertDialog.setTitleText(getString(R.string.oops))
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
                            // The confirm button exists only once the dialog is shown, so its
                            // background is restyled after show().
                            Button buttonGo = (Button) alertDialog.findViewById(R.id.confirm_button);
                            buttonGo.setBackgroundResource(R.drawable.button_bg_theme_solid);
                        } else {
                            // The new row is added to the local list only after the save succeeds,
                            // so the icon and the delete list match the server.
                            final ParseObject friendObj = new ParseObject("friendList");
                            friendObj.put("person", me);
                            friendObj.put("friend", thisUser);
                            friendObj.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        Toast.makeText(MePublicProfile.this, R.string.friend_added, Toast.LENGTH_LONG).show();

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
        } else {
            // Unfriending deletes every loaded row in one call; the toast appears before the
            // delete answers, and local state is cleared only on success.
            if (friendRelationships != null) {
                Toast.makeText(this, R.string.friend_deleted, Toast.LENGTH_LONG).show();
                ParseObject.deleteAllInBackground(friendRelationships, new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            friendRelationships.clear();
                            isFriended = false;
                            setFriendIcon(isFriended);
                        }
                    }
                });
            }
        }
    }
}
