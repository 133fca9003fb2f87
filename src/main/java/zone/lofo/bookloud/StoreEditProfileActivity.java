/*
 * Lets a store account edit its profile: it loads the current Parse user and the linked
 * store-details object into the form, lets the user pick an avatar and turns it upright, and saves
 * everything back. onCreate calls fillTextFields, which sets profileLoaded. If the user has a
 * linked store object, it also sets storeDetailsPending until that object's fetch succeeds. The
 * submit menu item does nothing until profileLoaded is true. On submit, a changed address is first
 * geocoded by DataLongOperationAsynchTask, which calls saveUserDetails only when a result comes
 * back; an unchanged address goes straight to saveUserDetails. Saving stores the store object
 * before the user, so the user's pointer refers to an object that has already been saved.
 */
package zone.lofo.bookloud;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rengwuxian.materialedittext.MaterialEditText;

import de.hdodenhof.circleimageview.CircleImageView;

import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zone.lofo.bookloud.myutils.Constants;

public class StoreEditProfileActivity extends AppCompatActivity {

    @BindView(R.id.ep_avatar)
    CircleImageView epAvatar;
    @BindView(R.id.ep_phone)
    MaterialEditText epPhone;
    @BindView(R.id.ep_email)
    MaterialEditText epEmail;
    @BindView(R.id.ep_country)
    MaterialEditText epCountry;
    @BindView(R.id.ep_userDescription)
    MaterialEditText epUserDescription;

    @BindView(R.id.storeDisplayName)
    MaterialEditText storeDisplayName;
    @BindView(R.id.storeAddress)
    MaterialEditText storeAddress;
    @BindView(R.id.checkBox1)
    CheckBox checkBox1;
    @BindView(R.id.checkBox2)
    CheckBox checkBox2;
    @BindView(R.id.checkBox3)
    CheckBox checkBox3;
    @BindView(R.id.remarks)
    EditText remarks;

