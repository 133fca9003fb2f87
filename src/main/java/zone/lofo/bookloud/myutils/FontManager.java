package zone.lofo.bookloud.myutils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Loads fonts from the app's assets and applies them to views, e.g. the icon font
 * "fonts/fontawesome-webfont.ttf" whose glyphs the layouts' texts name. Not instantiable.
 */
public final class FontManager {
    private FontManager() {
    }

    /**
     * The typeface of the font file at path inside the assets.
     */
    public static Typeface getTypeface(Context context, String path) {
        return Typeface.createFromAsset(context.getAssets(), path);
    }

    /**
     * Sets typeface on v if it is a TextView, or on every TextView under it if it is a group.
     */
    public static void markAsIconContainer(View v, Typeface typeface) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                markAsIconContainer(vg.getChildAt(i), typeface);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeface);
        }
    }
}
