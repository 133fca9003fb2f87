package zone.lofo.bookloud.myutils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the screens; not instantiable.
 */
public final class MyUtility {
    private MyUtility() {
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    // ---------- messages

    /**
     * Error dialog with the given title and message.
     */
    public static void showError(Context context, String title, String message) {
        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(title)
                .setContentText(message)
                .show();
    }

    /**
     * Error bar at the bottom of the screen that holds view. It may be called off the main thread
     * (e.g. from an AsyncTask's background work): it is shown on the main thread. Without a view,
     * falls back to the error dialog.
     */
    public static void showError2(final View view, final Context context, final String title, final String message) {
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    showError(context, title, message);
                    return;
                }
                String text = (title == null || title.isEmpty()) ? message : title + " " + message;
                Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Success dialog with the given title and message.
     */
    public static void showSuccess(Context context, String title, String message) {
        new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(title)
                .setContentText(message)
                .show();
    }

    // ---------- email and phone

    public static boolean isValidEmailAddress(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Text made of digits and phone punctuation only (an optional leading +, spaces, dashes,
     * dots, brackets), with at least 5 digits: e.g. "+852 9123 4567" or a stored "852-91234567".
     * Email addresses and user names are not phone numbers.
     */
    public static boolean isPhoneFormat(String text) {
        if (text == null || !PHONE_TEXT.matcher(text.trim()).matches()) {
            return false;
        }
        return text.replaceAll("[^0-9]", "").length() >= 5;
    }

    private static final Pattern PHONE_TEXT = Pattern.compile("^\\+?[0-9][0-9 \\-().]*$");
    /**
     * The form the app stores a phone user under: "countryCode-nationalNumber".
     */
    private static final Pattern CC_NATIONAL = Pattern.compile("^([0-9]{1,3})-([0-9]+)$");

    private static PhoneNumberUtil phoneUtil;

    private static synchronized PhoneNumberUtil phoneUtil(Context context) {
        if (phoneUtil == null) {
            phoneUtil = PhoneNumberUtil.createInstance(context.getApplicationContext());
        }
        return phoneUtil;
    }

    /**
     * Parses typed or stored phone text. Accepts the stored "countryCode-nationalNumber" form, an
     * international number ("+..."), or a national number of the device's country (SIM, network,
     * else locale). Returns null when the text cannot be read as a phone number.
     */
    public static Phonenumber.PhoneNumber parseMobileNumber(Context context, String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        PhoneNumberUtil util = phoneUtil(context);

        Matcher ccNational = CC_NATIONAL.matcher(trimmed);
        if (ccNational.matches()) {
            try {
                return util.parse("+" + ccNational.group(1) + ccNational.group(2), null);
            } catch (NumberParseException e) {
                // a country code unknown to the metadata: keep the two parts as they are
                try {
                    return new Phonenumber.PhoneNumber()
                            .setCountryCode(Integer.parseInt(ccNational.group(1)))
                            .setNationalNumber(Long.parseLong(ccNational.group(2)));
                } catch (NumberFormatException nfe) {
                    return null;
                }
            }
        }

        try {
            return util.parse(trimmed, trimmed.startsWith("+") ? null : defaultRegion(context));
        } catch (NumberParseException e) {
            return null;
        }
    }

    private static String defaultRegion(Context context) {
        String region = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getSimCountryIso() != null) {
                region = tm.getSimCountryIso();
            }
            if (region.isEmpty() && tm.getNetworkCountryIso() != null) {
                region = tm.getNetworkCountryIso();
            }
        }
        if (region.isEmpty()) {
            region = Locale.getDefault().getCountry();
        }
        return region.toUpperCase(Locale.US);
    }

