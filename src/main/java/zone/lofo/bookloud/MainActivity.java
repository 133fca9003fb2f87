/*
 * Entry screen that offers four ways in: register, log in, browse as an anonymous visitor, or sign
 * in with Facebook. A stored Parse user that has an object id and is not anonymous skips straight
 * to HomePage, unless the launching intent carries loggedOut=true, in which case that user is
 * logged out instead. The Facebook path chains several async steps: Parse login, then a Graph "me"
 * request that copies profile fields onto the user, an optional userID lookup, an optional picture
 * download in DownloadImageTask, and finally saveUserAndLogOutIfError. The shared hud field is
 * shown across these steps and dismissed on their failure branches and after the save. Facebook
 * login completes only because onActivityResult forwards results to ParseFacebookUtils.
 */
package zone.lofo.bookloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

import zone.lofo.bookloud.Adapter.IntroViewPagerAdapter;
import zone.lofo.bookloud.myutils.MyUtility;

public class MainActivity extends Activity {

    /**
     * These view fields are filled by ButterKnife.bind in onCreate, so they are null before that
     * call.
     */
    @BindView(R.id.buttonRegister)
    Button buttonRegister;
    @BindView(R.id.buttonLogin)
    Button buttonLogin;
    @BindView(R.id.introIndicator)
    CircleIndicator introIndicator;
    @BindView(R.id.titleViewPager)
    ViewPager titleViewPager;
    @BindView(R.id.buttonVisitor)
    Button buttonVisitor;

    /**
     * Created at the end of onCreate and shared by the visitor login, the Facebook chain and the
     * save callback, which show and dismiss it from different callbacks.
     */
    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Binding must come before the pager and indicator are used below, or those fields would
        // still be null.
        ButterKnife.bind(this);

