/*
 * Lets the signed-in Parse user view and edit their profile. onCreate binds the views, shows a
 * spinner and fetches the current user in the background, then fills the form fields, the two
 * segmented choices and the avatar from the fetched keys. A gallery pick comes back through
 * onActivityResult under request code 1, and a return from the location screen under request code
 * 2. A picked picture is kept in avatarBitmap until submit. The submit menu item writes the form
 * onto the current user, compresses any new avatar into a ParseFile and saves in the background,
 * finishing with RESULT_OK only on success.
 */
package zone.lofo.bookloud.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rengwuxian.materialedittext.MaterialEditText;

import de.hdodenhof.circleimageview.CircleImageView;

import info.hoang8f.android.segmented.SegmentedGroup;

import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import zone.lofo.bookloud.R;
import zone.lofo.bookloud.SelectMyLocation;
import zone.lofo.bookloud.myutils.Constants;
import zone.lofo.bookloud.myutils.FontManager;
import zone.lofo.bookloud.myutils.MyUtility;

public class MeEditProfileActivity extends AppCompatActivity {

    /**
     * Opens the system image picker on external media images; the chosen image comes back to
     * onActivityResult with request code 1.
     */
    @OnClick(R.id.ep_avatar)
    public void avatarClicked() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1);
    }

    /**
     * Handles the two request codes this activity starts: 1 for the avatar picker and 2 for the
     * location screen. Any result other than RESULT_OK, such as a cancelled pick, leaves the form
     * unchanged.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (reqCode == 1 && data != null && data.getData() != null) { // for editing avatar
                Uri _uri = data.getData();
                Bitmap _bitmap;

                //User has picked an image
                try {
                    // Decodes the full image from the picked content URI. An IOException here
                    // skips the rest of the branch, so the avatar and avatarBitmap stay as they
                    // were.
                    _bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), _uri);
                    // for obtain path from content : content://media/external/images/media/91731
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // Looks up the file path behind the content URI, because the EXIF reader below
                    // needs a path. picturePath stays null when the cursor is null or empty, or
                    // when it lacks the DATA column.
                    Cursor cursor = getContentResolver().query(_uri, filePathColumn, null, null, null);
                    String picturePath = null;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            if (columnIndex >= 0)
                                picturePath = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    }
                    // correct rotation
                    int rotate = getCameraPhotoOrientation(this, _uri, picturePath);

                    // Only a positive angle makes a rotated copy. For example, EXIF rotate-90
                    // gives rotate 90, and createBitmap with that matrix produces a bitmap with
                    // width and height swapped.
                    if (rotate > 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotate);
                        Bitmap rotatedBitmap = Bitmap.createBitmap(_bitmap, 0, 0, _bitmap.getWidth(), _bitmap.getHeight(),
                                matrix, true);
                        epAvatar.setImageBitmap(rotatedBitmap);
                        // Keeping the displayed bitmap in avatarBitmap is what makes submit upload
                        // it.
                        avatarBitmap = rotatedBitmap;
                    } else {
                        epAvatar.setImageBitmap(_bitmap);
                        avatarBitmap = _bitmap;
                    }

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else if (reqCode == 2) {  // for location input
                // Rereads locationTitle from the locally held current user rather than from the
                // returned Intent. An absent or empty title clears the label.
                if (ParseUser.getCurrentUser().containsKey("locationTitle") && !ParseUser.getCurrentUser().getString("locationTitle").isEmpty())
                    locationLabel.setText(ParseUser.getCurrentUser().getString("locationTitle"));
                else
                    locationLabel.setText("");
            }
        }
    }

    /**
     * Maps the EXIF orientation tag of the file at imagePath to a clockwise angle in degrees: 90,
     * 180 or 270, and 0 for normal, missing or any other tag value. Any exception is caught and
     * gives 0, including the one from a null imagePath reaching the File constructor.
     */
    public int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath){
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Hides the soft keyboard for whichever view has focus. With no focused view there is no
     * window token to pass, so it does nothing.
     */
    private void dismissKeyboard(){
        if(getCurrentFocus()!=null){
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Runs for every touch anywhere in the activity before any view sees it, so each tap, even on
     * a text field, first hides the keyboard. The event is then dispatched as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        dismissKeyboard();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * These view fields are assigned by ButterKnife.bind in onCreate and are null before that
     * call.
     */
    @BindView(R.id.ep_avatar)
    CircleImageView epAvatar;

    @BindView(R.id.ep_displayName)
    MaterialEditText epDisplayName;

    @BindView(R.id.ep_actualName)
    MaterialEditText epActualName;

    @BindView(R.id.ep_phone)
    MaterialEditText epPhone;

    @BindView(R.id.ep_email)
    MaterialEditText epEmail;

    @BindView(R.id.ep_country)
    MaterialEditText epCountry;

    @BindView(R.id.ep_city)
    MaterialEditText epCity;

    @BindView(R.id.locationLabel)
    TextView locationLabel;

    @BindView(R.id.ep_userDescription)
    MaterialEditText epUserDescription;

    @BindView(R.id.segmentedGender)
    SegmentedGroup segmentedGender;

    @BindView(R.id.segmentedIntent)
    SegmentedGroup segmentedIntent;

    /**
     * Spinner shown during the initial fetch and during the save; each callback dismisses it
     * first.
     */
    private KProgressHUD hud;
    /**
     * Null until an image is picked. When it is set, submit compresses it and uploads it as
     * imageFile.
     */
    private Bitmap avatarBitmap;
    /**
     * Set only on submit, when the phone field of a user not signed in by phone is parsed.
     */
    private Phonenumber.PhoneNumber parsePhoneNumber = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_edit_profile);
        // Binding must come before any use of the view fields, including in the fetch callback
        // below.
        ButterKnife.bind(this);

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        // setup font awesome
        Typeface font = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
        FontManager.markAsIconContainer(segmentedIntent, font);

        // read user info
        hud.show();
        // Fetches the server copy of the user so the form shows current data. The callback runs
        // after onCreate returns. On failure it only logs, so the form stays blank.
        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject thisObject, ParseException e) {
                hud.dismiss();
                if (e == null) {
                    ParseUser object = (ParseUser)thisObject;
                    // location
                    if (object.containsKey("locationTitle") && !object.getString("locationTitle").isEmpty())
                        locationLabel.setText(object.getString("locationTitle"));
                    else
                        locationLabel.setText("");
                    // email/phone
                    if (object.getString("loginType") != null && object.getString("loginType").equalsIgnoreCase("phone")) {
                        epPhone.setText("+" + object.getString("countryCode") + " " + object.getString("phone"));
                        epPhone.setEnabled(false);
                        epPhone.setTextColor(getResources().getColor(R.color.colorPrimary));
                        if (object.has("email") && !object.getString("email").isEmpty())
                            epEmail.setText(object.getString("email"));
                        else if (object.has("email2") && !object.getString("email2").isEmpty())
                            epEmail.setText(object.getString("email2"));
                    } else {
                        // Other users get the same email fallback. The email field is locked only
                        // when loginType is email; otherwise it stays editable so an alternate
                        // address can be entered.
                        if (object.has("email") && !object.getString("email").isEmpty())
                            epEmail.setText(object.getString("email"));
                        else if (object.has("email2") && !object.getString("email2").isEmpty())
                            epEmail.setText(object.getString("email2"));

                        if (object.containsKey("loginType") && object.getString("loginType").equalsIgnoreCase("email")) {
                            epEmail.setEnabled(false);
                            epEmail.setTextColor(getResources().getColor(R.color.colorPrimary));
                        } else
                            epEmail.setEnabled(true);


                        // Otherwise a stored, non-empty phone is shown exactly as saved.
                        if (object.getString("loginType") != null  && object.getString("loginType").equalsIgnoreCase("phone"))
                            epPhone.setText("+" + object.getString("countryCode") + " " + object.getString("phone"));
                        else if (object.getString("phone")!= null && !object.getString("phone").isEmpty())
                            epPhone.setText(object.getString("phone"));
                    }
                    // display/actual name
                    if (object.getString("displayName") != null)
                        epDisplayName.setText(object.getString("displayName"));

                    // Display name, actual name, city and country are copied whenever non-null,
                    // even when empty. Description is copied only when non-empty.
                    if (object.getString("actualName") != null)
                        epActualName.setText(object.getString("actualName"));
                    // description
                    if (object.getString("description")!= null && !object.getString("description").isEmpty())
                        epUserDescription.setText(object.getString("description"));
                    // city
                    if (object.getString("city")!= null)
                        epCity.setText(object.getString("city"));
                    // country
                    if (object.getString("country")!= null)
                        epCountry.setText(object.getString("country"));
                    // gender
                    int genderPos = 2; // 0 - female, 1 - male, 2 - others
                    // Maps the stored gender to a child index of segmentedGender: female is 0,
                    // male is 1, and anything else is 2. An absent or empty value also keeps 2.
                    // Submit writes index 2 back as an empty string, not as others.
                    if (object.containsKey("gender") && !object.getString("gender").isEmpty()) {
                        if (object.getString("gender").equalsIgnoreCase("female"))
                            genderPos = 0;
                        else if (object.getString("gender").equalsIgnoreCase("male"))
                            genderPos = 1;
                        else if (object.getString("gender").equalsIgnoreCase("others"))
                            genderPos = 2;
                        else
                            genderPos = 2;
                    }
                    // Relies on the group's children being RadioButtons in female, male, others
                    // order; checking one selects that segment.
                    RadioButton radioGender = (RadioButton)segmentedGender.getChildAt(genderPos);
                    radioGender.setChecked(true);
                    // intent
                    int intentPos = 1; // 0 - dnd, 1 - friend
                    // Only dnd, ignoring case, selects child 0. Every other value, and an absent
                    // or empty one, selects child 1.
                    if (object.containsKey("friendIntent") && !object.getString("friendIntent").isEmpty()) {
                        if (object.getString("friendIntent").equalsIgnoreCase("dnd"))
                            intentPos = 0;
                        else
                            intentPos = 1;
                    }
                    RadioButton radioIntent = (RadioButton)segmentedIntent.getChildAt(intentPos);
                    radioIntent.setChecked(true);
                    // avatar
                    if (object.containsKey("thumbnail") && object.getParseFile("thumbnail") != null) {
                        ParseFile imageFile = object.getParseFile("thumbnail");
                        String url = imageFile.getUrl();
                        if (!url.isEmpty()) {
                            ImageLoader.getInstance().displayImage(url, epAvatar, Constants.imageLoaderOptionsUser);
                        }
                    } else if (object.containsKey("imageFile") && object.getParseFile("imageFile") != null) {
                        ParseFile imageFile = object.getParseFile("imageFile");
                        String url = imageFile.getUrl();
                        if (!url.isEmpty()) {
                            ImageLoader.getInstance().displayImage(url, epAvatar, Constants.imageLoaderOptionsUser);
                        }
                    } else
                        epAvatar.setImageResource(R.drawable.grey_user);
                } else
                    Log.i("devuser", "error: " + e.getLocalizedMessage());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_me_edit_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Copies each form field onto the locally held current user, then saves once. Nothing
        // reaches the server until saveInBackground.
        if (id == R.id.editProfileSubmit) {
            hud.show();
            ParseUser currentUser = ParseUser.getCurrentUser();
            currentUser.put("displayName", epDisplayName.getText().toString());
            currentUser.put("actualName", epActualName.getText().toString());
            currentUser.put("description", epUserDescription.getText().toString());
            // gender
            int gender = segmentedGender.indexOfChild(segmentedGender.findViewById(segmentedGender.getCheckedRadioButtonId()));
            // Index 2 and any unexpected index store an empty gender.
            switch(gender) {
                case 0:
                    currentUser.put("gender", "female");
                    break;
                case 1:
                    currentUser.put("gender", "male");
                    break;
                case 2:
                    currentUser.put("gender", "");
                    break;
                default:
                    currentUser.put("gender", "");
                    break;
            }
            // intent
            int intent = segmentedIntent.indexOfChild(segmentedIntent.findViewById(segmentedIntent.getCheckedRadioButtonId()));
            // Any index other than 0, including -1 for nothing checked, stores friend.
            switch(intent) {
                case 0:
                    currentUser.put("friendIntent", "dnd");
                    break;
                case 1:
                    currentUser.put("friendIntent", "friend");
                    break;
                default:
                    currentUser.put("friendIntent", "friend");
                    break;
            }

            // other contact way
            if (currentUser.containsKey("loginType") && !currentUser.getString("loginType").equalsIgnoreCase("email"))
                currentUser.put("email2", epEmail.getText().toString());

            // Users signed in by phone keep their locked number. For other users, a non-empty
            // field is parsed by MyUtility and rewritten in formatted form, and the country code
            // and national number are saved as strings. A user with no loginType skips both this
            // step and the email2 write above.
            if (currentUser.getString("loginType") != null && !currentUser.getString("loginType").equalsIgnoreCase("phone") && !epPhone.getText().toString().isEmpty()) {
                parsePhoneNumber = MyUtility.parseMobileNumber(this, epPhone.getText().toString());
                epPhone.setText(MyUtility.formatMobilePhone(this, parsePhoneNumber));
                currentUser.put("countryCode", Integer.toString(parsePhoneNumber.getCountryCode()));
                currentUser.put("phone", Long.toString(parsePhoneNumber.getNationalNumber()));
            }
            // userType is set to user on every save.
            currentUser.put("userType", "user");
            currentUser.put("city", epCity.getText().toString());
            currentUser.put("country", epCountry.getText().toString());
            // avatar
            if (avatarBitmap != null) {
                // The uploaded file name is the user's object ID followed by avatar.jpeg.
                String userID = ParseUser.getCurrentUser().getObjectId();
                int quality = 109;
                int MAX_IMAGE_SIZE = 1024;
                // lower the JPEG quality until the image is below MAX_IMAGE_SIZE KB or quality 9
                ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
                // The loop always runs at least once because streamLength starts at
                // MAX_IMAGE_SIZE, so the first compression is at quality 99 (109 minus 10). Each
                // pass starts a fresh stream and drops quality by 10 (99, 89, 79 and so on). It
                // stops once the encoded size, in whole kilobytes, falls below 1024, or after
                // quality 9. For example, a 1500 KB result at 99 leads to a retry at 89.
                for (int streamLength = MAX_IMAGE_SIZE; streamLength >= MAX_IMAGE_SIZE && quality > 10; streamLength = bmpStream.toByteArray().length / 1024) {
                    bmpStream = new ByteArrayOutputStream();
                    quality = quality - 10;
                    avatarBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bmpStream);
                }
                // Uses the bytes from the last compression pass. If quality 9 was reached, these
                // may still be 1024 KB or more.
                ParseFile imageFile = new ParseFile(userID+"avatar.jpeg", bmpStream.toByteArray());
                currentUser.put("imageFile", imageFile);
            }
            // The result and finish happen only when the save succeeds; on failure the error is
            // shown and the form stays open.
            currentUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    hud.dismiss();
                    if (e != null) {
                        Toast.makeText(MeEditProfileActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });

        } else if (id == android.R.id.home) {
            // Up navigation closes the screen without saving and without setting a result.
            finish();
        }

        // Each item is reported as handled, including IDs this method does not act on.
        return true;
    }

    /**
     * Opens the location picker under request code 2; on return, onActivityResult refreshes the
     * label from the current user.
     */
    @OnClick(R.id.selectLocationButton)
    public void onChangeLocationClicked() {
        // "select my location" activity
        Intent mep = new Intent (this, SelectMyLocation.class);
        startActivityForResult(mep, 2);
    }

    @OnClick(R.id.infoIcon)
    public void onInfoIconClicked() {
        Toast.makeText(this, getResources().getString(R.string.about_making_friends), Toast.LENGTH_LONG).show();
    }
}
