/*
 * Lists the current user's "bookTransaction" records, filtered by a "type" string passed in the
 * launching intent. onCreate reads that type, sets the screen title from it, and attaches an
 * adapter over the shared transactionRecords list before running a single background query. When
 * the query returns, its callback appends one row per usable result and tells the adapter to
 * redraw. Each row also receives the type string.
 */
package zone.lofo.bookloud.gift;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import zone.lofo.bookloud.Adapter.TransactionViewAdapter;
import zone.lofo.bookloud.Adapter.TransactionViewData;
import zone.lofo.bookloud.R;

public class TransactionActivity extends AppCompatActivity {
    @BindView(R.id.tableTransaction)
    RecyclerView tableTransaction;

    private KProgressHUD hud;
    private TransactionViewAdapter transactionViewAdapter;
    /**
     * This is the same list the adapter displays, so rows only need to be appended here and the
     * adapter notified. Nothing in this class clears the list.
     */
    private ArrayList<TransactionViewData> transactionRecords = new ArrayList<>();
    /**
     * Stays "" when the intent has no "type" extra. With an empty type the title is blank and the
     * query results add no rows.
     */
    private String type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);
        ButterKnife.bind(this);

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        if(getIntent().getStringExtra("type")!=null) {
            type = getIntent().getStringExtra("type");
        }
        tableTransaction.setLayoutManager(new LinearLayoutManager(this));
        transactionViewAdapter = new TransactionViewAdapter(this, transactionRecords);
        tableTransaction.setAdapter(transactionViewAdapter);

        // Any type not listed here, including "", gives a blank title.
        switch (type){
            case "points":
                setTitle(getResources().getString(R.string.title_bookpoints));
                break;
            case "books":
                setTitle(getResources().getString(R.string.title_mybooks));
                break;
            case "lend":
                setTitle(getResources().getString(R.string.title_bookslend));
                break;
            case "give":
                setTitle(getResources().getString(R.string.title_booksgive));
                break;
            case "borrow":
                setTitle(getResources().getString(R.string.title_booksborrow));
                break;
            case "receive":
                setTitle(getResources().getString(R.string.title_booksreceive));
                break;
            default:
                setTitle("");
                break;
        }
        refreshTransactions();
    }

    private void refreshTransactions() {
        hud.show();

        ParseQuery<ParseObject> transactionQ = new ParseQuery<ParseObject>("bookTransaction");
        transactionQ.whereEqualTo("user", ParseUser.getCurrentUser());

        // "points" adds no type filter, so it returns all of the user's transactions. "books" maps
        // to the stored type "list", and the four book actions use their own name. Any other value
        // adds no filter.
        switch (type){
            case "points":
                break;
            case "books":
                transactionQ.whereEqualTo("type", "list");
                break;
            case "lend":
            case "give":
            case "borrow":
            case "receive":
                transactionQ.whereEqualTo("type", type);
                break;
        }

        // These includes fetch the book, its manager and its main image in the same response, so
        // the adapter can read them without making extra requests.
        transactionQ.include("book");
        transactionQ.include("book.manager");
        transactionQ.include("book.mainImageFile");

        // Drops transactions whose book is among the "auction" objects marked deleted.
        if(type.equalsIgnoreCase("books")){
            ParseQuery<ParseObject> deletedBookQuery = new ParseQuery<>("auction");
            deletedBookQuery.whereEqualTo("deleted", true);
            transactionQ.whereDoesNotMatchQuery("book", deletedBookQuery);
        }
        // Only transactions that have a book pointer are returned.
        transactionQ.whereExists("book");

        transactionQ.include("opponent");
        transactionQ.orderByDescending("createdAt");
        transactionQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objs, ParseException err) {
                // The progress indicator is dismissed on both success and error.
                hud.dismiss();
                // On error the list stays as it was and the error message is shown to the user.
                if(err==null){
                    for(ParseObject obj: objs) {
                        // Results without a book object are skipped, and with an empty type no
                        // rows are added at all.
                        if(obj.getParseObject("book")!=null) {
                            if (!type.isEmpty()) {
                                transactionRecords.add(new TransactionViewData(obj, type, getApplicationContext()));
                            }
                        }
                    }
                    transactionViewAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(TransactionActivity.this, err.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
