package zone.lofo.bookloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Shared set-up of the "my lists, Me tab, profiles and settings" tests: signed-in users who have
 * agreed and set a location, their books, the home screen and what it shows.
 */
@Config(qualifiers = "w400dp-h1400dp")
public abstract class MeAreaTest extends BackendTest {

    /** A member who has agreed to the terms and set a location; returns the objectId. */
    static String member(String name, JSONObject fields) throws Exception {
        JSONObject f = fields == null ? new JSONObject() : fields;
        f.put("displayName", name).put("isAgreement", true).put("city", "Taipei")
                .put("locationTitle", "Zhongshan Rd 12").put("country", "Taiwan")
                .put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", 25.04).put("longitude", 121.54));
        return createUser(name, "pw-" + name, f);
    }

    static void signIn(String name) throws Exception {
        logIn(name, "pw-" + name);
    }

    /** A book listed by the manager; returns its objectId. */
    static String book(String managerId, String title, JSONObject fields) throws Exception {
        JSONObject f = fields == null ? new JSONObject() : fields;
        f.put("title", title).put("author", "A. Writer").put("ISBN", "9789570000000")
                .put("manager", pointer("_User", managerId));
        return rest("POST", "/classes/auction", f).getString("objectId");
    }

    /** One object read with the master key (unchecked, for waitFor conditions). */
    static JSONObject get(String className, String id) {
        try {
            return rest("GET", "/classes/" + className + "/" + id, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The objects matching a where clause (unchecked, for waitFor conditions). */
    static JSONArray rows(String className, JSONObject where) {
        try {
            return find(className, where);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The home screen as the launcher opens it for a signed-in member (tab intro already seen). */
    static HomePage home() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("introShown", true).commit();
        HomePage home = start(HomePage.class, new Intent(RuntimeEnvironment.getApplication(), HomePage.class));
        settle(300);
        return home;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        return null;
    }

    /** Every text shown under the view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The SweetAlert dialog shown last (progress dialogs are skipped), or null. */
    static SweetAlertDialog alert() {
        SweetAlertDialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof SweetAlertDialog) {
                last = (SweetAlertDialog) d;
            }
        }
        return last;
    }

    /** Clicks a view, then lets the looper run what the click posted (ButterKnife debounces clicks). */
    static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm(SweetAlertDialog dialog) {
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Hands the result of a screen started for result back to the activity that started it. */
    static void deliver(android.app.Activity from, Intent started, int resultCode, Intent data) {
        shadowOf(from).receiveResult(started, resultCode, data);
    }
}
