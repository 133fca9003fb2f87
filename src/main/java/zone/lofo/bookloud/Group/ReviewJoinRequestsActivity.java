/*
 * Lists the pending join requests for one group, named by the groupId extra, and tells the caller
 * on back whether any request was acted on. refreshRequests does the loading, on start and on each
 * swipe. The adapter gets this activity as its OnMemberRequestClick listener, and each call sets a
 * flag that onBackPressed turns into an OK result carrying memberApproved.
 */
package zone.lofo.bookloud.Group;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import zone.lofo.bookloud.Interfaces.OnMemberRequestClick;
import zone.lofo.bookloud.MyRefreshLayout;
import zone.lofo.bookloud.R;

public class ReviewJoinRequestsActivity extends AppCompatActivity implements OnMemberRequestClick {

    // views
    @BindView(R.id.swipe_containerJoinRequests)
    MyRefreshLayout swipeContainerJoinRequests;
    @BindView(R.id.recylerJoinRequests)
    RecyclerView recylerJoinRequests;

    private ReviewJoinRequestsViewAdapter requestsViewAdapter;
    private ArrayList<ParseObject> requests = new ArrayList<>();
    private String groupId = "";
    private boolean memberApproved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_join_requests);

        // bind views
        ButterKnife.bind(this);


        groupId = getIntent().getExtras().getString("groupId");
        // With an empty id nothing is set up, so the adapter stays null and refreshRequests
        // returns at its own check.
        if (!groupId.isEmpty()) {

            // setup RecyclerView/swipeContainerJoinRequests

            // refresh
            swipeContainerJoinRequests.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshRequests();
                }
            });

            // layout manager
            recylerJoinRequests.setLayoutManager(new LinearLayoutManager(this));

            // view Adapter
            requestsViewAdapter = new ReviewJoinRequestsViewAdapter(this, requests, this);
            recylerJoinRequests.setAdapter(requestsViewAdapter);

            refreshRequests();
        }
    }

    private void refreshRequests() {
        if (!groupId.isEmpty()) {

            if (!swipeContainerJoinRequests.isRefreshing()) {
                swipeContainerJoinRequests.setRefreshing(true);
            }

            ParseQuery<ParseObject> requestQ = new ParseQuery<ParseObject>("bookGroupUser");
            // createWithoutData builds a pointer from the id alone, which is enough to match
            // memberships without fetching the group.
            requestQ.whereEqualTo("bookGroup",  ParseObject.createWithoutData( "bookGroup", groupId ));
            requestQ.whereEqualTo("status", "pending");
            requestQ.include("user");
            requestQ.orderByAscending("createdAt");
            // Only the first 500 pending requests by creation time are loaded; later ones are not
            // shown.
            requestQ.setLimit(500);
            requestQ.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {

                    // The spinner stops on every answer, but the list is replaced only on success,
                    // so a failed load keeps the previous requests on screen.
                    swipeContainerJoinRequests.setRefreshing(false);
                    if (e == null && objects != null) {
                        requests.clear();
                        requests.addAll(objects);
                        requestsViewAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onRequestClick() {
        // delegate

        memberApproved = true;
        Log.i("cococo", "delegate called - onRequestClick() ");
    }

    @Override
    public void onBackPressed() {

        // With no approval no result is set, so the caller receives the default canceled result.
        if (memberApproved) {
            Log.i("cococo", "setting memberApproved to true in ReviewJoinRequestsActivity");
            Intent mIntent = new Intent();
            mIntent.putExtra("memberApproved", true);
            setResult(RESULT_OK, mIntent);
        }

        super.onBackPressed();
    }
}
