/*
 * Holds fixed, app-wide values as static members of a class that cannot be instantiated. These
 * include service URLs, an ad unit id, cipher settings, a timer length, image size and load
 * counts, and a set of image digests. It also defines Universal Image Loader display options for
 * book, user and group images, and the number of points each book action adds or removes.
 */
package zone.lofo.bookloud.myutils;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.HashMap;

import zone.lofo.bookloud.R;

public final class Constants {
    /**
     * The private constructor blocks instantiation, so these values are reached only through the
     * class.
     */
    private Constants() {
    }

    public static final String siteBaseUrl = "https://app-site.example/app/";

    public static final String API_URL = "https://shop-host.example/store/bookAppVersion-android.php";
    public static final String API_URL_DEBUG = "https://shop-host.example/store/bookAppVersion-android.php";
    public static final String PAYMENT_URL = "https://shop-host.example/store/index.php?userID=";
    public static final String PAYMENT_URL_DEBUG = "https://shop-host.example/debug-store/index.php?userID=";
    public static final String GOOGLE_ADMOB_ID = "YOUR_ADMOB_AD_UNIT_ID";
    public static final boolean DEV_MODE = false;

    //Chipher
    public static final String ENCRYPTION_KEY = "YOUR_ENCRYPTION_KEY";
    public static final String SEED = "YOUR_SEED";
    /**
     * A radix of 16 means hexadecimal digits when converting numbers to and from strings.
     */
    public static final int RADIX = 16;

    // timer
    public static final int MS_TIMER = 30000;

    // Image
    public static final int MAX_IMAGE_SIZE = 300;

    // Image Loading
    public static final int NUM_TO_LOAD = 40;
    public static final int NUM_LIBS_TO_LOAD = 10;
    /**
     * Used as a set. Each key is a 32-hex-digit md5 string whose value is true, so containsKey is
     * the membership test. The double-brace form creates an anonymous HashMap subclass filled at
     * class load.
     */
    public static final HashMap<String, Boolean> badImageMd5 = new HashMap<String, Boolean>() {{
        put("a64fa89d7ebc97075c1d363fc5fea71f", true);
        put("85d0602e94ee987d907be21a2bf11c80", true);
        put("742d458ae86f1d6749591e2475b7c44c", true);
        put("a3b85c99dce89eebb13de23009c4cbc5", true);
        put("ca3ffd8544f68e65ac2c8f89c4220f0e", true);
        put("9576e25b2288ca4c0ca6daac332680cc", true);
    }};

    //for the use of univeral image loader

    public static final DisplayImageOptions imageLoaderOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.dummy_img)
            .showImageForEmptyUri(R.drawable.dummy_img)
            .showImageOnFail(R.drawable.dummy_img)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * Same settings as imageLoaderOptions except for the placeholder image. RGB_565 stores 2 bytes
     * per pixel instead of ARGB_8888's 4 and drops transparency, which halves bitmap memory.
     */
    public static final DisplayImageOptions imageLoaderOptionsUser = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.grey_user)
            .showImageForEmptyUri(R.drawable.grey_user)
            .showImageOnFail(R.drawable.grey_user)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * The group variant shows the friends drawable while loading, for an empty URI and on failure.
     */
    public static final DisplayImageOptions imageLoaderOptionsGroup = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.friends)
            .showImageForEmptyUri(R.drawable.friends)
            .showImageOnFail(R.drawable.friends)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    // Points
    public final static int pointsShareFB = 3;
    /**
     * Point values per action: positive values are earned and negative ones spent. Example:
     * lending once adds 20, and borrowing once takes away 10.
     */
    public final static int pointsBookListFree = 3;
    public final static int pointsBookListSale = 1;
    public final static int pointsBookListPersonal = 1;
    public final static int pointsBookListBorrow = 2;
    public final static int pointsBookListPrivate = 0;
    public final static int pointsBookLend = 20;
    public final static int pointsBookGive = 100;
    /**
     * Borrowing and receiving cost points, mirroring the larger rewards for lending (20) and
     * giving (100).
     */
    public final static int pointsBookBorrow = -10;
    public final static int pointsBookReceive = -50;
}
