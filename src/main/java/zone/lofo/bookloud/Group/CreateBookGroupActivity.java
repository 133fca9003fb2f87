/*
 * Screen that both creates a new bookGroup Parse object and edits an existing one, depending on
 * whether a non-empty groupId extra arrives. When it does, onCreate fetches that object in the
 * background, swaps it into thisGroup, switches type to 1 and fills the form from it. The image
 * dialog starts a camera or gallery activity, and onActivityResult compresses the returned bitmap
 * to JPEG and puts it on thisGroup. Nothing reaches the server until the Done button validates the
 * fields and saves thisGroup, which then returns RESULT_OK to the caller.
 */
package zone.lofo.bookloud.Group;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.desmond.squarecamera.CameraActivity;
import com.desmond.squarecamera.ImageUtility;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;

import zone.lofo.bookloud.R;
import zone.lofo.bookloud.myutils.FontManager;
import zone.lofo.bookloud.myutils.MyUtility;

public class CreateBookGroupActivity extends AppCompatActivity {

    @BindView(R.id.groupName)
    EditText groupName;
    @BindView(R.id.groupDescription)
    EditText groupDescription;
    @BindView(R.id.groupImage)
    ImageView groupImage;
    @BindView(R.id.createBookLayout)
    LinearLayout createBookLayout;
    @BindView(R.id.groupLocation)
    EditText groupLocation;

