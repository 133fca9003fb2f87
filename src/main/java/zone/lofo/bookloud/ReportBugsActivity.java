/*
 * Takes a typed bug description and, once the user taps confirm on a thank-you dialog, stores it
 * as a Parse "bugReport" object linked to the current user and closes the screen. The soft
 * keyboard is hidden on send and on every touch the activity receives.
 */
package zone.lofo.bookloud;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.ParseObject;
import com.parse.ParseUser;

public class ReportBugsActivity extends AppCompatActivity {

    @BindView(R.id.inputedBug)
    EditText inputedBug;

    @BindView(R.id.scrollViewgug)
    ScrollView scrollViewgug;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_bugs);
        ButterKnife.bind(this);

    }

    @OnClick(R.id.buttonSendBug)
    public void onViewClicked() {


        // Dismiss keyboard
        dismissKeyboard();


        // Nothing is stored until the confirm button is tapped, so the thank-you text shows before
        // the report is sent.
        new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(getString(R.string.thankyou))
                .setContentText(getString(R.string.bugContribution))
                .setConfirmText("OK")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {

                        sDialog.dismiss();

                        ParseObject bug = new ParseObject("bugReport");

                        bug.put("user", ParseUser.getCurrentUser());

                        // The text is read at confirm time, so an empty field is still saved with
                        // an empty description.
                        bug.put("description", inputedBug.getText().toString());

                        // The save runs asynchronously and is not awaited, so finish() closes the
                        // screen while the save may still be in progress.
                        bug.saveInBackground();

                        finish();

                    }
                })
                .show();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs for every touch anywhere in the window, including on the input field itself, before
        // normal dispatch continues.
        dismissKeyboard();
        return super.dispatchTouchEvent(ev);
    }

    private void dismissKeyboard() {
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}
