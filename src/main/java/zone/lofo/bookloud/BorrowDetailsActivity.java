/*
 * Shows one borrowed book with its title, the borrower's name and picture, and when it was lent.
 * It lets the user contact the other party or, as the lender, mark the book returned. onCreate
 * runs a chain of background calls: the auction query by id, then a fetch of its borrower, then a
 * lookup of the matching lend transaction for the date, each filling its views as its callback
 * returns. The loaded auction is kept in auctionObject, which the profile click listener and both
 * buttons read, so they act only after the first query has returned.
 */
package zone.lofo.bookloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

import zone.lofo.bookloud.Fragments.MePublicProfile;
import zone.lofo.bookloud.myutils.Constants;
import zone.lofo.bookloud.myutils.FontManager;

public class BorrowDetailsActivity extends AppCompatActivity {
    @BindView(R.id.scrollView)
    ScrollView scrollView;
    @BindView(R.id.labelBook)
    TextView labelBook;
    @BindView(R.id.labelDateBorrowed)
    TextView labelDateBorrowed;
    @BindView(R.id.apManager)
    TextView apManager;
    @BindView(R.id.apManagerImage)
    CircleImageView apManagerImage;
    @BindView(R.id.rowMarkAsReturned)
    LinearLayout rowMarkAsReturned;

