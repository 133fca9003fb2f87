/*
 * Walks through the app's first screens as a visitor: the launcher with its three-page intro, then
 * the home screen that the visitor button leads to. After each screen is checked, saveScreen draws
 * it into a bitmap under native graphics and writes it as a PNG to target/screens, so the run
 * leaves pictures of what a person would see.
 */
package zone.lofo.bookloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start of the app as a person sees it: the launcher's intro, then visitor mode's home screen.
 * Each screen shown is saved as a PNG in target/screens/ (the README's start command runs this).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends BackendTest {

    @Test
    public void launcherShowsTheIntroAndAVisitorReachesHome() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        ViewPager intro = main.findViewById(R.id.titleViewPager);
        assertEquals(3, intro.getAdapter().getCount());
        saveScreen(main, "1-launcher");

        main.findViewById(R.id.buttonVisitor).performClick();
        Intent[] started = new Intent[1];
        // Robolectric's getNextStartedActivity removes the intent it returns, so the one found
        // inside the poll is kept in the array. A lambda cannot assign a local variable, hence the
        // one-element array.
        waitFor("home screen", () -> (started[0] = nextStarted(main)) != null);
        Intent next = started[0];
        assertEquals(HomePage.class.getName(), next.getComponent().getClassName());
        // Choosing visitor mode must leave an anonymous Parse user as the current user.
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));

        HomePage home = start(HomePage.class, next);
        // Gives the home screen's callbacks 1.5 s to fill the views before the picture is taken.
        settle(1500);
        saveScreen(home, "2-home-visitor");
    }

    static void saveScreen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out: with zero width or height createBitmap throws
        // instead of producing an image.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs does nothing when the folder exists; a later run overwrites the PNG of the same
        // name.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
