/*
 * Lets the user choose phone or email registration. The display name it received is passed on so
 * the chosen screen can store it.
 */
package zone.lofo.bookloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

public class RegisterMethod extends AppCompatActivity {

    @BindView(R.id.buttonEmail) Button buttonEmail;
    @BindView(R.id.buttonPhone) Button buttonPhone;

    private String name = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_method);
        ButterKnife.bind(this);
        // May be null if the launching screen left out the extra; it is forwarded unchanged either
        // way.
        name = getIntent().getStringExtra("displayName");
    }

    @OnClick(R.id.buttonPhone)
    void buttonPhoneClicked() {
        // Both handlers forward the same "displayName" extra; only the target activity differs.
        Intent i = new Intent(getApplicationContext(), RegisterPhone.class);
        i.putExtra("displayName", name);
        startActivity(i);
    }

    @OnClick(R.id.buttonEmail)
    void buttonEmailClicked() {
        Intent i = new Intent(getApplicationContext(), RegisterEmail.class);
        i.putExtra("displayName", name);
        startActivity(i);
    }

}
