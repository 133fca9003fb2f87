/*
 * Collects a display name and, when it is non-empty, starts RegisterMethod with the text in the
 * "displayName" extra. An empty name shows an error dialog through MyUtility.showError instead.
 * Touches outside the field hide the keyboard.
 */
package zone.lofo.bookloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rengwuxian.materialedittext.MaterialEditText;

import zone.lofo.bookloud.myutils.MyUtility;

public class RegisterDisplayName extends AppCompatActivity {

    @BindView(R.id.registerDisplayName)
    MaterialEditText registerDisplayName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_display_name);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.buttonDisplayNameOK)
    void displayNameOKClicked() {
        // Only emptiness stops progress; a name of spaces counts as non-empty and is passed on
        // unchanged.
        if (registerDisplayName.getText().toString() != null && !registerDisplayName.getText().toString().isEmpty()) {
            Intent i = new Intent(getApplicationContext(), RegisterMethod.class);
            i.putExtra("displayName", registerDisplayName.getText().toString());
            // This activity is not finished, so pressing back from RegisterMethod returns here
            // with the text still entered.
            startActivity(i);
        } else {
            MyUtility.showError(this, getString(R.string.oops), getString(R.string.err_display_name));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to use, so the keyboard is left alone.
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        // Returning false leaves the touch unconsumed, so other handlers still receive it.
        return false;
    }
}