    /**
     * Starts as an unsaved bookGroup so the create path needs no setup; the edit path replaces it
     * with the fetched object, and every later put and save goes to whichever object is held here.
     */
    private ParseObject thisGroup = new ParseObject("bookGroup");
    private KProgressHUD hud;
    // type: 0 adding new group 1 editing group
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_book_group);

        ButterKnife.bind(this);

        // One spinner reused for every save: it is shown just before saveInBackground and
        // dismissed first thing in its callback.
        hud = KProgressHUD.create(CreateBookGroupActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        Typeface iconFont = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
        FontManager.markAsIconContainer(createBookLayout, iconFont);

        // A missing or empty groupId leaves type at 0, so the screen stays in create mode with a
        // blank form.
        if (getIntent().hasExtra("groupId")){
            String groupId = getIntent().getStringExtra("groupId");
            if (!groupId.isEmpty()){
                // The callback runs after onCreate has returned, so the form fields fill in only
                // once the fetch completes.
                ParseObject.createWithoutData("bookGroup", groupId).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        if (e==null && object != null){
                            // From here on the screen is editing: later saves update this object
                            // instead of inserting a new row, and type 1 leaves numMember
                            // untouched and picks the edited message.
                            thisGroup = object;
                            type = 1;
                            // set info for editing
                            if (thisGroup.containsKey("title")){
                                groupName.setText(thisGroup.getString("title"));
                            }
                            if (thisGroup.containsKey("description")){
                                groupDescription.setText(thisGroup.getString("description"));
                            }
                            if (thisGroup.containsKey("location")){
                                groupLocation.setText(thisGroup.getString("location"));
                            }
                            // The image bytes are a second background download; if it fails, the
                            // ImageView keeps whatever it showed and the rest of the form stays
                            // usable.
                            if (thisGroup.containsKey("imageFile") && thisGroup.getParseFile("imageFile")!=null){
                                ParseFile imageFile = thisGroup.getParseFile("imageFile");
                                imageFile.getDataInBackground(new GetDataCallback() {
                                    @Override
                                    public void done(byte[] data, ParseException e) {
                                        if (e==null && data != null){
                                            Bitmap bm=BitmapFactory.decodeByteArray(data, 0, data.length);
                                            groupImage.setImageBitmap(bm);
                                        }
                                    }
                                });
                            }
                        } else {
                            // A fetch error or a null object closes the screen, since there is no
                            // loaded group to edit.
                            Toast.makeText(CreateBookGroupActivity.this, R.string.oops, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Validates the title, then the location, showing one error dialog for the first empty field;
     * the description may be empty. The check runs on the raw text, while the stored values are
     * trimmed.
     */
    @OnClick(R.id.buttonCreateGroupDone)
    public void onViewClicked() {
        if (groupName.getText().toString().isEmpty()){
            new SweetAlertDialog(CreateBookGroupActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.oops))
                    .setContentText(getString(R.string.err_no_group_title))
                    .show();
        } else if (groupLocation.getText().toString().isEmpty()){
            new SweetAlertDialog(CreateBookGroupActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.oops))
                    .setContentText(getString(R.string.err_no_group_location))
                    .show();
        } else {
            thisGroup.put("title", groupName.getText().toString().trim());
            thisGroup.put("description", groupDescription.getText().toString().trim());
            thisGroup.put("location", groupLocation.getText().toString().trim());
            // Only a new group gets numMember set to 1, so editing never resets an existing member
            // count.
            if (type == 0) thisGroup.put("numMember", 1);
            // manager is rewritten with the current user on every save, whether creating or
            // editing.
            thisGroup.put("manager", ParseUser.getCurrentUser());
            // A fresh ACL replaces any earlier one on each save, giving public read and write on
            // the group.
            ParseACL acl = new ParseACL();
            acl.setPublicWriteAccess(true);
            acl.setPublicReadAccess(true);
            thisGroup.setACL(acl);

            hud.show();
            thisGroup.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException saveErr) {
                    // Dismissed before the error check, so the spinner comes down after both a
                    // good and a failed save.
                    hud.dismiss();
                    if (saveErr == null){
                        MyUtility.hideKeyboard(CreateBookGroupActivity.this);
                        if (type == 0){
                            Toast.makeText(CreateBookGroupActivity.this, R.string.group_created_successfully, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(CreateBookGroupActivity.this, R.string.group_edited_successfully, Toast.LENGTH_SHORT).show();
                        }

                        // Create and edit both return groupAdded=true with RESULT_OK, so the
                        // caller cannot tell them apart from the extra alone.
                        Intent intent = new Intent();
                        intent.putExtra("groupAdded", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        new SweetAlertDialog(CreateBookGroupActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.oops))
                                .setContentText(getString(R.string.err_create_group))
                                .show();
                    }
                }
            });

        }

    }

    /**
     * Offers camera, gallery or cancel. Request codes 500 and 600 select the branch in
     * onActivityResult, and cancel only closes the dialog.
     */
    @OnClick(R.id.groupImage)
    public void onGroupImageClicked(){
        final CharSequence[] items = {getString(R.string.takePhotoFromPhone), getString(R.string.pickFromAlbum), getString(R.string.cancel)};
        AlertDialog actionDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.add_image))
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            Intent i = new Intent(CreateBookGroupActivity.this, CameraActivity.class);
                            startActivityForResult(i, 500);
                        } else if (item == 1) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 600);
                        } else {
                            dialog.dismiss();
                        }
                    }
                }).create();
        actionDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored, leaving thisGroup and the shown image as they
        // were.
        if (resultCode == RESULT_OK) {
            if (requestCode == 500){
                // picture from camera
                Bitmap groupBitmap = ImageUtility.decodeSampledBitmapFromPath(data.getData().getPath(), groupImage.getWidth(), groupImage.getHeight());
                // The picture is decoded with the ImageView's current width and height as targets
                // and shown at once, before any compression.
                BitmapDrawable drawable = new BitmapDrawable(getResources(), groupBitmap);
                groupImage.setImageDrawable(drawable);

                if (groupBitmap != null){
                    int MAX_IMAGE_SIZE = 500;
                    int maxQuality = 109;
                    int streamLength = MAX_IMAGE_SIZE;
                    ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
                    // Re-encodes at falling JPEG quality until the result is under 500 KB or the
                    // quality reaches 9. The first pass uses 99, then 89, 79 and so on.
                    // streamLength is in whole kilobytes, so a picture of 700 KB at 99 and 450 KB
                    // at 89 stops at 89. At most ten passes run, and the last stream is kept even
                    // if it is still 500 KB or more.
                    while (streamLength >= MAX_IMAGE_SIZE && maxQuality > 10) {
                        bmpStream = new ByteArrayOutputStream();
                        maxQuality -= 10;
                        groupBitmap.compress(Bitmap.CompressFormat.JPEG, maxQuality, bmpStream);
                        byte[] bmpPicByteArray = bmpStream.toByteArray();
                        streamLength = bmpPicByteArray.length / 1024;
                    }
                    // Only put on thisGroup: the file is sent with the group when Done saves it,
                    // so leaving the screen without saving discards the picture.
                    thisGroup.put("imageFile", new ParseFile("group.jpeg", bmpStream.toByteArray()));
                }
            } else if (requestCode == 600){
                // Gallery URIs go through the shared ImageLoader, which calls back with the
                // decoded bitmap later. The ImageView is updated only after that bitmap has been
                // compressed and put.
                ImageLoader.getInstance().loadImage(data.getDataString(), new SimpleImageLoadingListener(){
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap groupBitmap) {
                        if (groupBitmap != null){
                            int MAX_IMAGE_SIZE = 500;
                            int maxQuality = 109;
                            int streamLength = MAX_IMAGE_SIZE;
                            ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
                            while (streamLength >= MAX_IMAGE_SIZE && maxQuality > 10) {
                                bmpStream = new ByteArrayOutputStream();
                                maxQuality -= 10;
                                groupBitmap.compress(Bitmap.CompressFormat.JPEG, maxQuality, bmpStream);
                                byte[] bmpPicByteArray = bmpStream.toByteArray();
                                streamLength = bmpPicByteArray.length / 1024;
                            }
                            // Same size loop as the camera branch: quality 99 down to 9 in steps
                            // of 10, stopping once the result is below 500 KB.
                            thisGroup.put("imageFile", new ParseFile("group.jpeg", bmpStream.toByteArray()));
                            groupImage.setImageBitmap(groupBitmap);
                        }
                    }
                });
            }
        }
    }
}