    /**
     * The number in E.164 form ("+85291234567"), the form SMS is sent to; "" for no number.
     */
    public static String formatMobilePhone(Context context, Phonenumber.PhoneNumber number) {
        if (number == null) {
            return "";
        }
        return phoneUtil(context).format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    // ---------- Parse

    /**
     * Points this device's installation at the current user (field "user"), so that pushes sent
     * to a user's installations reach this device; saved in the background.
     */
    public static void updateInstallationUserField() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            installation.put("user", user);
        } else {
            installation.remove("user");
        }
        installation.saveInBackground();
    }

    /**
     * Records one visit in the "viewing" class for the visitors list of the visited profile:
     * "viewer" is the visitor and "user" the visited profile's owner. viewed is that user itself
     * when viewedIsUser, else a listing ("auction"), kept in "auction", whose owner is its
     * "manager". Visits to one's own profile or listings are recorded only when includeOwn.
     */
    public static void saveToViewingTable(ParseObject viewed, ParseUser viewer, boolean viewedIsUser, boolean includeOwn) {
        if (viewed == null || viewer == null) {
            return;
        }
        ParseUser owner = viewedIsUser ? (ParseUser) viewed : viewed.getParseUser("manager");
        if (owner == null) {
            return;
        }
        if (!includeOwn && owner.getObjectId() != null && owner.getObjectId().equals(viewer.getObjectId())) {
            return;
        }
        ParseObject viewing = new ParseObject("viewing");
        viewing.put("viewer", viewer);
        viewing.put("user", owner);
        if (!viewedIsUser) {
            viewing.put("auction", viewed);
        }
        viewing.saveInBackground();
    }

    /**
     * The web link that ParseDeepLinkActivity opens: siteBaseUrl + type + ".php?id=" + objectId
     * + ".php" (type "book" or "event"; the link's reader drops the trailing ".php" of the id).
     */
    public static String getShareUrl(String type, String objectId) {
        return Constants.siteBaseUrl + type + ".php?id=" + objectId + ".php";
    }

    // ---------- text and numbers

    /**
     * Compares dotted version strings part by part as numbers ("1.10" is newer than "1.9", a
     * missing part counts as 0): above 0 when v1 is newer, below 0 when older, 0 when equal.
     */
    public static int versionCompare(String v1, String v2) {
        String[] a = v1 == null ? new String[0] : v1.trim().split("\\.");
        String[] b = v2 == null ? new String[0] : v2.trim().split("\\.");
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            int x = i < a.length ? leadingNumber(a[i]) : 0;
            int y = i < b.length ? leadingNumber(b[i]) : 0;
            if (x != y) {
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        Matcher m = Pattern.compile("^[0-9]+").matcher(part.trim());
        if (!m.find()) {
            return 0;
        }
        try {
            return Integer.parseInt(m.group());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * length random upper-case letters and digits.
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * True when text contains every whitespace-separated token of keywords, ignoring case.
     */
    public static boolean containsAllTokens(String text, String keywords) {
        if (keywords == null || keywords.trim().isEmpty()) {
            return true;
        }
        if (text == null) {
            return false;
        }
        String lowerText = text.toLowerCase(Locale.getDefault());
        for (String token : keywords.trim().toLowerCase(Locale.getDefault()).split("\\s+")) {
            if (!lowerText.contains(token)) {
                return false;
            }
        }
        return true;
    }

    // ---------- views

    /**
     * Scales the bitmap down to fit within maxWidth x maxHeight, keeping its proportions; a bitmap
     * that already fits is returned as it is.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * The date the picker shows, at midnight local time.
     */
    public static Date getDateFromDatePicker(DatePicker datePicker) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        return calendar.getTime();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * True unless this app's process is in the foreground.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.pkgList != null && Arrays.asList(process.pkgList).contains(context.getPackageName())) {
                    return false;
                }
            }
        }
        return true;
    }

    // ---------- slow-network timer (one at a time)

    private static Handler mainHandler;
    private static Runnable timerTask;

    private static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Runs task on the main thread after Constants.MS_TIMER ms, replacing a timer still pending.
     */
    public static void startTimer(Runnable task) {
        cancelTimer();
        timerTask = task;
        mainHandler().postDelayed(task, Constants.MS_TIMER);
    }

    /**
     * Drops the pending timer, if any.
     */
    public static void cancelTimer() {
        if (timerTask != null) {
            mainHandler().removeCallbacks(timerTask);
            timerTask = null;
        }
    }

    // ---------- QR message cipher

    private static final int IV_LENGTH = 16;
    private static SecretKeySpec cipherKey;

    /**
     * AES-128 key derived by PBKDF2 from Constants.ENCRYPTION_KEY, salted with Constants.SEED.
     */
    private static synchronized SecretKeySpec cipherKey() throws Exception {
        if (cipherKey == null) {
            PBEKeySpec spec = new PBEKeySpec(Constants.ENCRYPTION_KEY.toCharArray(),
                    Constants.SEED.getBytes(UTF8), 1000, 128);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            cipherKey = new SecretKeySpec(key, "AES");
        }
        return cipherKey;
    }

    /**
     * AES/CBC of the message's UTF-8 bytes under a random IV; the IV followed by the cipher text,
     * as hex text (Constants.RADIX). "" if it fails.
     */
    public static String encrypt(String message) {
        if (message == null) {
            return "";
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, cipherKey(), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(message.getBytes(UTF8));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return toHex(out);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reverses encrypt; "" when the text is not such a message.
     */
    public static String decrypt(String encrypted) {
        if (encrypted == null) {
            return "";
        }
        try {
            byte[] in = fromHex(encrypted.trim());
            if (in == null || in.length <= IV_LENGTH) {
                return "";
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, cipherKey(), new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF8);
        } catch (Exception e) {
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, Constants.RADIX));
            sb.append(Character.forDigit(b & 0xF, Constants.RADIX));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), Constants.RADIX);
            int lo = Character.digit(hex.charAt(2 * i + 1), Constants.RADIX);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
