/*
 * Shows one auction record, whose object id comes from the launching intent, by filling text views
 * with its book fields, adding like and dislike counts from a review summary found by ISBN, and
 * showing an image pager when the record has any image key. onCreate reads the id and calls
 * populatePageContent, whose background query callback stores the record in auctionObject and then
 * calls populateBookReviews. The share button renders the scroll view's content to a bitmap and
 * opens a Facebook share dialog. onActivityResult forwards results to the callbackManager created
 * for that dialog, and a successful share saves a points transaction that references
 * auctionObject.
 */
package zone.lofo.bookloud.Fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.relex.circleindicator.CircleIndicator;

import zone.lofo.bookloud.Adapter.MyImageViewPagerAdapter;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.myutils.Constants;
import zone.lofo.bookloud.myutils.FontManager;

public class WantedAuctionPageActivity extends AppCompatActivity {

    /**
     * These view fields are assigned by WantedAuctionPageActivity_ViewBinding when
     * ButterKnife.bind runs in onCreate, and set back to null by its unbind.
     */
    @BindView(R.id.apTitle) TextView title;
    @BindView(R.id.scrollView) ScrollView scrollView;
    @BindView(R.id.apDescription) ExpandableTextView description;
    @BindView(R.id.isbn) TextView isbn;
    @BindView(R.id.publisher) TextView publisher;
    @BindView(R.id.author) TextView author;
    @BindView(R.id.publishedDate) TextView publishedDate;
    @BindView(R.id.notePrivate) TextView notePrivate;
    @BindView(R.id.notePrivate_layout) LinearLayout notePrivateLayout;
    @BindView(R.id.imageViewPagerRelativeLayout) RelativeLayout imageViewPagerRelativeLayout;
    @BindView(R.id.numLikes) TextView numLikes;
    @BindView(R.id.numDislikes) TextView numDislikes;


