/*
 * Lets the user write a thank-you note about an auction to a receiver and saves it to Parse as a
 * thankNote row, marked private or public. onCreate reads the receiver and auction ids from the
 * intent extras. Each send button hides the keyboard, then rejects a blank note or a missing id
 * with a dialog. Otherwise it saves in the background and shows a success dialog whose confirm
 * closes the screen, or an error dialog on failure.
 */
package zone.lofo.bookloud;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class NoteActivity extends AppCompatActivity {

  @BindView(R.id.editTextNote)
  EditText editTextNote;
  /**
   * Both ids default to empty so the send handlers can test isEmpty; they stay empty when the
   * intent carries no matching extras.
   */
  String receiverObjectId = "";
  String auctionObjectId = "";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_note);
    ButterKnife.bind(this);

    //get receiver and auction ids
    Bundle bundle = getIntent().getExtras();

    //check if any bundle passed from the previous activity
    if (bundle != null) {
      //check if the bundle is holding a value
      if (bundle.containsKey("receiverObjectId")) {
        receiverObjectId = bundle.getString("receiverObjectId");
      }
      if (bundle.containsKey("auctionObjectId")) {
        auctionObjectId = bundle.getString("auctionObjectId");
      }
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_note, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here. The action bar will
    // automatically handle clicks on the Home/Up button, so long
    // as you specify a parent activity in AndroidManifest.xml.
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_settings) {
      // The settings item is consumed here with no action taken.
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * The two cases differ only in the type field (private or public) and the success message shown.
   */
  @OnClick({R.id.buttonSendPrivate, R.id.buttonSendPublic}) public void onClick(View view) {
    switch (view.getId()) {
      case R.id.buttonSendPrivate:
        dismissKeyboard();
        // A note of only whitespace counts as empty, but the saved text itself is not trimmed.
        if (editTextNote.getText() == null || editTextNote.getText().toString().trim().isEmpty()) {
          new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE).setTitleText(
              getString(R.string.oops)).setContentText(getString(R.string.err_empty_note)).show();
        } else if (receiverObjectId.isEmpty() || auctionObjectId.isEmpty()) {
          // Reached when onCreate found no receiver id or no auction id.
          new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE).setTitleText(
              getString(R.string.oops)).setContentText(getString(R.string.errNote)).show();
        } else {
          ParseObject thankNote = new ParseObject("thankNote");
          thankNote.put("note", editTextNote.getText().toString());
          thankNote.put("sender", ParseUser.getCurrentUser());
          // The receiver is stored as a plain id string, while the auction is stored as a pointer
          // built from its id without fetching the auction.
          thankNote.put("receiverObjectId", receiverObjectId);
          thankNote.put("auction", ParseObject.createWithoutData("auction", auctionObjectId));
          thankNote.put("type", "private");

          // The save runs off the main thread; e is null in the callback when it succeeded.
          thankNote.saveInBackground(new SaveCallback() {
            @Override public void done(ParseException e) {

              if (e == null) {

                new SweetAlertDialog(NoteActivity.this, SweetAlertDialog.SUCCESS_TYPE).setTitleText(
                    getString(R.string.thankyou))
                    .setContentText(getString(R.string.msgNoteSentPrivate))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                      @Override public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        // The screen closes only after the user confirms, so the note text stays
                        // visible until then.
                        finish();
                      }
                    })
                    .show();
              } else {
                new SweetAlertDialog(NoteActivity.this, SweetAlertDialog.ERROR_TYPE).setTitleText(
                    getString(R.string.oops)).setContentText(getString(R.string.errNote)).show();
              }
            }
          });
        }
        break;

      case R.id.buttonSendPublic:
        dismissKeyboard();
        if (editTextNote.getText() == null || editTextNote.getText().toString().trim().isEmpty()) {
          new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE).setTitleText(
              getString(R.string.oops)).setContentText(getString(R.string.err_empty_note)).show();
        } else if (receiverObjectId.isEmpty() || auctionObjectId.isEmpty()) {
          // Same checks and error dialogs as the private case.
          new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE).setTitleText(
              getString(R.string.oops)).setContentText(getString(R.string.errNote)).show();
        } else {
          ParseObject thankNote = new ParseObject("thankNote");
          thankNote.put("note", editTextNote.getText().toString());
          thankNote.put("sender", ParseUser.getCurrentUser());
          thankNote.put("receiverObjectId", receiverObjectId);
          thankNote.put("auction", ParseObject.createWithoutData("auction", auctionObjectId));
          // This type value is the only field that differs from the private note.
          thankNote.put("type", "public");

          thankNote.saveInBackground(new SaveCallback() {
            @Override public void done(ParseException e) {

              if (e == null) {

                new SweetAlertDialog(NoteActivity.this, SweetAlertDialog.SUCCESS_TYPE).setTitleText(
                    getString(R.string.thankyou))
                    .setContentText(getString(R.string.msgNoteSentPublic))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                      @Override public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        finish();
                      }
                    })
                    .show();
              } else {
                // On failure the screen stays open with the note intact, so the user can send
                // again.
                new SweetAlertDialog(NoteActivity.this, SweetAlertDialog.ERROR_TYPE).setTitleText(
                    getString(R.string.oops)).setContentText(getString(R.string.errNote)).show();
              }
            }
          });
        }
        break;
    }
  }

  private void dismissKeyboard() {
    // The note field's window token picks the window whose soft keyboard is hidden; flag 0 adds no
    // conditions.
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(editTextNote.getWindowToken(), 0);
  }
}
