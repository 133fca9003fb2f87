/*
 * Fetches the user record named by the "userObjectId" extra in the background. It then shows that
 * user's "imageFile" in the bound ImageView through the Universal Image Loader, with the progress
 * HUD shown while the image loads. If the file's URL is empty, the grey placeholder drawable is
 * shown instead. A fetch error, a missing user, or a user without an image file leaves the view
 * unchanged.
 */
package zone.lofo.bookloud;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import zone.lofo.bookloud.myutils.Constants;

public class ProfilePictureActivity extends AppCompatActivity {

    /**
     * Shared with the loading listener, which shows it when the download starts and dismisses it
     * on failure or completion.
     */
    private KProgressHUD hud;

    @BindView(R.id.profilePicture)
    ImageView profilePicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_picture);
        ButterKnife.bind(this);
        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        // An empty id skips the fetch entirely, leaving the layout's default image.
        if (!getIntent().getStringExtra("userObjectId").isEmpty()) {
            // createWithoutData builds a reference holding only the id; fetchIfNeededInBackground
            // loads its fields from the server only if they are not already present.
            ParseObject.createWithoutData("_User", getIntent().getStringExtra("userObjectId"))
                    .fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject user, ParseException e) {
                            // Errors are dropped quietly; no message is shown.
                            if (e != null || user == null) {
                                return;
                            }
                            // Both checks are needed, because the key can be present while holding
                            // no file.
                            if (user.containsKey("imageFile") && user.getParseFile("imageFile") != null) {
                                ParseFile imageFile = user.getParseFile("imageFile");
                                if (!imageFile.getUrl().isEmpty()) {
                                    // Display options come from Constants.imageLoaderOptionsUser;
                                    // the listener only drives the HUD.
                                    ImageLoader.getInstance().displayImage(imageFile.getUrl(), profilePicture, Constants.imageLoaderOptionsUser,
                                            new SimpleImageLoadingListener() {
                                                @Override
                                                public void onLoadingStarted(String imageUri, View view) {
                                                    hud.show();
                                                }

                                                @Override
                                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                                    hud.dismiss();
                                                }

                                                @Override
                                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                    hud.dismiss();
                                                }
                                            });
                                } else {
                                    // Shown when the user has a file entry but its URL is empty.
                                    profilePicture.setImageResource(R.drawable.grey_user);
                                }
                            }
                        }
                    });

        }
    }
}
