/*
 * Loads one bookloudMsg record by the id passed in the intent and shows its title, description and
 * image. A pointer is built from the id and fetched in the background, and the callback fills the
 * views, so nothing is shown until it returns. Fetch errors are only logged and leave the layout
 * as it is.
 */
package zone.lofo.bookloud;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import zone.lofo.bookloud.myutils.Constants;

public class BookloudMessageActivity extends AppCompatActivity {
    @BindView(R.id.msgImage)
    ImageView msgImage;
    @BindView(R.id.msgTitle)
    TextView msgTitle;
    @BindView(R.id.msgDescription)
    TextView msgDescription;

    /**
     * Expects the intent to carry a 'bookloudMsgId' string extra; an empty id skips the fetch and
     * leaves the screen as laid out.
     */
    private String bookloudMsgId = "";
    private ParseObject bookloudMsg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookloud_message);
        ButterKnife.bind(this);

        bookloudMsgId = getIntent().getExtras().getString("bookloudMsgId");
        if (!bookloudMsgId.isEmpty()) {
            bookloudMsg = ParseObject.createWithoutData("bookloudMsg", bookloudMsgId);
            bookloudMsg.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject msg, ParseException e) {
                    if (e != null) {
                        Log.i("cococo", "BookloudMessageActivity error: " + e.getLocalizedMessage());
                    } else {
                        if (msg != null) {
                            bookloudMsg = msg;
                            // Title and description are set only when present and non-empty, so a
                            // blank field keeps the layout's own text.
                            if (bookloudMsg.containsKey("title") && !bookloudMsg.getString("title").isEmpty()) {
                                msgTitle.setText(bookloudMsg.getString("title"));
                            }
                            if (bookloudMsg.containsKey("description") && !bookloudMsg.getString("description").isEmpty()) {
                                msgDescription.setText(bookloudMsg.getString("description"));
                            }

                            // The default image goes in first, so it stays when the record has no
                            // image file or the file's url is empty; otherwise ImageLoader
                            // replaces it once the download finishes.
                            msgImage.setImageDrawable(getResources().getDrawable(R.drawable.default_group));
                            if (bookloudMsg.containsKey("imageFile") && bookloudMsg.getParseFile("imageFile") != null && !bookloudMsg.getParseFile("imageFile").getUrl().isEmpty()) {
                                String url =  bookloudMsg.getParseFile("imageFile").getUrl();
                                ImageLoader.getInstance().displayImage(url, msgImage, Constants.imageLoaderOptions);
                            }
                        }
                    }
                }
            });
        }
    }
}
