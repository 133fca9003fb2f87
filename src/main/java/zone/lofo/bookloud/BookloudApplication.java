package zone.lofo.bookloud;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseInstallation;

import zone.lofo.bookloud.myutils.Constants;

/**
 * The app's Application: connects Parse to the server named in res/values, starts the image loader
 * and registers this device's installation for push.
 */
public class BookloudApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(Constants.imageLoaderOptions)
                .build());

        ParseInstallation.getCurrentInstallation().saveInBackground();
    }
}
