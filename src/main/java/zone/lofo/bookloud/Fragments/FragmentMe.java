/*
 * Shows the signed-in user's profile tab, filling a header from the Parse user record, activity
 * counters that are re-fetched on every resume, and a friend quota summed from friendQuota
 * records. A ButterKnife click handler sends each row or button to another screen under its own
 * request code, and onActivityResult uses those codes to choose what to refresh. For the borrow
 * and receive buttons, a scanned QR message is decrypted and resolved to a book, and two linked
 * bookTransaction records are saved in sequence. The fields bookPoints, userActionType and
 * opponentActionType carry state between the asynchronous Parse callbacks and the click and result
 * handlers.
 */
package zone.lofo.bookloud.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zone.lofo.bookloud.FriendHistoryActivity;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.ScannerActivity;
import zone.lofo.bookloud.StoreEditProfileActivity;
import zone.lofo.bookloud.StorePublicProfileActivity;
import zone.lofo.bookloud.VirtualShopActivity2;
import zone.lofo.bookloud.VisitorsActivity;
import zone.lofo.bookloud.gift.TransactionActivity;
import zone.lofo.bookloud.myutils.Constants;
import zone.lofo.bookloud.myutils.FontManager;
import zone.lofo.bookloud.myutils.MyUtility;

/**
 * Fragment for the "me" tab; it reads from and writes to ParseUser.getCurrentUser() throughout, so
 * it assumes a user is logged in whenever it runs.
 */
public class FragmentMe extends Fragment {

    /**
     * Root view inflated in onCreateView and returned to the framework; the bound widgets below
     * all live inside it.
     */
    View view;
    /**
     * Last point balance read by refreshStats, cached so the borrow and receive buttons can check
     * the balance without a network call; it stays 0 until the first fetch completes.
     */
    private int bookPoints = 0;
    /**
     * Set in onActivityResult just before the book query starts and read later inside its
     * callback, so the type written into each transaction comes from this field, not from a local
     * variable.
     */
    private String userActionType = "borrow";
    private String opponentActionType = "lend";

    /**
     * Each bound widget is assigned by ButterKnife.bind in onCreateView, so every callback that
     * touches these fields needs the view to have been created first.
     */
    @BindView(R.id.header1)
    TextView header1;
    @BindView(R.id.editButton)
    TextView editButton;
    @BindView(R.id.accountID)
    TextView accountID;
    @BindView(R.id.displayName)
    TextView displayName;
    @BindView(R.id.locationLabel)
    TextView locationLabel;
    @BindView(R.id.myImage)
    CircleImageView myImage;
    @BindView(R.id.points)
    TextView points;
    @BindView(R.id.myBooks)
    TextView myBooks;
    @BindView(R.id.myLend)
    TextView myLend;
    @BindView(R.id.myBorrow)
    TextView myBorrow;
    @BindView(R.id.myGive)
    TextView myGive;
    @BindView(R.id.myReceive)
    TextView myReceive;
    @BindView(R.id.friendQuota)
    TextView friendQuota;
    @BindView(R.id.myReferralCode)
    TextView myReferralCode;
    @BindView(R.id.labelMyBooks)
    TextView labelMyBooks;
    @BindView(R.id.labelLend)
    TextView labelLend;
    @BindView(R.id.labelBorrow)
    TextView labelBorrow;
    @BindView(R.id.labelGive)
    TextView labelGive;
    @BindView(R.id.labelReceive)
    TextView labelReceive;
    @BindView(R.id.buttonBorrow)
    Button buttonBorrow;
    @BindView(R.id.buttonReceive)
    Button buttonReceive;
    @BindView(R.id.rowPoints)
    LinearLayout rowPoints;
    @BindView(R.id.rowMyBooks)
    LinearLayout rowMyBooks;
    @BindView(R.id.rowLend)
    LinearLayout rowLend;
    @BindView(R.id.rowGive)
    LinearLayout rowGive;
    @BindView(R.id.rowBorrow)
    LinearLayout rowBorrow;
    @BindView(R.id.rowReceive)
    LinearLayout rowReceive;
    @BindView(R.id.backgroundImage)
    ImageView backgroundImage;
    @BindView(R.id.scrollView3)
    ScrollView scrollView3;
    @BindView(R.id.toolbarMe)
    Toolbar toolbarMe;
    @BindView(R.id.exportLayout)
    LinearLayout exportLayout;
    @BindView(R.id.topPanelLayout)
    RelativeLayout topPanelLayout;
    @BindView(R.id.labelPoints)
    TextView labelPoints;
    @BindView(R.id.meRelativeLayout)
    RelativeLayout meRelativeLayout;
    @BindView(R.id.headerLofo)
    TextView headerLofo;
    @BindView(R.id.profileLabel)
    TextView profileLabel;
    @BindView(R.id.accountLabel)
    TextView accountLabel;

