/*
 * Collects filter criteria for the current user's own non-deleted books (class auction), checks on
 * the server that they match at least one book, and returns the criteria to the calling activity.
 * The text fields add case-insensitive literal matches on title and notePrivate, and each
 * segmented group adds a condition only when a choice other than its first is checked. With no
 * criterion set, the screen closes without a result; with no match or a query error, it stays open
 * and shows a toast. A progress HUD covers the query, and the keyboard hides on any touch.
 */
package zone.lofo.bookloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.List;
import java.util.regex.Pattern;

public class FilterMyBooksActivity extends AppCompatActivity {

    @BindView(R.id.notePrivate) EditText notePrivate;
    @BindView(R.id.bookTitle) EditText bookTitle;
    @BindView(R.id.segmentedStatus) SegmentedGroup segmentedStatus;
    @BindView(R.id.segmentedReading) SegmentedGroup segmentedReading;
    @BindView(R.id.segmentedLentOut) SegmentedGroup segmentedLentOut;

    /**
     * Created once in onCreate, then shown and dismissed around the background query.
     */
    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_my_books);

        ButterKnife.bind(this);
        hud = KProgressHUD.create(FilterMyBooksActivity.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
    }

    @OnClick(R.id.buttonApply)
    public void onViewClicked() {

        dismissKeyboard();

        // The base query covers the user's own books not flagged deleted; the filters below narrow
        // it.
        ParseQuery<ParseObject> itemQuery = new ParseQuery<>("auction");
        itemQuery.whereNotEqualTo("deleted", true);
        itemQuery.whereEqualTo("manager", ParseUser.getCurrentUser());

        boolean filterInputed = false;

        // Trimmed text is written back into the fields so the values returned in the result match
        // the ones that were queried.
        bookTitle.setText(bookTitle.getText().toString().trim());
        notePrivate.setText(notePrivate.getText().toString().trim());

        if (!bookTitle.getText().toString().isEmpty()) {
            // Pattern.quote makes the typed text match literally, so characters such as . or * do
            // not act as regex operators; the "i" flag ignores case.
            itemQuery.whereMatches("title", Pattern.quote(bookTitle.getText().toString()), "i");
            filterInputed = true;
        }

        if (!notePrivate.getText().toString().isEmpty()) {
            itemQuery.whereMatches("notePrivate", Pattern.quote(notePrivate.getText().toString()), "i");
            filterInputed = true;
        }

        // The first button (index 0) means no filter, and index n stores value n-1; for example,
        // the third button (index 2) filters on statusBook == 1.
        if (segmentedStatus.indexOfChild(segmentedStatus.findViewById(segmentedStatus.getCheckedRadioButtonId())) > 0) {
            itemQuery.whereEqualTo("statusBook", segmentedStatus.indexOfChild(segmentedStatus.findViewById(segmentedStatus.getCheckedRadioButtonId()))-1);
            filterInputed = true;
        }

        if (segmentedReading.indexOfChild(segmentedReading.findViewById(segmentedReading.getCheckedRadioButtonId())) > 0) {
            itemQuery.whereEqualTo("statusReading", segmentedReading.indexOfChild(segmentedReading.findViewById(segmentedReading.getCheckedRadioButtonId()))-1);
            filterInputed = true;
        }

        // Any choice past the first limits the results to lent-out books: those flagged borrowed
        // and with a borrower set.
        if (segmentedLentOut.indexOfChild(segmentedLentOut.findViewById(segmentedLentOut.getCheckedRadioButtonId())) > 0) {
            itemQuery.whereEqualTo("isBorrowed", true);
            itemQuery.whereExists("borrower");
            filterInputed = true;
        }

        // With nothing chosen, the screen closes without calling setResult, so the caller gets the
        // default cancelled result.
        if (!filterInputed) {
            finish();
            return;
        }

        hud.show();
        itemQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> books, ParseException e) {
                // Dismissed first so the HUD disappears on every outcome.
                hud.dismiss();

                // The query serves only to check that some book matches; the books themselves are
                // not passed back.
                if (e == null && (books != null && books.size() != 0)) {
                    boolean gotAtLeastOneResult = true;

                    if (gotAtLeastOneResult) {
                        Intent intent = new Intent();
                        intent.putExtra("bookTitle", bookTitle.getText().toString());
                        intent.putExtra("notePrivate", notePrivate.getText().toString());

                        // Uses the same index-minus-one mapping as the query, so a first-button
                        // choice is returned as -1.
                        intent.putExtra("statusBook", segmentedStatus.indexOfChild(segmentedStatus.findViewById(segmentedStatus.getCheckedRadioButtonId())) - 1);
                        intent.putExtra("statusReading", segmentedReading.indexOfChild(segmentedReading.findViewById(segmentedReading.getCheckedRadioButtonId())) - 1);

                        // Sent as a boolean rather than an index: true for any choice past the
                        // first.
                        intent.putExtra("isLentOut",
                                (segmentedLentOut.indexOfChild(segmentedLentOut.findViewById(segmentedLentOut.getCheckedRadioButtonId())) > 0));

                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(FilterMyBooksActivity.this, R.string.err_no_match, Toast.LENGTH_LONG).show();
                    }
                } else {

                    Toast.makeText(FilterMyBooksActivity.this, R.string.err_no_match, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // dismiss keyboard on any touch
        dismissKeyboard();
        // The event still goes to super, so hiding the keyboard does not consume the touch.
        return super.dispatchTouchEvent(ev);
    }


    private void dismissKeyboard() {
        // Guarded because without a focused view there is no window token to hide the keyboard
        // from.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}
