/*
 * Screen that posts a bookGroupNews entry to the group named by the groupId extra. The Done
 * handler needs a non-empty id and title, saves the news with a pointer to the group, and returns
 * RESULT_OK with newsAdded. A failed save keeps the user on the form with an error dialog.
 */
package zone.lofo.bookloud.Group;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import zone.lofo.bookloud.R;
import zone.lofo.bookloud.myutils.FontManager;

public class CreateBookGroupNewsActivity extends AppCompatActivity {

    @BindView(R.id.newsName)
    EditText newsName;
    @BindView(R.id.newsDescription)
    EditText newsDescription;
    @BindView(R.id.createNewsLayout)
    RelativeLayout createNewsLayout;

    /**
     * Empty until onCreate reads the extra. Done treats an empty id as a broken launch and closes
     * the screen once the error is confirmed.
     */
    private String groupId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_book_news);
        ButterKnife.bind(this);

        Typeface iconFont = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
        FontManager.markAsIconContainer(createNewsLayout, iconFont);

        groupId = getIntent().getExtras().getString("groupId");
    }

    @OnClick(R.id.buttonCreateNewsDone)
    public void onViewClicked() {
        if (!groupId.isEmpty()){
            // Only the title is required; the description may be empty, and both are stored
            // trimmed.
            if (newsName.getText().toString().isEmpty()){
                new SweetAlertDialog(CreateBookGroupNewsActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(getString(R.string.oops))
                        .setContentText(getString(R.string.err_no_news_title))
                        .show();
            } else {
                ParseObject news = new ParseObject("bookGroupNews");
                // The pointer is built from the id alone, so no fetch of the group happens here;
                // the id travels with the save.
                news.put("bookGroup", ParseObject.createWithoutData("bookGroup", groupId));
                news.put("title", newsName.getText().toString().trim());
                news.put("description", newsDescription.getText().toString().trim());
                // New news entries start with deleted=false.
                news.put("deleted", false);
                news.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException saveErr) {
                        // RESULT_OK with newsAdded tells the caller a new entry was saved; on
                        // failure nothing is returned and the screen stays open.
                        if (saveErr == null) {
                            Intent intent = new Intent();
                            intent.putExtra("newsAdded", true);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            new SweetAlertDialog(CreateBookGroupNewsActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(getString(R.string.oops))
                                    .setContentText(getString(R.string.err_create_news))
                                    .show();
                        }
                    }
                });
            }
        } else {
            new SweetAlertDialog(CreateBookGroupNewsActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.oops))
                    .setContentText(getString(R.string.err_create_news))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                            finish();
                        }
                    })
                    .show();
        }
    }
}
