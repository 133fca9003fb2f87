/*
 * Shows the signed-in user's numeric account ID and a QR code that ClaimedActivity can scan to
 * name this user as a claimer. The user is fetched in the background if needed, and both views are
 * filled only inside that callback. The QR holds a link whose query carries the user's object id
 * and URL-encoded display name, which ClaimedActivity reads back with Uri query parameters.
 */
package zone.lofo.bookloud;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.glxn.qrgen.android.QRCode;

public class ClaimingActivity extends AppCompatActivity {

    @BindView(R.id.claimingAccountID) TextView claimingAccountID;
    @BindView(R.id.claimingQrCode) ImageView claimingQrCode;
    View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claiming);
        ButterKnife.bind(this);

        // getCurrentUser is dereferenced directly, so this screen expects a signed-in session.
        ParseUser.getCurrentUser().fetchIfNeededInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser user, ParseException e) {
                // On a fetch error, or if no user comes back, both views stay empty and only a log
                // line is written.
                if (e != null || user == null) {
                    Log.e("bookloud", "could not fetch current user", e);
                    return;
                }

                String userID = "";

                // getInt gives 0 when userID is unset, so zero or negative values leave the label
                // blank rather than showing "0".
                if(user.getInt("userID")>0)
                    userID = Integer.toString(user.getInt("userID"));

                String userDisplayName = "";

                if(user.getString("displayName") != null)
                    userDisplayName = user.getString("displayName");

                claimingAccountID.setText(userID);

                String qrcodeMsg;

                try {
                    // Encoding the display name keeps characters such as & or = from splitting the
                    // query on the scanning side. The object id is appended as it is.
                    qrcodeMsg = "http://claims.example/member/scan.php?claimerObjectId="
                            + user.getObjectId()
                            + "&claimerDisplayName="
                            + URLEncoder.encode(userDisplayName, "UTF-8");

                    Log.i("bookloud","encoding QR message here: " + qrcodeMsg);

                    Bitmap myBitmap = QRCode.from(qrcodeMsg).bitmap();

                    claimingQrCode.setImageBitmap(myBitmap);

                } catch (UnsupportedEncodingException e1) {
                    // UTF-8 is a charset every Java platform must support, so this branch is not
                    // reached in practice.
                    e1.printStackTrace();
                }
            }
        });
    }


}
