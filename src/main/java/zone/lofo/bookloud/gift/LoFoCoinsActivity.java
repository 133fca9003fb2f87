/*
 * Shows the signed-in user's LoFo coin history and balance. onCreate starts two background loads
 * that share one HUD: refreshGifts fetches the user's lofoCoins rows newest first and replaces the
 * adapter's list, and refreshCurrentUserLofoCoins asks the currentUserLofoCoins cloud function for
 * the balance and writes it into the label.
 */
package zone.lofo.bookloud.gift;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zone.lofo.bookloud.Adapter.LoFoCoinsViewAdapter;
import zone.lofo.bookloud.Adapter.LoFoCoinsViewData;
import zone.lofo.bookloud.R;

public class LoFoCoinsActivity extends AppCompatActivity {
    @BindView(R.id.tableLofoCoins) RecyclerView tableLofoCoins;
    @BindView(R.id.labelLofoCoinsBalance) TextView labelLofoCoinsBalance;

    /**
     * Rows handed to the adapter; refreshGifts clears and refills this same list before notifying
     * it.
     */
    private ArrayList<LoFoCoinsViewData> lofoCoinRecords = new ArrayList<>();
    private LoFoCoinsViewAdapter lofoCoinsViewAdapter;
    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lofo_coins);
        ButterKnife.bind(this);

        // One HUD serves both loads started in onCreate, and each callback dismisses it, so it
        // hides when the first one returns.
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        tableLofoCoins.setLayoutManager(new LinearLayoutManager(this));
        lofoCoinsViewAdapter = new LoFoCoinsViewAdapter(LoFoCoinsActivity.this, lofoCoinRecords);
        tableLofoCoins.setAdapter(lofoCoinsViewAdapter);

        refreshCurrentUserLofoCoins();
        refreshGifts();
    }

    private void refreshGifts(){
        ParseQuery<ParseObject> lofoCoinsQ = new ParseQuery<ParseObject>("lofoCoins");
        // include fetches each row's paymentAuction object along with it.
        lofoCoinsQ.include("paymentAuction");
        // Matches on the user pointer itself, not on an objectId string.
        lofoCoinsQ.whereEqualTo("user", ParseUser.getCurrentUser());
        lofoCoinsQ.orderByDescending("createdAt");

        hud.show();
        lofoCoinsQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> records, ParseException e) {
                hud.dismiss();

                // On failure the existing rows are kept and the error is toasted.
                if(e == null){
                    lofoCoinRecords.clear();
                    for(ParseObject record : records){
                        lofoCoinRecords.add(new LoFoCoinsViewData(record));
                    }
                    lofoCoinsViewAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(LoFoCoinsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void refreshCurrentUserLofoCoins(){
        // The label starts at 0 while the call runs; a null result with no error leaves it there,
        // while an error shows a dash and a toast.
        labelLofoCoinsBalance.setText(getString(R.string.lofo_balance) + " = 0");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userID", ParseUser.getCurrentUser().getObjectId());

        hud.show();
        ParseCloud.callFunctionInBackground("currentUserLofoCoins", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                hud.dismiss();
                if(e == null && object != null) {
                    labelLofoCoinsBalance.setText(getString(R.string.lofo_balance) + " = " + object.toString());
                } else if (e != null) {
                    labelLofoCoinsBalance.setText(getString(R.string.lofo_balance) + " = -");
                    Toast.makeText(LoFoCoinsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

}
