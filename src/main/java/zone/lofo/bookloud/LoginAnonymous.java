/*
 * Entry screen for a visitor who is not logged in. It shows swipeable intro pages with a dot
 * indicator and three buttons: one opens registration, one opens the login screen and one closes
 * this screen with a cancelled result. ButterKnife injects the views in onCreate, and that must
 * happen before the pager is set up. The click methods are reached through that binding. Back and
 * Cancel both finish with RESULT_CANCELED, so a caller that started this screen for a result sees
 * the same outcome either way.
 */
package zone.lofo.bookloud;

import android.app.Activity;
import android.content.Intent;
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

import me.relex.circleindicator.CircleIndicator;

import zone.lofo.bookloud.Adapter.IntroViewPagerAdapter;

public class LoginAnonymous extends Activity {

    @BindView(R.id.buttonRegister)
    Button buttonRegister;
    @BindView(R.id.buttonLogin)
    Button buttonLogin;
    @BindView(R.id.introIndicator)
    CircleIndicator introIndicator;
    @BindView(R.id.titleViewPager)
    ViewPager titleViewPager;
    @BindView(R.id.buttonCancel)
    Button buttonCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_anonymous);
        // Binding must come before the adapter setup, because titleViewPager and introIndicator
        // stay null until ButterKnife assigns them.
        ButterKnife.bind(this);

        titleViewPager.setAdapter(new IntroViewPagerAdapter(this));
        // The indicator is attached after the adapter is set, so it has pages to mirror.
        introIndicator.setViewPager(titleViewPager);
    }

    private void goToHomePageActivity() {
// Start the HomePage activity
        Intent i = new Intent(getApplicationContext(), HomePage.class);
        startActivity(i);
    }

    @OnClick(R.id.buttonRegister)
    void buttonRegisterClicked(){
        // call Register page
        Intent i = new Intent(getApplicationContext(), RegisterDisplayName.class);
        startActivity(i);
    }
    @OnClick(R.id.buttonLogin)
    void buttonLoginClicked(){
        // call login page
        Intent i = new Intent(getApplicationContext(), LoginUser.class);
        startActivity(i);
    }

    @OnClick(R.id.buttonCancel)
    void buttonCancelClicked(){
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Runs for every touch in the window before normal dispatch. It hides the keyboard of
     * whichever view has focus, then passes the event on unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.i("devlog", "dispatchTouchEvent - MainActivity ");

        View v = getCurrentFocus();
        if(v != null){
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        return super.dispatchTouchEvent(ev);
    }


}