    /**
     * Inflates the layout, binds the widgets, sizes the banner and then starts the first
     * asynchronous profile load; the counters are loaded separately in onResume.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("jlai", "onCreateView - (tab3)");

        view = inflater.inflate(R.layout.fragment_me, container, false);

        // Binding has to run before any widget field is used, including the topPanelLayout passed
        // to the font call just below.
        ButterKnife.bind(this, view);

        Typeface iconFont = FontManager.getTypeface(getActivity().getApplicationContext(),
                "fonts/fontawesome-webfont.ttf");
        // Applies the icon font to the views in the top panel, so icon glyphs inside it draw from
        // the font-awesome file loaded above.
        FontManager.markAsIconContainer(topPanelLayout, iconFont);

        int width = getResources().getDisplayMetrics().widthPixels;
        // Banner height is 9/20 of the screen width; for example, a 1080-pixel-wide screen gives
        // 1080*9/20 = 486 pixels.
        int height = ((getResources().getDisplayMetrics().widthPixels)*9)/20;
        backgroundImage.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

        // Starts the background fetch; the views are filled later in its callback, after this
        // method has already returned the view.
        refreshPersonProfileData();

        return view;
    }

    /**
     * Fills the header (name, account number, avatar border, referral code, location and picture)
     * from the current user, and triggers a friend-quota recount. It runs at creation and again
     * when the edit-profile screen returns OK.
     */
    void refreshPersonProfileData()
    {
        // fetchIfNeededInBackground uses the locally cached user when its data is already
        // available and only goes to the server otherwise, so this may show cached values.
        ParseUser.getCurrentUser().fetchIfNeededInBackground(new GetCallback<ParseUser>() {
            public void done(ParseUser object, ParseException e) {
                // a screen that has gone meanwhile has no views or strings to fill
                if (!isAdded()) return;

                String userID = "";
                // The numeric account number is shown only when it is positive; a missing field
                // reads as 0 and leaves the label empty.
                if (object.getInt("userID") > 0) userID = Integer.toString(object.getInt("userID"));
                String userDisplayName = "";
                // A missing display name is treated as empty, so the label then shows only the
                // library suffix string.
                if (object.getString("displayName") == null)
                {
                    userDisplayName = "";
                }
                else
                {
                    userDisplayName = object.getString("displayName");
                }

                // The display name is joined directly with the s_library resource, for example
                // "Ann" plus the suffix.
                displayName.setText(userDisplayName + getString(R.string.s_library));
                accountID.setText(userID);
                // friendQuota
                refreshCurrentUserFriendStats();
                // border color by gender
                myImage.setBorderWidth(5);
                // Gender is compared without case: "female" and "male" pick their colours, and any
                // other value, an empty string or a missing field gives a white border.
                if (object.containsKey("gender") && !object.getString("gender").isEmpty()) {
                    if (object.getString("gender").equalsIgnoreCase("female")) {
                        myImage.setBorderColorResource(R.color.userFemale);
                    }
                    else if (object.getString("gender").equalsIgnoreCase("male")) {
                        myImage.setBorderColorResource(R.color.userMale);
                    }
                    else {
                        myImage.setBorderColorResource(R.color.white);
                    }
                }
                else {
                    myImage.setBorderColorResource(R.color.white);
                }

                // A user without a referral code, or with an empty one, gets a new code here; it
                // is shown at once and saved in the background.
                if (object.containsKey("referralCode") && !object.getString("referralCode").isEmpty())
                {
                    myReferralCode.setText(object.getString("referralCode"));
                }
                else
                {
                    // The save result is not awaited, so the code is on screen before the server
                    // has stored it.
                    String s1 = generateNewReferralCode();
                    myReferralCode.setText(s1);
                    // save for user
                    object.put("referralCode", s1);
                    object.saveInBackground();
                }

                // The city takes precedence over the country; when both are missing or empty, the
                // location label is removed from the layout with GONE rather than left blank.
                if (object.containsKey("city") && !object.getString("city").isEmpty())
                {
                    locationLabel.setVisibility(View.VISIBLE);
                    locationLabel.setText(object.getString("city"));
                }
                else if (object.containsKey("country") && !object.getString("country").isEmpty())
                {
                    locationLabel.setVisibility(View.VISIBLE);
                    locationLabel.setText(object.getString("country"));
                }
                else
                {
                    locationLabel.setVisibility(View.GONE);
                }

                // The thumbnail is preferred over the full imageFile; the grey placeholder is used
                // only when neither file is present.
                if (object.containsKey("thumbnail") && object.getParseFile("thumbnail") != null)
                {
                    ParseFile imageFile = object.getParseFile("thumbnail");
                    // When a file exists but its URL is empty, nothing is loaded and the avatar
                    // keeps whatever it showed before.
                    if (!imageFile.getUrl().isEmpty())
                    {
                        ImageLoader.getInstance().displayImage(imageFile.getUrl(), myImage, Constants.imageLoaderOptionsUser);
                    }
                } else if (object.containsKey("imageFile") && object.getParseFile("imageFile") != null) {
                    ParseFile imageFile = object.getParseFile("imageFile");
                    if (!imageFile.getUrl().isEmpty())
                    {
                        ImageLoader.getInstance().displayImage(imageFile.getUrl(), myImage, Constants.imageLoaderOptionsUser);
                    }
                } else {
                    myImage.setImageResource(R.drawable.grey_user);
                }
            }
        });
    }

