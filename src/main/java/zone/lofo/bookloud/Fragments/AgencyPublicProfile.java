/*
 * Shows the public profile of one agency record. onCreate reads the agency's object id from the
 * launching intent's extras and looks the record up in the background while a spinner overlay is
 * shown. When the record arrives, it fills the region, district and branch text views from the
 * record's three unit names and sets a fixed image. The listings button opens SearchableActivity
 * and passes the same id on to it.
 */
package zone.lofo.bookloud.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import de.hdodenhof.circleimageview.CircleImageView;

import zone.lofo.bookloud.R;
import zone.lofo.bookloud.SearchableActivity;

public class AgencyPublicProfile extends AppCompatActivity {

    @BindView(R.id.agencyImage)
    CircleImageView agencyImage;
    @BindView(R.id.valueRegion)
    TextView valueRegion;
    @BindView(R.id.valueDistrict)
    TextView valueDistrict;
    @BindView(R.id.valueBranch)
    TextView valueBranch;

    private KProgressHUD hud;

    private String thisAgencyObjectId;
    private ParseObject thisAgency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agency_public_profile);

        // Binding has to come after setContentView, because the bound views are looked up in the
        // layout that call inflates.
        ButterKnife.bind(this);

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        // The id is kept in a field so the listings button can pass it on without waiting for the
        // query.
        thisAgencyObjectId = getIntent().getExtras().getString("agencyObjectId");
        ParseQuery<ParseObject> agencyQ = new ParseQuery<ParseObject>("agency");
        agencyQ.whereEqualTo("objectId", thisAgencyObjectId);
        hud.show();
        agencyQ.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject agency, ParseException e) {
                // The overlay is dismissed before the result is checked, so it also closes when
                // the query fails or finds no match.
                hud.dismiss();
                thisAgency = agency;
                if (thisAgency != null && e == null) {
                    // A missing name leaves that view showing whatever text the layout gives it.
                    if (agency.getString("unit1_name") != null) {
                        valueRegion.setText(agency.getString("unit1_name"));
                    }
                    if (agency.getString("unit2_name") != null) {
                        valueDistrict.setText(agency.getString("unit2_name"));
                    }
                    if (agency.getString("unit3_name") != null) {
                        valueBranch.setText(agency.getString("unit3_name"));
                    }
                    agencyImage.setImageResource(R.drawable.cop);
                }
            }
        });
    }

    @OnClick(R.id.buttonAgencyAllListings)
    void buttonAgencyAllListingsClicked() {
        Bundle argument = new Bundle();
        // An empty id leaves the extras bundle empty, so the next screen gets no agency id at all.
        if (!thisAgencyObjectId.isEmpty()) {
            argument.putString("agencyObjectId", thisAgencyObjectId);
        }
        Intent intent = new Intent(AgencyPublicProfile.this, SearchableActivity.class);
        intent.putExtras(argument);
        startActivity(intent);
    }
}