    private Context context;
    /**
     * An empty id means there is nothing to load, and populatePageContent only queries when the id
     * is non-empty.
     */
    private String auctionObjectId = "";
    /**
     * Set only inside the query callback, so it stays null until the record arrives;
     * giveFacebookPoints stores whatever it holds at share time.
     */
    private ParseObject auctionObject;
    /**
     * Created anew on every share click, and onActivityResult depends on a share click having set
     * it first.
     */
    private CallbackManager callbackManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wanted_auction_page);
        // Binding has to follow setContentView so that each annotated field finds its view in the
        // inflated layout.
        ButterKnife.bind(this);

        context = getApplicationContext();

        Bundle extras = getIntent().getExtras();
        auctionObjectId = extras.getString("auctionObjectId");

        populatePageContent();
    }

    private void populatePageContent() {
        if(!auctionObjectId.isEmpty()) {
            Typeface iconFont = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
            FontManager.markAsIconContainer(scrollView, iconFont);

            ParseQuery<ParseObject> q = ParseQuery.getQuery("auction");
            // Filtering on objectId and taking the first match yields at most one record.
            q.whereEqualTo("objectId", auctionObjectId);
            // include makes the query fetch the referenced stockImageFile and manager objects
            // together with the auction record.
            q.include("stockImageFile");
            q.include("manager");
            // The callback runs once the query finishes; on an error or with no match it changes
            // nothing, so the views keep their layout defaults.
            q.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(final ParseObject book, final ParseException e) {
                    if(e == null && book != null) {
                        auctionObject = book;
                        if(book.containsKey("title")) {
                            String titleText = book.getString("title");
                            // A record flagged deleted still shows its title, with a suffix and
                            // strike-through; for example, a title X becomes "X ( " plus the
                            // deleted string plus " )".
                            if(book.containsKey("deleted") && book.getBoolean("deleted")) {
                                titleText += " ( " + getString(R.string.deleted) + " )";
                                title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            }
                            title.setText(titleText);
                        }
                        // Each of these keys, when absent, shows as empty text rather than leaving
                        // the view untouched.
                        description.setText(book.containsKey("description") ? book.getString("description") : "");
                        isbn.setText(book.containsKey("ISBN") ? book.getString("ISBN") : "");
                        publisher.setText(book.containsKey("publisher") ? book.getString("publisher") : "");
                        author.setText(book.containsKey("author") ? book.getString("author") : "");
                        notePrivate.setText(book.containsKey("notePrivate") ? book.getString("notePrivate") : "");

                        // An empty ISBN makes populateBookReviews skip its query, so the counts
                        // keep their defaults.
                        populateBookReviews(book.containsKey("ISBN") ? book.getString("ISBN") : "");

                        if(book.containsKey("publishedDate") && book.getDate("publishedDate") != null) {
                            Date date = book.getDate("publishedDate");
                            // For example, a date of 5 March 2015 is shown as 2015/03/05,
                            // formatted in the device's default time zone.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                            publishedDate.setText(sdf.format(date));
                        }
                        else {
                            publishedDate.setText(getResources().getString(R.string.unknown));
                        }

                        // The pager is shown when at least one of the three image keys exists, and
                        // the adapter receives the whole record to pick its images.
                        if(!auctionObject.containsKey("thumbnailURL") && !auctionObject.containsKey("imageURL") && !auctionObject.containsKey("mainImageFile")) {
                            imageViewPagerRelativeLayout.setVisibility(View.GONE);
                        }
                        else {
                            imageViewPagerRelativeLayout.setVisibility(View.VISIBLE);
                            ViewPager viewPager = (ViewPager) findViewById(R.id.apImageViewPager);
                            PagerAdapter pagerAdapter = new MyImageViewPagerAdapter(getApplicationContext(), auctionObject);
                            viewPager.setAdapter(pagerAdapter);
                            CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
                            indicator.setViewPager(viewPager);
                            // Registering the indicator's observer keeps the dots in step if the
                            // adapter's page count changes later.
                            pagerAdapter.registerDataSetObserver(indicator.getDataSetObserver());
                        }
                    }
                }
            });
        }
    }

    /**
     * Looks up the review summary with exactly this ISBN and writes the like and dislike counts; a
     * missing key, or a count of zero or below, leaves that view's text unchanged.
     */
    private void populateBookReviews(final String isbn) {
        if(!isbn.isEmpty()) {
            ParseQuery<ParseObject> bookReviewQ = new ParseQuery<ParseObject>("bookReviewSummary");
            bookReviewQ.whereEqualTo("ISBN", isbn);
            bookReviewQ.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject bookReview, ParseException brError) {
                    if(brError == null && bookReview !=null ) {
                        if(bookReview.containsKey("numLikes") && bookReview.getInt("numLikes") > 0)
                            numLikes.setText(Integer.toString(bookReview.getInt("numLikes")));
                        if(bookReview.containsKey("numDislikes") && bookReview.getInt("numDislikes") > 0)
                            numDislikes.setText(Integer.toString(bookReview.getInt("numDislikes")));
                    }
                }
            });
        }
    }

    // SHARE BUTTON //
    @OnClick(R.id.facebookshareButton) public void onFacebookShareClicked() {

        // Passing the first child's height and width makes the bitmap cover the whole scrollable
        // content, not only the part visible on screen.
        Bitmap image = getBitmapFromView(scrollView, scrollView.getChildAt(0).getHeight(), scrollView.getChildAt(0).getWidth());

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(image)
                .build();

        ShareContent shareContent = new ShareMediaContent.Builder()
                .addMedium(photo)
                .build();

        com.facebook.share.widget.ShareDialog shareDialog = new ShareDialog(this);
        // Each click replaces the previous manager, so only the latest dialog's callback receives
        // results.
        callbackManager = CallbackManager.Factory.create();
        shareDialog.registerCallback(
                callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        // Only a successful share awards points; a cancel or an error does
                        // nothing.
                        giveFacebookPoints();
                    }
                    @Override
                    public void onCancel() {
                    }
                    @Override
                    public void onError(FacebookException error) {
                    }

                });

        // AUTOMATIC leaves the choice of dialog mode to the Facebook SDK.
        shareDialog.show(shareContent, ShareDialog.Mode.AUTOMATIC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result is what triggers the share callback, which depends on a share
        // click having created callbackManager before this runs.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the share as a bookTransaction with the current user as both user and opponent and
     * saves it in the background; the thank-you dialog is shown right away, without waiting for
     * the save.
     */
    private void giveFacebookPoints() {
        ParseObject transaction = new ParseObject("bookTransaction");
        transaction.put("type", "shareFB");
        transaction.put("user", ParseUser.getCurrentUser());
        transaction.put("opponent", ParseUser.getCurrentUser());
        transaction.put("book", auctionObject);
        // The same constant is used for the stored points and for the amount named in the dialog
        // text.
        transaction.put("points", Constants.pointsShareFB);

        transaction.saveInBackground();

        new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(getString(R.string.thankyou))
                .setContentText(getString(R.string.congrats_earned_share, Constants.pointsShareFB))
                .show();
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of the given size, first painting its background
     * drawable or, when it has none, plain white, so the shared image has no transparent areas.
     */
    private Bitmap getBitmapFromView(View view, int height, int width){
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null) {
            // has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        }
        else {
            // does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        }
        // Drawing the view after the background places its content on top of that fill.
        view.draw(canvas);
        return bitmap;

    }

    // INFO ICON //
    @OnClick(R.id.infoIcon) public void onInfoIconClicked() {
        Toast.makeText(this, getResources().getString(R.string.copyrightText), Toast.LENGTH_LONG).show();
    }

}