    /**
     * Counts how many friends the user may have: a base of 3 plus every positive amount on the
     * user's live referral or subscription friendQuota records. The result is written to the label
     * and mirrored into the user's numFriendQuota field.
     */
    private void refreshCurrentUserFriendStats()
    {
        ParseQuery<ParseObject> fQ1 = new ParseQuery<ParseObject>("friendQuota");
        fQ1.whereEqualTo("codeEntered", ParseUser.getCurrentUser());
        ParseQuery<ParseObject> fQ2 = new ParseQuery<ParseObject>("friendQuota");
        fQ2.whereEqualTo("codeOwner", ParseUser.getCurrentUser());
        List<ParseQuery<ParseObject>> queries = Arrays.asList(fQ1, fQ2);
        // The OR combines the two queries, so a record matches when the user either entered the
        // code or owns it.
        ParseQuery<ParseObject> fAll = ParseQuery.or(queries);
        // These constraints are added to the combined query, so they apply to both branches of the
        // OR; records of other types, or with status "expired", are not counted.
        fAll.whereContainedIn("type", Arrays.asList("referral", "subscription"));
        fAll.whereNotEqualTo("status", "expired");

        fAll.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> fList, ParseException e) {
                // The base allowance is 3. For example, amounts 2, 0 and 5 give 3 + 2 + 5 = 10,
                // because zero or negative amounts are skipped.
                int sum = 3;
                // On a query error the loop is skipped, so the label, and the stored value below,
                // fall back to the base of 3.
                if (e == null) {
                    for (ParseObject fQ : fList)
                    {
                        if (fQ.containsKey("amount") && fQ.getInt("amount") > 0) {
                            sum += fQ.getInt("amount");
                        }
                    }
                }
                // This writes to the label without checking isAdded, unlike the profile callback.
                friendQuota.setText(String.valueOf(sum));

                // update current user property
                if (!ParseUser.getCurrentUser().containsKey("numFriendQuota") ||
                        (ParseUser.getCurrentUser().getInt("numFriendQuota") != sum)) {
                    // The user record is saved only when numFriendQuota is missing or differs from
                    // the new sum, which avoids a save on every refresh.
                    ParseUser.getCurrentUser().put("numFriendQuota", sum);
                    ParseUser.getCurrentUser().saveInBackground();
                }
            }
        });
    }

    /**
     * Builds a random 5-character code from a 28-symbol alphabet, so there are 28^5 = 17,210,368
     * possible codes.
     */
    private String generateNewReferralCode() {
        String ALPHA_NUMERIC_STRING = "abcdefghijkmnpqrstwxy3456789";
        int count = 5;
        StringBuilder builder = new StringBuilder();
        while (count-- != 0) {
            // Math.random() is in [0, 1), so the index runs from 0 to length - 1 and never goes
            // past the end of the alphabet.
            int character = (int)(Math.random()*ALPHA_NUMERIC_STRING.length());
            builder.append(ALPHA_NUMERIC_STRING.charAt(character));
        }
        return builder.toString();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Counters are re-fetched each time the tab becomes visible, so changes made on other screens
     * show up on return.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshStats();
    }

    /**
     * Reloads the six counters from the server and updates bookPoints. It is called on resume and
     * after each successful pair of transaction saves.
     */
    private void refreshStats() {

        // refresh stats for user
        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseUser>() {

            @Override
            public void done(ParseUser object, ParseException e) {
                // On a fetch error the counters keep their previous text and bookPoints keeps its
                // previous value.
                if (e == null && object != null)
                {
                    // Each counter shows its value only when it is positive; a missing, zero or
                    // negative field is shown as "0".
                    if (object.containsKey("numUpload") && object.getInt("numUpload") > 0)
                    {
                        myBooks.setText(Integer.toString(object.getInt("numUpload")));
                    }
                    else
                    {
                        myBooks.setText("0");
                    }

                    if (object.containsKey("numLend") && object.getInt("numLend") > 0)
                    {
                        myLend.setText(Integer.toString(object.getInt("numLend")));
                    }
                    else
                    {
                        myLend.setText("0");
                    }

                    if (object.containsKey("numBorrow") && object.getInt("numBorrow") > 0)
                    {
                        myBorrow.setText(Integer.toString(object.getInt("numBorrow")));
                    }
                    else
                    {
                        myBorrow.setText("0");
                    }

                    if (object.containsKey("numGive") && object.getInt("numGive") > 0)
                    {
                        myGive.setText(Integer.toString(object.getInt("numGive")));
                    }
                    else
                    {
                        myGive.setText("0");
                    }

                    if (object.containsKey("numReceive") && object.getInt("numReceive") > 0)
                    {
                        myReceive.setText(Integer.toString(object.getInt("numReceive")));
                    }
                    else
                    {
                        myReceive.setText("0");
                    }

                    if (object.containsKey("numPoints") && object.getInt("numPoints") > 0)
                    {
                        points.setText(Integer.toString(object.getInt("numPoints")));
                        // The cached balance follows the same rule, so a negative stored balance
                        // is treated as 0 by the button checks.
                        bookPoints = object.getInt("numPoints");
                    }
                    else
                    {
                        points.setText("0");
                        bookPoints = 0;
                    }
                }
            }
        });
    }

    /**
     * A single handler serves every listed view and chooses the action by view id. Rows that open
     * a transaction list each use a distinct request code from 41 to 46, which onActivityResult
     * does not act on.
     */
    @OnClick({R.id.labelPoints, R.id.points, R.id.rowMyBooks, R.id.rowLend, R.id.rowGive
            , R.id.rowBorrow, R.id.rowReceive, R.id.rowQuota, R.id.buttonBorrow
            , R.id.buttonReceive, R.id.infoIcon, R.id.infoIconReferral, R.id.infoIconFriendQuota
            , R.id.editButton, R.id.profileLabel, R.id.rowVisitors, R.id.rowReferral, R.id.buttonGoodiesShop})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.infoIcon:
                Toast.makeText(getActivity(), getResources().getString(R.string.pointsRule),
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.editButton:
                // Users whose userType equals "store" (ignoring case) get the store editor and
                // everyone else gets the personal editor.
                if (ParseUser.getCurrentUser().containsKey("userType") && ParseUser.getCurrentUser().getString("userType").equalsIgnoreCase("store"))
                {
                    Intent tpl = new Intent(getActivity(), StoreEditProfileActivity.class);
                    // Both editors use request code 19, so an OK result from either one reloads
                    // the profile header.
                    startActivityForResult(tpl, 19);
                }
                else
                {
                    Intent tpl = new Intent(getActivity(), MeEditProfileActivity.class);
                    startActivityForResult(tpl, 19);
                }
                break;
            case R.id.buttonGoodiesShop:
                Intent tVirtual = new Intent(getActivity(), VirtualShopActivity2.class);
                startActivityForResult(tVirtual, 40);
                break;
            case R.id.profileLabel:
                // public view
                if (ParseUser.getCurrentUser().containsKey("userType") && ParseUser.getCurrentUser().getString("userType").equalsIgnoreCase("store"))
                {
                    // Store accounts open the store public profile and pass their own object id as
                    // managerObjectId, so the profile screen shows this user.
                    Intent pl = new Intent(getActivity(), StorePublicProfileActivity.class);
                    pl.putExtra("managerObjectId", ParseUser.getCurrentUser().getObjectId());
                    startActivity(pl);
                }
                else if (ParseUser.getCurrentUser().containsKey("userType") && ParseUser.getCurrentUser().getString("userType").equalsIgnoreCase("store"))
                {
                    Intent i = new Intent(getActivity(), StorePublicProfileActivity.class);
                    i.putExtra("managerObjectId", ParseUser.getCurrentUser().getObjectId());
                    startActivity(i);
                }
                else {
                    // Non-store accounts open the personal public profile with the same
                    // managerObjectId extra.
                    Intent i = new Intent(getActivity(), MePublicProfile.class);
                    i.putExtra("managerObjectId", ParseUser.getCurrentUser().getObjectId());
                    startActivity(i);
                }
                break;
            case R.id.rowVisitors:
                // visitors activity
                Intent va = new Intent(getActivity(), VisitorsActivity.class);
                startActivityForResult(va, 47);
                break;
            case R.id.rowReferral:
                // share referral code
                shareMyReferralCode();
                break;
            case R.id.infoIconReferral:
                Toast.makeText(getActivity(), getResources().getString(R.string.referralRule),
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.labelPoints:
                Toast.makeText(getActivity(), getResources().getString(R.string.pointsRule),
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.points:
                // The "type" extra tells the transaction screen which list to show; the rows below
                // pass "books", "lend", "give", "borrow" and "receive" in the same way.
                Intent tAll = new Intent(getActivity(), TransactionActivity.class);
                tAll.putExtra("type", "points");
                startActivityForResult(tAll, 41);
                break;
            case R.id.rowMyBooks:
                Intent tBooks = new Intent(getActivity(), TransactionActivity.class);
                tBooks.putExtra("type", "books");
                startActivityForResult(tBooks, 42);
                break;
            case R.id.rowLend:
                Intent tLend = new Intent(getActivity(), TransactionActivity.class);
                tLend.putExtra("type", "lend");
                startActivityForResult(tLend, 43);
                break;
            case R.id.rowGive:
                Intent tGive = new Intent(getActivity(), TransactionActivity.class);
                tGive.putExtra("type", "give");
                startActivityForResult(tGive, 44);
                break;
            case R.id.rowBorrow:
                Intent tBorrow = new Intent(getActivity(), TransactionActivity.class);
                tBorrow.putExtra("type", "borrow");
                startActivityForResult(tBorrow, 45);
                break;
            case R.id.rowReceive:
                Intent tReceive = new Intent(getActivity(), TransactionActivity.class);
                tReceive.putExtra("type", "receive");
                startActivityForResult(tReceive, 46);
                break;
            case R.id.rowQuota:
                Intent fh = new Intent(getActivity(), FriendHistoryActivity.class);
                startActivity(fh);
                break;
            case R.id.infoIconFriendQuota:
                Toast.makeText(getActivity(), getResources().getString(R.string.allowanceRule),
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.buttonBorrow:
                // Borrowing needs at least 10 cached points, so a balance of 9 gets the error
                // dialog and 10 opens the scanner. bookPoints comes from the last refreshStats
                // result, not from a live query.
                if ((bookPoints - 10) >= 0) {
                    // scan QRCode for borrowing
                    Intent qrB = new Intent(getActivity(), ScannerActivity.class);
                    qrB.putExtra("format", "qrcode");
                    // Request code 31 later marks the scan result as a borrow in onActivityResult.
                    startActivityForResult(qrB, 31); // scan QRCode and then borrow
                }
                else {
                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getString(R.string.oops))
                            .setContentText(getString(R.string.err_points_not_enough_borrow))
                            .show();
                }
                break;
            case R.id.buttonReceive:
                // Receiving needs at least 50 cached points, and its scan uses request code 32.
                if ((bookPoints - 50) >= 0) {
                    // scan QRCode for receiving
                    Intent qrR = new Intent(getActivity(), ScannerActivity.class);
                    qrR.putExtra("format", "qrcode");
                    startActivityForResult(qrR, 32); // scan QRCode and then receive
                }
                else {
                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getString(R.string.oops))
                            .setContentText(getString(R.string.err_points_not_enough_receive))
                            .show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shares the user's referral code through the system chooser as plain text, with a subject
     * line and a message built from the code.
     */
    private void shareMyReferralCode() {
        String rCode = "";
        // A stored code is used as it is, even when empty; a new code is generated and saved only
        // when the field is missing.
        if (ParseUser.getCurrentUser().containsKey("referralCode"))
        {
            rCode = ParseUser.getCurrentUser().getString("referralCode");
        }
        else {
            rCode = generateNewReferralCode();
            ParseUser.getCurrentUser().put("referralCode", rCode);
            ParseUser.getCurrentUser().saveInBackground();
        }

        // An empty code stops the share, so no chooser appears.
        if (!rCode.isEmpty()) {
            String msg = getResources().getString(R.string.my_referral_code_is, rCode);

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                    getResources().getString(R.string.bookloud_referral_code));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via)));
        }
    }

    /**
     * Tapping the profile image opens settings under code 1357, and an OK result from settings
     * recounts the friend quota.
     */
    @OnClick(R.id.profileImageContainer)
    public void onViewClicked() {
        // start settings activity
        Intent msa = new Intent(getActivity(), MeSettingsActivity.class);
        startActivityForResult(msa, 1357);
    }

    /**
     * Handles results from the screens started in this fragment, choosing the work by request
     * code. Scan codes 31 and 32 lead to the book-transaction flow; codes 19, 1357 and 40 lead to
     * refreshes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored, so cancelling the editor or the scanner
        // changes nothing on screen.
        if (resultCode == Activity.RESULT_OK) {
            // A scan result that comes back without data falls through to the else branch, where
            // none of the codes match, so it is dropped.
            if (data != null && (requestCode == 31 || requestCode == 32)) {

                String encryptedMsg = data.getStringExtra("message");
                
                // The scanner returns the QR payload encrypted in the "message" extra, and it is
                // decrypted before parsing.
                String decryptedQrcodeMsg = MyUtility.decrypt(encryptedMsg);

                // The request code sets both action types: 31 gives borrow/lend and 32 gives
                // receive/give. The transaction callback reads these fields later.
                if (requestCode == 31) // borrow
                {
                    userActionType = "borrow";
                    opponentActionType = "lend";
                }
                else if (requestCode == 32) // receive
                {
                    userActionType = "receive";
                    opponentActionType = "give";
                }

                // An empty decrypted message ends the flow without any dialog.
                if (!decryptedQrcodeMsg.isEmpty())
                {
                    // message format: bookID&userID
                    String[] tokens = decryptedQrcodeMsg.split("&");
                    // At least two "&"-separated tokens are required, and any tokens after the
                    // second are ignored. For example, "b1&u7" gives book id b1 and user id u7.
                    if (tokens.length > 1) {
                        String bookID = tokens[0];
                        final String userID = tokens[1];

                        // The book is looked up in the "auction" class by its object id.
                        ParseQuery<ParseObject> bookQuery = new ParseQuery<ParseObject>("auction");
                        bookQuery.whereEqualTo("objectId", bookID);
                        // Matching the manager as well means a QR code only resolves when the
                        // encoded user really manages that book.
                        bookQuery.whereEqualTo("manager", ParseObject.createWithoutData("_User", userID));
                        bookQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(final ParseObject book, ParseException bookErr) {
                                // If the lookup fails or finds nothing, the callback does nothing
                                // further and shows no message.
                                if (bookErr == null && book != null)
                                {
                                    // a - current user borrows/receives
                                    final ParseUser bookOwner = (ParseUser) ParseObject.createWithoutData("_User", userID); // help to convert objectID to ParseUser

                                    // Transaction A is the current user's side (borrow or
                                    // receive), with the book owner as opponent.
                                    final ParseObject transactionA = new ParseObject("bookTransaction");
                                    transactionA.put("type", userActionType);
                                    transactionA.put("book", book);
                                    transactionA.put("user", ParseUser.getCurrentUser());
                                    transactionA.put("opponent", bookOwner);

                                    // b - opponent lend/given
                                    final ParseObject transactionB = new ParseObject("bookTransaction");
                                    // Transaction B mirrors A from the owner's side (lend or
                                    // give), with the user and opponent swapped.
                                    transactionB.put("type", opponentActionType);
                                    transactionB.put("book", book);
                                    transactionB.put("user", bookOwner);
                                    transactionB.put("opponent", ParseUser.getCurrentUser());

                                    // Borrowing is refused when the book is already marked as
                                    // borrowed, or when statusBook is greater than 1.
                                    if (userActionType.equalsIgnoreCase("borrow"))
                                    {
                                        // check availability
                                        if (book.containsKey("isBorrowed") && book.getBoolean("isBorrowed"))
                                        {
                                            new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                    .setTitleText(getString(R.string.oops))
                                                    .setContentText(getString(R.string.err_already_borrowed))
                                                    .show();
                                        }
                                        //  State of book
                                        else if (book.containsKey("statusBook") && book.getInt("statusBook") > 1)
                                        {
                                            // A missing statusBook, or a value of 1 or less, lets
                                            // the borrow go ahead.
                                            new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                    .setTitleText(getString(R.string.oops))
                                                    .setContentText(getString(R.string.err_book_not_borrowable))
                                                    .show();
                                        }
                                        else {
                                            // point for user
                                            transactionA.put("points", Constants.pointsBookBorrow);
                                            // point for opponent
                                            transactionB.put("points", Constants.pointsBookLend);
                                            //add all records to a list
                                            ArrayList<ParseObject> trans = new ArrayList<ParseObject>();
                                            trans.add(transactionA);
                                            trans.add(transactionB);
                                            // save records
                                            transactionA.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException eA) {
                                                    // B is saved only after A succeeds, so the two
                                                    // records are written one after the other; if B then
                                                    // fails, A stays saved and the error dialog is
                                                    // shown.
                                                    if (eA == null) {
                                                        transactionB.saveInBackground(new SaveCallback() {
                                                            @Override
                                                            public void done(ParseException saveErr) {
                                                                if (saveErr == null) {
                                                                    Toast.makeText(getActivity(), getResources().getString(R.string.remember_return_book),
                                                                            Toast.LENGTH_LONG).show();
                                                                    // A reload after both saves updates the counters and
                                                                    // the cached point balance.
                                                                    refreshStats();
                                                                }
                                                                else
                                                                {
                                                                    Log.i("error1", "error1: " + saveErr.getLocalizedMessage());
                                                                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                                            .setTitleText(getString(R.string.oops))
                                                                            .setContentText(getString(R.string.err_scan_qrcode))
                                                                            .show();
                                                                }
                                                            }
                                                        });
                                                    }
                                                    else
                                                    {
                                                        MyUtility.showError(getContext(), getString(R.string.oops), getString(R.string.err_scan_qrcode));
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    else if (userActionType.equalsIgnoreCase("receive"))
                                    {
                                        // check status of book
                                        if (book.containsKey("statusBook") && book.getInt("statusBook") != 1)
                                        {
                                            // A receive needs statusBook to equal exactly 1 when
                                            // the field is present; a missing statusBook is
                                            // allowed.
                                            new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                    .setTitleText(getString(R.string.oops))
                                                    .setContentText(getString(R.string.err_book_not_givable))
                                                    .show();
                                        }
                                        else {

                                            // point for user
                                            transactionA.put("points", Constants.pointsBookReceive);
                                            // point for opponent
                                            transactionB.put("points", Constants.pointsBookGive);
                                            //add all records to a list
                                            ArrayList<ParseObject> trans = new ArrayList<ParseObject>();
                                            trans.add(transactionA);
                                            trans.add(transactionB);
                                            // save records
                                            transactionA.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException eA) {
                                                    if (eA == null) {
                                                        transactionB.saveInBackground(new SaveCallback() {
                                                            @Override
                                                            public void done(ParseException saveErr) {
                                                                if (saveErr == null) {
                                                                    Toast.makeText(getActivity(), getResources().getString(R.string.remember_show_appreciation),
                                                                            Toast.LENGTH_LONG).show();
                                                                    // The same sequential save is used for receive,
                                                                    // ending with a thank-you toast and a counter
                                                                    // refresh.
                                                                    refreshStats();
                                                                }
                                                                else
                                                                {
                                                                    Log.i("error2", "error2: " + saveErr.getLocalizedMessage());
                                                                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                                            .setTitleText(getString(R.string.oops))
                                                                            .setContentText(getString(R.string.err_scan_qrcode))
                                                                            .show();
                                                                }
                                                            }
                                                        });
                                                    }
                                                    else
                                                    {
                                                        MyUtility.showError(getContext(), getString(R.string.oops), getString(R.string.err_scan_qrcode));
                                                    }
                                                }
                                            });
                                        }

                                    }
                                    else
                                    {
                                        Log.i("error3", "error3");
                                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                .setTitleText(getString(R.string.oops))
                                                .setContentText(getString(R.string.err_scan_qrcode))
                                                .show();
                                    }
                                }
                            }
                        });
                    }
                    else {
                        // A decrypted message with no "&", for example "b1", gives a single token
                        // and leads to the scan error dialog.
                        Log.i("error4", " received less than 2 tokens");
                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.oops))
                                .setContentText(getString(R.string.err_scan_qrcode))
                                .show();
                    }
                }

            }
            else {
                // Results that are not from a scan reach this branch, and only codes 19, 1357 and
                // 40 trigger any work.
                if (requestCode == 19) // edit profile
                {
                    refreshPersonProfileData();
                }
                else if (requestCode == 1357) { // settings activity: update friend quota
                    // Returning from settings recounts the friend quota, because settings can
                    // change the records it depends on.
                    refreshCurrentUserFriendStats();
                    super.onActivityResult(requestCode, resultCode, data);
                }
                else if (requestCode == 40) // goodies shop:  update friend quota
                {
                    // Returning from the goodies shop also recounts the friend quota.
                    refreshCurrentUserFriendStats();
                }
            }
        }
    }
}
