/*
 * Builds the form for listing a book the user owns or wants, fills it from an ISBN lookup, and
 * saves it to the Parse backend with up to four photos. A scanned or typed ISBN is looked up first
 * in the bookdb class. On a miss the lookup falls through a chain of online sources, ending with
 * the Google Books API; each source writes what it finds into the shared auctionObject before
 * fillFieldsWithBookAPIInfo copies it into the views on the UI thread. Camera shots and cropped
 * gallery picks are compressed into imageFile objects held in imgMap by slot, and a cover found
 * online is uploaded as a stockImageFile. Submitting saves the images, then the listing, then
 * possibly a new bookdb row, then links the images to the listing and resets the form through
 * clearOutForm, which every lookup also calls first.
 */
package zone.lofo.bookloud.Fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.desmond.squarecamera.CameraActivity;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import zone.lofo.bookloud.R;
import zone.lofo.bookloud.ScannerActivity;
import zone.lofo.bookloud.myutils.Constants;
import zone.lofo.bookloud.myutils.MyUtility;

/**
 * Implements the checkbox listener for the private-listing box and the date listener for the
 * published-date picker; onCreateView registers both on this fragment, so those two callbacks
 * below serve only those two views.
 */
public class FragmentPlus extends Fragment implements CompoundButton.OnCheckedChangeListener, DatePicker.OnDateChangedListener {

    /**
     * Request code for a gallery pick. Its result is not used as the final image but sent on to
     * the square crop screen, which answers under the cropper's own request code.
     */
    private static final int CODE_FOR_CROPPING_NEEDED = 345;
    /**
     * Request code for the square camera screen, whose result already holds the final image URI
     * and so skips the cropping step.
     */
    private static final int CODE_FOR_SQUARE_CAM = 789;
    /**
     * Pending imageFile objects keyed by slot number as a string, "0" to "3". The TreeMap keeps
     * keys sorted, so the first key at submit time becomes the main image: photos in slots 1 and 3
     * give keys "1" and "3", and slot 1 is main.
     */
    private TreeMap<String, ParseObject> imgMap = new TreeMap<>();
    /**
     * Parallel to groupTitles: spinner position i maps to groups.get(i), so both lists must always
     * grow together. Position 0 is an unsaved placeholder that stands for no group.
     */
    private final ArrayList<ParseObject> groups = new ArrayList<>();
    private final ArrayList<String> groupTitles = new ArrayList<>();
    /**
     * Positions into the categories_index string array, set by the category screen or matched from
     * looked-up category names. Empty means nothing chosen, and submit then stores the single
     * category "more".
     */
    private int[] selectedCategoryIndex = new int[]{};
    private String auctionObjectId = "";
    /**
     * The listing being built. Lookups write into it, submit copies the views into it and saves
     * it, and clearOutForm replaces it with a fresh instance.
     */
    private ParseObject auctionObject = new ParseObject("auction");
    /**
     * A bookdb row prepared from an online lookup and not yet uploaded; submitOwnBook saves it
     * only when no row with the same ISBN exists.
     */
    private ParseObject bookdb = null;
    /**
     * Set by onDateChanged. Only when true does submit copy the picker's date into publishedDate,
     * so an untouched picker does not store today's date.
     */
    private boolean datePickerSelected = false;
    /**
     * Cleared when the ISBN was found in bookdb, so submitOwnBook does not try to add another row
     * for a book already logged.
     */
    private boolean toSaveToBookDB = true;
    /**
     * True while slot 0 shows a cover found online rather than a user photo; it makes slot 0 offer
     * delete and makes prefillImages start filling at slot 1.
     */
    private boolean autoImageRetrieved = false;
    /**
     * Each of the four flags marks that its slot holds a user photo, which switches that slot's
     * tap dialog to the variant with a delete entry.
     */
    private boolean img1Set = false;
    private boolean img2Set = false;
    private boolean img3Set = false;
    private boolean img4Set = false;
    private View view;
    /**
     * Slot, 0 to 3, whose photo dialog was opened last. onActivityResult and the delete entry use
     * it to decide which view and imgMap key the image belongs to; it is -1 before any tap.
     */
    private int imgSelected = -1;
    /**
     * ACL given to every imageFile made here: public read, write for the current user. Its rules
     * are set once in onCreateView.
     */
    private ParseACL imageACL = new ParseACL();
    /**
     * Either "percent", meaning the sale price comes from the slider, or "price", meaning
     * customPriceDouble from the typed field; whichever control changed last decides.
     */
    private String saleType = "percent";
    /**
     * The typed sale price rounded to two decimals; submit reads it only when saleType is "price".
     */
    private Double customPriceDouble = 0.0;
    /**
     * "own" or "want", taken from the segmented book type control; it picks the submit method and
     * the message shown after a save.
     */
    private String bookType = "own";
    /**
     * Progress spinner for lookups and saves. It is created in onCreateView, so no lookup or
     * submit may run before the view exists.
     */
    private KProgressHUD hud;

    @BindView(R.id.auctionTitle)
    MaterialEditText auctionTitle;
    @BindView(R.id.auctionDescription)
    MaterialEditText auctionDescription;
    @BindView(R.id.isbn)
    MaterialEditText isbn;
    @BindView(R.id.publisher)
    MaterialEditText publisher;
    @BindView(R.id.author)
    MaterialEditText author;
    @BindView(R.id.notePublic)
    MaterialEditText notePublic;
    @BindView(R.id.notePrivate)
    MaterialEditText notePrivate;
    @BindView(R.id.checkboxPrivateListing)
    CheckBox checkboxPrivateListing;
    @BindView(R.id.buttonCategory)
    Button buttonCategory;
    @BindView(R.id.segmentedBookType)
    SegmentedGroup segmentedBookType;

    @BindView(R.id.statusBook)
    TextView statusBook;
    @BindView(R.id.segmentedStatus)
    SegmentedGroup segmentedStatus;
    @BindView(R.id.statusReading)
    TextView statusReading;
    @BindView(R.id.segmentedReading)
    SegmentedGroup segmentedReading;
    @BindView(R.id.statusHighlight)
    TextView statusHighlight;
    @BindView(R.id.segmentedHightlight)
    SegmentedGroup segmentedHightlight;

    @BindView(R.id.headerStatus)
    TextView headerStatus;
    @BindView(R.id.layoutGroup)
    LinearLayout layoutGroup;

    @BindView(R.id.layoutRental)
    LinearLayout layoutRental;
    @BindView(R.id.seekBarRental)
    SeekBar seekBarRental;
    @BindView(R.id.labelSliderRental)
    TextView labelSliderRental;
    @BindView(R.id.checkBoxFriendsOnlyRental)
    CheckBox checkBoxFriendsOnlyRental;

    @BindView(R.id.checkBoxFriendsOnlyForFree)
    CheckBox checkBoxFriendsOnlyForFree;

    @BindView(R.id.layoutSale)
    LinearLayout layoutSale;
    @BindView(R.id.seekBarSale)
    SeekBar seekBarSale;
    @BindView(R.id.inputSalePrice)
    EditText inputSalePrice;
    @BindView(R.id.labelSliderSale)
    TextView labelSliderSale;

