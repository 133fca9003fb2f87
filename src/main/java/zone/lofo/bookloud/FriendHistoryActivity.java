/*
 * Shows the current user's friendQuota history in a list that opens with a fixed base entry. The
 * query takes records where the user either entered a code or owns it, keeps referral and
 * subscription types that are not expired, includes both linked users and sorts oldest first.
 * Results replace the contents of the transactions list the adapter was built on, and the adapter
 * is then notified. Tapping the treasure image or its label opens the virtual shop.
 */
package zone.lofo.bookloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zone.lofo.bookloud.Adapter.FriendHistoryViewAdapter;
import zone.lofo.bookloud.Adapter.FriendHistoryViewData;

public class FriendHistoryActivity extends AppCompatActivity {
    @BindView(R.id.tableFriendHistory)
    RecyclerView tableFriendHistory;

    private FriendHistoryViewAdapter friendHistoryViewAdapter;
    /**
     * This list instance is given to the adapter, so it must be cleared and refilled in place
     * rather than replaced.
     */
    private ArrayList<FriendHistoryViewData> transactions = new ArrayList<>();

    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_history);
        ButterKnife.bind(this);

        hud = KProgressHUD.create(FriendHistoryActivity.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        tableFriendHistory.setLayoutManager(new LinearLayoutManager(this));

        friendHistoryViewAdapter = new FriendHistoryViewAdapter(this, transactions);
        tableFriendHistory.setAdapter(friendHistoryViewAdapter);

        // Runs once per creation; nothing here reloads the list afterwards.
        refreshFriendHistory();
    }

    private void refreshFriendHistory() {

        hud.show();

        ParseQuery<ParseObject> tranQ1 = ParseQuery.getQuery("friendQuota");
        tranQ1.whereEqualTo("codeEntered", ParseUser.getCurrentUser());

        ParseQuery<ParseObject> tranQ2 = ParseQuery.getQuery("friendQuota");
        tranQ2.whereEqualTo("codeOwner", ParseUser.getCurrentUser());

        // ParseQuery.or joins the two user conditions; the type, status, include and order
        // settings below apply to the combined query.
        ParseQuery<ParseObject> transAll = ParseQuery.or(Arrays.asList(tranQ1, tranQ2));
        transAll.whereContainedIn("type", Arrays.asList("referral", "subscription"));
        transAll.whereNotEqualTo("status", "expired");

        // include fetches the linked user objects in the same request, so row data can read them
        // without extra queries.
        transAll.include("codeEntered");
        transAll.include("codeOwner");

        transAll.orderByAscending("createdAt");

        transAll.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objs, ParseException err) {

                hud.dismiss();

                // The list is cleared even on error, and the adapter is notified in both cases.
                transactions.clear();

                if (err == null) {

                    // A running sum that starts at the base entry's 3 and adds the amount of each
                    // listed record; for example, amounts 2 and 5 give 10.
                    int total = 3; // for "base" transaction here as virtual

                    // A local, unsaved record that puts a basic entry of 3 at the top of the list.
                    ParseObject initialTran = new ParseObject("friendQuota");
                    initialTran.put("type", "basic");
                    initialTran.put("amount", 3);

                    transactions.add(new FriendHistoryViewData(initialTran));

                    for (ParseObject obj : objs) {
                        // Records with a zero or negative amount are left out of both the list and
                        // the total.
                        if (obj.getInt("amount") > 0) {

                            total = total + obj.getInt("amount");

                            transactions.add(new FriendHistoryViewData(obj));
                        }
                    }
                    friendHistoryViewAdapter.notifyDataSetChanged();
                } else {
                    friendHistoryViewAdapter.notifyDataSetChanged();
                    // On error only the cleared list is shown, and the server's message appears in
                    // a toast.
                    Toast.makeText(FriendHistoryActivity.this, err.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @OnClick({R.id.imageTreasure, R.id.labelTreasure})
    public void onViewClicked(View view) {
        // Both views do the same thing; the switch only matches their ids.
        switch (view.getId()) {
            case R.id.imageTreasure:
                goToGoodiesShop();
                break;
            case R.id.labelTreasure:
                goToGoodiesShop();
                break;
        }
    }

    private void goToGoodiesShop() {
        Intent vsa = new Intent(getApplicationContext(), VirtualShopActivity2.class);
        startActivity(vsa);
    }
}
