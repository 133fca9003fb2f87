/*
 * Drives the group-creation screen through Robolectric and checks what reaches the server. The
 * first test submits too early twice to see the validation dialogs in order (title, then
 * location), attaches a camera picture and reads back the saved bookGroup row. The second test
 * signs in as a group's manager, follows the page's edit button into the same screen with the
 * group's id, swaps in a gallery picture and a new title, then returns the result to the page so
 * it refreshes. Both tests attach their picture through pick, which takes its result intent from
 * cameraPicture or galleryPicture.
 */
package zone.lofo.bookloud.Group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.desmond.squarecamera.CameraActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import zone.lofo.bookloud.R;

/** Creating a group (CreateBookGroupActivity) and editing it from its page as its manager. */
public class GroupCreateTest extends GroupTestBase {

    @Test
    public void createsAGroupWithACameraPictureAfterRefusingEmptyFields() throws Exception {
        String name = unique("host");
        // The id returned here is later compared with the saved group's manager pointer.
        String managerId = user(name);
        as(name);
        CreateBookGroupActivity screen = start(CreateBookGroupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateBookGroupActivity.class));

        // An empty form is refused first for its missing title.
        click(screen.findViewById(R.id.buttonCreateGroupDone));
        assertEquals(screen.getString(R.string.err_no_group_title), dialog().getContentText());

        String title = unique("Readers ");
        screen.groupName.setText(title);
        // With only a title set, the next refusal is for the location, which shows the title check
        // runs before the location check.
        click(screen.findViewById(R.id.buttonCreateGroupDone));
        assertEquals(screen.getString(R.string.err_no_group_location), dialog().getContentText());

        pick(screen, 0, cameraPicture());
        screen.groupDescription.setText("Novels on Fridays");
        screen.groupLocation.setText("Town library");
        click(screen.findViewById(R.id.buttonCreateGroupDone));
        // Saving runs in the background, so the screen finishing is the sign that the save has
        // returned.
        waitFor("saved", screen::isFinishing);

        assertEquals(screen.getString(R.string.group_created_successfully), ShadowToast.getTextOfLatestToast());
        // The groupAdded extra in the result intent tells the caller that a new group was made.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("groupAdded", false));
        JSONArray rows = find("bookGroup", new JSONObject().put("title", title));
        assertEquals(1, rows.length());
        JSONObject group = rows.getJSONObject(0);
        assertEquals("Town library", group.getString("location"));
        // A new group counts its manager as its one member.
        assertEquals(1, group.getInt("numMember"));
        assertEquals(managerId, group.getJSONObject("manager").getString("objectId"));
        // The uploaded picture is stored as a file reference whose __type is File.
        assertEquals("File", group.getJSONObject("imageFile").getString("__type"));
    }

    @Test
    public void theManagerEditsTheGroupFromItsPageWithAGalleryPicture() throws Exception {
        String name = unique("host");
        // The 3 is the member count that the edit must leave unchanged, as checked at the end: the
        // manager plus the two active memberships below.
        String groupId = group(user(name), unique("Club "), 3);
        membership(user(unique("reader")), groupId, "active");
        membership(user(unique("reader")), groupId, "active");
        as(name);
        GroupMainActivity page = openGroup(groupId);
        // For its manager, the page's action button reads as edit rather than join.
        assertEquals(page.getString(R.string.group_edit), page.actionButton.getText().toString());

        click(page.actionButton);
        // The edit intent is captured and then used to start the create screen, which loads the
        // existing group by the groupId extra.
        Intent edit = nextStarted(page);
        assertEquals(groupId, edit.getStringExtra("groupId"));
        CreateBookGroupActivity screen = start(CreateBookGroupActivity.class, edit);
        // The location field reading Library shows the existing group's fields have been filled in
        // before the test edits them.
        waitFor("group loaded", () -> screen.groupLocation.getText().toString().equals("Library"));

        pick(screen, 1, galleryPicture(screen));
        screen.groupName.setText("Poetry circle");
        click(screen.findViewById(R.id.buttonCreateGroupDone));
        waitFor("saved", screen::isFinishing);

        assertEquals(screen.getString(R.string.group_edited_successfully), ShadowToast.getTextOfLatestToast());
        JSONObject group = get("bookGroup", groupId);
        assertEquals("Poetry circle", group.getString("title"));
        assertTrue(group.has("imageFile"));
        // Editing must not reset the member count.
        assertEquals(3, group.getInt("numMember"));
        // Handing the edit screen's result to the page, as the system would on return, makes the
        // page reload and show the new title.
        shadowOf(page).receiveResult(edit, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        waitFor("page refreshed", () -> page.groupTitle.getText().toString().equals("Poetry circle"));
    }

    /** Taps the picture, chooses camera (0) or album (1) and hands back the picture the other screen gives. */
    private static void pick(CreateBookGroupActivity screen, int item, Intent picture) {
        click(screen.groupImage);
        // The camera/album chooser is the latest dialog, opened by the tap on the image.
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choices.getListView()).performItemClick(item);
        // The started intent for the camera or album screen goes back with receiveResult, so the
        // screen can match the result to its request.
        Intent started = nextStarted(screen);
        // The old drawable is kept so the wait can see it replaced, because the picture may be set
        // after receiveResult returns.
        Object before = screen.groupImage.getDrawable();
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, picture);
        waitFor("picture shown", () -> screen.groupImage.getDrawable() != before);
    }

    private static Intent cameraPicture() {
        // Setting up a real CameraActivity lets the test reuse whatever result intent that
        // activity sets, without a device camera.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        return shadowOf(camera).getResultIntent();
    }

    private static Intent galleryPicture(Activity activity) throws Exception {
        // A single-colour 64 by 64 bitmap gives the album path a real image file to decode.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        File file = new File(activity.getCacheDir(), "album.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only the data Uri is set, which is what the screen reads from an album result.
        return new Intent().setData(Uri.fromFile(file));
    }
}