    /**
     * Set only by onActivityResult after a successful pick; while it is null, saveUserDetails
     * leaves the user's imageFile untouched.
     */
    private Bitmap avatarBitmap;
    private Phonenumber.PhoneNumber parsePhoneNumber = null;
    /**
     * Starts as a new unsaved object and is replaced by the user's "storeDetails" pointer when one
     * exists. Otherwise saving creates a new object and links it to the user.
     */
    private ParseObject storeDetails = new ParseObject("storeObject");
    /**
     * True from the moment a linked store object is found until its fetch succeeds, and it stays
     * true if the fetch fails. While it is true, saveUserDetails does not write the rental, sale
     * or rules fields, so checkboxes never filled from the server cannot overwrite them.
     */
    private boolean storeDetailsPending = false;
    /**
     * Set only after the user fetch succeeds, so a save never runs from a form that was never
     * filled.
     */
    private boolean profileLoaded = false;
    /**
     * Holds the address as loaded; submit compares the typed address with it, ignoring case. It
     * stays empty when the user has no locationTitle, so any non-empty typed address is geocoded.
     */
    private String initialAddress = "";
    /**
     * One spinner shared by loading, geocoding and saving; each path that shows it must either
     * dismiss it or finish the screen.
     */
    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_edit_profile);
        ButterKnife.bind(this);
        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        fillTextFields();
    }

    private void fillTextFields() {
        // Dismissed first thing in the callback, whether the fetch succeeds or fails.
        hud.show();
        final ParseUser currentUser = ParseUser.getCurrentUser();
        // The callback runs later, after onCreate returns, and fills the form from the refreshed
        // server copy of the user.
        currentUser.fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                hud.dismiss();
                if (e == null) {
                    profileLoaded = true;
                    ParseUser currentUser = (ParseUser) object;
                    // The nested store fetch is started but not waited on: the user fields below
                    // are filled right away, while the checkboxes and rules fill in when that
                    // fetch returns.
                    if (currentUser.containsKey("storeDetails") &&
                            currentUser.getParseObject("storeDetails") != null) {
                        ParseObject parseObject = currentUser.getParseObject("storeDetails");
                        // Assigned before the fetch, so a save made during the fetch targets the
                        // linked object instead of creating a new one.
                        storeDetails = parseObject;
                        storeDetailsPending = true;
                        parseObject.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(final ParseObject fetchedSD, ParseException fetchErr) {
                                if (fetchErr == null) {
                                    storeDetails = fetchedSD;
                                    storeDetailsPending = false;
                                    // A key that is missing or false leaves the checkbox as the
                                    // layout set it; values are only ever switched on here.
                                    if (fetchedSD.containsKey("rentalInStore") &&
                                            fetchedSD.getBoolean("rentalInStore")) {
                                        checkBox1.setChecked(true);
                                    }
                                    if (fetchedSD.containsKey("rentalOutStore") &&
                                            fetchedSD.getBoolean("rentalOutStore")) {
                                        checkBox2.setChecked(true);
                                    }
                                    if (fetchedSD.containsKey("forSale") &&
                                            fetchedSD.getBoolean("forSale")) {
                                        checkBox3.setChecked(true);
                                    }
                                    if (fetchedSD.containsKey("rules") &&
                                            !fetchedSD.getString("rules").isEmpty()) {
                                        remarks.setText(fetchedSD.getString("rules"));
                                    }
                                }
                            }
                        });
                    }

                    // Each text field is filled only when its key exists and its value is
                    // non-empty; otherwise the field keeps its layout text.
                    if (currentUser.containsKey("contactPersonEmail") &&
                            !currentUser.getString("contactPersonEmail").isEmpty()) {
                        epEmail.setText(currentUser.getString("contactPersonEmail"));
                    }
                    if (currentUser.containsKey("contactPersonPhone") &&
                            !currentUser.getString("contactPersonPhone").isEmpty()) {
                        epPhone.setText(currentUser.getString("contactPersonPhone"));
                    }
                    if (currentUser.containsKey("displayName") &&
                            !currentUser.getString("displayName").isEmpty()) {
                        storeDisplayName.setText(currentUser.getString("displayName"));
                    }
                    if (currentUser.containsKey("description") &&
                            !currentUser.getString("description").isEmpty()) {
                        epUserDescription.setText(currentUser.getString("description"));
                    }
                    if (currentUser.containsKey("country") &&
                            !currentUser.getString("country").isEmpty()) {
                        epCountry.setText(currentUser.getString("country"));
                    }
                    if (currentUser.containsKey("locationTitle") &&
                            !currentUser.getString("locationTitle").isEmpty()) {
                        storeAddress.setText(currentUser.getString("locationTitle"));
                        // Recorded so that submit can tell whether the address was edited.
                        initialAddress = currentUser.getString("locationTitle");
                    }
                    // thumbnail takes priority over imageFile, and with neither a placeholder
                    // drawable is shown. A file with an empty URL leaves the view unchanged.
                    if (currentUser.containsKey("thumbnail") &&
                            currentUser.getParseFile("thumbnail") != null) {
                        ParseFile imageFile = currentUser.getParseFile("thumbnail");
                        if (!imageFile.getUrl().isEmpty()) {
                            ImageLoader.getInstance().displayImage(imageFile.getUrl(), epAvatar,
                                    Constants.imageLoaderOptionsUser);
                        }
                    } else if (currentUser.containsKey("imageFile") &&
                            currentUser.getParseFile("imageFile") != null) {
                        ParseFile imageFile = currentUser.getParseFile("imageFile");
                        if (!imageFile.getUrl().isEmpty()) {
                            ImageLoader.getInstance().displayImage(imageFile.getUrl(), epAvatar,
                                    Constants.imageLoaderOptionsUser);
                        }
                    } else {
                        epAvatar.setImageResource(R.drawable.grey_user);
                    }
                } else {
                    // On failure profileLoaded stays false, and since loading runs only from
                    // onCreate, submit stays inactive for the rest of this screen's life.
                    Log.i("StoreEditProfile", "error: " + e.getLocalizedMessage());
                }
            }
        });
    }

    @OnClick(R.id.ep_avatar)
    public void avatarClicked() {
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 1 is what onActivityResult checks to recognise this pick.
        startActivityForResult(i, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1) {
            if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

                    // The DATA column supplies a file path for reading EXIF. filePath stays null
                    // when the cursor is null, has no rows or lacks the column.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(uri,
                            filePathColumn, null, null, null);
                    String filePath = null;
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (cursor.moveToFirst() && columnIndex >= 0) {
                            filePath = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    }

                    // When filePath is null, getCameraPhotoOrientation fails inside its own try
                    // and returns 0, so the bitmap is used without rotation.
                    int rotateDegree = getCameraPhotoOrientation(StoreEditProfileActivity.this,
                            uri, filePath);
                    // Example: an EXIF value of ROTATE_90 yields 90, so a rotated copy is shown
                    // and later uploaded in place of the decoded bitmap.
                    if (rotateDegree > 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotateDegree);
                        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                bitmap.getHeight(), matrix, true);
                        epAvatar.setImageBitmap(rotatedBitmap);
                        avatarBitmap = rotatedBitmap;
                    } else {
                        epAvatar.setImageBitmap(bitmap);
                        avatarBitmap = bitmap;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps the EXIF orientation tag to degrees: ROTATE_90, ROTATE_180 and ROTATE_270 give 90, 180
     * and 270, and every other value gives 0. Any exception, such as a null path or an unreadable
     * file, is caught and also gives 0.
     */
    public int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath){
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_me_edit_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.editProfileSubmit) {
            // Submit is swallowed until the user fetch has succeeded.
            if (!profileLoaded) {
                return true;
            }
            String addressInputed = storeAddress.getText().toString();
            // Put before the branch so the typed address goes into the user save on both paths.
            ParseUser.getCurrentUser().put("locationTitle", addressInputed);

            // Example: an initial address of "Main St" and a typed "main st" count as equal, so no
            // geocoding runs and the stored location is left unchanged.
            if (!addressInputed.equalsIgnoreCase(initialAddress)) {
                new DataLongOperationAsynchTask().execute(addressInputed);
            } else {
                // The geocoding path shows the spinner in onPreExecute instead, so it is shown
                // here only for the direct save.
                hud.show();
                saveUserDetails();
            }
        } else if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    /**
     * Saves the store details first, then the user, then closes with RESULT_OK. On a save error the
     * HUD is dismissed and the screen stays open.
     */
    private void saveUserDetails() {
        final ParseUser currentUser = ParseUser.getCurrentUser();
        currentUser.put("displayName", storeDisplayName.getText().toString());
        currentUser.put("country", epCountry.getText().toString());
        currentUser.put("description", epUserDescription.getText().toString());
        currentUser.put("contactPersonEmail", epEmail.getText().toString());
        currentUser.put("contactPersonPhone", epPhone.getText().toString());
        // Every save marks the user as a store and turns both contact settings on, whatever their
        // earlier values were.
        currentUser.put("userType", "store");
        currentUser.put("emailSetting", true);
        currentUser.put("phoneSetting", true);

        if (avatarBitmap != null) {
            // The object id prefixes the upload name; for example, id abc gives abcavatar.jpeg.
            String userID = ParseUser.getCurrentUser().getObjectId();
            // Starts at 109 so the first pass inside the loop uses quality 99. The sequence is 99,
            // 89, ..., 9, and stops there.
            int compressQuality = 109;
            // The limit is in kilobytes, because streamLength is the byte count divided by 1024.
            int MAX_IMAGE_SIZE = 1024;

            // Lower the JPEG quality step by step until the image is below 1024 KB or quality 9
            ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
            // Seeded at the limit so the loop body runs at least once.
            int streamLength = MAX_IMAGE_SIZE;
            while (streamLength >= MAX_IMAGE_SIZE && compressQuality > 10) {
                bmpStream = new ByteArrayOutputStream();
                compressQuality -= 10;
                avatarBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpStream);
                byte[] byteArray = bmpStream.toByteArray();
                // Integer division: 1,049,000 bytes gives 1024, which loops again, while 1,048,000
                // gives 1023 and stops the loop.
                streamLength = byteArray.length / 1024;
            }
            // Uses the last stream written, which can still be over the limit if quality 9 was
            // reached.
            ParseFile parseFile = new ParseFile(userID + "avatar.jpeg", bmpStream.toByteArray());
            currentUser.put("imageFile", parseFile);
        }

        // Writes the form values only when they were actually filled from the server or the user
        // has no linked store object.
        if (!storeDetailsPending) {
            storeDetails.put("rentalInStore", checkBox1.isChecked());
            storeDetails.put("rentalOutStore", checkBox2.isChecked());
            storeDetails.put("forSale", checkBox3.isChecked());
            storeDetails.put("rules", remarks.getText().toString());
        }
        // Saving the store object first gives it an object id before the user points to it; when
        // no link existed, this creates a new object.
        storeDetails.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    hud.dismiss();
                    Toast.makeText(StoreEditProfileActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                // The pointer is put on every save; when a link already exists, it is set to the
                // same object again.
                currentUser.put("storeDetails", storeDetails);
                currentUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            hud.dismiss();
                            Toast.makeText(StoreEditProfileActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Reached only after both saves succeed, so the caller gets RESULT_OK only
                        // for a fully saved profile.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Geocodes the typed address and saves only when at least one result comes back. With no
     * results or an error, nothing is saved and the HUD is dismissed.
     */
    private class DataLongOperationAsynchTask extends AsyncTask<String, Void, ParseGeoPoint> {

        /**
         * Set only when a geocoding result was found. onPostExecute then leaves the spinner up,
         * because saveUserDetails takes over dismissing it or finishing the screen.
         */
        private boolean geocoded = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            hud.show();
        }

        @Override
        protected ParseGeoPoint doInBackground(String... strings) {
            // Default location, used when the address cannot be geocoded
            ParseGeoPoint geoPoint = new ParseGeoPoint();
            geoPoint.setLatitude(25.041776);
            geoPoint.setLongitude(121.546605);
            HttpURLConnection urlConnection = null;
            BufferedReader bufferedReader = null;
            try {
                String address = strings[0];
                URL url = new URL("http://maps.google.com/maps/api/geocode/json?address=" +
                        URLEncoder.encode(address) + "&sensor=false");
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                bufferedReader = new BufferedReader(new InputStreamReader(in));
                StringBuilder stringBuilder = new StringBuilder();
                String inputString;
                // Lines are joined without separators, which the JSON parser does not need.
                while ((inputString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(inputString);
                }
                JSONObject jsonObject = new JSONObject(stringBuilder.toString());
                JSONArray resultArray = jsonObject.optJSONArray("results");
                if (resultArray.length() > 0) {
                    // Only the first result is used; its geometry.location lat and lng become the
                    // user's "location".
                    JSONObject location = resultArray
                            .optJSONObject(0)
                            .optJSONObject("geometry")
                            .optJSONObject("location");
                    geoPoint.setLatitude(location.getDouble("lat"));
                    geoPoint.setLongitude(location.getDouble("lng"));
                    ParseUser.getCurrentUser().put("location", geoPoint);
                    geocoded = true;

                    // The save starts from here while the spinner shown in onPreExecute is still
                    // up.
                    saveUserDetails();
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // onPostExecute ignores the returned point and looks only at the geocoded flag.
            return geoPoint;
        }

        @Override
        protected void onPostExecute(ParseGeoPoint result) {
            super.onPostExecute(result);
            if (!geocoded) {
                hud.dismiss();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch anywhere on the screen hides the soft keyboard before normal dispatch
        // continues.
        dismissKeyboard();
        return super.dispatchTouchEvent(ev);
    }

    private void dismissKeyboard() {
        // Without a focused view there is no window token to hide the keyboard against.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}
