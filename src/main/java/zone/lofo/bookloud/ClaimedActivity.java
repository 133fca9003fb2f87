/*
 * Marks one auction object as claimed by one of three routes: scanning the claimer's QR code,
 * typing the claimer's numeric user ID, or confirming a claim with no named claimer. onCreate
 * reads the auction object id from the launching intent and keeps an unfetched pointer to that
 * row. Every route writes claimStatus, restorePriv, claimerObjectId and claimNote onto that shared
 * pointer and saves it, and confirming the success dialog finishes the activity. The camera
 * buttons and the QR scanner are started for a result with fixed request codes. onActivityResult
 * dispatches on those codes: 1 to 3 fill the three photo views, and 11 carries the scanned text
 * into the QR route.
 */
package zone.lofo.bookloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ClaimedActivity extends AppCompatActivity {

    /**
     * Each of these image views doubles as a camera button and then shows the photo that was taken
     * for it.
     */
    @BindView(R.id.buttonPerson) ImageView buttonPerson;
    @BindView(R.id.buttonID1) ImageView buttonID1;
    @BindView(R.id.buttonID2) ImageView buttonID2;

    @BindView(R.id.editTextPrivateNote) EditText editTextPrivateNote;
    @BindView(R.id.buttonOption1) Button buttonOption1;
    @BindView(R.id.buttonOption3) Button buttonOption3;
    @BindView(R.id.buttonOption2) Button buttonOption2;
    @BindView(R.id.editTextUserID) EditText editTextUserID;
    @BindView(R.id.scrollView3) ScrollView scrollView3;

    /**
     * Pointer-only reference to the auction row. Nothing is fetched from the server, so each save
     * sends just the fields put on it in this class.
     */
    private ParseObject auctionObject;

    /**
     * The latest camera thumbnails for request codes 1, 2 and 3, assigned in onActivityResult.
     */
    private Bitmap imgPerson, imgID1, imgID2;
    private String auctionObjectId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claimed);

        ButterKnife.bind(this);

        // getExtras() is null when the intent has no extras, so this activity must be started with
        // the auctionObjectId extra or onCreate throws here.
        auctionObjectId = getIntent().getExtras().getString("auctionObjectId");
        // createWithoutData builds the reference from the id alone, with no network call.
        auctionObject = ParseObject.createWithoutData("auction", auctionObjectId);
        Log.i("bookloud", "displaying auctionObjectId " + auctionObjectId);

        // Any touch on the scroll area hides the keyboard. Returning false leaves the event to the
        // scroll view, so scrolling still works.
        scrollView3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissKeyboard();
                return false;
            }
        });

        prepareImageButtons();
        // Wires the three claim routes. Route 1 only starts the scanner, and its save happens
        // later in onActivityResult. Route 2 looks up a user before saving, and route 3 saves
        // after a yes/no dialog.
        prepareClaimedOptinos();

    }

    private void prepareClaimedOptinos() {
        buttonOption1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();
                // fire QR code scanner here
                Intent i = new Intent(getApplicationContext(), ScannerActivity.class);
                i.putExtra("format", "qrcode");
                // Request code 11 is the one onActivityResult treats as a scanner result; any
                // other code would never reach the QR branch.
                startActivityForResult(i, 11);

            }
        });


        buttonOption2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();

                // Empty input skips the query entirely and falls to the warning dialog in the else
                // branch.
                if((editTextUserID.getText()!=null)&&(!editTextUserID.getText().toString().isEmpty())) {
                    // check if the UserID is there
                    ParseQuery<ParseUser> userQ = ParseUser.getQuery();
                    int userID;
                    try {
                        // parseInt rejects non-digits and values outside int range. For example,
                        // "12a" or "3000000000" shows the user ID warning and returns before any
                        // query runs.
                        userID = Integer.parseInt(editTextUserID.getText().toString());
                    } catch (NumberFormatException nfe) {
                        new SweetAlertDialog(ClaimedActivity.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(getString(R.string.oops)).setContentText(getString(R.string.err_qrcode_userid)).show();
                        return;
                    }
                    // The match is on the numeric userID column. getFirstInBackground passes back
                    // the first matching user, or an error when nothing matches.
                    userQ.whereEqualTo("userID", userID);
                    userQ.getFirstInBackground(new GetCallback<ParseUser>() {
                        @Override
                        public void done(ParseUser user, ParseException e) {
                            // Only a lookup that succeeded and returned a user is saved as the
                            // claimer. Any error, including no match, shows the same user ID
                            // warning as bad input.
                            if ((e == null) & (user != null)) {
                                // restorePriv stores the signed-in user. claimerObjectId stores
                                // the found user's object id, not the numeric userID that was
                                // typed.
                                auctionObject.put("claimStatus","claimed");
                                auctionObject.put("restorePriv",ParseUser.getCurrentUser());
                                auctionObject.put("claimerObjectId",user.getObjectId());

                                // Normally an EditText's text is non-null, so claimNote is written
                                // even when empty. That replaces any earlier note on the row with
                                // "".
                                if(editTextPrivateNote.getText()!=null)
                                    auctionObject.put("claimNote",editTextPrivateNote.getText().toString());

                                // On success, confirming the dialog closes the activity. On
                                // failure, the error dialog leaves the screen open, and the values
                                // stay put on the local pointer until a route is pressed again and
                                // saves.
                                auctionObject.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if(e==null) {
                                            SweetAlertDialog msgDialog = new SweetAlertDialog(ClaimedActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                                            msgDialog.setTitleText("").setContentText(getString(R.string.err_qrcode_thankyou))
                                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                        @Override
                                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                            sweetAlertDialog.dismiss();
                                                            finish();
                                                        }
                                                    }).show();
                                        }
                                        else {
                                            new SweetAlertDialog(ClaimedActivity.this, SweetAlertDialog.ERROR_TYPE)
                                                    .setTitleText(getString(R.string.oops)).setContentText(e.getMessage()).show();
                                        }
                                    }
                                });
                            }
                            else {
                                new SweetAlertDialog(ClaimedActivity.this, SweetAlertDialog.WARNING_TYPE)
                                        .setTitleText(getString(R.string.oops)).setContentText(getString(R.string.err_qrcode_userid)).show();
                            }
                        }
                    });
                }
                else{
                    SweetAlertDialog pDialog = new SweetAlertDialog(ClaimedActivity.this, SweetAlertDialog.WARNING_TYPE);
                    pDialog.setTitleText(getString(R.string.oops)).setContentText(getString(R.string.err_qrcode_userid)).show();
                }

            }
        });

        // Route 3 records a claim with no identified claimer, and a confirmation dialog comes
        // first so nothing is written by a single tap.
        buttonOption3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();

                // need confirmation
                SweetAlertDialog pDialog = new SweetAlertDialog(ClaimedActivity.this, SweetAlertDialog.WARNING_TYPE);
                pDialog.setTitleText("")
                        .setContentText(getString(R.string.err_qrcode_question_general))
                        .setCancelText(getString(R.string.cancel))
                        .setConfirmText(getString(R.string.yes))
                        .showCancelButton(true).setCancelClickListener(null)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismiss();
                                // Nothing is saved until "yes" is pressed; the fields are put on
                                // the pointer only inside this confirm handler.
                                auctionObject.put("claimStatus","claimed");
                                // An empty claimerObjectId marks the claim as having no known
                                // claimer, replacing any claimer stored by an earlier save.
                                auctionObject.put("claimerObjectId","");
                                auctionObject.put("restorePriv",ParseUser.getCurrentUser());
                                if(editTextPrivateNote.getText()!=null) auctionObject.put("claimNote",editTextPrivateNote.getText().toString());
                                auctionObject.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if(e==null) {
                                            new SweetAlertDialog(ClaimedActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                                    .setTitleText("").setContentText(getString(R.string.err_qrcode_thankyou))
                                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()  {
                                                        @Override
                                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                            sweetAlertDialog.dismiss();
                                                            finish();
                                                        }
                                                    }).show();
                                        }
                                        else {
                                            new SweetAlertDialog(ClaimedActivity.this, SweetAlertDialog.ERROR_TYPE)
                                                    .setTitleText(getString(R.string.oops)).setContentText(e.getMessage()).show();
                                        }
                                    }
                                });
                            }
                        }).show();
            }
        });
    }

    /**
     * Each camera button starts the default capture intent with its own request code: 1 for the
     * person photo, and 2 and 3 for the two ID photos. onActivityResult uses that code to decide
     * which image view gets the picture.
     */
    private void prepareImageButtons() {
        // add the camera part
        buttonPerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(i, 1);
            }
        });

        buttonID1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(i, 2);
            }
        });

        buttonID2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(i, 3);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Results that are not RESULT_OK, such as a cancelled camera or scanner, are ignored with
        // no message.
        super.onActivityResult(requestCode, resultCode, data);

        Log.i("bookloud","onActivityResult with code " + requestCode + " resultCode" + resultCode);

        if(resultCode == RESULT_OK) {
            if(requestCode == 1) {
                // With no output location on the capture intent, the camera app returns only a
                // small thumbnail bitmap in the "data" extra, and that is what is shown here.
                imgPerson = (Bitmap) data.getExtras().get("data");
                buttonPerson.setImageBitmap(imgPerson);
            }
            else if(requestCode == 2) {
                imgID1 = (Bitmap) data.getExtras().get("data");
                buttonID1.setImageBitmap(imgID1);
            }
            else if(requestCode == 3) {
                imgID2 = (Bitmap) data.getExtras().get("data");
                buttonID2.setImageBitmap(imgID2);
            }
            else if(requestCode == 11) {
                // gives me the json
                Log.i("bookloud","back from QR scanner");
                // The scanner returns the decoded QR text in the "message" extra. An empty text is
                // dropped silently, with no dialog.
                String msg = data.getStringExtra("message");
                if(!msg.isEmpty()){
                    Log.i("bookloud", "received json " + msg);
                    try {
                        // A link that is not hierarchical, or lacks either query parameter,
                        // produces a JSON object without that key. getString then throws
                        // JSONException, and the catch below shows the unknown-QR warning.
                        JSONObject obj = claimOf(msg);
                        final String claimerObjectId = obj.getString("claimerObjectId");
                        final String claimerDisplayName = obj.getString("claimerDisplayName");
                        // A parameter that is present but empty, as in a query with
                        // "claimerObjectId=" and nothing after it, is treated the same as an
                        // unknown code.
                        if(claimerObjectId.isEmpty()){
                            SweetAlertDialog pDialog = new SweetAlertDialog(ClaimedActivity.this, SweetAlertDialog.WARNING_TYPE);
                            pDialog.setTitleText(getString(R.string.oops)).setContentText(getString(R.string.err_qrcode_unknown)).show();
                        }
                        else{
                            // need confirmation
                            SweetAlertDialog pDialog = new SweetAlertDialog(ClaimedActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                            // The display name read from the QR comes first in the confirmation
                            // text, so the user can check who is claiming before anything is
                            // saved.
                            pDialog.setTitleText("")
                                    .setContentText(claimerDisplayName + getString(R.string.err_qrcode_question_person))
                                    .setCancelText(getString(R.string.cancel))
                                    .setConfirmText(getString(R.string.yes))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            // The question dialog is dismissed before the save
                                            // starts, so the only later feedback is the success or
                                            // error dialog from the save callback.
                                            sDialog.dismiss();
                                            auctionObject.put("claimStatus","claimed");
                                            auctionObject.put("restorePriv",ParseUser.getCurrentUser());
                                            // The object id comes straight from the QR link and is
                                            // saved without looking the user up, unlike the typed
                                            // user ID route.
                                            auctionObject.put("claimerObjectId",claimerObjectId);
                                            if(editTextPrivateNote.getText()!=null) auctionObject.put("claimNote",editTextPrivateNote.getText().toString());
                                            auctionObject.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if(e==null) {
                                                        SweetAlertDialog msgDialog = new SweetAlertDialog(ClaimedActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                                                        msgDialog.setTitleText("").setContentText(getString(R.string.err_qrcode_thankyou))
                                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                    @Override
                                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                        sweetAlertDialog.dismiss();
                                                                        finish();
                                                                    }
                                                                }).show();
                                                    }
                                                    else {
                                                        new SweetAlertDialog(ClaimedActivity.this, SweetAlertDialog.ERROR_TYPE)
                                                                .setTitleText(getString(R.string.oops)).setContentText(e.getMessage()).show();
                                                    }
                                                }
                                            });
                                        }
                                    }).show();
                        }
                    } catch (JSONException e) {
                        // Any JSON failure, including a missing key, ends in the same unknown-QR
                        // warning as an empty claimer id.
                        e.printStackTrace();
                        SweetAlertDialog pDialog = new SweetAlertDialog(ClaimedActivity.this, SweetAlertDialog.WARNING_TYPE);
                        pDialog.setTitleText(getString(R.string.oops)).setContentText(getString(R.string.err_qrcode_unknown)).show();
                    }
                }
            }
        }
    }

    /** The claimer a claim QR names: the QR (ClaimingActivity) is a link with the claimer in its query. */
    private static JSONObject claimOf(String link) throws JSONException {
        // getQueryParameter returns the percent-decoded value, or null when the parameter is
        // absent. Putting null removes the key, so only parameters that exist appear. For example,
        // a query of claimerObjectId=abc&claimerDisplayName=Ann gives
        // {"claimerObjectId":"abc","claimerDisplayName":"Ann"}.
        Uri uri = Uri.parse(link);
        JSONObject claim = new JSONObject();
        // For a non-hierarchical string, such as plain text from an unrelated QR code, the object
        // stays empty.
        if (uri.isHierarchical()) {
            claim.put("claimerObjectId", uri.getQueryParameter("claimerObjectId"));
            claim.put("claimerDisplayName", uri.getQueryParameter("claimerDisplayName"));
        }
        return claim;
    }

    /**
     * Hides the soft keyboard for the whole window. buttonID1's token only identifies the window,
     * so any attached view would serve.
     */
    public void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // The 0 flag passes no extra conditions for hiding.
        imm.hideSoftInputFromWindow(buttonID1.getWindowToken(),0);
    }

}