    /**
     * Id of the auction to show; an empty id skips all loading and leaves the views as laid out.
     */
    private String auctionObjectId = "";
    /**
     * Null until the first query succeeds, then the fetched auction with its borrower included.
     */
    private ParseObject auctionObject;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrow_details);
        ButterKnife.bind(this);

        context = getApplicationContext();
        // managerOnClick is a field initialiser, so it is already set when onCreate runs even
        // though it is declared further down.
        apManager.setOnClickListener(managerOnClick);
        apManagerImage.setOnClickListener(managerOnClick);

        // Expects the intent to carry an 'auctionObjectId' string extra.
        auctionObjectId = getIntent().getExtras().getString("auctionObjectId");

        if (!auctionObjectId.isEmpty()) {
            Typeface iconFont = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
            FontManager.markAsIconContainer(scrollView, iconFont);

            // Queries by objectId rather than fetching a pointer, so that include can bring the
            // borrower user back in the same response.
            ParseQuery<ParseObject> q = ParseQuery.getQuery("auction");
            q.whereEqualTo("objectId", auctionObjectId);
            q.include("borrower");
            q.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(final ParseObject book, ParseException e) {
                    if (e == null) {
                        if (book != null) {
                            auctionObject = book;
                            if (book.containsKey("title")) {
                                String titleText = book.getString("title");
                                // A deleted book keeps its title, gets the localized deleted
                                // suffix in brackets and is struck through; with no title key the
                                // label keeps its layout text.
                                if (book.containsKey("deleted") && book.getBoolean("deleted")) {
                                    titleText += " ( " + getString(R.string.deleted) + " )";
                                    labelBook.setPaintFlags(labelBook.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                }
                                labelBook.setText(titleText);
                            }

                            // Only the lender, the user stored as manager, sees the
                            // mark-as-returned row, and ids are compared ignoring case. With no
                            // manager, lenderId stays empty, so a user with a non-empty id never
                            // matches.
                            String currentUserId = ParseUser.getCurrentUser().getObjectId();
                            String lenderId = "";
                            if (book.containsKey("manager") && book.getParseUser("manager") != null) {
                                lenderId = book.getParseUser("manager").getObjectId();
                            }
                            if (currentUserId.equalsIgnoreCase(lenderId)) {
                                rowMarkAsReturned.setVisibility(View.VISIBLE);
                            } else {
                                rowMarkAsReturned.setVisibility(View.GONE);
                            }

                            // A book with no borrower stops here and leaves the borrower fields
                            // empty.
                            ParseUser brw = book.getParseUser("borrower");
                            if (brw == null) {
                                return;
                            }
                            // Borrower data may already be present from include; fetchIfNeeded
                            // goes to the server only when it is not, and the callback runs in
                            // both cases.
                            brw.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(final ParseObject borrower, ParseException personErr) {
                                    if (personErr == null) {
                                        if (borrower != null) {
                                            // The borrowed date comes from a separate
                                            // bookTransaction row of type lend, with the manager
                                            // as user and this borrower as opponent.
                                            if (auctionObject.containsKey("manager")) {
                                                ParseQuery<ParseObject> tQuery = ParseQuery.getQuery("bookTransaction");
                                                tQuery.whereEqualTo("user", auctionObject.getParseUser("manager"));
                                                tQuery.whereEqualTo("opponent", borrower);
                                                tQuery.whereEqualTo("type", "lend");
                                                // No ordering is set, so if several lend rows match,
                                                // which one supplies the date is not fixed here; an
                                                // error leaves the date label unchanged.
                                                tQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                                                    @Override
                                                    public void done(ParseObject transaction, ParseException transactionErr) {
                                                        if (transactionErr == null) {
                                                            if (transaction != null) {
                                                                if (transaction.getCreatedAt() != null) {
                                                                    Date date = transaction.getCreatedAt();
                                                                    // Formats as year/month/day hour:minute in 24-hour
                                                                    // time in the device's default time zone; a row
                                                                    // without createdAt shows the localized unknown text
                                                                    // instead.
                                                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                                                                    labelDateBorrowed.setText(sdf.format(date));
                                                                } else {
                                                                    labelDateBorrowed.setText(getResources().getString(R.string.unknown));
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                            if (borrower.containsKey("displayName")) {
                                                apManager.setText(borrower.getString("displayName"));
                                            }

                                            // Picture fallback is thumbnail first, then imageFile,
                                            // else the grey placeholder; a file with an empty url
                                            // leaves the image as laid out.
                                            if (borrower.containsKey("thumbnail") && borrower.getParseFile("thumbnail") != null) {
                                                ParseFile imageFile = borrower.getParseFile("thumbnail");
                                                if (!imageFile.getUrl().isEmpty()) {
                                                    ImageLoader.getInstance().displayImage(imageFile.getUrl(), apManagerImage, Constants.imageLoaderOptionsUser);
                                                }
                                            } else if (borrower.containsKey("imageFile") && borrower.getParseFile("imageFile") != null) {
                                                ParseFile imageFile = borrower.getParseFile("imageFile");
                                                if (!imageFile.getUrl().isEmpty()) {
                                                    ImageLoader.getInstance().displayImage(imageFile.getUrl(), apManagerImage, Constants.imageLoaderOptionsUser);
                                                }
                                            } else {
                                                apManagerImage.setImageResource(R.drawable.grey_user);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        // Only the main query's error reaches the user; failures of the borrower
                        // fetch and the transaction lookup are silently ignored.
                        new SweetAlertDialog(BorrowDetailsActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.oops))
                                .setContentText(e.getLocalizedMessage())
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Both the borrower name and the picture open the borrower's public profile. The store screen
     * opens when userType is 'store' in any case, and the personal screen opens otherwise,
     * including when userType is absent. Either way the id goes in the 'managerObjectId' extra.
     */
    private View.OnClickListener managerOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap before the query returns finds auctionObject still null and does nothing.
            if (auctionObject == null) {
                return;
            }
            // Nothing happens when the loaded auction has no borrower.
            if (auctionObject.getParseUser("borrower") != null) {
                ParseUser user = auctionObject.getParseUser("borrower");
                if (user.containsKey("userType") && user.getString("userType").equalsIgnoreCase("store")) {
                    Intent i = new Intent(getApplicationContext(), StorePublicProfileActivity.class);
                    i.putExtra("managerObjectId", user.getObjectId());
                    startActivity(i);
                } else {
                    Intent i = new Intent(getApplicationContext(), MePublicProfile.class);
                    i.putExtra("managerObjectId", user.getObjectId());
                    startActivity(i);
                }
            }
        }
    };

    @OnClick({R.id.buttonMarkReturned, R.id.buttonContact})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.buttonMarkReturned:
                // Asks for confirmation first, and only the confirm button clears the borrow
                // state; this button's row is visible only to the lender.
                new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getResources().getString(R.string.are_you_sure))
                        .setContentText(getResources().getString(R.string.book_return_sure))
                        .setCancelText(getString(R.string.MSG_CANCEL_PLZ))
                        .setConfirmText(getString(R.string.MSG_IM_SURE))
                        .showCancelButton(true)
                        .setCancelClickListener(null)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();

                                // Removing both keys and saving marks the book as no longer
                                // borrowed. On success RESULT_OK is returned and the screen
                                // closes; on failure it stays open with an error dialog.
                                auctionObject.remove("isBorrowed");
                                auctionObject.remove("borrower");
                                auctionObject.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            setResult(RESULT_OK);
                                            finish();
                                        } else {
                                            new SweetAlertDialog(BorrowDetailsActivity.this, SweetAlertDialog.ERROR_TYPE)
                                                    .setTitleText(getString(R.string.oops))
                                                    .setContentText(getString(R.string.err_save_book))
                                                    .show();
                                        }
                                    }
                                });
                            }
                        })
                        .show();
                break;

            case R.id.buttonContact:
                // A chat opens only when the book has loaded and both manager and borrower ids are
                // present and non-empty.
                if (auctionObject != null && auctionObject.containsKey("manager") && !auctionObject.getParseUser("manager").getObjectId().isEmpty()
                        && auctionObject.containsKey("borrower") && !auctionObject.getParseUser("borrower").getObjectId().isEmpty()) {
                    Intent c = new Intent(getApplicationContext(), Chat.class);
                    c.putExtra("auctionObjectId", auctionObjectId);
                    String currentUserId = ParseUser.getCurrentUser().getObjectId();
                    String lenderId = auctionObject.getParseUser("manager").getObjectId();
                    String objectId = auctionObject.getParseUser("borrower").getObjectId();
                    c.putExtra("senderObjectId", currentUserId);
                    // The receiver is the other party: when the current user's id equals the
                    // manager's id, ignoring case, the borrower's id is sent as receiverObjectId;
                    // otherwise the lender's id is sent.
                    c.putExtra("receiverObjectId", currentUserId.equalsIgnoreCase(lenderId) ? objectId : lenderId);
                    startActivity(c);
                }
                break;
        }
    }
}
