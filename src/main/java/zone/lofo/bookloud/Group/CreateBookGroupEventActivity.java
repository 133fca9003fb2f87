/*
 * Screen that adds a bookEvent to the group whose id arrives in the groupId extra. The date and
 * time pickers write straight into selectedDateTime through their listeners and set isDateSet and
 * isTimeSet. The Done handler requires both flags, checks that the time is in the future, then
 * builds the event with a pointer to the group and saves it. On success it returns RESULT_OK with
 * eventAdded; on a save error the user stays on the form.
 */
package zone.lofo.bookloud.Group;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.Calendar;
import java.util.Date;

import zone.lofo.bookloud.R;
import zone.lofo.bookloud.myutils.FontManager;

public class CreateBookGroupEventActivity extends AppCompatActivity {

    @BindView(R.id.eventName)
    EditText eventName;
    @BindView(R.id.eventLocation)
    EditText eventLocation;
    @BindView(R.id.eventFees)
    EditText eventFees;
    @BindView(R.id.eventDescription)
    EditText eventDescription;
    @BindView(R.id.eventDatePicker)
    DatePicker eventDatePicker;
    @BindView(R.id.eventTimePicker)
    TimePicker eventTimePicker;
    @BindView(R.id.createEventLayout)
    RelativeLayout createEventLayout;

    /**
     * Starts as the moment the screen opened. The listeners overwrite only its date and its hour
     * and minute, so the seconds and milliseconds stay from that moment.
     */
    private Date selectedDateTime = new Date();
    /**
     * Both flags are set only by the picker listeners, which fire on a change, so the user must
     * move each picker at least once before the event can be saved.
     */
    private boolean isDateSet = false;
    private boolean isTimeSet = false;
    private String groupId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_book_event);
        ButterKnife.bind(this);

        Typeface iconFont = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
        FontManager.markAsIconContainer(createEventLayout, iconFont);

        // Read once here; an empty id is not caught until Done, where it shows an error and closes
        // the screen.
        groupId = getIntent().getExtras().getString("groupId");

        Calendar c = Calendar.getInstance();
        // The date picker opens on today. The month from Calendar is zero-based, which is the same
        // numbering the listener hands back.
        eventDatePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        isDateSet = true;
                        // Date counts years from 1900 and months from 0, so picking day 15 of the
                        // third month gives setMonth(2) and setDate(15), with the year reduced by
                        // 1900.
                        selectedDateTime.setYear(year-1900);
                        selectedDateTime.setMonth(monthOfYear);
                        selectedDateTime.setDate(dayOfMonth);
                    }
                });

        eventTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDate, int minute) {
                isTimeSet = true;
                // The picker reports hours 0–23, which is the range setHours takes.
                selectedDateTime.setHours(hourOfDate);
                selectedDateTime.setMinutes(minute);
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure: name, location, date set, time set, then
     * a time not in the past. The description and fees are optional.
     */
    @OnClick(R.id.buttonCreateEventDone)
    public void onViewClicked() {
        if (!groupId.isEmpty()){
            if (eventName.getText().toString().isEmpty()){
                new SweetAlertDialog(CreateBookGroupEventActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(getString(R.string.oops))
                        .setContentText(getString(R.string.err_no_event_title))
                        .show();
            } else if (eventLocation.getText().toString().isEmpty()){
                new SweetAlertDialog(CreateBookGroupEventActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(getString(R.string.oops))
                        .setContentText(getString(R.string.err_no_event_location))
                        .show();
            } else if (!isDateSet){
                new SweetAlertDialog(CreateBookGroupEventActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(getString(R.string.oops))
                        .setContentText(getString(R.string.err_no_event_date))
                        .show();
            } else if (!isTimeSet){
                new SweetAlertDialog(CreateBookGroupEventActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(getString(R.string.oops))
                        .setContentText(getString(R.string.err_no_event_time))
                        .show();
            } else if (new Date().after(selectedDateTime)){
                new SweetAlertDialog(CreateBookGroupEventActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(getString(R.string.oops))
                        .setContentText(getString(R.string.err_event_time_before))
                        .show();
            } else {
                ParseObject event = new ParseObject("bookEvent");
                event.put("bookGroup", ParseObject.createWithoutData("bookGroup", groupId));
                event.put("eventTitle", eventName.getText().toString().trim());
                event.put("eventDescription", eventDescription.getText().toString().trim());
                event.put("eventLocation", eventLocation.getText().toString().trim());
                event.put("eventTime", selectedDateTime);

                // Fees default to 0 when blank. Text that is not an int shows the error and
                // returns before anything is saved, and a zero or negative value such as -5 is
                // stored as 0.
                if (eventFees.getText().toString().isEmpty()){
                    event.put("eventFees", 0);
                } else {
                    int fees;
                    try {
                        fees = Integer.parseInt(eventFees.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        new SweetAlertDialog(CreateBookGroupEventActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.oops))
                                .setContentText(getString(R.string.err_create_event))
                                .show();
                        return;
                    }
                    if (fees>0){
                        event.put("eventFees", fees);
                    } else {
                        event.put("eventFees", 0);
                    }
                }

                // New events start with deleted=false.
                event.put("deleted", false);
                event.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException saveErr) {
                        // On failure the form stays filled, so pressing Done again builds and
                        // saves a new event object from the same fields.
                        if (saveErr == null) {
                            Intent intent = new Intent();
                            intent.putExtra("eventAdded", true);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            new SweetAlertDialog(CreateBookGroupEventActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(getString(R.string.oops))
                                    .setContentText(getString(R.string.err_create_event))
                                    .show();
                        }
                    }
                });
            }
        } else {
            new SweetAlertDialog(CreateBookGroupEventActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.oops))
                    .setContentText(getString(R.string.err_create_event))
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