    @BindView(R.id.headerNote)
    TextView headerNote;
    @BindView(R.id.publishedDatePicker)
    DatePicker publishedDatePicker;
    @BindView(R.id.img1)
    ImageView img1;
    @BindView(R.id.img2)
    ImageView img2;
    @BindView(R.id.img3)
    ImageView img3;
    @BindView(R.id.img4)
    ImageView img4;
    @BindView(R.id.groupSpinner)
    Spinner groupSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_plus, container, false);
        // Binds every annotated view field; all later methods read these fields, so nothing that
        // touches views can run before this line.
        ButterKnife.bind(this, view);
        hud = KProgressHUD
                .create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        // The ACL rules are set before any image can be picked, because onActivityResult and
        // prefillImages attach this same instance to new image objects.
        imageACL.setPublicReadAccess(true);
        imageACL.setWriteAccess(ParseUser.getCurrentUser(), true);

        // Starts the asynchronous group queries; the spinner gets its adapter only when both have
        // returned.
        setupGroupSpinner();
        //check API version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the date listener can be attached on its own.
            publishedDatePicker.setOnDateChangedListener(this);
        } else {
            // Older versions accept the listener only through init, which also needs a date, so
            // the picker's current date is passed back unchanged.
            publishedDatePicker.init(publishedDatePicker.getYear(), publishedDatePicker.getMonth(), publishedDatePicker.getDayOfMonth(), this);
        }


        // Checking the private-listing box moves the status group to the collection option through
        // onCheckedChanged below.
        checkboxPrivateListing.setOnCheckedChangeListener(this);
        // Wires the book type, status, slider and price controls so their submenus and labels stay
        // in step.
        prepareBookStatusSubmenus();
        return view;
    }

    private void prepareBookStatusSubmenus() {
        //display corresponding submenu for the radio button chosen
        layoutRental.setVisibility(View.VISIBLE);
        // The starting layout shows only the rental section, the same result as choosing the
        // borrow option in the status listener below.
        checkBoxFriendsOnlyForFree.setVisibility(View.GONE);
        layoutSale.setVisibility(View.GONE);
        // The rental label starts at a cost of 0, matching slider progress 0.
        labelSliderRental.setText(getResources().getString(R.string.sliderRental, 0));
        labelSliderSale.setText(getResources().getString(R.string.sliderSale));

        segmentedBookType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                switch (checkedId) {
                    case R.id.bookOwn:
                        Toast.makeText(FragmentPlus.this.getActivity(), R.string.instruction_book_own, Toast.LENGTH_LONG).show();
                        // bookType is read later by onViewClicked to choose the submit path and by
                        // checkAndSaveImages to choose points or a toast.
                        bookType = "own";
                        // The private note hint changes with the book type; the want branch below
                        // sets the other hint.
                        notePrivate.setHint(FragmentPlus.this.getString(R.string.privateNotePH));
                        setVisibilityByBookType("own");

                        break;
                    case R.id.bookWant:
                        Toast.makeText(FragmentPlus.this.getActivity(), R.string.instruction_book_want, Toast.LENGTH_LONG).show();
                        // A wanted book hides the status, pricing, group and public note sections,
                        // none of which submitWantBook reads.
                        bookType = "want";
                        notePrivate.setHint(FragmentPlus.this.getString(R.string.privateNotePHWant));
                        setVisibilityByBookType("want");
                        break;
                }
            }
        });
        segmentedStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

                // Exactly one submenu is visible per status: borrow shows the rental slider, free
                // the friends-only checkbox, sale the sale slider and price field. Any other
                // option, such as collection, hides all three.
                switch (checkedId) {
                    case R.id.statusBorrow:
                        layoutRental.setVisibility(View.VISIBLE);
                        checkBoxFriendsOnlyForFree.setVisibility(View.GONE);
                        layoutSale.setVisibility(View.GONE);
                        break;
                    case R.id.statusFree:
                        layoutRental.setVisibility(View.GONE);
                        checkBoxFriendsOnlyForFree.setVisibility(View.VISIBLE);
                        layoutSale.setVisibility(View.GONE);
                        break;
                    case R.id.statusSale:
                        layoutRental.setVisibility(View.GONE);
                        checkBoxFriendsOnlyForFree.setVisibility(View.GONE);
                        layoutSale.setVisibility(View.VISIBLE);
                        break;
                    default:
                        layoutRental.setVisibility(View.GONE);
                        checkBoxFriendsOnlyForFree.setVisibility(View.GONE);
                        layoutSale.setVisibility(View.GONE);

                }
            }
        });
        seekBarRental.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each slider step adds 10 to the rental cost, so progress 3 shows 30;
                // submitOwnBook stores the same progress times 10.
                int rentalCost = progress * 10;
                labelSliderRental.setText(FragmentPlus.this.getResources().getString(R.string.sliderRental, rentalCost));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        seekBarSale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moving the slider switches back to percent mode even when a price is still typed
                // in the field.
                saleType = "percent";
                // Progress is shifted by one so the lowest step reads 10 percent; progress 2, the
                // value clearOutForm sets, reads 30.
                int salePercent = (progress + 1) * 10;
                labelSliderSale.setText(FragmentPlus.this.getResources().getString(R.string.sliderSalePercent, salePercent));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        inputSalePrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                // Percent mode is set first on every edit, so clearing the field or typing text
                // that is not a number leaves the slider value in force.
                saleType = "percent";
                try {
                    // An empty field stops here with percent mode set.
                    if (length > 0) {
                        // Rounds to two decimals: 12.345 times 100 is 1234.5, rounded to 1235,
                        // divided by 100 to 12.35. Text that is not a number throws before
                        // saleType becomes "price", and the empty catch keeps percent mode.
                        Double inputed = (double) Math.round(Double.valueOf(s.toString()) * 100) / 100;
                        // Price mode is set only after the number parsed.
                        saleType = "price";

                        customPriceDouble = inputed;
                        // Whole amounts show the text as typed, so 12 shows 12; other amounts show
                        // the rounded value, so 12.345 shows 12.35.
                        if (inputed % 1 == 0) {
                            labelSliderSale.setText(FragmentPlus.this.getResources().getString(R.string.sliderSalePrice, s));
                        } else {
                            labelSliderSale.setText(FragmentPlus.this.getResources().getString(R.string.sliderSalePrice, String.valueOf(inputed)));
                        }

                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Shows the ownership sections for "own" and hides them for any other value, ignoring case.
     * Showing makes the rental section, the free checkbox and the sale section all visible
     * together, whatever status option is checked at that moment.
     */
    private void setVisibilityByBookType(String bookType) {
        int visibility;
        if (bookType.equalsIgnoreCase("own")) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        layoutGroup.setVisibility(visibility);
        headerStatus.setVisibility(visibility);

        statusReading.setVisibility(visibility);
        segmentedReading.setVisibility(visibility);

        statusBook.setVisibility(visibility);
        segmentedStatus.setVisibility(visibility);

        layoutRental.setVisibility(visibility);
        checkBoxFriendsOnlyForFree.setVisibility(visibility);
        layoutSale.setVisibility(visibility);

        statusHighlight.setVisibility(visibility);
        segmentedHightlight.setVisibility(visibility);

        headerNote.setVisibility(visibility);
        notePublic.setVisibility(visibility);

        checkboxPrivateListing.setVisibility(visibility);
    }

    //Set up the spinner for selecting a group (if user belongs to any)
    //Group Query:
    //query bookGroupUser with status "active" and user is me,
    //then query bookGroup with manager is me
    //for each result, bring in parse object under bookGroup, and check its title is nonempty
    //if title nonempty, add it to array and to string array to be displayed
    private void setupGroupSpinner() {
        // Both lists are rebuilt from scratch and must keep the same length, since a spinner
        // position indexes groups directly.
        groupTitles.clear();
        groups.clear();
        // Position 0 is the none entry. Its placeholder bookGroup has no object id, so it never
        // matches a saved group in the loop below.
        groupTitles.add(getResources().getString(R.string.none));
        groups.add(new ParseObject("bookGroup"));
        // Object id of the group already on the listing, or empty when it has none; an empty id
        // matches no group, which leaves position 0 selected.
        String auctionGroupObjectId = "";
        if (auctionObject != null && auctionObject.containsKey("bookGroup") && auctionObject.getParseObject("bookGroup") != null) {
            //reconfigure display of group
            auctionGroupObjectId = auctionObject.getParseObject("bookGroup").getObjectId();
        }
        // Copied into a final local so the nested callbacks can read it.
        final String finalAuctionGroupObjectId = auctionGroupObjectId;
        // First query: the current user's active, non-deleted memberships, oldest first, with the
        // group included so its title is available without another fetch.
        ParseQuery<ParseObject> groupQuery = new ParseQuery<ParseObject>("bookGroupUser");
        groupQuery.whereEqualTo("status", "active");
        groupQuery.whereEqualTo("user", ParseUser.getCurrentUser());
        groupQuery.whereNotEqualTo("deleted", true);
        groupQuery.include("bookGroup");
        groupQuery.orderByAscending("createdAt");
        groupQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> bookGroupUsers, ParseException e) {
                // On an error or no result the memberships are skipped, but the managed-groups
                // query below still runs, so the spinner is always filled.
                if (e == null && bookGroupUsers != null) {
                    for (ParseObject bookGroupUser : bookGroupUsers) {
                        // Only groups whose data came back with the membership are used, and a
                        // group with an empty title is left out of both lists.
                        if (bookGroupUser.containsKey("bookGroup") && bookGroupUser.getParseObject("bookGroup").isDataAvailable()) {
                            ParseObject group = bookGroupUser.getParseObject("bookGroup");
                            if (!group.getString("title").isEmpty()) {
                                groupTitles.add(group.getString("title"));
                                groups.add(group);
                            }
                        }
                    }
                }
                // Second query, started only after the first returns: groups the current user
                // manages, oldest first, appended after the memberships. A managed group the user
                // also has an active membership in appears twice.
                ParseQuery<ParseObject> mygroupQ = new ParseQuery<>("bookGroup");
                mygroupQ.whereEqualTo("manager", ParseUser.getCurrentUser());
                mygroupQ.whereNotEqualTo("deleted", true);
                mygroupQ.orderByAscending("createdAt");
                mygroupQ.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> mygroups, ParseException emygroups) {
                        if (emygroups == null && mygroups != null) {
                            for (ParseObject bookGroup : mygroups) {
                                if (!bookGroup.getString("title").isEmpty()) {
                                    groupTitles.add(bookGroup.getString("title"));
                                    groups.add(bookGroup);
                                }
                            }
                        }
                        //because of delayed loading, no way to set spinner's displayed item before it's loaded,
                        //must set it here in this async query
                        int selectedIndex = 0;
                        // Finds the listing's group; the loop does not stop at the first match, so
                        // with duplicates the later position is selected.
                        for (int i=0;i<groups.size();i++){
                            if (finalAuctionGroupObjectId.equalsIgnoreCase(groups.get(i).getObjectId())){
                                selectedIndex = i;
                            }
                        }
                        // The adapter is built here because both lists are complete only inside
                        // this callback.
                        ArrayAdapter<String> groupSpinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, groupTitles);
                        groupSpinner.setAdapter(groupSpinnerAdapter);
                        groupSpinner.setSelection(selectedIndex);
                    }
                });

            }
        });

    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Image click listeners are attached once the activity exists, after onCreateView has
        // bound the views.
        setupImageButtonListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each slot stores its index in imgSelected before opening a dialog, so the returned image or
     * a delete reaches the right slot. A filled slot gets the dialog with delete; slot 0 also
     * counts as filled while it shows an automatically found cover.
     */
    private void setupImageButtonListeners() {
        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgSelected = 0;
                if (autoImageRetrieved || img1Set) {
                    //found image automatically
                    FragmentPlus.this.promptForPhotoWithDelete();
                } else {
                    FragmentPlus.this.promptForPhoto();
                }
            }
        });
        img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgSelected = 1;
                if (img2Set) {
                    FragmentPlus.this.promptForPhotoWithDelete();
                } else {
                    FragmentPlus.this.promptForPhoto();
                }
            }
        });
        img3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgSelected = 2;
                if (img3Set) {
                    FragmentPlus.this.promptForPhotoWithDelete();
                } else {
                    FragmentPlus.this.promptForPhoto();
                }
            }
        });
        img4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgSelected = 3;
                if (img4Set) {
                    FragmentPlus.this.promptForPhotoWithDelete();
                } else {
                    FragmentPlus.this.promptForPhoto();
                }
            }
        });
    }

    /**
     * Offers camera or gallery. The camera result returns under CODE_FOR_SQUARE_CAM; the gallery
     * pick returns under CODE_FOR_CROPPING_NEEDED so it can be cropped to a square first.
     */
    private void promptForPhoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        builder.setTitle(R.string.photo_action_title)
                .setItems(R.array.photo_actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the chosen position in the photo_actions array: 0 opens the
                        // square camera, 1 the gallery.
                        if (which == 0) {
                            Intent i = new Intent(FragmentPlus.this.getActivity(), CameraActivity.class);
                            startActivityForResult(i, CODE_FOR_SQUARE_CAM);
                        } else if (which == 1) {
                            // Asks for any image type from any app that handles GET_CONTENT, shown
                            // through a chooser.
                            Intent intent = new Intent().setType("image/*").setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, FragmentPlus.this.getString(R.string.selectPicture)), CODE_FOR_CROPPING_NEEDED);
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same camera and gallery entries as promptForPhoto, plus a delete entry at position 2 that
     * empties the slot in imgSelected.
     */
    private void promptForPhotoWithDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        builder.setTitle(R.string.photo_action_title)
                .setItems(R.array.photo_actions_with_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent intent = new Intent(FragmentPlus.this.getActivity(), CameraActivity.class);
                            startActivityForResult(intent, CODE_FOR_SQUARE_CAM);
                        } else if (which == 1) {
                            Intent intent = new Intent().setType("image/*").setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, "Select Picture"), CODE_FOR_CROPPING_NEEDED);
                        } else if (which == 2) {
                            //delete associated image
                            switch (imgSelected) {
                                // Slot 0 may be showing the automatic cover; deleting it also
                                // removes the cover URLs and stock image from the listing so
                                // submit does not store them.
                                case 0:
                                    img1.setImageDrawable(getResources().getDrawable(R.drawable.dummy_img));
                                    // Removing the map entry drops the pending imageFile, so
                                    // submit neither saves nor links it.
                                    imgMap.remove(Integer.toString(imgSelected));
                                    img1Set = false;
                                    if (autoImageRetrieved) {
                                        auctionObject.remove("imageURL");
                                        auctionObject.remove("thumbnailURL");
                                        auctionObject.remove("stockImageFile");
                                        autoImageRetrieved = false;
                                    }
                                    break;
                                case 1:
                                    img2.setImageDrawable(getResources().getDrawable(R.drawable.dummy_img));
                                    imgMap.remove(Integer.toString(imgSelected));
                                    img2Set = false;
                                    break;
                                case 2:
                                    img3.setImageDrawable(getResources().getDrawable(R.drawable.dummy_img));
                                    imgMap.remove(Integer.toString(imgSelected));
                                    img3Set = false;
                                    break;
                                case 3:
                                    img4.setImageDrawable(getResources().getDrawable(R.drawable.dummy_img));
                                    imgMap.remove(Integer.toString(imgSelected));
                                    img4Set = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for confirmation only when a title or ISBN has been entered. Either way the form ends
     * cleared and the pager returns to page 0; cancelling the dialog changes nothing.
     */
    private void promptForCancellation() {
        boolean edited = false;

        // Only the title and ISBN count as edits for this check; text in other fields alone is
        // cleared without asking.
        if (!auctionTitle.getText().toString().isEmpty() || (!isbn.getText().toString().isEmpty())) {
            edited = true;
        }

        if (edited) {
            String question = getString(R.string.CANCEL_DELETE);
            String content = getString(R.string.CANCEL_DELETE_MSG);
            new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(question)
                    .setContentText(content)
                    .setCancelText(getString(R.string.MSG_CANCEL_PLZ))
                    .setConfirmText(getString(R.string.MSG_IM_SURE))
                    .showCancelButton(true)
                    .setCancelClickListener(null)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                            clearOutForm();
                            //go back to first fragment
                            ViewPager pager = getActivity().findViewById(R.id.vp_horizontal_ntb);
                            // Page 0 of the pager in the hosting activity; this needs the fragment
                            // to still be attached.
                            pager.setCurrentItem(0);
                        }
                    })
                    .show();
        } else {
            clearOutForm();
            ViewPager pager = getActivity().findViewById(R.id.vp_horizontal_ntb);
            pager.setCurrentItem(0);
        }
    }

    /**
     * Resets every field, flag and control to a fresh form, including a new auctionObject, no
     * bookdb row and an empty imgMap, so a later lookup or submit never reuses objects from the
     * previous book.
     */
    private void clearOutForm() {
        auctionTitle.setText("");
        auctionDescription.setText("");
        isbn.setText("");
        publisher.setText("");
        author.setText("");
        notePublic.setText("");
        notePrivate.setText("");
        checkboxPrivateListing.setChecked(false);
        selectedCategoryIndex = new int[]{};
        auctionObjectId = "";
        // A new instance rather than cleared keys, so the next submit creates a new listing
        // instead of updating the one just saved.
        auctionObject = new ParseObject("auction");
        img1.setImageDrawable(getResources().getDrawable(R.drawable.dummy_img));
        img2.setImageDrawable(getResources().getDrawable(R.drawable.dummy_img));
        img3.setImageDrawable(getResources().getDrawable(R.drawable.dummy_img));
        img4.setImageDrawable(getResources().getDrawable(R.drawable.dummy_img));
        img4Set = false;
        img3Set = false;
        img2Set = false;
        img1Set = false;
        autoImageRetrieved = false;
        buttonCategory.setText(R.string.selectCategories);
        // Returns the group spinner to the none entry.
        groupSpinner.setSelection(0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // The picker is set to today before datePickerSelected is cleared, because updateDate can
        // notify onDateChanged and set the flag again.
        publishedDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerSelected = false;
        // A new form may again need its own bookdb row.
        toSaveToBookDB = true;
        bookdb = null;
        imgMap.clear();
        labelSliderRental.setText(getResources().getString(R.string.sliderRental, 0));
        labelSliderSale.setText(getResources().getString(R.string.sliderSale));
        seekBarRental.setProgress(0);
        // Progress 2 stands for 30 percent once the slider moves, while the label set above shows
        // the plain sale text until then.
        seekBarSale.setProgress(2);
        // Emptying the field fires the price watcher, which sets percent mode; saleType is also
        // set explicitly at the end.
        inputSalePrice.setText("");
        customPriceDouble = 0.0;
        checkBoxFriendsOnlyForFree.setChecked(false);
        checkBoxFriendsOnlyRental.setChecked(false);
        saleType = "percent";
    }

    /**
     * Routes each returned result by request code: finished images are compressed into the
     * selected slot, gallery picks go to cropping, code 14 is a scanned ISBN and code 15 a
     * category choice. Any result without data or not RESULT_OK is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (resultCode == Activity.RESULT_OK) {
                // Only cropped images and square camera shots are final; a raw gallery pick is
                // handled in a later branch.
                if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE || requestCode == CODE_FOR_SQUARE_CAM) {
                    Uri uri;
                    if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                        uri = CropImage.getActivityResult(data).getUri();
                    } else {
                        // The square camera returns the image URI as the intent's data.
                        uri = data.getData();
                    }
                    // The loader decodes the URI asynchronously; the slot written is whatever
                    // imgSelected holds when loading finishes.
                    ImageLoader.getInstance().loadImage(uri.toString(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap regularBitmap) {
                            if(regularBitmap!=null){
                                // Starts at 109 so the first pass compresses at 99.
                                int compressQuality = 109;
                                ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
                                // Recompresses 10 points lower each pass until the JPEG is below
                                // Constants.MAX_IMAGE_SIZE kilobytes or quality has reached 9.
                                // Passes use 99, 89, 79 and so on down to 9, at most ten;
                                // streamLength starts at the limit so the first pass always runs.
                                for (int streamLength = Constants.MAX_IMAGE_SIZE; streamLength >= Constants.MAX_IMAGE_SIZE && compressQuality > 10; streamLength = bmpStream.toByteArray().length / 1024) {
                                    // A fresh stream each pass, otherwise the bytes of earlier
                                    // passes would add up in the measured size.
                                    bmpStream = new ByteArrayOutputStream();
                                    compressQuality -= 10;
                                    regularBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpStream);
                                }

                                String index = Integer.toString(imgSelected);

                                //create parse object, reference associated object, fill in file, fillIn full, and fillIn small
                                ParseObject imgFileObj;
                                // Reuses the slot's existing imageFile, so replacing a photo
                                // rewrites the same object instead of adding another.
                                if (imgMap.containsKey(index) && imgMap.get(index) != null) {
                                    imgFileObj = imgMap.get(index);

                                } else {
                                    imgFileObj = new ParseObject("imageFile");
                                    // Slot index and type are set only when the object is created;
                                    // prefillImages builds its copies the same way.
                                    imgFileObj.put("index", imgSelected);
                                    imgFileObj.put("type", "auction");
                                    imgFileObj.setACL(imageACL);
                                }
                                // The file name comes from the slot: slot 2 gives 2.jpeg.
                                imgFileObj.put("file", new ParseFile(index + ".jpeg", bmpStream.toByteArray()));

                                // The thumbnail is decoded from the compressed bytes so it matches
                                // the stored file, passed through MyUtility.resizeBitmap with 360
                                // and 360, and compressed at quality 90 into fileSmall.
                                Bitmap thumbnailBitmap = MyUtility.resizeBitmap(BitmapFactory.decodeByteArray(bmpStream.toByteArray(), 0, bmpStream.toByteArray().length), 360, 360);
                                ByteArrayOutputStream thumbnailStream = new ByteArrayOutputStream();
                                thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 90, thumbnailStream);
                                imgFileObj.put("fileSmall", new ParseFile("thumbnail_" + index + ".jpeg", thumbnailStream.toByteArray()));



                                // Nothing is uploaded yet; the object waits in imgMap until
                                // submit.
                                imgMap.put(index, imgFileObj);
                                switch (imgSelected) {
                                    case 0:
                                        // A user photo in slot 0 replaces the automatic cover, so
                                        // the cover's URL and stock image keys are dropped from
                                        // the listing.
                                        if (autoImageRetrieved) {
                                            auctionObject.remove("imageURL");
                                            auctionObject.remove("thumbnailURL");
                                            auctionObject.remove("stockImageFile");
                                            autoImageRetrieved = false;
                                        }
                                        // The view shows the thumbnail bitmap, not the full image.
                                        img1.setImageBitmap(thumbnailBitmap);
                                        img1Set = true;
                                        break;
                                    case 1:
                                        img2.setImageBitmap(thumbnailBitmap);
                                        img2Set = true;
                                        break;
                                    case 2:
                                        img3.setImageBitmap(thumbnailBitmap);
                                        img3Set = true;
                                        break;
                                    case 3:
                                        img4.setImageBitmap(thumbnailBitmap);
                                        img4Set = true;
                                        break;
                                    default:
                                        break;
                                }
                            }

                        }
                    });
                } else if (requestCode == CODE_FOR_CROPPING_NEEDED) {//picked or captured image needs square cropping
                    // Square crop with guidelines. The cropper answers under
                    // CROP_IMAGE_ACTIVITY_REQUEST_CODE, which the first branch of this method
                    // handles.
                    CropImage.activity(data.getData())
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setFlipHorizontally(false)
                            .setFlipVertically(false)
                            .setActivityTitle(getString(R.string.crop))
                            .setAspectRatio(1, 1)
                            .start(getContext(), this);
                } else if (requestCode == 14) {//barcode scanner result
                    // Code 14 comes from the scanner started in onButtonScanBarcodeClicked, whose
                    // message extra holds the scanned code.
                    String msg = data.getStringExtra("message");
                    // An empty scan does nothing; a non-empty one clears the form inside
                    // lookupBook before filling it.
                    if (!msg.isEmpty()) {

                        isbn.setText(msg);
                        //lookup book with isbn when isbn is filled in
                        lookupBook(msg);
                    }
                } else if (requestCode == 15) {//select category activity result
                    // Code 15 comes from the category screen started in onButtonCategoryClicked;
                    // the returned positions replace the earlier choice.
                    selectedCategoryIndex = data.getIntArrayExtra("categories");
                    // The button text changes only when something was chosen; an empty choice
                    // keeps the old text.
                    if (selectedCategoryIndex.length > 0) {
                        buttonCategory.setText(getString(R.string.categoriesSelected));
                    }
                }
            }
        }
    }

    /**
     * Clears the form, then looks the ISBN up in the bookdb class and fills the form from a match;
     * on a miss it starts the online chain at getBookBookComTw. The ISBN is set again after
     * clearOutForm because clearing also empties the ISBN field.
     */
    private void lookupBook(final String msg) {
        clearOutForm();
        isbn.setText(msg);
        //lookup bookdb table, get ISBN
        //if ISBN found, fill in published date, cover image, title, author, details, etc
        //if ISBN NOT found, look the book up with external sources
        ParseQuery<ParseObject> bookdbQuery = new ParseQuery<>("bookdb");
        // Exact match on the ISBN string as entered or scanned.
        bookdbQuery.whereEqualTo("ISBN", msg);
        bookdbQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject ourBook, ParseException bookdbErr) {
                if (bookdbErr == null && ourBook != null) {
                    // A match means bookdb already holds this book, so submit skips adding a row.
                    toSaveToBookDB = false;//bookdb's latest book already exists
                    //put info from our book database into our book
                    String[] keys = new String[]{"title", "description", "publisher", "author", "publishedDate", "ISBN", "categories", "thumbnailURL", "imageURL", "source"};
                    // Only the listed keys are copied into the listing; the row's stockImageFile
                    // and auction pointers are read straight from ourBook in
                    // fillFieldsWithBookDBInfo.
                    for (String key : keys) {
                        if (ourBook.containsKey(key)) {
                            auctionObject.put(key, ourBook.get(key));
                        }
                    }
                    fillFieldsWithBookDBInfo(ourBook);

                } else {
                    //we don't have the book data
                    //use external API
                    try {

                        // Starts the online chain; each source falls through to the next on
                        // failure, and the last shows a not-found message.
                        getBookBookComTw(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Loads the auction-type imageFile rows linked to another listing id and shows each in the
     * next free slot. For each it stores a new imageFile pointing at the same files, so submit
     * creates this listing's own image rows instead of relinking the old ones.
     */
    private void prefillImages(String auctionID) {
        Log.i("jlai", "prefillImages called");
        ParseQuery<ParseObject> imgQ = new ParseQuery<ParseObject>("imageFile");
        imgQ.whereEqualTo("associatedObjectId", auctionID);
        imgQ.whereEqualTo("type", "auction");
        // Sorted by index so the original slot order is kept.
        imgQ.orderByAscending("index");
        imgQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> imgObjs, ParseException e) {


                if (e == null) {

                    if (imgObjs.size() > 0) {
                        // When slot 0 already shows an automatic cover the copies start at slot 1;
                        // the flag is read at the moment this callback runs.
                        int startingIndex = autoImageRetrieved ? 1 : 0;
                        for (ParseObject imgObj : imgObjs) {

                            // Rows beyond slot 3 get no view and are skipped without advancing the
                            // counter. Example: with the cover in slot 0 and five rows, the first
                            // three fill slots 1 to 3 and the last two are dropped.
                            ImageView imageView = null;
                            switch (startingIndex) {
                                case 0:
                                    imageView = img1;
                                    break;
                                case 1:
                                    imageView = img2;
                                    break;
                                case 2:
                                    imageView = img3;
                                    break;
                                case 3:
                                    imageView = img4;
                                    break;
                                default:
                                    break;
                            }
                            if (imageView != null) {
                                // The thumbnail is preferred for display; the full file is used
                                // only when there is no thumbnail URL.
                                if (imgObj.containsKey("fileSmall") && !imgObj.getParseFile("fileSmall").getUrl().isEmpty()) {
                                    ImageLoader.getInstance().displayImage(imgObj.getParseFile("fileSmall").getUrl(), imageView, Constants.imageLoaderOptions);
                                } else if (imgObj.containsKey("file") && !imgObj.getParseFile("file").getUrl().isEmpty()) {
                                    ImageLoader.getInstance().displayImage(imgObj.getParseFile("file").getUrl(), imageView, Constants.imageLoaderOptions);
                                }
                                // The copy reuses the existing files; its index is the slot it
                                // fills, which is one higher than the original when the cover
                                // occupies slot 0.
                                ParseObject imgCopy = new ParseObject("imageFile");
                                imgCopy.put("index", startingIndex);
                                imgCopy.put("type", "auction");
                                imgCopy.setACL(imageACL);
                                if (imgObj.getParseFile("file") != null) {
                                    imgCopy.put("file", imgObj.getParseFile("file"));
                                }
                                if (imgObj.getParseFile("fileSmall") != null) {
                                    imgCopy.put("fileSmall", imgObj.getParseFile("fileSmall"));
                                }
                                // The slot flags are not set here, so tapping a prefilled slot
                                // opens the dialog without delete.
                                imgMap.put(String.valueOf(startingIndex), imgCopy);
                                startingIndex++;
                            }
                        }
                    }


                }
                // The spinner is dismissed on every outcome, including a failed query.
                hud.dismiss();
            }
        });
    }


    /**
     * Copies a bookdb row into the views on the UI thread, shows its cover in slot 0, brings in
     * images from the listing it points to, and maps its category names and date. Fields whose
     * value is missing or empty keep their text, which after lookupBook is empty.
     */
    private void fillFieldsWithBookDBInfo(final ParseObject book) {
        hud.dismiss();
        if (book != null) {
            // Runs on the UI thread because it writes to views and starts image display.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //replace all existing fields with data found

                    if (book.containsKey("ISBN") && !book.getString("ISBN").isEmpty()) {
                        isbn.setText(book.getString("ISBN"));
                    }
                    if (book.containsKey("title") && !book.getString("title").isEmpty()) {
                        auctionTitle.setText(book.getString("title"));
                    }
                    if (book.containsKey("description") && !book.getString("description").isEmpty()) {
                        auctionDescription.setText(book.getString("description"));
                    }
                    if (book.containsKey("publisher") && !book.getString("publisher").isEmpty()) {
                        publisher.setText(book.getString("publisher"));
                    }
                    if (book.containsKey("author") && !book.getString("author").isEmpty()) {
                        author.setText(book.getString("author"));
                    }

                    // Cover order: the stock image's thumbnail, then its full file, then
                    // resolveImageWithNonStockSources with the row's URLs. The stock object may
                    // arrive as a bare pointer, so it is fetched first.
                    if (book.containsKey("stockImageFile") && book.getParseObject("stockImageFile") != null) {
                        book.getParseObject("stockImageFile").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject fetchedStock, ParseException fetchedErr) {
                                if (fetchedStock != null && fetchedErr == null) {
                                    String url;
                                    if (fetchedStock.containsKey("fileSmall") && fetchedStock.getParseFile("fileSmall") != null && !fetchedStock.getParseFile("fileSmall").getUrl().isEmpty()) {
                                        url = fetchedStock.getParseFile("fileSmall").getUrl();
                                        ImageLoader.getInstance().displayImage(url, img1, Constants.imageLoaderOptions);
                                        // Marks slot 0 as showing an automatic cover, which
                                        // enables delete on it and shifts prefilled images to slot
                                        // 1.
                                        autoImageRetrieved = true;
                                    } else if (fetchedStock.containsKey("file") && fetchedStock.getParseFile("file") != null && !fetchedStock.getParseFile("file").getUrl().isEmpty()) {
                                        url = fetchedStock.getParseFile("file").getUrl();
                                        ImageLoader.getInstance().displayImage(url, img1, Constants.imageLoaderOptions);
                                        autoImageRetrieved = true;
                                    } else {
                                        resolveImageWithNonStockSources(book);
                                    }
                                } else {
                                    resolveImageWithNonStockSources(book);
                                }
                            }
                        });
                    } else {
                        resolveImageWithNonStockSources(book);
                    }
                    // Images of the listing this row came from are copied into free slots;
                    // prefillImages dismisses the spinner again when they arrive.
                    if (book.containsKey("auction") && book.getParseObject("auction") != null && !book.getParseObject("auction").getObjectId().isEmpty()) {
                        prefillImages(book.getParseObject("auction").getObjectId());
                    }


                    // Each category name is matched, ignoring case, against every entry of
                    // categories_index and its position recorded. Example: if that array held art
                    // at 2 and food at 6, the names food and art give {6, 2}. Unmatched names are
                    // dropped, and with no match at all the previous choice stays.
                    if (book.containsKey("categories") && !book.getList("categories").isEmpty()) {
                        final String[] nameArray = FragmentPlus.this.getResources().getStringArray(R.array.categories_index);
                        ArrayList<Integer> tmpList = new ArrayList<>();
                        List<String> allCats = book.getList("categories");
                        for (int i = 0; i < allCats.size(); i++) {
                            String category = allCats.get(i);
                            for (int index = 0; index < nameArray.length; index++) {
                                String categoryName = nameArray[index];
                                if (category.equalsIgnoreCase(categoryName)) {
                                    tmpList.add(index);
                                }
                            }
                        }
                        if (tmpList.size() > 0) {
                            selectedCategoryIndex = new int[tmpList.size()];
                            for (int k = 0; k < tmpList.size(); k++) {
                                selectedCategoryIndex[k] = tmpList.get(k);
                            }
                        }
                    }

                    // Only moves the picker; updateDate can notify onDateChanged, which then lets
                    // submit store this date.
                    if (book.containsKey("publishedDate") && book.getDate("publishedDate") != null) {
                        Calendar c = Calendar.getInstance();
                        c.setTime(book.getDate("publishedDate"));
                        publishedDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    }
                }
            });
        }
    }

    /**
     * Shows a cover from the book's URL fields in slot 0 and, when a full-size imageURL exists,
     * downloads it and uploads it as a stockImageFile that is then attached to the listing and to
     * any prepared bookdb row. Without either URL slot 0 goes back to the placeholder image.
     */
    private void resolveImageWithNonStockSources(ParseObject book) {
        String url;
        // The thumbnail URL is preferred for display; imageURL is used only when there is no
        // thumbnail.
        if (book.containsKey("thumbnailURL") && !book.getString("thumbnailURL").isEmpty()) {
            url = book.getString("thumbnailURL");
            ImageLoader.getInstance().displayImage(url, img1, Constants.imageLoaderOptions);
            autoImageRetrieved = true;
        } else if (book.containsKey("imageURL") && !book.getString("imageURL").isEmpty()) {
            url = book.getString("imageURL");
            ImageLoader.getInstance().displayImage(url, img1, Constants.imageLoaderOptions);
            autoImageRetrieved = true;
        } else {
            img1.setImageDrawable(getResources().getDrawable(R.drawable.dummy_img));
        }
        // The upload uses imageURL only, so a book with just a thumbnailURL shows a cover but gets
        // no stock image.
        if (book.containsKey("imageURL") && !book.getString("imageURL").isEmpty()) {
            url = book.getString("imageURL");
            Log.i("cococo", "url = " + url);
            ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    String isbnStr;
                    // The ISBN names the uploaded files; without one the names use noisbn.
                    if (auctionObject.containsKey("ISBN")) {
                        isbnStr = auctionObject.getString("ISBN");
                    } else {
                        isbnStr = "noisbn";
                    }
                    // The cover joins the listing only once it is saved, so a listing saved meanwhile
                    // never holds it with files not yet uploaded.
                    final ParseObject stockImageFile;
                    // Reuses the listing's existing stock image so a second download replaces its
                    // files instead of creating another object.
                    if (!auctionObject.containsKey("stockImageFile") || auctionObject.getParseObject("stockImageFile") == null) {
                        stockImageFile = new ParseObject("stockImageFile");
                        ParseACL acl = new ParseACL();
                        acl.setPublicReadAccess(true);
                        acl.setWriteAccess(ParseUser.getCurrentUser(), true);
                        stockImageFile.setACL(acl);
                        // The stock image records which lookup found the cover, or an empty source
                        // when none is set.
                        stockImageFile.put("source", auctionObject.containsKey("source") ? auctionObject.getString("source") : "");
                        stockImageFile.put("ISBN", isbnStr);
                    } else {
                        stockImageFile = auctionObject.getParseObject("stockImageFile");
                    }
                    // getByteCount is the decoded bitmap's size, not the file size: a 500 by 500
                    // ARGB_8888 bitmap is 1,000,000 bytes, about 976 KB. Bitmaps over the limit go
                    // through the same quality-stepping loop as user photos.
                    if(loadedImage.getByteCount() / 1024 > Constants.MAX_IMAGE_SIZE){
                        int compressQuality = 109;
                        ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
                        for (int streamLength = Constants.MAX_IMAGE_SIZE; streamLength >= Constants.MAX_IMAGE_SIZE && compressQuality > 10; streamLength = bmpStream.toByteArray().length / 1024) {
                            bmpStream = new ByteArrayOutputStream();
                            compressQuality -= 10;
                            loadedImage.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpStream);
                        }
                        stockImageFile.put("file", new ParseFile(isbnStr + ".jpeg", bmpStream.toByteArray()));
                        Bitmap thumbnailBitmap = MyUtility.resizeBitmap(BitmapFactory.decodeByteArray(bmpStream.toByteArray(), 0, bmpStream.toByteArray().length), 360, 360);
                        ByteArrayOutputStream thumbnailStream = new ByteArrayOutputStream();
                        thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 90, thumbnailStream);
                        stockImageFile.put("fileSmall",
                                new ParseFile("thumbnail_" + isbnStr + ".jpeg", thumbnailStream.toByteArray()));
                    }else{
                        //image file smaller than MAX_IMAGE_SIZE, save original and its thumbnail
                        ByteArrayOutputStream originalStream = new ByteArrayOutputStream();
                        // Bitmaps under the limit are stored at quality 100, and the thumbnail is
                        // made from the bitmap itself.
                        loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, originalStream);
                        stockImageFile.put("file", new ParseFile(isbnStr + ".jpeg", originalStream.toByteArray()));
                        Bitmap thumbnailBitmap = MyUtility.resizeBitmap(loadedImage, 360, 360);
                        ByteArrayOutputStream thumbnailStream = new ByteArrayOutputStream();
                        thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 90, thumbnailStream);
                        stockImageFile.put("fileSmall",
                                new ParseFile("thumbnail_" + isbnStr + ".jpeg", thumbnailStream.toByteArray()));
                    }

                    // Only a successful save attaches the stock image; on failure the listing
                    // keeps whatever stockImageFile it already had.
                    stockImageFile.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                auctionObject.put("stockImageFile", stockImageFile);
                                // bookdb is null unless an online lookup prepared a row, in which
                                // case that row gets the cover too.
                                if (bookdb != null) {
                                    bookdb.put("stockImageFile", stockImageFile);
                                }
                            }
                        }
                    });
                }
            });
        }

    }

    /**
     * First online source: searches a bookstore site for the ISBN, follows the top result to its
     * product page and parses that page's meta tags into auctionObject. Every failure, including
     * an exception from a missing element, ends in getBookFindBooksCom. Both requests complete on
     * OkHttp worker threads, so the writes to auctionObject here happen off the UI thread.
     */
    private void getBookBookComTw(final String isbnStr) throws Exception {
        OkHttpClient client = new OkHttpClient();
        final String url = "http://search.books.com.tw/search/query/key/" + isbnStr + "/cat/BKA";
        // The spinner is shown here and dismissed by whichever later step ends the chain.
        hud.show();
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // A network failure on the search request moves straight to the next source.
                getBookFindBooksCom(isbnStr);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Only a 200 reply with an HTML content type is parsed; anything else falls
                    // through to the next source.
                    if (response.isSuccessful() && response.code() == 200) {
                        String contentType = response.header("Content-Type");
                        if (contentType == null) {
                            getBookFindBooksCom(isbnStr);
                        } else {
                            MediaType mediaType = MediaType.parse(contentType);
                            if (mediaType != null && mediaType.subtype().equalsIgnoreCase("html")) {
                                String receivedContent = response.body().string();
                                Document document = Jsoup.parse(receivedContent);
                                // The first list item's first link is taken as the top result;
                                // with no results selectFirst returns null, the call throws, and
                                // the catch moves on to the next source.
                                Element itemLink = document.selectFirst("li.item").selectFirst("a");
                                String linkUrl = itemLink.attr("href");
                                if (!linkUrl.isEmpty()) {
                                    // A protocol-relative link gets http: in front so it can be
                                    // requested.
                                    if (linkUrl.startsWith("//")) {
                                        linkUrl = "http:" + linkUrl;
                                    }
                                    Request request = new Request.Builder()
                                            .url(linkUrl)
                                            .build();
                                    // Second request on the same client, for the product page; its
                                    // own failures also fall back to getBookFindBooksCom.
                                    client.newCall(request).enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            e.printStackTrace();
                                            getBookFindBooksCom(isbnStr);
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            try {
                                                if (response.isSuccessful() && response.code() == 200) {
                                                    String contentType = response.header("Content-Type");
                                                    if (contentType == null) {
                                                        getBookFindBooksCom(isbnStr);
                                                    } else {
                                                        MediaType mediaType = MediaType.parse(contentType);
                                                        if (mediaType != null && mediaType.subtype().equalsIgnoreCase("html")) {
                                                            String receivedContent = response.body().string();
                                                            Document document2 = Jsoup.parse(receivedContent);
                                                            // The description meta holds label and value pairs
                                                            // separated by full-width commas, each split at a
                                                            // full-width colon; a missing tag throws and is
                                                            // caught below.
                                                            Element meta = document2.selectFirst("meta[name=\"description\"]");
                                                            String content = meta.attr("content");
                                                            if (!content.isEmpty()) {
                                                                String[] attrs = content.split("，");
                                                                // ISBN and source are written before the pairs are
                                                                // read, so later steps know where the data came from
                                                                // even if no pair matches.
                                                                auctionObject.put("ISBN", isbnStr);
                                                                auctionObject.put("source", "books");
                                                                for (String attr : attrs) {
                                                                    if (attr.contains("：")) {
                                                                        String[] keyval = attr.split("：");
                                                                        // Pairs with nothing after the colon are skipped; a
                                                                        // value containing another full-width colon keeps
                                                                        // only the part before it.
                                                                        if (keyval.length > 1) {
                                                                            String key = keyval[0];
                                                                            String val = keyval[1];
                                                                            String engKey = "";
                                                                            // Only six labels are recognised; for any other
                                                                            // label engKey stays empty and the pair is ignored.
                                                                            switch (key) {
                                                                                case "ISBN":
                                                                                    engKey = "ISBN";
                                                                                    break;
                                                                                case "語言":
                                                                                    engKey = "lang";
                                                                                    break;
                                                                                case "出版社":
                                                                                    engKey = "publisher";
                                                                                    break;
                                                                                case "作者":
                                                                                    engKey = "author";
                                                                                    break;
                                                                                case "出版日期":
                                                                                    engKey = "publishedDate";
                                                                                    break;
                                                                                case "類別":
                                                                                    engKey = "categories";
                                                                                    break;
                                                                            }
                                                                            if (!engKey.isEmpty()) {
                                                                                if (engKey.equalsIgnoreCase("publishedDate")) {
                                                                                    // Dates are read as year/month/day with slashes; an
                                                                                    // unparseable date is logged and skipped without
                                                                                    // stopping the loop.
                                                                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                                                                                    try {
                                                                                        Date date = sdf.parse(val);
                                                                                        auctionObject.put("publishedDate", date);
                                                                                    } catch (java.text.ParseException e1) {
                                                                                        e1.printStackTrace();
                                                                                        continue;
                                                                                    }
                                                                                } else if (engKey.equalsIgnoreCase("categories")) {
                                                                                    // The store's category label becomes one of the
                                                                                    // app's category keys, and any label not listed
                                                                                    // becomes other; the listing gets a one-element
                                                                                    // category list.
                                                                                    String catKey;
                                                                                    switch (val) {
                                                                                        case "文學小說":
                                                                                            catKey = "literature";
                                                                                            break;

                                                                                        case "商業理財":
                                                                                            catKey = "finance";
                                                                                            break;

                                                                                        case "藝術設計":
                                                                                            catKey = "art";
                                                                                            break;

                                                                                        case "人文史地":
                                                                                            catKey = "history";
                                                                                            break;

                                                                                        case "心理勵志":
                                                                                            catKey = "help";
                                                                                            break;

                                                                                        case "醫療保健":
                                                                                            catKey = "health";
                                                                                            break;

                                                                                        case "飲食":
                                                                                            catKey = "food";
                                                                                            break;

                                                                                        case "生活風格":
                                                                                            catKey = "lifestyle";
                                                                                            break;

                                                                                        case "旅遊":
                                                                                            catKey = "travel";
                                                                                            break;

                                                                                        case "宗教命理":
                                                                                            catKey = "religion";
                                                                                            break;

                                                                                        case "親子教養":
                                                                                            catKey = "parenting";
                                                                                            break;

                                                                                        case "童書/青少年文學":
                                                                                            catKey = "children";
                                                                                            break;

                                                                                        case "輕小說":
                                                                                            catKey = "novel";
                                                                                            break;

                                                                                        case "漫畫":
                                                                                            catKey = "comic";
                                                                                            break;

                                                                                        case "語言學習":
                                                                                            catKey = "language";
                                                                                            break;

                                                                                        case "考試用書":
                                                                                            catKey = "exam";
                                                                                            break;

                                                                                        case "電腦資訊":
                                                                                            catKey = "technology";
                                                                                            break;

                                                                                        case "專業/教科書/政府出版品":
                                                                                            catKey = "textbook";
                                                                                            break;

                                                                                        case "社會科學":
                                                                                            catKey = "socialscience";
                                                                                            break;

                                                                                        default:
                                                                                            catKey = "other";
                                                                                            break;
                                                                                    }
                                                                                    String[] catArray = new String[]{catKey};
                                                                                    auctionObject.put("categories", Arrays.asList(catArray));
                                                                                } else {
                                                                                    // The language, ISBN, publisher and author values
                                                                                    // are stored as plain strings under their mapped
                                                                                    // keys.
                                                                                    auctionObject.put(engKey, val);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                // og:title gives the title, og:url the product link
                                                                // kept as booksUrl, and div.content the description;
                                                                // each is written only when present and not empty.
                                                                Element titleMeta = document2.selectFirst("meta[property=\"og:title\"]");
                                                                if (titleMeta != null) {
                                                                    String title = titleMeta.attr("content");
                                                                    if (!title.isEmpty()) {
                                                                        auctionObject.put("title", title);
                                                                    }
                                                                }
                                                                Element urlMeta = document2.selectFirst("meta[property=\"og:url\"]");
                                                                if (urlMeta != null) {
                                                                    String url = urlMeta.attr("content");
                                                                    if (!url.isEmpty()) {
                                                                        if (url.startsWith("//")) {
                                                                            url = "http:" + url;
                                                                        }
                                                                        auctionObject.put("booksUrl", url);
                                                                    }
                                                                }
                                                                Element contentNode = document2.selectFirst("div.content");
                                                                if (contentNode != null) {
                                                                    String description = contentNode.text();
                                                                    if (!description.isEmpty()) {
                                                                        auctionObject.put("description", description);
                                                                    }
                                                                }
                                                                Element imageMeta = document2.selectFirst("meta[property=\"og:image\"]");
                                                                if (imageMeta != null) {
                                                                    String image = imageMeta.attr("content");
                                                                    // A placeholder cover, whose name contains
                                                                    // comingsoon_sq, counts as no cover, and the cover
                                                                    // is then fetched from findbook by ISBN.
                                                                    if (!image.isEmpty() && !image.contains("comingsoon_sq")) {
                                                                        if (image.startsWith("//")) {
                                                                            image = "http:" + image;
                                                                        }
                                                                        // Removes the first v, h and w query parameters,
                                                                        // then the thumbnail URL appends a width and height
                                                                        // of 200. Example: an image address ending
                                                                        // ?i=1&v=5a&w=300&h=300 becomes one ending ?i=1, and
                                                                        // its thumbnail ends ?i=1&w=200&h=200.
                                                                        image = image.replaceFirst("&v=\\w+", "").replaceFirst("&h=\\d+", "").replaceFirst("&w=\\d+", "");
                                                                        auctionObject.put("imageURL", image);
                                                                        auctionObject.put("thumbnailURL", image + "&w=200&h=200");
                                                                        // Prepares the bookdb row and fills the form, which
                                                                        // also starts the cover download and upload.
                                                                        savesToBookDBAndReturnBook("books");

                                                                    } else {
                                                                        // The og:image tag is absent or holds a placeholder,
                                                                        // so the cover comes from the findbook image by
                                                                        // ISBN.
                                                                        getBookCoverImageFromFindBook("books", isbnStr, auctionObject);
                                                                    }
                                                                } else {
                                                                    getBookCoverImageFromFindBook("books", isbnStr, auctionObject);
                                                                }
                                                            } else {
                                                                // An empty description meta means no usable data, so
                                                                // the next source is tried.
                                                                getBookFindBooksCom(isbnStr);
                                                            }
                                                        } else {
                                                            getBookFindBooksCom(isbnStr);
                                                        }
                                                    }
                                                } else {
                                                    getBookFindBooksCom(isbnStr);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                getBookFindBooksCom(isbnStr);
                                            } finally {
                                                // The product page response is closed on every path,
                                                // including after a fallback call.
                                                response.close();
                                            }
                                        }
                                    });
                                }
                            } else {
                                getBookFindBooksCom(isbnStr);
                            }
                        }
                    } else {
                        getBookFindBooksCom(isbnStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getBookFindBooksCom(isbnStr);
                } finally {
                    // The search response is closed on every path; the product page request runs
                    // on its own response.
                    response.close();
                }

            }
        });
    }

    /**
     * Runs the same lookup as a scan with the typed ISBN; an empty field only shows an error.
     */
    @OnClick(R.id.buttonSearch)
    public void onButtonSearchClicked() {
        if (!isbn.getText().toString().isEmpty()) {
            lookupBook(isbn.getText().toString());
        } else {
            new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.oops))
                    .setContentText(getString(R.string.err_no_isbn))
                    .show();
        }
    }


    /**
     * Starts SendHttpRequestTask, which tries the findbook cover for the ISBN and then calls
     * savesToBookDBAndReturnBook with the given source whether or not a cover came back.
     */
    private void getBookCoverImageFromFindBook(String source, String isbn, ParseObject auctionObject) {
        SendHttpRequestTask task = new SendHttpRequestTask();
        task.execute(new MyTaskParams(source, isbn, auctionObject));
    }

    /**
     * Copies what the online lookups wrote into auctionObject into the views on the UI thread,
     * then shows and uploads the cover and maps categories and date the same way
     * fillFieldsWithBookDBInfo does. Every online lookup that finds a book ends here, directly or
     * through savesToBookDBAndReturnBook.
     */
    private void fillFieldsWithBookAPIInfo() {
        // Dismissed here because this is the last step of a successful online lookup.
        hud.dismiss();
        if (auctionObject != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //replace all existing fields with data found
                    if (auctionObject.containsKey("ISBN") && !auctionObject.getString("ISBN").isEmpty()) {
                        isbn.setText(auctionObject.getString("ISBN"));
                    }
                    if (auctionObject.containsKey("title") && !auctionObject.getString("title").isEmpty()) {
                        auctionTitle.setText(auctionObject.getString("title"));
                    }
                    if (auctionObject.containsKey("description") && !auctionObject.getString("description").isEmpty()) {
                        auctionDescription.setText(auctionObject.getString("description"));
                    }
                    if (auctionObject.containsKey("publisher") && !auctionObject.getString("publisher").isEmpty()) {
                        publisher.setText(auctionObject.getString("publisher"));
                    }
                    if (auctionObject.containsKey("author") && !auctionObject.getString("author").isEmpty()) {
                        author.setText(auctionObject.getString("author"));
                    }
                    if (auctionObject.containsKey("notePublic") && !auctionObject.getString("notePublic").isEmpty()) {
                        notePublic.setText(auctionObject.getString("notePublic"));
                    }
                    if (auctionObject.containsKey("notePrivate") && !auctionObject.getString("notePrivate").isEmpty()) {
                        notePrivate.setText(auctionObject.getString("notePrivate"));
                    }
                    // Shows the cover found online in slot 0 and, if imageURL is set, starts the
                    // stock image upload.
                    resolveImageWithNonStockSources(auctionObject);

                    // Category names written by a lookup are turned back into positions of
                    // categories_index for the category screen and for submit.
                    if (auctionObject.containsKey("categories") && !auctionObject.getList("categories").isEmpty()) {
                        final String[] nameArray = FragmentPlus.this.getResources().getStringArray(R.array.categories_index);
                        ArrayList<Integer> tmpList = new ArrayList<>();
                        List<String> allCats = auctionObject.getList("categories");
                        for (int i = 0; i < allCats.size(); i++) {
                            String category = allCats.get(i);
                            for (int index = 0; index < nameArray.length; index++) {
                                String categoryName = nameArray[index];
                                if (category.equalsIgnoreCase(categoryName)) {
                                    tmpList.add(index);
                                }
                            }
                        }
                        if (tmpList.size() > 0) {
                            selectedCategoryIndex = new int[tmpList.size()];
                            for (int k = 0; k < tmpList.size(); k++) {
                                selectedCategoryIndex[k] = tmpList.get(k);
                            }
                        }
                    }

                    if (auctionObject.containsKey("publishedDate") && auctionObject.getDate("publishedDate") != null) {
                        Calendar c = Calendar.getInstance();
                        c.setTime(auctionObject.getDate("publishedDate"));
                        publishedDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    }
                }
            });
        }
    }

    /*
    Source: findbook
    Responses in traditional Chinese text

    URL format:

    http://findbook.tw/book/{isbn}/basic

    ISBN in HTML:

    div.book-profile
        h1 - book title
        p - 語言、裝訂、分類标签、出版社、出版日期、ISBN
        a - author
        img - cover image
    div.body
        book description (use the whole div, get its text())
    */
    private void getBookFindBooksCom(final String isbnStr) {


        // Second online source: reads the findbook page for the ISBN. Each failure dismisses the
        // spinner and moves on to getBookGoogleCom.
        OkHttpClient client = new OkHttpClient();


        String url = "http://findbook.tw/book/" + isbnStr + "/basic";

        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                hud.dismiss();
                getBookGoogleCom(isbnStr);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful() && response.code() == 200) {
                        String contentType = response.header("Content-Type");
                        // Unlike the first source, any reply with a content type is parsed as HTML
                        // without checking its subtype.
                        if (contentType == null) {
                            hud.dismiss();
                            getBookGoogleCom(isbnStr);
                        } else {
                            String json = response.body().string();
                            Document document = Jsoup.parse(json);
                            // div.book-profile marks a found book; a page without it is treated as
                            // a miss.
                            Element bookProfile = document.selectFirst("div.book-profile");
                            if (bookProfile != null) {
                                auctionObject.put("ISBN", isbnStr);
                                auctionObject.put("source", "findbook");
                                //get title
                                Element h1 = bookProfile.selectFirst("h1");
                                if (h1 != null && !h1.text().isEmpty()) {
                                    auctionObject.put("title", h1.text());
                                }
                                //get everything else
                                Element p = bookProfile.selectFirst("p");
                                if (p != null && !p.text().isEmpty()) {
                                    String content = p.text().toString();
                                    // Unlike the first source, the profile paragraph is split at
                                    // plain commas, then each part at a full-width colon.
                                    String[] attrs = content.split(",");
                                    for (String attr : attrs) {
                                        if (attr.contains("：")) {
                                            // The category label is checked before the general
                                            // split, and its whole remainder is stored as
                                            // findbook_cat; it does not set categories.
                                            if (attr.contains("分類標籤：")) {
                                                String[] parts = attr.trim().split("分類標籤：");

                                                if (parts.length > 1) {
                                                    auctionObject.put("findbook_cat", parts[1]);
                                                }
                                            } else {
                                                String[] parts = attr.trim().split("：");
                                                if (parts.length > 1) {
                                                    // Of the remaining labels only publisher and
                                                    // published date are kept.
                                                    if (parts[0].equalsIgnoreCase("出版社")) {
                                                        auctionObject.put("publisher", parts[1]);
                                                    } else if (parts[0].equalsIgnoreCase("出版日期")) {
                                                        String publishedDateStr = parts[1];
                                                        if (!publishedDateStr.isEmpty()) {
                                                            // The date is tried first with dashes, then with
                                                            // slashes; if both fail the date is left out.
                                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                                            try {
                                                                Date date = sdf.parse(publishedDateStr);
                                                                auctionObject.put("publishedDate", date);
                                                            } catch (java.text.ParseException e) {
                                                                e.printStackTrace();
                                                                sdf = new SimpleDateFormat("yyyy/MM/dd");
                                                                try {
                                                                    Date date = sdf.parse(publishedDateStr);
                                                                    auctionObject.put("publishedDate", date);
                                                                } catch (java.text.ParseException pe) {
                                                                }
                                                            }
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                //get description
                                Element description = document.selectFirst("div.body");
                                // div.body is searched in the whole document, not only inside the
                                // profile.
                                if (description != null && !description.text().isEmpty()) {
                                    auctionObject.put("description", description.text());
                                }

                                //get authorname
                                Element authorLink = bookProfile.selectFirst("a");
                                // The profile's first link is taken as the author.
                                if (authorLink != null && !authorLink.text().isEmpty()) {
                                    auctionObject.put("author", authorLink.text());
                                }
                                // The spinner is dismissed before the cover step;
                                // fillFieldsWithBookAPIInfo dismisses it again.
                                hud.dismiss();
                                //find book cover image
                                Element img = bookProfile.selectFirst("img");
                                // A cover in the profile starts the separate cover download, which
                                // then prepares bookdb and fills the form; without one the form is
                                // filled directly and no bookdb row is prepared.
                                if (img != null && !img.attr("src").isEmpty()) {
                                    getBookCoverImageFromFindBook("findbook", isbnStr, auctionObject);
                                } else {
                                    fillFieldsWithBookAPIInfo();
                                }
                            } else {
                                hud.dismiss();
                                // A page without a book profile moves on to the last source.
                                getBookGoogleCom(isbnStr);
                            }


                        }
                    } else {
                        hud.dismiss();
                        getBookGoogleCom(isbnStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hud.dismiss();
                    getBookGoogleCom(isbnStr);
                } finally {
                    response.close();
                }
            }
        });
    }

    /*
    Source: Google Books API
    Reads the first entry of "items" and its "volumeInfo"
    */
    private void getBookGoogleCom(final String isbnStr) {


        // Last online source: queries Google Books by ISBN and reads the first item. A missing
        // items array, an error status or an unparseable date ends with a not-found toast.
        OkHttpClient client = new OkHttpClient();

        String url = "https://www.googleapis.com/books/v1/volumes?q=isbn:" + isbnStr;


        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // A network failure only dismisses the spinner; no message is shown.
                hud.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful() && response.code() == 200) {
                        String contentType = response.header("Content-Type");
                        if (contentType == null) {
                            // Toasts must be shown on the UI thread, while this callback runs on
                            // an OkHttp worker thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(FragmentPlus.this.getActivity(), R.string.book_not_found, Toast.LENGTH_SHORT).show();
                                }
                            });
                            hud.dismiss();
                        } else {
                            String json = response.body().string();
                            JSONObject jsonObject = new JSONObject(json);
                            // getJSONArray throws when items is missing, as in a reply with no
                            // matching book; the catch below then shows not found.
                            JSONArray ja = jsonObject.getJSONArray("items");
                            if (ja.length() > 0 && ja.get(0) != null) {
                                JSONObject book = (JSONObject) ja.get(0);
                                auctionObject.put("ISBN", isbnStr);
                                auctionObject.put("source", "google");

                                //title
                                if (book.get("volumeInfo") != null) {
                                    String title = ((JSONObject) (book.get("volumeInfo"))).getString("title");
                                    if (!title.isEmpty()) {
                                        auctionObject.put("title", title);
                                    }
                                }
                                if (book.get("volumeInfo") != null) {
                                    String title = ((JSONObject) (book.get("volumeInfo"))).getString("title");
                                    if (!title.isEmpty()) {
                                        auctionObject.put("title", title);
                                    }
                                }
                                //publisher
                                if (book.get("volumeInfo") != null) {
                                    String publisher = ((JSONObject) (book.get("volumeInfo"))).optString("publisher");
                                    if (!publisher.isEmpty()) {
                                        auctionObject.put("publisher", publisher);
                                    }
                                }
                                //description
                                if (book.get("volumeInfo") != null) {
                                    String description = ((JSONObject) (book.get("volumeInfo"))).optString("description");
                                    if (!description.isEmpty()) {
                                        auctionObject.put("description", description);
                                    }
                                }
                                //googleId
                                if (!book.getString("id").isEmpty()) {
                                    auctionObject.put("googleId", book.getString("id"));
                                }
                                //selfLink
                                if (!book.getString("selfLink").isEmpty()) {
                                    auctionObject.put("selfLink", book.getString("selfLink"));
                                }

                                //author
                                if (book.get("volumeInfo") != null) {
                                    JSONArray authors = ((JSONObject) (book.get("volumeInfo"))).optJSONArray("authors");
                                    if (authors != null && authors.length() > 0) {
                                        // Only the first author is kept.
                                        auctionObject.put("author", authors.get(0).toString());
                                    }
                                }
                                //categories
                                if (book.get("volumeInfo") != null) {
                                    JSONArray categories = ((JSONObject) (book.get("volumeInfo"))).optJSONArray("categories");
                                    ArrayList<String> catListTmp = new ArrayList<>();
                                    List<String> catList = new ArrayList<>();
                                    for (int i = 0; categories != null && i < categories.length(); i++) {
                                        String catString = categories.getString(i);
                                        if (!catString.isEmpty()) {
                                            //convert Google's category to table's category
                                            String catKey;
                                            // Substring checks in a fixed order where the first
                                            // match wins, and the checks are case-sensitive.
                                            // Example: Juvenile fiction contains fiction and maps
                                            // to literature before the children check is reached.
                                            if (catString.contains("fiction") || catString.contains("drama") || catString.contains("adventure") || catString.contains("romance") || catString.contains("mystery") || catString.contains("horror")) {
                                                catKey = "literature";
                                            } else if (catString.contains("finance") || catString.contains("business") || catString.contains("accounting")) {
                                                catKey = "finance";
                                            } else if (catString.contains("art")) {
                                                catKey = "art";
                                            } else if (catString.contains("history")) {
                                                catKey = "history";
                                            } else if (catString.contains("help") || catString.contains("inspiration")) {
                                                catKey = "help";
                                            } else if (catString.contains("health") || catString.contains("medical")) {
                                                catKey = "health";
                                            } else if (catString.contains("food") || catString.contains("cook")) {
                                                catKey = "food";
                                            } else if (catString.contains("lifestyle")) {
                                                catKey = "lifestyle";
                                            } else if (catString.contains("travel")) {
                                                catKey = "travel";
                                            } else if (catString.contains("religion")) {
                                                catKey = "religion";
                                            } else if (catString.contains("parenting")) {
                                                catKey = "parenting";
                                            } else if (catString.contains("children") || catString.contains("kids") || catString.contains("youth")) {
                                                catKey = "children";
                                            } else if (catString.contains("novel")) {
                                                catKey = "novel";
                                            } else if (catString.contains("comic")) {
                                                catKey = "comic";
                                            } else if (catString.contains("language")) {
                                                catKey = "language";
                                            } else if (catString.contains("exam")) {
                                                catKey = "exam";
                                            } else if (catString.contains("technology") || catString.contains("computer") || catString.contains("programming")) {
                                                catKey = "technology";
                                            } else if (catString.contains("textbook")) {
                                                catKey = "textbook";
                                            } else if (catString.contains("socialscience")) {
                                                catKey = "socialscience";
                                            } else {
                                                catKey = "other";
                                            }

                                            // other is never added per item; if nothing maps, the
                                            // list becomes just other. Duplicates are kept, so two
                                            // categories that both map to finance give finance
                                            // twice.
                                            if (!catKey.equalsIgnoreCase("other")) {
                                                catList.add(catKey);
                                            }
                                        }
                                    }
                                    if (catList.isEmpty()) {
                                        catList.add("other");
                                    }
                                    auctionObject.put("categories", catList);
                                }

                                //publishedDate
                                if (book.get("volumeInfo") != null) {
                                    String publishedDateStr = ((JSONObject) (book.get("volumeInfo"))).optString("publishedDate");
                                    if (!publishedDateStr.isEmpty()) {
                                        // Tried first with slashes; on failure the pattern is
                                        // chosen by length: 4 characters as a year, 7 as year and
                                        // month, anything else as a full dashed date. Example:
                                        // 2015-06 fails the first pattern and parses as June 1,
                                        // 2015.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                                        try {
                                            Date date = sdf.parse(publishedDateStr);
                                            auctionObject.put("publishedDate", date);
                                        } catch (java.text.ParseException e) {
                                            e.printStackTrace();
                                            sdf = new SimpleDateFormat(publishedDateStr.length() == 4 ? "yyyy" : (publishedDateStr.length() == 7 ? "yyyy-MM" : "yyyy-MM-dd"));
                                            try {
                                                Date date = sdf.parse(publishedDateStr);
                                                auctionObject.put("publishedDate", date);
                                            } catch (java.text.ParseException e1) {
                                                e1.printStackTrace();

                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(FragmentPlus.this.getActivity(), R.string.book_not_found, Toast.LENGTH_SHORT).show();
                                                    }
                                                });

                                                hud.dismiss();
                                                // An unparseable date stops the lookup here, so
                                                // nothing found is shown and no bookdb row is
                                                // prepared.
                                                return;
                                            }

                                        }

                                    }
                                }

                                //cover image link
                                if (book.get("volumeInfo") != null) {
                                    JSONObject il = ((JSONObject) (book.get("volumeInfo"))).optJSONObject("imageLinks");
                                    if (il != null) {
                                        String thumbnailURL = il.optString("thumbnail");
                                        if (!thumbnailURL.isEmpty()) {
                                            auctionObject.put("thumbnailURL", thumbnailURL);
                                            // The full image asks for a larger zoom by replacing
                                            // zoom=1 with zoom=3 in the thumbnail URL; a URL
                                            // without zoom=1 is used unchanged.
                                            auctionObject.put("imageURL", thumbnailURL.replace("zoom=1", "zoom=3"));
                                            savesToBookDBAndReturnBook("google");
                                        } else {
                                            // No thumbnail link, so the cover is tried from
                                            // findbook by ISBN, keeping google as the source.
                                            getBookCoverImageFromFindBook("google", isbnStr, auctionObject);
                                        }
                                    } else {
                                        getBookCoverImageFromFindBook("google", isbnStr, auctionObject);
                                    }
                                } else {
                                    // Without volume info the form is filled from what was found
                                    // and no bookdb row is prepared.
                                    fillFieldsWithBookAPIInfo();
                                }
                            }
                        }
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FragmentPlus.this.getActivity(), R.string.book_not_found, Toast.LENGTH_SHORT).show();
                            }
                        });
                        hud.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FragmentPlus.this.getActivity(), R.string.book_not_found, Toast.LENGTH_SHORT).show();
                        }
                    });
                    hud.dismiss();

                } finally {
                    // The response is closed on every path, including the early return after a bad
                    // date.
                    response.close();
                }
            }
        });
    }

    /**
     * Builds an unsaved bookdb row holding a copy of every key on auctionObject, tagged with the
     * lookup source and the current user, and then fills the form. submitOwnBook uploads it only
     * when no row has the ISBN yet; because it already exists by then, it gets no auction pointer
     * there.
     */
    private void savesToBookDBAndReturnBook(String source) {
        bookdb = new ParseObject("bookdb");
        bookdb.put("source", source);
        bookdb.put("user", ParseUser.getCurrentUser());
        for (String key : auctionObject.keySet()) {
            if (auctionObject.containsKey(key)) {
                bookdb.put(key, auctionObject.get(key));
            }
        }
        // Same ACL pattern as the other shared rows: anyone can read, only the current user can
        // write.
        ParseACL acl = new ParseACL();
        acl.setPublicReadAccess(true);
        acl.setWriteAccess(ParseUser.getCurrentUser(), true);
        bookdb.setACL(acl);
        fillFieldsWithBookAPIInfo();
    }

    /**
     * Saves an owned book in four dependent steps: the images in imgMap, then auctionObject filled
     * from the views, then a bookdb row when the ISBN is new, then checkAndSaveImages links the
     * images. A missing title stops before anything is saved; a failed image or listing save shows
     * an error and leaves the form filled.
     */
    private void submitOwnBook() {
        if (auctionTitle.getText().toString().isEmpty()) {
            new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.oops))
                    .setContentText(getString(R.string.err_title))
                    .show();
        } else {
            //check images selected
            ParseObject mainImageObject = null;
            ArrayList<ParseObject> imgList = new ArrayList<>();
            // Keys iterate in ascending order, so the lowest filled slot becomes mainImageFile.
            for (String index : imgMap.keySet()) {
                Log.i("jlai", "found image " + index.toString() + " that we need to save to Parse");
                imgList.add(imgMap.get(index));
                if (mainImageObject == null) {
                    Log.i("jlai", "main image is NULL, so we use image " + index.toString());
                    mainImageObject = imgMap.get(index);
                }
            }

            hud.show();
            final ParseObject finalMainImageObject = mainImageObject;
            // Images are saved first so the listing can point to a saved main image; they get
            // their associatedObjectId only after the listing itself has an id.
            ParseObject.saveAllInBackground(imgList, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Log.i("cococo", "image save exception" + e.getLocalizedMessage());
                        hud.dismiss();
                        new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.oops))
                                .setContentText(getString(R.string.err_save_book))
                                .show();
                        return;
                    }
                    // Values from the views overwrite anything a lookup stored under the same
                    // keys.
                    auctionObject.put("manager", ParseUser.getCurrentUser());
                    auctionObject.put("title", auctionTitle.getText().toString());
                    auctionObject.put("description", auctionDescription.getText().toString());
                    auctionObject.put("ISBN", isbn.getText().toString());
                    auctionObject.put("publisher", publisher.getText().toString());
                    auctionObject.put("author", author.getText().toString());
                    auctionObject.put("notePublic", notePublic.getText().toString());
                    auctionObject.put("notePrivate", notePrivate.getText().toString());

                    auctionObject.put("isPrivate", checkboxPrivateListing.isChecked());

                    // Each choice is stored as the checked button's position within its group.
                    int statusReadingChoice = segmentedReading.indexOfChild(segmentedReading.findViewById(segmentedReading.getCheckedRadioButtonId()));
                    int statusBookChoice = segmentedStatus.indexOfChild(segmentedStatus.findViewById(segmentedStatus.getCheckedRadioButtonId()));
                    int statusHighlightChoice = segmentedHightlight.indexOfChild(segmentedHightlight.findViewById(segmentedHightlight.getCheckedRadioButtonId()));


                    auctionObject.put("statusReading", statusReadingChoice);
                    auctionObject.put("statusBook", statusBookChoice);
                    auctionObject.put("statusHighlight", statusHighlightChoice);
                    // Positions follow the layout order: 0 borrow, 1 free, 2 sale; any other
                    // position stores no price fields.
                    switch (statusBookChoice) {
                        case 0://borrow
                            // The rental price is progress times 10, the same value the label
                            // shows.
                            auctionObject.put("priceRental", seekBarRental.getProgress() * 10);
                            auctionObject.put("friendsOnlyRental", checkBoxFriendsOnlyRental.isChecked());
                            break;
                        case 1://free
                            auctionObject.put("friendsOnlyForFree", checkBoxFriendsOnlyForFree.isChecked());
                            break;
                        case 2://for sale
                            auctionObject.put("priceSaleType", saleType);
                            // Percent mode stores (progress + 1) times 10, so progress 4 gives 50;
                            // price mode stores the typed amount, such as 12.35.
                            auctionObject.put("priceSale", (saleType == "percent" ? (seekBarSale.getProgress() + 1) * 10 : customPriceDouble));
                            auctionObject.put("priceSaleCurrency", getString(R.string.currency));
                            break;
                        default:
                            break;
                    }

                    // Position 0 is the none entry and removes any group; the size check keeps a
                    // position outside groups from being used.
                    if (groupSpinner.getSelectedItemPosition() == 0) {
                        auctionObject.remove("bookGroup");
                    } else if (groupSpinner.getSelectedItemPosition() > 0 && groups.size() > groupSpinner.getSelectedItemPosition()) {

                        auctionObject.put("bookGroup", groups.get(groupSpinner.getSelectedItemPosition()));

                    }
                    // Only a date the user or a lookup set through the picker is stored.
                    if (datePickerSelected) {
                        auctionObject.put("publishedDate", MyUtility.getDateFromDatePicker(publishedDatePicker));
                    }
                    // The main image is linked only when it has been saved and has an object id.
                    if (finalMainImageObject != null && finalMainImageObject.getObjectId() != null) {
                        auctionObject.put("mainImageFile", finalMainImageObject);
                    }
                    // A storeClass on the current user is copied to the listing as class.
                    if (ParseUser.getCurrentUser().getString("storeClass") != null) {
                        auctionObject.put("class", ParseUser.getCurrentUser().getString("storeClass"));
                    }

                    // Positions map back to names through categories_index; with nothing chosen
                    // the listing gets the single category more.
                    if (selectedCategoryIndex.length > 0) {
                        String[] tmpArr = new String[selectedCategoryIndex.length];
                        String[] nameArray = FragmentPlus.this.getResources().getStringArray(R.array.categories_index);
                        for (int i = 0; i < selectedCategoryIndex.length; i++) {
                            int index = selectedCategoryIndex[i];
                            tmpArr[i] = nameArray[index];
                        }

                        auctionObject.put("categories", Arrays.asList(tmpArr));
                    } else {
                        String[] tmpArr = new String[]{"more"};
                        auctionObject.put("categories", Arrays.asList(tmpArr));
                    }
                    auctionObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            // Success needs both no error and a non-empty object id before the
                            // bookdb and image steps run.
                            if (e == null && !auctionObject.getObjectId().isEmpty()) {
                                //check bookdb for whether this book's been logged or not
                                if (!isbn.getText().toString().isEmpty() && toSaveToBookDB) {
                                    // Only when an ISBN is present and the book did not come from
                                    // bookdb: a count query checks that no row has this ISBN
                                    // before one is saved.
                                    ParseQuery<ParseObject> bookdbQuery = new ParseQuery<>("bookdb");
                                    bookdbQuery.whereEqualTo("ISBN", isbn.getText().toString());
                                    bookdbQuery.countInBackground(new CountCallback() {
                                        @Override
                                        public void done(int cnt, ParseException cnterr) {
                                            if (cnterr == null) {
                                                if (cnt == 0) {
                                                    //save to bookdb
                                                    String[] keys = new String[]{"title", "description", "publisher", "author", "publishedDate", "ISBN", "categories", "imageURL", "thumbnailURL", "stockImageFile", "booksUrl", "lang"};
                                                    // A form filled by hand has no prepared row, so one
                                                    // is created with source user and a pointer to this
                                                    // listing.
                                                    if (bookdb == null) {
                                                        bookdb = new ParseObject("bookdb");
                                                        bookdb.put("source", "user");
                                                        bookdb.put("user", ParseUser.getCurrentUser());
                                                        bookdb.put("auction", auctionObject);
                                                    }

                                                    // Only these keys are copied, which overwrites
                                                    // values a prepared row took from auctionObject
                                                    // earlier with the listing's final ones.
                                                    for (String key : keys) {
                                                        if (auctionObject.containsKey(key)) {
                                                            bookdb.put(key, auctionObject.get(key));
                                                        }
                                                    }

                                                    ParseACL acl = new ParseACL();
                                                    acl.setPublicReadAccess(true);
                                                    acl.setWriteAccess(ParseUser.getCurrentUser(), true);
                                                    bookdb.setACL(acl);
                                                    // Saved without waiting; linking the images does not
                                                    // depend on this save.
                                                    bookdb.saveInBackground();
                                                }


                                            }
                                            // Runs whatever the count returned, including when the
                                            // count failed.
                                            checkAndSaveImages(auctionObject.getObjectId(), imgList);

                                        }
                                    });
                                } else {
                                    //no need to save bookdb, proceed to save images
                                    checkAndSaveImages(auctionObject.getObjectId(), imgList);
                                }
                            } else {
                                // The spinner is dismissed and an error shown, but the images
                                // saved in the first step stay unlinked and the form stays filled.
                                hud.dismiss();
                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText(getString(R.string.oops))
                                        .setContentText(getString(R.string.err_save_book))
                                        .show();

                                Log.i("cococo", "error saving book : " + e.getLocalizedMessage());
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Saves a wanted book in the same order as an owned one but without status, pricing, group,
     * public note or bookdb steps; the listing is always private and marked isWanted.
     */
    private void submitWantBook() {
        if (auctionTitle.getText().toString().isEmpty()) {
            new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.oops))
                    .setContentText(getString(R.string.err_title))
                    .show();
        } else {
            ParseObject mainImageObject = null;
            ArrayList<ParseObject> imgList = new ArrayList<>();
            for (String index : imgMap.keySet()) {
                imgList.add(imgMap.get(index));
                if (mainImageObject == null) {
                    mainImageObject = imgMap.get(index);
                }
            }

            hud.show();
            final ParseObject finalMainImageObject = mainImageObject;
            ParseObject.saveAllInBackground(imgList, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        hud.dismiss();
                        new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.oops))
                                .setContentText(getString(R.string.err_save_book))
                                .show();
                        return;
                    }
                    auctionObject.put("isPrivate", true);
                    auctionObject.put("isWanted", true);
                    auctionObject.put("manager", ParseUser.getCurrentUser());
                    auctionObject.put("title", auctionTitle.getText().toString());
                    auctionObject.put("description", auctionDescription.getText().toString());
                    auctionObject.put("ISBN", isbn.getText().toString());
                    auctionObject.put("publisher", publisher.getText().toString());
                    auctionObject.put("author", author.getText().toString());
                    auctionObject.put("notePrivate", notePrivate.getText().toString());

                    if (datePickerSelected) {
                        auctionObject.put("publishedDate", MyUtility.getDateFromDatePicker(publishedDatePicker));
                    }
                    // Unlike the owned path, the main image is linked without checking for an
                    // object id.
                    if (finalMainImageObject != null) {
                        auctionObject.put("mainImageFile", finalMainImageObject);
                    }

                    //Put "more" categories if the user doesn't select any specific category.
                    if (selectedCategoryIndex.length > 0) {
                        String[] tmpArr = new String[selectedCategoryIndex.length];
                        String[] nameArray = FragmentPlus.this.getResources().getStringArray(R.array.categories_index);
                        for (int i = 0; i < selectedCategoryIndex.length; i++) {
                            int index = selectedCategoryIndex[i];
                            tmpArr[i] = nameArray[index];
                        }
                        auctionObject.put("categories", Arrays.asList(tmpArr));
                    } else {
                        String[] tmpArr = new String[]{"more"};
                        auctionObject.put("categories", Arrays.asList(tmpArr));
                    }

                    auctionObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null && !auctionObject.getObjectId().isEmpty()) {
                                checkAndSaveImages(auctionObject.getObjectId(), imgList);
                            } else {
                                hud.dismiss();
                                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText(getString(R.string.oops))
                                        .setContentText(getString(R.string.err_save_book))
                                        .show();
                            }
                        }
                    });


                }
            });
        }
    }


    @OnClick({R.id.cancelButton, R.id.okButton})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.cancelButton:
                promptForCancellation();
                break;
            case R.id.okButton:
                // The refresh flag for the matching list is written before the submit starts, so
                // it is set even when the title check then stops the save.
                if (bookType.equalsIgnoreCase("own")) {

                    //add a boolean to shared preference to mark that MyBook needs to be refreshed
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // apply writes the preference asynchronously; the flag is only set here, never
                    // cleared.
                    editor.putBoolean("myBookListModified", true);
                    editor.apply();
                    submitOwnBook();
                } else {

                    //add a boolean to shared preference to mark that MyBookWant needs to be refreshed
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("myBookWantModified", true);
                    editor.apply();
                    submitWantBook();
                }

                break;
        }
    }

    /**
     * Writes the saved listing's id into each image and saves them again, then reports points or a
     * toast and clears the form. The callback does the same whether or not that save failed.
     */
    private void checkAndSaveImages(String auctionObjectId, ArrayList<ParseObject> imgList) {
        String userType = "";
        if (ParseUser.getCurrentUser().containsKey("userType")) {
            userType = ParseUser.getCurrentUser().getString("userType");
        }
        for (ParseObject img : imgList) {
            // Uses the id of the listing just saved, which equals the auctionObjectId argument
            // passed by both submit methods.
            img.put("associatedObjectId", auctionObject.getObjectId());

        }

        ParseObject.saveAllInBackground(imgList, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The spinner shown at the start of submit ends here.
                hud.dismiss();

                // Private listings earn 0 points; otherwise the status position picks the amount
                // from Constants, and position 3, the collection option, earns 1.
                int points = 0;
                if (!checkboxPrivateListing.isChecked()) {
                    //points earned depend on the chosen book status
                    int status = segmentedStatus.indexOfChild(segmentedStatus.findViewById(segmentedStatus.getCheckedRadioButtonId()));

                    switch (status) {
                        case 0://borrow
                            points = Constants.pointsBookListBorrow;
                            break;
                        case 1://free
                            points = Constants.pointsBookListFree;
                            break;
                        case 2://for sale
                            points = Constants.pointsBookListSale;
                            break;
                        case 3:
                            points = 1;
                            break;
                        default:
                            break;
                    }
                }

                // Only owned books earn points; wanted books get a confirmation toast instead.
                if (bookType.equalsIgnoreCase("own")) {
                    displayPointsEarned(points);
                } else {
                    Toast.makeText(FragmentPlus.this.getActivity(), R.string.wantedBookAdded, Toast.LENGTH_LONG).show();

                }
                // The form is reset only after the image save returns, so the listing object is no
                // longer needed.
                clearOutForm();

            }
        });
    }

    @OnClick(R.id.buttonScanBarcode)
    public void onButtonScanBarcodeClicked() {
        //to let us know that barcode scanner returned result in onActivityResult
        Intent i = new Intent(getActivity(), ScannerActivity.class);
        // ean13 is passed as the scanner's format extra; the result comes back under request code
        // 14.
        i.putExtra("format", "ean13");
        startActivityForResult(i, 14);
    }

    @OnClick(R.id.buttonCategory)
    public void onButtonCategoryClicked() {
        //to let us know that Select Category returned result in onActivityResult
        Intent i = new Intent(getActivity(), SelectCategory.class);
        // The current choice is passed in so the category screen can show it; the reply comes back
        // under request code 15.
        i.putExtra("categories", selectedCategoryIndex);
        startActivityForResult(i, 15);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking private listing forces the collection status, which hides every price section;
        // unchecking leaves the status as it is.
        if (isChecked) {
            segmentedStatus.check(R.id.statusCollection);
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Any date change, by the user or through updateDate, marks the date to be saved on
        // submit.
        datePickerSelected = true;
    }

    /**
     * Records a bookTransaction of type list with the current user as both user and opponent and
     * this listing as book, then shows the points in a toast. The save runs in the background and
     * its result is not checked.
     */
    public void displayPointsEarned(int points) {
        //add to transaction table
        ParseObject transaction = new ParseObject("bookTransaction");
        transaction.put("type", "list");
        transaction.put("user", ParseUser.getCurrentUser());
        transaction.put("opponent", ParseUser.getCurrentUser());
        transaction.put("book", auctionObject);
        transaction.put("points", points);
        transaction.saveInBackground();
        Toast.makeText(FragmentPlus.this.getActivity(), getResources().getString(R.string.congrats_earned,points), Toast.LENGTH_LONG).show();
    }

    /**
     * Downloads the large findbook cover for an ISBN on a background thread; back on the UI thread
     * it records the cover URL on the book before preparing bookdb and filling the form.
     */
    private class SendHttpRequestTask extends AsyncTask<MyTaskParams, Void, Bitmap> {

        private String source;
        private String isbn;
        private ParseObject book;

        @Override
        protected Bitmap doInBackground(MyTaskParams... params) {
            Bitmap bitmap = null;
            try {
                source = params[0].source;
                isbn = params[0].isbn;
                book = params[0].book;
                String urlStr = "http://cft.findbook.tw/image/book/" + isbn + "/large";
                URL url = new URL(urlStr);
                HttpURLConnection connection =
                        (HttpURLConnection) url.openConnection();
                // Redirects are not followed, so only a direct 200 reply counts as a cover.
                connection.setInstanceFollowRedirects(false);
                connection.setDoInput(true);
                try {
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream input = connection.getInputStream();
                        try {
                            // decodeStream returns null for data that is not an image, which is
                            // handled like no cover.
                            bitmap = BitmapFactory.decodeStream(input);
                        } finally {
                            input.close();
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                // Any failure, such as a connect error, leaves bitmap null and is handled like no
                // cover.
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // With a cover, both URL fields point at the same large image and the cover is shown
            // and uploaded; either way savesToBookDBAndReturnBook runs with the source that
            // started the task.
            if (result != null && book != null && !isbn.isEmpty() && !source.isEmpty()) {
                String imageURL = "http://cft.findbook.tw/image/book/" + isbn + "/large";
                String thumbnailURL = "http://cft.findbook.tw/image/book/" + isbn + "/large";

                book.put("imageURL", imageURL);
                book.put("thumbnailURL", thumbnailURL);
                resolveImageWithNonStockSources(book);
                savesToBookDBAndReturnBook(source);
            } else {
                savesToBookDBAndReturnBook(source);
            }
        }
    }


    /**
     * Bundles the three task inputs into one object, since AsyncTask passes its parameters as a
     * single type.
     */
    private static class MyTaskParams {
        String source;
        String isbn;
        ParseObject book;

        MyTaskParams(String source, String isbn, ParseObject book) {
            this.source = source;
            this.isbn = isbn;
            this.book = book;
        }
    }

}