        if (ParseUser.getCurrentUser() == null) {
            Log.i("debuglog", " Uh oh ~~~~~~~~~~~~ NULLLLLLLLLLLLLLLLLL user");
        }
        // A signed-in user counts only if saved (non-empty objectId) and not anonymous, so a
        // visitor session returns to this screen rather than to HomePage.
        if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getObjectId() != null
                && !ParseUser.getCurrentUser().getObjectId().isEmpty() && !ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            // Execution continues below in both branches, so the pager and HUD are set up even
            // when this activity is already finishing.
            if(getIntent()!=null && getIntent().getBooleanExtra("loggedOut", false)){
                ParseUser.logOut();
            }else {
                goToHomePageActivity();
            }
        }

        titleViewPager.setAdapter(new IntroViewPagerAdapter(this));
        introIndicator.setViewPager(titleViewPager);
        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
    }

    /**
     * The clear flags make HomePage the new root of the task, so back from HomePage cannot return
     * here; finish() closes this screen as well.
     */
    private void goToHomePageActivity(){
        Intent i = new Intent(getApplicationContext(), HomePage.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(i);
    }

    @OnClick(R.id.buttonRegister)
    void buttonRegisterClicked() {
        Intent i = new Intent(getApplicationContext(), RegisterDisplayName.class);
        startActivity(i);
    }


    @OnClick(R.id.buttonLogin)
    void buttonLoginClicked() {
        Intent i = new Intent(getApplicationContext(), LoginUser.class);
        startActivity(i);
    }
    @OnClick(R.id.buttonVisitor)
    void buttonVisitorClicked() {
        // Shown before the async login and dismissed first thing in the callback, whatever the
        // outcome.
        hud.show();
        ParseAnonymousUtils.logIn(new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                hud.dismiss();
                // If no user and no error come back, nothing else happens and the visitor stays on
                // this screen.
                if (e == null && user != null) {
                    goToHomePageActivity();
                } else if (e != null) {
                    Log.i("debuglog", "anonymous login error " + e.getLocalizedMessage());
                }
            }
        });
    }
    /**
     * Back is swallowed, so this screen cannot be left with the back button.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Hide soft keyboard on any touch while a view has focus
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Only hides the keyboard; the touch is still passed on normally below.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        }
        return super.dispatchTouchEvent(ev);
    }


    ///////// facebook
    @OnClick(R.id.buttonFB)
    public void onButtonFBClicked() {
        // Requests the public_profile and email permissions; the callback fires only after the
        // Facebook result is forwarded from onActivityResult.
        ParseFacebookUtils.logInWithReadPermissionsInBackground(this, Arrays.asList("public_profile", "email"), new LogInCallback() {
            @Override
            public void done(final ParseUser user, ParseException err) {
                // The HUD is not shown yet on this path; the dismiss covers the case where it is.
                if (err != null) {
                    Log.i("cococo", "fb login error1 :  " + err.getLocalizedMessage());
                    hud.dismiss();
                } else {
                    // With no user and no error, nothing further runs and no HUD is shown.
                    if (user != null && ParseUser.getCurrentUser()!=null) {
                        hud.show();
                        GraphRequest request = GraphRequest.newMeRequest(
                                AccessToken.getCurrentAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            final JSONObject fbuser,
                                            GraphResponse response) {
                                        if (fbuser != null) {
                                            try {
                                                // email2 is filled only when missing or empty, so an
                                                // existing value is kept; name, id and gender
                                                // overwrite the stored values on each login.
                                                if (fbuser.has("email") && !fbuser.getString("email").isEmpty()) {
                                                    if(!user.containsKey("email2") || user.getString("email2").isEmpty()){
                                                        user.put("email2", fbuser.getString("email"));
                                                    }
                                                }
                                                if (fbuser.has("name") && !fbuser.getString("name").isEmpty()) {
                                                    user.put("actualName", fbuser.getString("name"));
                                                    user.put("displayName", fbuser.getString("name"));
                                                }
                                                if (fbuser.has("id") && !fbuser.getString("id").isEmpty()) {
                                                    user.put("facebookID", fbuser.getString("id"));
                                                }
                                                if (fbuser.has("gender") && !fbuser.getString("gender").isEmpty()) {
                                                    user.put("gender", fbuser.getString("gender"));
                                                }
                                                // loginType and userType are rewritten every login,
                                                // while the two settings default to false only when
                                                // the user has no value yet.
                                                user.put("loginType", "facebook");
                                                user.put("userType", "user");
                                                if(!user.has("phoneSetting")){
                                                    user.put("phoneSetting", false);
                                                }
                                                if(!user.has("emailSetting")){
                                                    user.put("emailSetting", false);
                                                }

                                                // A userID is assigned only when missing or not
                                                // positive; an existing positive ID skips the lookup
                                                // and goes straight to the picture branch below.
                                                if (!user.containsKey("userID") || user.getInt("userID")<=0) {

                                                    // Sorting descending and taking the first result
                                                    // gives the user with the highest userID; for
                                                    // example a highest value of 41 gives this user 42.
                                                    ParseQuery<ParseUser> maxUserQ = ParseUser.getQuery();
                                                    maxUserQ.orderByDescending("userID");
                                                    maxUserQ.getFirstInBackground(new GetCallback<ParseUser>() {
                                                        public void done(ParseUser object, ParseException err) {
                                                            if (err == null) {
                                                                int maxID = object.getInt("userID");
                                                                // When the highest userID is negative, no ID is
                                                                // assigned and neither the download nor the save
                                                                // runs; the HUD is dismissed.
                                                                if (maxID >= 0) {
                                                                    user.put("userID", maxID + 1);
                                                                    try {
                                                                        // Picture URL present: download it and save
                                                                        // afterwards; otherwise save at once. The URL exists
                                                                        // only because the request asks for
                                                                        // picture.type(large).
                                                                        if (fbuser.has("picture") && fbuser.getJSONObject("picture").has("data") && fbuser.getJSONObject("picture").getJSONObject("data").has("url") && !fbuser.getJSONObject("picture").getJSONObject("data").getString("url").isEmpty()) {
                                                                            String imageURL = fbuser.getJSONObject("picture").getJSONObject("data").getString("url");
                                                                            new DownloadImageTask(user).execute(imageURL);
                                                                        } else {
                                                                            saveUserAndLogOutIfError(user);
                                                                        }
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                        hud.dismiss();
                                                                    }
                                                                } else {
                                                                    hud.dismiss();
                                                                }
                                                            } else {
                                                                Log.i("cococo", "fb user maxID error " + err.getLocalizedMessage());
                                                                hud.dismiss();
                                                            }
                                                        }
                                                    });

                                                }else if (fbuser.has("picture") && fbuser.getJSONObject("picture").has("data") && fbuser.getJSONObject("picture").getJSONObject("data").has("url") && !fbuser.getJSONObject("picture").getJSONObject("data").getString("url").isEmpty()) {
                                                    String imageURL = fbuser.getJSONObject("picture").getJSONObject("data").getString("url");
                                                    new DownloadImageTask(user).execute(imageURL);
                                                } else {
                                                    saveUserAndLogOutIfError(user);
                                                }
                                            } catch (JSONException err) {
                                                Log.i("cococo", "fb login JSONException error " + err.getLocalizedMessage());
                                                err.printStackTrace();
                                                hud.dismiss();
                                            }
                                        } else {
                                            Log.i("cococo", "fb user is null");
                                            hud.dismiss();
                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // These field names decide which keys the callback above can find;
                        // picture.type(large) yields picture.data.url.
                        parameters.putString("fields", "id,name,email,gender,picture.type(large)");
                        request.setParameters(parameters);
                        // Runs asynchronously; onCompleted above runs when the Graph response
                        // arrives.
                        request.executeAsync();
                    }
                }
            }
        });
    }

    /**
     * Ends every path of the Facebook chain that reaches a save. On success it updates the
     * installation's user field and opens HomePage; on failure it shows the error, and OK logs the
     * user out.
     */
    private void saveUserAndLogOutIfError(final ParseUser user){
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                hud.dismiss();
                if (e != null) {
                    new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getString(R.string.oops))
                            .setContentText(e.getLocalizedMessage())
                            .setConfirmText("OK")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    Log.i("debuglog", "OK clicked");
                                    ParseUser.logOut();
                                    sDialog.dismissWithAnimation();
                                    // After logout a fresh MainActivity shows the sign-in choices
                                    // rather than redirecting.
                                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(i);
                                }
                            })
                            .show();

                } else {
                    MyUtility.updateInstallationUserField();
                    goToHomePageActivity();
                }
            }
        });
    }

    /**
     * Inner class so it can reach hud and saveUserAndLogOutIfError; the download runs off the main
     * thread and onPostExecute runs on it.
     */
    class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ParseUser userToSave = null;

        public DownloadImageTask(ParseUser user) {
            userToSave = user;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used; execute is always called with exactly one.
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Without a downloaded picture the user is saved without an image
            if (result != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Stored as JPEG at quality 100, attached to the user as imageFile and saved
                // together with the user below.
                result.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] imgByteArray = baos.toByteArray();

                ParseFile imageFile = new ParseFile("profile_pic.jpg", imgByteArray);
                userToSave.put("imageFile", imageFile);
            }
            saveUserAndLogOutIfError(userToSave);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets ParseFacebookUtils finish the login started in onButtonFBClicked and
        // invoke its callback.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }
}
