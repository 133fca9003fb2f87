/*
 * Shows the visitors list. onCreate binds a RecyclerView to the list visitors through the adapter
 * and starts refreshVisitors. refreshVisitors queries the "viewing" records in the background and
 * folds them into one row per visitor. It then refills that same list in place and notifies the
 * adapter, so the adapter and the activity always share one list object. A failed query leaves the
 * rows as they were and shows the error in a toast.
 */
package zone.lofo.bookloud;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zone.lofo.bookloud.Adapter.VisitorViewData;
import zone.lofo.bookloud.Adapter.VisitorsViewAdapter;

/**
 * Lists who viewed the current user's profile or listings (the "viewing" records whose "user" is
 * the current user), one row per visitor with the number of visits and the time of the last one,
 * most recent visitor first.
 */
public class VisitorsActivity extends AppCompatActivity {
    RecyclerView tableVisitors;

    private VisitorsViewAdapter visitorsViewAdapter;
    /**
     * The adapter holds this list, so it is cleared and refilled rather than replaced.
     */
    private ArrayList<VisitorViewData> visitors = new ArrayList<>();

    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitors);
        tableVisitors = (RecyclerView) findViewById(R.id.tableVisitors);

        // The spinner is shown for each refresh and hidden when the query answers.
        hud = KProgressHUD.create(VisitorsActivity.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        tableVisitors.setLayoutManager(new LinearLayoutManager(this));

        visitorsViewAdapter = new VisitorsViewAdapter(this, visitors);
        tableVisitors.setAdapter(visitorsViewAdapter);

        refreshVisitors();
    }

    private void refreshVisitors() {

        hud.show();

        ParseQuery<ParseObject> viewQ = ParseQuery.getQuery("viewing");
        viewQ.whereEqualTo("user", ParseUser.getCurrentUser());
        viewQ.include("viewer");
        viewQ.orderByDescending("createdAt");
        // Only the newest 1000 records are read, so the counts and the visitors shown come from
        // those alone.
        viewQ.setLimit(1000);

        viewQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objs, ParseException err) {

                // The spinner is dismissed before branching so that both success and failure hide
                // it.
                hud.dismiss();

                if (err == null) {
                    // newest first, so the first record of each visitor is the last visit
                    Map<String, ParseObject> lastVisits = new LinkedHashMap<>();
                    // LinkedHashMap keeps first-seen order, which is newest-first because of the
                    // query order.
                    Map<String, Integer> numVisits = new LinkedHashMap<>();
                    for (ParseObject obj : objs) {
                        // A record without a viewer is keyed by its own id, so each such record
                        // becomes a separate row with count 1. For example, records A, B, A
                        // (newest first) give rows A with 2 visits and B with 1.
                        String key = obj.getParseUser("viewer") != null ? obj.getParseUser("viewer").getObjectId() : obj.getObjectId();
                        if (lastVisits.containsKey(key)) {
                            numVisits.put(key, numVisits.get(key) + 1);
                        } else {
                            lastVisits.put(key, obj);
                            numVisits.put(key, 1);
                        }
                    }

                    // Cleared only after a successful query, so an error keeps the previous rows.
                    visitors.clear();
                    for (Map.Entry<String, ParseObject> entry : lastVisits.entrySet()) {
                        visitors.add(new VisitorViewData(entry.getValue(), numVisits.get(entry.getKey())));
                    }
                    visitorsViewAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(VisitorsActivity.this, err.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
