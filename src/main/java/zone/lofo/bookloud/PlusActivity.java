/*
 * Lets the signed-in user create a new book listing or edit an existing one. A listing is stored
 * as a Parse "auction" object, and up to four photos are kept as separate "imageFile" objects.
 * When the launching intent carries auctionObjectId, the listing is fetched and every widget is
 * filled from it; otherwise only the status sub-menus and the group spinner are prepared. Photos
 * go from the camera, or from the gallery through a square crop, into onActivityResult, which
 * compresses them and stages them in imgMap by slot. An ISBN lookup tries a bookstore search page
 * and falls back to the Google Books API. The OK item saves the images, then the listing, then the
 * images again.
 */
package zone.lofo.bookloud;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.desmond.squarecamera.CameraActivity;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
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

import zone.lofo.bookloud.Fragments.SelectCategory;
import zone.lofo.bookloud.myutils.Constants;
import zone.lofo.bookloud.myutils.MyUtility;

/**
 * Acts as its own listener for the private-listing checkbox and the published-date picker. Most
 * mutable state lives in fields shared by UI callbacks and by Parse, OkHttp and ImageLoader
 * callbacks, and the OkHttp callbacks run on background threads.
 */
public class PlusActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, DatePicker.OnDateChangedListener {


    /**
     * These fields are bound by ButterKnife.bind in onCreate and are null until that call, so no
     * code may touch them earlier.
     */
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
    @BindView(R.id.checkboxPrivateListing)
    CheckBox checkboxPrivateListing;
    @BindView(R.id.buttonCategory)
    Button buttonCategory;
    @BindView(R.id.publishedDatePicker)
    DatePicker publishedDatePicker;
    @BindView(R.id.groupSpinner)
    Spinner groupSpinner;
    @BindView(R.id.img1)
    ImageView img1;
    @BindView(R.id.img2)
    ImageView img2;
    @BindView(R.id.img3)
    ImageView img3;
    @BindView(R.id.img4)
    ImageView img4;
    @BindView(R.id.notePublic)
    MaterialEditText notePublic;
    @BindView(R.id.notePrivate)
    MaterialEditText notePrivate;
    /**
     * The child order of segmentedReading, segmentedStatus and segmentedHightlight is the stored
     * encoding. Submit saves the position of the checked child, and prefill checks the child at
     * the stored position, so reordering buttons in the layout changes the meaning of saved
     * listings. For segmentedStatus the code treats 0 as borrow, 1 as free, 2 as sale and 3 as
     * collection.
     */
    @BindView(R.id.segmentedReading)
    SegmentedGroup segmentedReading;
    @BindView(R.id.segmentedStatus)
    SegmentedGroup segmentedStatus;
    @BindView(R.id.segmentedHightlight)
    SegmentedGroup segmentedHightlight;
    @BindView(R.id.labelSliderRental)
    TextView labelSliderRental;
    @BindView(R.id.labelSliderSale)
    TextView labelSliderSale;
    @BindView(R.id.checkBoxFriendsOnlyForFree)
    CheckBox checkBoxFriendsOnlyForFree;
    @BindView(R.id.layoutRental)
    LinearLayout layoutRental;
    @BindView(R.id.layoutSale)
    LinearLayout layoutSale;
    /**
     * Rental progress is stored in steps of 10, so progress 3 shows and saves a rental cost of 30.
     */
    @BindView(R.id.seekBarRental)
    SeekBar seekBarRental;
    /**
     * Sale progress p maps to a percentage of 10 * (p + 1): progress 0 is 10 percent, and progress
     * 2, the reset value, is 30 percent.
     */
    @BindView(R.id.seekBarSale)
    SeekBar seekBarSale;
    @BindView(R.id.checkBoxFriendsOnlyRental)
    CheckBox checkBoxFriendsOnlyRental;
    /**
     * A typed sale price overrides the sale slider, because its text watcher switches saleType to
     * "price".
     */
    @BindView(R.id.inputSalePrice)
    EditText inputSalePrice;
    /**
     * Spinner overlay shown while a listing loads, during an ISBN lookup and during the submit
     * chain. Each of those paths dismisses it itself.
     */
    private KProgressHUD hud;

    /**
     * Request code for CameraActivity. Its result is already square and goes straight to
     * compression in onActivityResult.
     */
    private static final int CODE_FOR_SQUARE_CAM = 789;
    /**
     * Request code for the gallery chooser. Its result is sent to the crop screen first, and only
     * the crop result is compressed. The barcode scanner and the category picker use the literal
     * codes 14 and 15 instead of constants.
     */
    private static final int CODE_FOR_CROPPING_NEEDED = 345;

    /**
     * Photos staged per slot, keyed by the slot number as a string from "0" to "3". Values are
     * imageFile objects, either loaded from the server or built in onActivityResult. With
     * single-digit keys the sorted text order equals slot order, which decides the main image on
     * submit. Deleting a photo only marks its value with "deleted"; the entry stays in the map.
     */
    private TreeMap<String, ParseObject> imgMap = new TreeMap<>();
    /**
     * Parallel to groupTitles: the spinner shows groupTitles, and submit reads groups at the same
     * position, so both lists must always grow together. Position 0 in both is a "none" entry
     * backed by an unsaved bookGroup.
     */
    private final ArrayList<ParseObject> groups = new ArrayList<>();
    private final ArrayList<String> groupTitles = new ArrayList<>();
    /**
     * Holds positions into the categories_index string array, not category names. An empty array
     * means nothing was picked, and submit then stores the default category.
     */
    private int[] selectedCategoryIndex = new int[]{};

    /**
     * Empty for a new listing. When editing it holds the intent extra and is used to find that
     * listing's imageFile objects.
     */
    private String auctionObjectId = "";
    /**
     * Starts as an unsaved auction for a new listing and is replaced by the fetched object when
     * editing. ISBN lookups write their results straight into it, so those values are saved even
     * if the matching widget is never edited. clearOutForm sets it to null.
     */
    private ParseObject auctionObject = new ParseObject("auction");

    /**
     * Public flag that the shown code only ever resets to false, in clearOutForm.
     */
    public boolean openCameraImmediately = false;
    /**
     * Set by onDateChanged. Submit writes the picker date only when this is true, so an untouched
     * picker does not overwrite a stored publishedDate.
     */
    private boolean datePickerSelected = false;

    private String selectedGroupObjectId = "";

    /**
     * True while slot 0 shows a stock cover from thumbnailURL or imageURL instead of an uploaded
     * photo. Picking or deleting the slot-0 photo drops those fields and clears this flag.
     */
    private boolean autoImageRetrieved = false;
    /**
     * Records whether each slot shows an image; tapping a set slot offers the delete option.
     */
    private boolean img1Set = false;
    private boolean img2Set = false;
    private boolean img3Set = false;
    private boolean img4Set = false;

    /**
     * Slot tapped last, from 0 to 3, or -1 before any tap. onActivityResult reads it much later to
     * know where the returned photo belongs, so it must be set before any photo intent starts.
     */
    private int imgSelected = -1;

    /**
     * ACL given to new imageFile objects: anyone can read, and only the current user can write. It
     * is filled in onCreate, before any image object is built.
     */
    private ParseACL imageACL = new ParseACL();

    /**
     * "percent" means the sale slider sets the price, and "price" means customPriceDouble does.
     * The slider and the price text watcher both overwrite this field, so whichever changed last
     * wins.
     */
    private String saleType = "percent";
    /**
     * Last parsed sale price, rounded to two decimals. It is only read when saleType is "price".
     */
    private Double customPriceDouble = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plus);

        // Binding must come first, because every statement below uses bound views.
        ButterKnife.bind(this);

        // The HUD is built once and reused by loading, lookup and submit.
        hud = KProgressHUD.create(PlusActivity.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        imageACL.setPublicReadAccess(true);
        // This assumes a signed-in user; write access is granted only to that user.
        imageACL.setWriteAccess(ParseUser.getCurrentUser(),true);

        setupImageButtonListeners();

        // setOnDateChangedListener exists only from API 26. Older devices register the listener
        // through init, which is passed the picker's current date so the date stays unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            publishedDatePicker.setOnDateChangedListener(this);
        } else {
            publishedDatePicker.init(publishedDatePicker.getYear(), publishedDatePicker.getMonth(), publishedDatePicker.getDayOfMonth(), this);
        }
        // Checking the private box forces the collection status in onCheckedChanged.
        checkboxPrivateListing.setOnCheckedChangeListener(this);

        // Runs last because it may start network loads whose callbacks write into the views bound
        // above.
        prefillDetailsIfExisting();
    }



    /**
     * Hides the rental, free and sale sub-options and installs the listeners that show the one
     * matching the chosen status. It must run before any status button is checked in code, because
     * the panel visibility only follows checks made after the listener exists.
     */
    private void prepareBookStatusSubmenus() {
        layoutRental.setVisibility(View.GONE);
        checkBoxFriendsOnlyForFree.setVisibility(View.GONE);
        layoutSale.setVisibility(View.GONE);
        // Labels start blank; onProgressChanged or the prefill code writes them later.
        labelSliderRental.setText("");
        labelSliderSale.setText("");

        segmentedStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // At most one of the three sub-panels is visible. Collection and any unknown id
                // hide all three.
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
                    case R.id.statusCollection:
                    default:
                        layoutRental.setVisibility(View.GONE);
                        checkBoxFriendsOnlyForFree.setVisibility(View.GONE);
                        layoutSale.setVisibility(View.GONE);
                        break;
                }
            }
        });

        seekBarRental.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is scaled by 10 here and again on submit, so progress 5 shows and saves
                // 50.
                int rentalCost = 10 * progress;
                labelSliderRental.setText(getResources().getString(R.string.sliderRental, rentalCost));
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
                // Moving the slider switches back to percent pricing even if a price was typed.
                // The typed text stays in the field, but submit will save the percentage.
                saleType = "percent";
                // Adding one keeps 0 percent out of reach: progress 0 shows 10, and each further
                // step adds 10.
                int salePercent = 10 * (progress + 1);
                labelSliderSale.setText(getResources().getString(R.string.sliderSalePercent, salePercent));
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
                // saleType is reset to percent before parsing, so empty text leaves percent
                // pricing in force. customPriceDouble keeps its old value in that case.
                int length = s.length();
                saleType = "percent";
                // Double.valueOf throws on text such as "." or "-". The exception is swallowed,
                // saleType stays percent and the label keeps its previous text.
                try {
                    if (length > 0) {
                        // 四捨五入, round2 小數點
                        Double inputed = Math.round(Double.valueOf(s.toString()) * 100) / 100D;
                        // Rounding multiplies by 100, rounds and divides back: "12.346" gives
                        // 1234.6, which rounds to 1235 and yields 12.35.
                        saleType = "price";
                        customPriceDouble = inputed;

                        // Whole amounts show the text as typed, such as "40"; fractional ones show
                        // the rounded value, so "12.346" is shown as 12.35.
                        if (inputed % 1.00==0) {
                            labelSliderSale.setText(getResources().getString(R.string.sliderSalePrice, s));
                        } else {
                            labelSliderSale.setText(getResources().getString(R.string.sliderSalePrice, String.valueOf(inputed)));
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
     * Editing path: when the intent has auctionObjectId, the listing is fetched and every widget
     * is filled from it. The HUD stays up until prefillImages finishes, and the activity closes if
     * the fetch fails. Without the extra, only the status sub-menus and the group spinner are
     * prepared.
     */
    private void prefillDetailsIfExisting() {
        Bundle argument = getIntent().getExtras();
        // getExtras returns null when the intent carries no extras, hence the null check.
        if (argument!=null && argument.containsKey("auctionObjectId")) {
            hud.show();
            Log.i("jlai", "Existing listing, now prefill it -- " + argument.getString("auctionObjectId"));
            auctionObjectId = argument.getString("auctionObjectId");

            ParseQuery<ParseObject> auctionQ = new ParseQuery<>("auction");
            auctionQ.whereEqualTo("objectId", auctionObjectId);
            // The fetch is asynchronous; every widget write below happens inside this callback.
            auctionQ.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject auc, ParseException e) {
                    if (e==null && auc!=null) {
                        // Replacing the placeholder object means submit updates this listing
                        // instead of creating a new one.
                        auctionObject = auc;

                        // Queue up all the images

                        prefillImages();

                        // Needs auctionObject already replaced, since it reads the listing's
                        // bookGroup to choose the preselection.
                        setupGroupSpinner();

                        // Prefill all the form elements

                        if (auctionObject.containsKey("title")) {
                            auctionTitle.setText(auctionObject.getString("title"));
                        }

                        if (auctionObject.containsKey("description")) {
                            auctionDescription.setText(auctionObject.getString("description"));
                        }

                        // The ternary form also empties a field when the key is missing.
                        auctionTitle.setText(auctionObject.containsKey("title")?auctionObject.getString("title"):"");

                        auctionDescription.setText(auctionObject.containsKey("description")?auctionObject.getString("description"):"");

                        isbn.setText(auctionObject.containsKey("ISBN")?auctionObject.getString("ISBN"):"");

                        publisher.setText(auctionObject.containsKey("publisher")?auctionObject.getString("publisher"):"");

                        author.setText(auctionObject.containsKey("author")?auctionObject.getString("author"):"");

                        notePublic.setText(auctionObject.containsKey("notePublic")?auctionObject.getString("notePublic"):"");

                        notePrivate.setText(auctionObject.containsKey("notePrivate")?auctionObject.getString("notePrivate"):"");


                        // The listeners are installed before the radio buttons are checked below.
                        // This lets the status listener open the matching sub-panel and lets the
                        // slider listeners refresh their labels.
                        prepareBookStatusSubmenus();

                        // reading status
                        RadioButton radioButton = (RadioButton) segmentedReading.getChildAt(auctionObject.containsKey("statusReading")?auctionObject.getInt("statusReading"):0);
                        // getChildAt uses the stored number directly. A value outside the group's
                        // child range returns null and fails on setChecked.
                        radioButton.setChecked(true);
                        // book status
                        RadioButton radioButton2 = (RadioButton) segmentedStatus.getChildAt(auctionObject.containsKey("statusBook")?auctionObject.getInt("statusBook"):0);
                        radioButton2.setChecked(true);
                        // highlight status
                        RadioButton radioButton3 = (RadioButton) segmentedHightlight.getChildAt(auctionObject.containsKey("statusHighlight")?auctionObject.getInt("statusHighlight"):0);
                        radioButton3.setChecked(true);

                        // Restores the price widgets for the saved status only. Keys missing from
                        // the listing leave the widgets at their defaults.
                        switch (auctionObject.containsKey("statusBook")?auctionObject.getInt("statusBook"):0) {
                            case 0: // borrow
                                // Inverse of the submit scaling: a stored rental of 30 gives
                                // progress 3. The label is then set from the stored value itself.
                                seekBarRental.setProgress(auctionObject.getInt("priceRental")/10);
                                labelSliderRental.setText(getString(R.string.sliderRental, auctionObject.getInt("priceRental")));
                                if (auctionObject.containsKey("friendsOnlyRental") && auctionObject.getBoolean("friendsOnlyRental")) {
                                    checkBoxFriendsOnlyRental.setChecked(true);
                                }
                                break;
                            case 1: // free
                                if (auctionObject.containsKey("friendsOnlyForFree") && auctionObject.getBoolean("friendsOnlyForFree")) {
                                    checkBoxFriendsOnlyForFree.setChecked(true);
                                }
                                break;
                            case 2: // sale
                                // Both keys must be present; otherwise the sale widgets keep their
                                // defaults.
                                if (auctionObject.containsKey("priceSaleType") && auctionObject.containsKey("priceSale")) {
                                    if (auctionObject.getString("priceSaleType").equalsIgnoreCase("percent")) {
                                        // Inverse of 10 * (p + 1): a stored 30 percent gives (30 -
                                        // 10) / 10 = 2. Setting the progress also fires the slider
                                        // listener, which sets saleType to "percent".
                                        seekBarSale.setProgress((auctionObject.getInt("priceSale") - 10)/10);
                                        labelSliderSale.setText(getString(R.string.sliderSalePercent,auctionObject.getInt("priceSale")));
                                    } else if (auctionObject.getString("priceSaleType").equalsIgnoreCase("price")) {
                                        String s;
                                        double price = auctionObject.getDouble("priceSale");
                                        // 如果有小數點，四捨五入，round2
                                        if (price % 1.00 == 0) {
                                            // Whole prices drop the decimal part, so 40.0 becomes
                                            // "40". Other prices are rounded to two places, so
                                            // 12.346 becomes "12.35".
                                            s = String.valueOf((int) price);
                                        } else {
                                            // 四捨五入 round2
                                            s = String.valueOf((Math.round(price * 100) / 100D));
                                        }
                                        // Setting the text fires the price watcher. That watcher
                                        // switches saleType to "price" and restores
                                        // customPriceDouble, so a later save keeps the price.
                                        inputSalePrice.setText(s);
                                        labelSliderSale.setText(getString(R.string.sliderSalePrice,s));
                                    }
                                }
                                break;
                        }

                        // Checking the box here fires onCheckedChanged, so a private listing ends
                        // up showing the collection status, whatever was restored above.
                        checkboxPrivateListing.setChecked(auctionObject.containsKey("isPrivate")&&auctionObject.getBoolean("isPrivate"));

                        if (auctionObject.containsKey("publishedDate") && auctionObject.getDate("publishedDate")!=null) {
                            Date date = auctionObject.getDate("publishedDate");
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            // Calendar months are 0-based, which is what DatePicker.updateDate
                            // expects.
                            publishedDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        }


                        // Categories are stored as names and turned back into positions in
                        // categories_index. The positions follow the array's order, and names not
                        // in the array are dropped.
                        if (auctionObject.containsKey("categories")) {

                            List<String> catStrings = auctionObject.getList("categories");
                            if (catStrings.size() > 0) {
                                // The button text only signals that a choice exists; the choice
                                // itself lives in selectedCategoryIndex.
                                buttonCategory.setText(getString(R.string.categoriesSelected));
                            }

                            ArrayList<Integer> indexArray = new ArrayList<>();

                            String[] nameArray = getResources().getStringArray(R.array.categories_index);
                            for(int i = 0; i < nameArray.length; i++) {
                                if (catStrings.contains(nameArray[i])) {
                                    indexArray.add(i);
                                }
                            }

                            selectedCategoryIndex = new int[indexArray.size()];
                            for(int i = 0; i < indexArray.size(); i++) {
                                selectedCategoryIndex[i] = indexArray.get(i);
                            }

                        }
                    } else {
                        // A failed or empty fetch closes the screen instead of showing an empty
                        // form for a listing that could not be loaded.
                        hud.dismiss();
                        finish();
                    }
                }
            });
        } else {
            // New listing: nothing is fetched, so the HUD is never shown here.
            prepareBookStatusSubmenus();
            setupGroupSpinner();
        }
    }


    /**
     * Puts the listing's stock cover, if any, in slot 0. It then loads the uploaded imageFile
     * objects in ascending index order into the remaining slots and records them in imgMap. The
     * HUD shown by prefillDetailsIfExisting is dismissed when the query returns, whether it
     * succeeds or fails.
     */
    private void prefillImages() {
        Log.i("jlai", "prefillImages called");

        // The thumbnail URL is preferred over the full image URL, and either one marks slot 0 as
        // taken.
        if (auctionObject.containsKey("thumbnailURL") && !auctionObject.getString("thumbnailURL").isEmpty()) {
            ImageLoader.getInstance().displayImage(auctionObject.getString("thumbnailURL"), img1, Constants.imageLoaderOptions );
            autoImageRetrieved = true;
        } else if (auctionObject.containsKey("imageURL") && !auctionObject.getString("imageURL").isEmpty()) {
            ImageLoader.getInstance().displayImage(auctionObject.getString("imageURL"), img1, Constants.imageLoaderOptions );
            autoImageRetrieved = true;
        }

        if (autoImageRetrieved) {
            img1Set = true;
        }

        // imageFile objects are found by associatedObjectId, which submit writes only after the
        // listing has saved, together with the auction type.
        ParseQuery<ParseObject> imgQ = new ParseQuery<ParseObject>("imageFile");
        imgQ.whereEqualTo("associatedObjectId", auctionObjectId);
        imgQ.whereEqualTo("type", "auction");
        imgQ.orderByAscending("index");
        imgQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> imgObjs, ParseException e) {
                if (e == null) {
                    if (imgObjs.size() > 0) {
                        // Images fill consecutive slots after the stock cover. With a stock cover
                        // and two imageFile objects, they land in slots 1 and 2. Slots follow list
                        // position, not each object's stored index field.
                        int startingIndex = 0;
                        if (autoImageRetrieved) { // there is an auto-retrieved image, so start with index 1 instead
                            startingIndex = 1;
                        }
                        for (ParseObject imgObj : imgObjs) {
                            ImageView imageView = null;
                            switch(startingIndex) {
                                case 0:
                                    imageView = img1;
                                    img1Set = true;
                                    break;
                                case 1:
                                    imageView = img2;
                                    img2Set = true;
                                    break;
                                case 2:
                                    imageView = img3;
                                    img3Set = true;
                                    break;
                                case 3:
                                    imageView = img4;
                                    img4Set = true;
                                    break;
                            }
                            // Objects beyond slot 3 get no view and are neither shown nor added to
                            // imgMap, so submit leaves them untouched.
                            if (imageView != null) {
                                // Prefer the small file, fall back to the full file
                                if (imgObj.containsKey("fileSmall") && !imgObj.getParseFile("fileSmall").getUrl().isEmpty() ) {
                                    ImageLoader.getInstance().displayImage(imgObj.getParseFile("fileSmall").getUrl(), imageView, Constants.imageLoaderOptions  );
                                } else if (imgObj.containsKey("file") && !imgObj.getParseFile("file").getUrl().isEmpty()) {
                                    ImageLoader.getInstance().displayImage(imgObj.getParseFile("file").getUrl(), imageView, Constants.imageLoaderOptions  );
                                }
                                // Keyed by the slot actually used, so a later photo or delete on
                                // that slot updates this same object.
                                imgMap.put(String.valueOf(startingIndex), imgObj);
                                startingIndex++;
                            }
                        }
                    }
                }
                // Runs even when the query fails, so the HUD never stays up after a failed image
                // load.
                hud.dismiss();
            }
        });
    }


    /**
     * Rebuilds the group choices from two chained queries: first the current user's active
     * memberships, then the groups the user manages. When the second query completes, the spinner
     * gets its adapter and preselects the listing's current group, or "none".
     */
    private void setupGroupSpinner() {
        groupTitles.clear();
        groups.clear();

        // Entry 0 is the "none" choice, and submit treats position 0 as removing the group. The
        // unsaved placeholder has no objectId, so it never matches a saved group.
        groupTitles.add(getResources().getString(R.string.none));
        groups.add(new ParseObject("bookGroup"));

        // Empty when the listing has no group. An empty id matches no entry, which leaves "none"
        // selected.
        String auctionGroupObjectId = "";
        if (auctionObject!=null && auctionObject.containsKey("bookGroup") && auctionObject.getParseObject("bookGroup")!=null) {
            auctionGroupObjectId = auctionObject.getParseObject("bookGroup").getObjectId();
        }

        ParseQuery<ParseObject> groupQuery = new ParseQuery<ParseObject>("bookGroupUser");
        groupQuery.whereEqualTo("status","active");
        groupQuery.whereEqualTo("user", ParseUser.getCurrentUser());
        groupQuery.whereNotEqualTo("deleted", true);
        groupQuery.include("bookGroup");
        groupQuery.orderByAscending("createdAt");

        //進Play時要選的group名單
        String finalAuctionGroupObjectId = auctionGroupObjectId;
        // The callbacks need an effectively final copy of the group id, hence
        // finalAuctionGroupObjectId.
        groupQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> bookGroupUsers, ParseException e) {
                if (e==null && bookGroupUsers!=null) {
                    for(ParseObject bookGroupUser: bookGroupUsers) {
                        // include("bookGroup") fetches each group with its membership. Groups
                        // whose data did not come back are skipped, as are groups with an empty
                        // title.
                        if (bookGroupUser.containsKey("bookGroup") && bookGroupUser.getParseObject("bookGroup").isDataAvailable()) {
                            ParseObject group = bookGroupUser.getParseObject("bookGroup");
                            if (!group.getString("title").isEmpty()) {
                                groupTitles.add(group.getString("title"));
                                groups.add(group);
                            }
                        }
                    }
                }
                // Runs even if the membership query failed, so managed groups are still listed.
                ParseQuery<ParseObject> mygroupQ = new ParseQuery<ParseObject>("bookGroup");
                mygroupQ.whereEqualTo("manager", ParseUser.getCurrentUser());
                mygroupQ.whereNotEqualTo("deleted", true);
                mygroupQ.orderByAscending("createdAt");
                //我創的group自動被加入
                mygroupQ.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> mygroups, ParseException emygroups) {
                        if (emygroups==null && mygroups!=null) {
                            // No de-duplication is done, so a group that is both joined and
                            // managed is added once per query.
                            for(ParseObject bookGroup: mygroups) {
                                if (!bookGroup.getString("title").isEmpty()) {
                                    groupTitles.add(bookGroup.getString("title"));
                                    groups.add(bookGroup);
                                }
                            }
                        }

                        // Found preselected groupObject
                        int selectedIndex = 0;
                        // There is no break, so when the same objectId appears twice the later
                        // position is selected. equalsIgnoreCase against the placeholder's null
                        // objectId returns false.
                        for(int i = 0; i < groups.size(); i++) {
                            if (finalAuctionGroupObjectId.equalsIgnoreCase(groups.get(i).getObjectId())) {
                                selectedIndex = i;
                            }
                        }

                        // The adapter is attached only after both queries finish; before that the
                        // spinner has no entries.
                        ArrayAdapter<String> groupSpinnerAdapter = new ArrayAdapter<String>(PlusActivity.this, android.R.layout.simple_spinner_item, groupTitles);
                        groupSpinner.setAdapter(groupSpinnerAdapter);
                        groupSpinner.setSelection(selectedIndex);
                    }
                });



            }
        });
    }



    /**
     * Each slot stores its number in imgSelected, then shows the menu with a delete option if the
     * slot already holds an image. For slot 0, a stock cover also counts as an image.
     */
    private void setupImageButtonListeners() {
        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgSelected = 0;
                if (autoImageRetrieved||img1Set) {
                    promptForPhotoWithDelete();
                } else {
                    promptForPhoto();
                }
            }
        });

        img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgSelected = 1;
                if (img2Set) {
                    promptForPhotoWithDelete();
                } else {
                    promptForPhoto();
                }
            }
        });

        img3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgSelected = 2;
                if (img3Set) {
                    promptForPhotoWithDelete();
                } else {
                    promptForPhoto();
                }
            }
        });

        img4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgSelected = 3;
                if (img4Set) {
                    promptForPhotoWithDelete();
                } else {
                    promptForPhoto();
                }
            }
        });
    }



    /**
     * Menu for an empty slot, with entries from R.array.photo_actions: 0 opens the square camera
     * and 1 opens the gallery chooser. Both results come back to onActivityResult while
     * imgSelected still names the slot.
     */
    private void promptForPhoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.photo_action_title)
                .setItems(R.array.photo_actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which==0) {
                            // open camera
                            Intent intent = new Intent(PlusActivity.this, CameraActivity.class);
                            startActivityForResult(intent, CODE_FOR_SQUARE_CAM);
                        } else if (which==1) {
                            // open photo library
                            Intent i = new Intent()
                                    .setType("image/*")
                                    .setAction(Intent.ACTION_GET_CONTENT);
                            // A gallery pick is not used directly; onActivityResult first sends it
                            // to a 1:1 crop.
                            startActivityForResult(Intent.createChooser(i, getString(R.string.selectPicture)), CODE_FOR_CROPPING_NEEDED);
                        }
                        // The 'which' argument contains the index position
                        // of the selected item
                    }
                });
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }




    /**
     * The same menu plus a third entry that clears the slot. Clearing only marks the slot's
     * imageFile with "deleted" and resets the view. The server delete happens on submit, so
     * leaving the screen without saving keeps the photo.
     */
    private void promptForPhotoWithDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.photo_action_title)
                .setItems(R.array.photo_actions_with_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which==0) {
                            // open camera
                            Intent intent = new Intent(PlusActivity.this, CameraActivity.class);
                            startActivityForResult(intent, CODE_FOR_SQUARE_CAM);
                        } else if (which==1){
                            // open photo library
                            Intent i = new Intent()
                                    .setType("image/*")
                                    .setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(i, "Select Picture"), CODE_FOR_CROPPING_NEEDED);
                        } else if (which==2){
                            // delete
                            switch(imgSelected) {
                                // For slot 0, a stock cover is removed from the listing as well,
                                // by dropping its URL and stockImageFile fields. Those removals
                                // also reach the server only on submit.
                                case 0:
                                    img1.setImageDrawable(getResources().getDrawable(R.drawable.dummy_img));
                                    if (imgMap.get(Integer.toString(imgSelected)) != null) {
                                        imgMap.get(Integer.toString(imgSelected)).put("deleted",true);
                                    }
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
                                    if (imgMap.get(Integer.toString(imgSelected)) != null) {
                                        imgMap.get(Integer.toString(imgSelected)).put("deleted",true);
                                    }
                                    img2Set = false;
                                    break;
                                case 2:
                                    img3.setImageDrawable(getResources().getDrawable(R.drawable.dummy_img));
                                    if (imgMap.get(Integer.toString(imgSelected)) != null) {
                                        imgMap.get(Integer.toString(imgSelected)).put("deleted",true);
                                    }
                                    img3Set = false;
                                    break;
                                case 3:
                                    img4.setImageDrawable(getResources().getDrawable(R.drawable.dummy_img));
                                    if (imgMap.get(Integer.toString(imgSelected)) != null) {
                                        imgMap.get(Integer.toString(imgSelected)).put("deleted", true);
                                    }
                                    img4Set = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The 'which' argument contains the index position
                        // of the selected item
                    }
                });
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }




    /**
     * Asks for confirmation. Confirming wipes the form and closes the screen without saving or
     * deleting anything on the server.
     */
    private void promptForCancellation() {
        String question = getString(R.string.CANCEL_DELETE);
        String content = getString(R.string.CANCEL_DELETE_MSG);
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(question)
                .setContentText(content)
                .setCancelText(getString(R.string.MSG_CANCEL_PLZ))
                .setConfirmText(getString(R.string.MSG_IM_SURE))
                .showCancelButton(true)
                .setCancelClickListener(null)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        clearOutForm();
                        PlusActivity.this.finish();
                    }
                })
                .show();
    }

    /**
     * Resets every widget and field to the new-listing defaults. It sets auctionObject to null, so
     * its callers finish the activity right after. Code that reads auctionObject later has to
     * check for null, as fillFieldsWithBookAPIInfo does.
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
        auctionObject = null;
        openCameraImmediately = false;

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

        groupSpinner.setSelection(0);

        // The picker returns to today, and only then is datePickerSelected cleared, so a change
        // event fired by updateDate does not leave the flag set.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new java.util.Date());
        publishedDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerSelected = false;

        imgMap.clear();

        labelSliderRental.setText(getResources().getString(R.string.sliderRental,0));
        labelSliderSale.setText(getResources().getString(R.string.sliderSale));
        seekBarRental.setProgress(0);
        // Progress 2 is the 30 percent default.
        seekBarSale.setProgress(2);
        inputSalePrice.setText("");
        customPriceDouble = 0.0;
        checkBoxFriendsOnlyForFree.setChecked(false);
        checkBoxFriendsOnlyRental.setChecked(false);
        saleType = "percent";
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_auction, menu);
        return true;
    }

    /**
     * cancelButton asks before discarding anything. okButton checks the title, then runs the save
     * chain below.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch(item.getItemId()) {
            case R.id.cancelButton:
                promptForCancellation();
                break;
            case R.id.okButton:
                Log.i("jlai","submit clicked");
                // Store the shared preference, that we have some modified content
                final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                // The modified flag is written before validation, so it is set even when the title
                // check below stops the save.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("myBookListModified", true);
                editor.apply();

                // The title is the only required field. break leaves the switch, and the method
                // returns true without saving.
                if (auctionTitle.getText().toString().isEmpty()) {
                    String title = getString(R.string.oops);
                    String content = getString(R.string.err_title);
                    new SweetAlertDialog(PlusActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(title)
                            .setContentText(content)
                            .show();
                    break;
                }

                ParseObject mainImageObject = null;
                final ArrayList<ParseObject> imgList = new ArrayList<>();

                // Splits the staged images. Marked ones are deleted on the server at once, without
                // waiting for the result, and the rest are queued for saving. The first kept slot
                // in key order becomes the main image: if slot 0 was deleted and slots 1 and 3
                // remain, slot 1 is the main image.
                for (String index : imgMap.keySet()) {
                    if (imgMap.get(index)!=null && imgMap.get(index).containsKey("deleted") && imgMap.get(index).getBoolean("deleted")) {
                        // Do a cloud-delete of the image objects marked as deleted
                        imgMap.get(index).deleteInBackground();
                    } else {
                        if (imgMap.get(index) != null) {
                            imgList.add(imgMap.get(index));
                            // main image is the first image object
                            if (mainImageObject == null) {
                                mainImageObject = imgMap.get(index);
                            }
                        }
                    }
                }
                hud.show();

                // A final copy, so the nested callbacks can read the main image.
                final ParseObject finalMainImageObject = mainImageObject;

                //Whether it's a new entity or existing to be updated,
                //this batch save of all image records is done to ensure they all succeed at first.
                ParseObject.saveAllInBackground(imgList, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Stops if any image fails to save. The listing is not touched, and the
                        // form stays open for another try.
                        if (e!=null) {
                            Log.i("jlai", "image save exception" + e.getLocalizedMessage());
                            hud.dismiss();
                            new SweetAlertDialog(PlusActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(getString(R.string.oops))
                                    .setContentText(getString(R.string.err_save_book))
                                    .show();
                            return;
                        }
                        //Now save the auction object

                        Log.i("jlai","all images saved");
                        // Add the rest of the columns
                        auctionObject.put("manager", ParseUser.getCurrentUser());
                        // Text fields are written from the widgets as they stand, so a cleared
                        // widget stores an empty string.
                        auctionObject.put("title", auctionTitle.getText().toString());
                        auctionObject.put("description", auctionDescription.getText().toString());
                        auctionObject.put("ISBN", isbn.getText().toString());
                        auctionObject.put("publisher", publisher.getText().toString());
                        auctionObject.put("author", author.getText().toString());
                        auctionObject.put("notePublic", notePublic.getText().toString());
                        auctionObject.put("notePrivate", notePrivate.getText().toString());
                        auctionObject.put("isPrivate", checkboxPrivateListing.isChecked());

                        // Each status is saved as the position of the checked button among its
                        // group's children. This matches the getChildAt lookup used by prefill.
                        int statusReadingChoice = segmentedReading.indexOfChild(segmentedReading.findViewById(segmentedReading.getCheckedRadioButtonId()));
                        int statusBookChoice = segmentedStatus.indexOfChild(segmentedStatus.findViewById(segmentedStatus.getCheckedRadioButtonId()));
                        int statusHighlightChoice = segmentedHightlight.indexOfChild(segmentedHightlight.findViewById(segmentedHightlight.getCheckedRadioButtonId()));

                        auctionObject.put("statusReading", statusReadingChoice);
                        auctionObject.put("statusBook", statusBookChoice);
                        auctionObject.put("statusHighlight", statusHighlightChoice);

                        // Only the chosen status writes its price fields; fields belonging to
                        // other statuses stay on the object as they were.
                        switch (statusBookChoice) {
                            case 0: // borrow
                                auctionObject.put("priceRental", seekBarRental.getProgress()*10);
                                auctionObject.put("friendsOnlyRental", checkBoxFriendsOnlyRental.isChecked());
                                break;
                            case 1: // free
                                auctionObject.put("friendsOnlyForFree", checkBoxFriendsOnlyForFree.isChecked());
                                break;
                            case 2: // sale
                                auctionObject.put("priceSaleType", saleType);
                                // Percent pricing saves an integer from the slider, so progress 4
                                // gives 50. Price pricing saves the rounded Double from the text
                                // field.
                                auctionObject.put("priceSale",(saleType=="percent")?(seekBarSale.getProgress()+1)*10:customPriceDouble);
                                auctionObject.put("priceSaleCurrency", getString(R.string.currency));
                                break;
                            case 3: // collection
                                break; //no need to do anything
                            default:
                                break;
                        }


                        // Position 0 is "none" and removes the group. A position inside groups
                        // sets that group, and any other position leaves bookGroup unchanged.
                        if (groupSpinner.getSelectedItemPosition()==0) {
                            auctionObject.remove("bookGroup");
                        } else if (groupSpinner.getSelectedItemPosition()>0 && groups.size()>groupSpinner.getSelectedItemPosition()) {
                            auctionObject.put("bookGroup", groups.get(groupSpinner.getSelectedItemPosition()));
                        }

                        // An untouched picker leaves publishedDate as it was, including a value
                        // set by an ISBN lookup.
                        if (datePickerSelected) {
                            auctionObject.put("publishedDate", MyUtility.getDateFromDatePicker(publishedDatePicker));
                        }

                        // Save the main image object
                        if(finalMainImageObject!=null) {
                            // Points the listing at the image saved first. With no kept images,
                            // any previous mainImageFile stays.
                            auctionObject.put("mainImageFile", finalMainImageObject);
                        }

                        // The user's storeClass is copied only when it is present.
                        if (ParseUser.getCurrentUser().getString("storeClass")!=null)
                            auctionObject.put("class",ParseUser.getCurrentUser().getString("storeClass"));

                        // Positions are turned back into names from categories_index, so positions
                        // {0, 2} give the first and third names.
                        if (selectedCategoryIndex.length>0) {
                            String[] tmpArr = new String[selectedCategoryIndex.length];
                            String[] nameArray = getResources().getStringArray(R.array.categories_index);
                            for (int i = 0; i < selectedCategoryIndex.length; i++) {
                                int index = selectedCategoryIndex[i];
                                tmpArr[i] = nameArray[index];
                            }
                            auctionObject.put("categories", Arrays.asList(tmpArr));
                        } else {
                            // put default -- "more"
                            String[] tmpArr = new String[1];
                            // With nothing picked, the listing gets the single category "more".
                            tmpArr[0] = "more";
                            auctionObject.put("categories", Arrays.asList(tmpArr));
                        }

                        auctionObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // Runs after the listing save, by which point a new listing has
                                // its objectId.
                                if (e == null) { //no errors, and moving later
                                    //First, save the stock image file if it changed
                                    if (auctionObject.containsKey("stockImageFile") && auctionObject.getParseObject("stockImageFile").isDirty()) {
                                        // The stock cover object is saved afterwards only when it
                                        // has unsaved changes, without waiting for the result.
                                        auctionObject.getParseObject("stockImageFile").saveInBackground();
                                    }

                                    String userType = "n/a";
                                    if (ParseUser.getCurrentUser().containsKey("userType")) {
                                        userType = ParseUser.getCurrentUser().getString("userType");
                                    }

                                    // Go around images and make sure they are linked to the objectId
                                    for (ParseObject img: imgList) {
                                        // Images are linked only now, because a new listing has no
                                        // objectId before its first save. prefillImages later
                                        // finds them by this field.
                                        Log.i("jlai", "editing one image's associatedObjectId field");

                                        img.put("associatedObjectId", auctionObject.getObjectId());
                                    }

                                    //Save all associated images once again
                                    ParseObject.saveAllInBackground(imgList, new SaveCallback() {
                                        // A failure here leaves the listing saved but its images
                                        // unlinked. The user sees the same error and stays on the
                                        // form.
                                        @Override
                                        public void done(ParseException e) {
                                            if (e !=null) {
                                                Log.i("jlai", "imageFile update exception " + e.getLocalizedMessage());
                                                hud.dismiss();
                                                new SweetAlertDialog(PlusActivity.this, SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText(getString(R.string.oops))
                                                        .setContentText(getString(R.string.err_save_book))
                                                        .show();
                                                return;
                                            }
                                            // All is well
                                            hud.dismiss();
                                            // Clear out the form elements
                                            PlusActivity.this.clearOutForm();
                                            // RESULT_OK tells the caller the listing changed.
                                            // clearOutForm has already set auctionObject to null,
                                            // so nothing after finish may read it.
                                            setResult(RESULT_OK);
                                            PlusActivity.this.finish();

                                        }
                                    });

                                } else {
                                    // The listing save failed. Images saved in the first step stay
                                    // saved but are not linked to the listing.
                                    hud.dismiss();
                                    String title = getString(R.string.oops);
                                    String content = getString(R.string.err_save_book);
                                    new SweetAlertDialog(PlusActivity.this, SweetAlertDialog.ERROR_TYPE)
                                            .setTitleText(title)
                                            .setContentText(content)
                                            .show();
                                }
                            }
                        });

                    }
                });

                break;
            default:
                break;
        }
        return true;
    }


    /**
     * Handles five kinds of result. The crop screen and the square camera deliver a photo for slot
     * imgSelected, and a gallery pick is sent on to cropping. Code 14 carries a scanned code, and
     * code 15 carries picked category positions. Results that have no data or are not RESULT_OK
     * are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && resultCode == RESULT_OK) {
                if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE || requestCode == CODE_FOR_SQUARE_CAM) {
                    Uri uri = null;
                    if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                        // The crop library returns the cropped image's Uri in its own result
                        // object; the camera returns it as the intent data.
                        uri = CropImage.getActivityResult(data).getUri();
                    } else if (requestCode == CODE_FOR_SQUARE_CAM) {
                        uri = data.getData();
                    }
                    // ImageLoader decodes the Uri and calls back with the bitmap. A null bitmap
                    // leaves the slot unchanged.
                    ImageLoader.getInstance().loadImage(uri.toString(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap regularBitmap) {
                            if (regularBitmap != null) {
                                // Starting at 109 makes the first pass compress at quality 99.
                                // Each pass lowers quality by 10 and measures the size in
                                // kilobytes. The loop stops once the size is under
                                // Constants.MAX_IMAGE_SIZE, or after the pass at quality 9, so
                                // there are at most ten passes: 99, 89 and so on down to 9. It
                                // always runs at least once, since streamLength starts at the
                                // limit.
                                int compressQuality = 109;
                                int streamLength = Constants.MAX_IMAGE_SIZE;
                                ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
                                while (streamLength >= Constants.MAX_IMAGE_SIZE && compressQuality > 10) {
                                    //Compress the image again
                                    bmpStream = new ByteArrayOutputStream();
                                    compressQuality -= 10;
                                    regularBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpStream);
                                    streamLength = bmpStream.toByteArray().length / 1024;
                                }

                                // The slot number as text is the imgMap key.
                                String index = Integer.toString(imgSelected);
                                ParseObject imgFileObj;

                                //update or add brand new?
                                if (imgMap.containsKey(index) && imgMap.get(index) != null) {
                                    // Reusing the slot's object means a replaced photo updates the
                                    // same imageFile record, and removing "deleted" cancels a
                                    // pending delete. Its stored index field is left as it was.
                                    imgFileObj = imgMap.get(index);
                                    imgFileObj.remove("deleted");
                                } else {
                                    // A new record gets the slot as its index, the auction type
                                    // and the shared ACL. associatedObjectId is added only after
                                    // the listing saves.
                                    imgFileObj = new ParseObject("imageFile");
                                    imgFileObj.put("index", imgSelected);
                                    imgFileObj.put("type", "auction");
                                    imgFileObj.setACL(imageACL);
                                }

                                // The full file holds the compressed bytes from the loop and is
                                // named after the slot number.
                                imgFileObj.put("file", new ParseFile(index + ".jpeg", bmpStream.toByteArray()));

                                // The thumbnail is resized from the original bitmap, not from the
                                // compressed bytes, and stored at quality 90 as fileSmall.
                                Bitmap thumbnailBitmap = MyUtility.resizeBitmap(regularBitmap, 360, 360);
                                ByteArrayOutputStream thumbnailStream = new ByteArrayOutputStream();
                                thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 90, thumbnailStream);

                                imgFileObj.put("fileSmall", new ParseFile(index + ".jpeg", thumbnailStream.toByteArray()));

                                //put it back in the map
                                imgMap.put(index, imgFileObj);

                                // autoretrieved image is no longer needed since all of the file go into imageFile; just remove it
                                switch (imgSelected) {
                                    // A photo in slot 0 replaces a stock cover, so the listing's
                                    // cover URLs and its stockImageFile link are dropped.
                                    case 0:
                                        if (autoImageRetrieved) {
                                            auctionObject.remove("imageURL");
                                            auctionObject.remove("thumbnailURL");
                                            auctionObject.remove("stockImageFile");
                                            autoImageRetrieved = false;
                                        }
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
                } else if (requestCode == CODE_FOR_CROPPING_NEEDED) {
                    // Crop the picked image to a square first
                    CropImage.activity(data.getData())
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setFlipHorizontally(false)
                            .setFlipVertically(false)
                            .setActivityTitle(getString(R.string.crop))
                            .setAspectRatio(1, 1)
                            .start(this);
                } else if (requestCode==14) {
                    // The scanner reports the code in the "message" extra. A non-empty code starts
                    // the same lookup as the search button. The isbn field only changes when the
                    // lookup results arrive.
                    String msg = data.getStringExtra("message");
                    if (!msg.isEmpty()) {
                        try {
                            getBookBookComTw(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (requestCode==15) {
                    // The picker's array replaces the whole selection; the button text changes
                    // only when the array is non-empty.
                    selectedCategoryIndex = data.getIntArrayExtra("categories");
                    Log.i("jlai", "received data back:"+Arrays.toString(selectedCategoryIndex));
                    if (selectedCategoryIndex.length>0) {
                        buttonCategory.setText(getString(R.string.categoriesSelected));
                    }
                }
            }
    }



    /**
     * Looks up a book by ISBN on a bookstore's search page. It follows the first result link,
     * reads the detail page's meta tags and writes what it finds into auctionObject. A network
     * failure, a non-200 answer, a non-HTML reply or a parse error falls back to getBookGoogleCom.
     * The callbacks run on OkHttp threads, so widget updates go through fillFieldsWithBookAPIInfo.
     */
    private void getBookBookComTw(String isbn) throws Exception {
        OkHttpClient client = new OkHttpClient();
        // The ISBN is inserted into the path as given, without encoding.
        String url = "http://search.books.com.tw/search/query/key/"+isbn+"/cat/BKA";

        Log.i("book","book URL : "+url);

        // Dismissed later by fillFieldsWithBookAPIInfo or by the fallback lookup's error paths.
        hud.show();

        Request request = new Request.Builder()
                .url(url)
                .build();
        // The request is queued and the method returns at once; the results arrive in the
        // callbacks below.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // A network failure goes straight to the fallback lookup.
                getBookGoogleCom(isbn);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful() && response.code() == 200) {
                        String contentType = response.header("Content-Type");
                        if (contentType == null) {
                            getBookGoogleCom(isbn);
                        } else {
                            MediaType mediaType = MediaType.parse(contentType);
                            // Only an html subtype is parsed; a JSON or image reply, for example,
                            // goes to the fallback.
                            if (mediaType == null || !mediaType.subtype().equalsIgnoreCase("html")) {
                                getBookGoogleCom(isbn);
                            } else {
                                // string() reads the whole body into memory; the finally below
                                // closes it.
                                String receivedContent = response.body().string();

                                Document document = Jsoup.parse(receivedContent);

                                // Takes the first link inside the first li.item result. With no
                                // result, selectFirst returns null, the call throws, and the catch
                                // falls back.
                                Element linkElement = document.selectFirst("li.item").selectFirst("a");
                                String linkUrl = linkElement.attr("href");

                                Log.i("book", "chinese book URL : " + linkUrl);

                                // An empty href also falls back.
                                if (!linkUrl.isEmpty()) {

                                    if (linkUrl.startsWith("//")) {
                                        linkUrl = "http:" + linkUrl;
                                    }

                                    Request request = new Request.Builder()
                                            .url(linkUrl)
                                            .build();
                                    // The same client fetches the detail page. This callback
                                    // handles its own fallback and closes its own response.
                                    client.newCall(request).enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            e.printStackTrace();
                                            getBookGoogleCom(isbn);
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            try {


                                                if (response.isSuccessful() && response.code() == 200) {
                                                    String contentType = response.header("Content-Type");
                                                    if (contentType == null) {
                                                        getBookGoogleCom(isbn);
                                                    } else {
                                                        MediaType mediaType = MediaType.parse(contentType);
                                                        if (mediaType == null || !mediaType.subtype().equalsIgnoreCase("html")) {
                                                            // Cannot really use the content
                                                            getBookGoogleCom(isbn);
                                                        } else {
                                                            String bookContent = response.body().string();
                                                            Document document = Jsoup.parse(bookContent);
                                                            // The description meta holds attribute pairs. If the
                                                            // tag is missing, meta is null and the catch falls
                                                            // back.
                                                            Element meta = document.selectFirst("meta[name=\"description\"]");
                                                            String content = meta.attr("content");

                                                            Log.i("book", "chinese book content : " + content);

                                                            if (!content.isEmpty()) {

                                                                // Pairs are split on the full-width comma, then each
                                                                // pair on the full-width colon. A pair KEY：VAL gives
                                                                // key KEY and value VAL, and any text after a second
                                                                // colon is dropped.
                                                                String[] attrs = content.split("，");

                                                                // The searched ISBN is stored first; an ISBN pair on
                                                                // the page may overwrite it.
                                                                auctionObject.put("ISBN", isbn);

                                                                for (String attr : attrs) {
                                                                    if (attr.contains("：")) {
                                                                        String[] keyval = attr.split("：");
                                                                        if (keyval.length > 1) {
                                                                            String key = keyval[0];
                                                                            String val = keyval[1];

                                                                            String engKey = "";
                                                                            // Maps known page labels to listing keys. Any other
                                                                            // label leaves engKey empty and is skipped.
                                                                            switch (key) {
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
                                                                                case "ISBN":
                                                                                    engKey = "ISBN";
                                                                                    break;
                                                                                default:
                                                                                    break;
                                                                            }

                                                                            if (!engKey.isEmpty()) {
                                                                                if (engKey.equalsIgnoreCase("publishedDate")) {
                                                                                    // Dates are expected as year/month/day separated by
                                                                                    // slashes. An unparsable date abandons this page and
                                                                                    // falls back, while values already written above
                                                                                    // stay on auctionObject.
                                                                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                                                                                    try {
                                                                                        Date date = sdf.parse(val);
                                                                                        auctionObject.put("publishedDate", date);
                                                                                    } catch (java.text.ParseException e1) {
                                                                                        e1.printStackTrace();
                                                                                        getBookGoogleCom(isbn);
                                                                                        return;
                                                                                    }
                                                                                } else if (engKey.equalsIgnoreCase("categories")) {
                                                                                    String catKey;

                                                                                    // Each known category label maps to one listing
                                                                                    // category key, and unknown labels become "other".
                                                                                    // The result replaces the categories with a
                                                                                    // one-element list.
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
                                                                                    String[] catArray = new String[1];
                                                                                    catArray[0] = catKey;
                                                                                    auctionObject.put("categories", Arrays.asList(catArray));
                                                                                } else {
                                                                                    // Language, publisher, author and ISBN values are
                                                                                    // stored as plain strings under their keys.
                                                                                    auctionObject.put(engKey, val);
                                                                                }
                                                                            }

                                                                        }
                                                                    }
                                                                }

                                                                // og:title replaces any existing title. A missing
                                                                // tag throws and falls back, keeping the fields
                                                                // already set.
                                                                Element titleMeta = document.selectFirst("meta[property=\"og:title\"]");
                                                                String title = titleMeta.attr("content");
                                                                if (!title.isEmpty()) {
                                                                    auctionObject.put("title", title);
                                                                }

                                                                Element urlMeta = document.selectFirst("meta[property=\"og:url\"]");
                                                                // og:url is optional; a missing tag just skips
                                                                // booksUrl.
                                                                String url = urlMeta != null ? urlMeta.attr("content") : "";
                                                                if (!url.isEmpty()) {
                                                                    if (url.startsWith("//")) {
                                                                        url = "http:"+url;
                                                                    }
                                                                    auctionObject.put("booksUrl", url);
                                                                }

                                                                // The text of the first div.content becomes the
                                                                // description. A missing element throws and falls
                                                                // back.
                                                                Element descriptionElement = document.selectFirst("div.content");
                                                                String description = descriptionElement.text();
                                                                if (!description.isEmpty()) {
                                                                    auctionObject.put("description", description);
                                                                }

                                                                //Thumb URL, and big image URL
                                                                Element imageMeta = document.selectFirst("meta[property=\"og:image\"]");
                                                                // og:image is required as well. An empty value or
                                                                // the coming-soon placeholder skips the cover and
                                                                // goes straight to filling the form.
                                                                String image = imageMeta.attr("content");
                                                                if (!image.isEmpty() && !image.contains("comingsoon_sq")) { //image not empty and not "Coming Soon" img
                                                                    if (image.startsWith("//")) {
                                                                        image = "http:"+image;
                                                                    }
                                                                    // Strips the first v, h and w query parameters. A
                                                                    // URL ending "&v=ab&w=500&h=500" loses that tail for
                                                                    // imageURL, and thumbnailURL is the stripped URL
                                                                    // plus "&w=200&h=200".
                                                                    image = image.replaceFirst("&v=\\w+","").replaceFirst("&h=\\d+","").replaceFirst("&w=\\d+","");
                                                                    auctionObject.put("imageURL", image);
                                                                    auctionObject.put("thumbnailURL", image + "&w=200&h=200");

                                                                    ParseObject stockImageFile;

                                                                    // An existing stock cover object is reused and its
                                                                    // files are replaced. A new one gets public read,
                                                                    // owner-only write, its source and the ISBN, and is
                                                                    // linked to the listing. On submit it is saved after
                                                                    // the listing if it has unsaved changes.
                                                                    if (auctionObject.containsKey("stockImageFile")) {
                                                                        stockImageFile = auctionObject.getParseObject("stockImageFile");
                                                                    } else {
                                                                        stockImageFile = new ParseObject("stockImageFile");
                                                                        ParseACL acl = new ParseACL();
                                                                        acl.setPublicReadAccess(true);
                                                                        acl.setWriteAccess(ParseUser.getCurrentUser(), true);
                                                                        stockImageFile.setACL(acl);
                                                                        stockImageFile.put("source","books");
                                                                        stockImageFile.put("ISBN",isbn);
                                                                        auctionObject.put("stockImageFile", stockImageFile);
                                                                    }

                                                                    final ParseObject finalStockImageFile = stockImageFile;
                                                                    // Each download outcome, whether failed, cancelled
                                                                    // or complete, ends in fillFieldsWithBookAPIInfo.
                                                                    ImageLoader.getInstance().loadImage(image, new ImageLoadingListener() {
                                                                        @Override
                                                                        public void onLoadingStarted(String imageUri, View view) {

                                                                        }

                                                                        @Override
                                                                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                                                            fillFieldsWithBookAPIInfo();
                                                                        }

                                                                        @Override
                                                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                                            // The same shrinking loop as for photos: quality 99,
                                                                            // then down by 10 until the size in kilobytes is
                                                                            // under Constants.MAX_IMAGE_SIZE, stopping after
                                                                            // quality 9.
                                                                            int compressQuality = 109;
                                                                            ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
                                                                            int streamLength = Constants.MAX_IMAGE_SIZE;
                                                                            while (streamLength >= Constants.MAX_IMAGE_SIZE && compressQuality > 10) {
                                                                                bmpStream = new ByteArrayOutputStream();
                                                                                compressQuality -= 10;
                                                                                loadedImage.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpStream);
                                                                                streamLength = bmpStream.toByteArray().length / 1024;
                                                                            }

                                                                            finalStockImageFile.put("file", new ParseFile(isbn + ".jpeg", bmpStream.toByteArray()));

                                                                            // Here the thumbnail is decoded from the compressed
                                                                            // bytes rather than from the downloaded bitmap, then
                                                                            // resized to 360 by 360 and stored at quality 90.
                                                                            Bitmap thumbnailBitmap = MyUtility.resizeBitmap(BitmapFactory.decodeByteArray(bmpStream.toByteArray(), 0, bmpStream.toByteArray().length), 360, 360);
                                                                            ByteArrayOutputStream thumbnailStream = new ByteArrayOutputStream();
                                                                            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 90, thumbnailStream);

                                                                            finalStockImageFile.put("fileSmall", new ParseFile("thumbnail_" + isbn + ".jpeg", thumbnailStream.toByteArray()));

                                                                            fillFieldsWithBookAPIInfo();
                                                                        }

                                                                        @Override
                                                                        public void onLoadingCancelled(String imageUri, View view) {
                                                                            fillFieldsWithBookAPIInfo();
                                                                        }
                                                                    });
                                                                } else {
                                                                    fillFieldsWithBookAPIInfo();
                                                                }
                                                            } else {
                                                                getBookGoogleCom(isbn);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    getBookGoogleCom(isbn);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                getBookGoogleCom(isbn);
                                            } finally {
                                                // Closes the detail response on every path; the
                                                // search response is closed by the outer finally.
                                                response.body().close();
                                            }
                                        }
                                    });
                                } else {
                                    getBookGoogleCom(isbn);
                                }
                            }
                        }
                    } else {
                        getBookGoogleCom(isbn);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    getBookGoogleCom(isbn);
                } finally {
                    // Closes the search response whether or not the detail request was started;
                    // that request has its own response.
                    response.body().close();
                }
            }
        });
    }


    /**
     * Copies lookup results from auctionObject into the form. Only non-empty values are copied, so
     * fields the lookup did not find keep what the user typed. It dismisses the HUD first and
     * posts the widget work to the UI thread, since callers run on OkHttp or ImageLoader callback
     * threads.
     */
    private void fillFieldsWithBookAPIInfo() {
        hud.dismiss();
        // auctionObject is null after clearOutForm, so a lookup that finishes after the form was
        // cleared changes nothing.
        if (auctionObject!=null) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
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

                    //Thumbnail URL first, then the full image URL
                    if (auctionObject.containsKey("thumbnailURL") && !auctionObject.getString("thumbnailURL").isEmpty()) {
                        // A stock cover takes slot 0 in place of any photo shown there.
                        String url = auctionObject.getString("thumbnailURL");
                        ImageLoader.getInstance().displayImage(url, img1, Constants.imageLoaderOptions);
                        autoImageRetrieved = true;
                    } else if (auctionObject.containsKey("imageURL") && !auctionObject.getString("imageURL").isEmpty()) {
                        String url = auctionObject.getString("imageURL");
                        ImageLoader.getInstance().displayImage(url, img1, Constants.imageLoaderOptions);
                        autoImageRetrieved = true;
                    }
                    // If slot 0 already had an imageFile, it is marked deleted. Submit then
                    // removes it, and the stock cover becomes the listing's image.
                    if (autoImageRetrieved && imgMap.get(Integer.toString(0)) != null) {
                        imgMap.get(Integer.toString(0)).put("deleted",true);
                    }

                    // Category names are matched to categories_index positions ignoring case.
                    // Names not in the array are dropped, and the selection is only replaced when
                    // at least one name matches.
                    if (auctionObject.containsKey("categories") && !auctionObject.getList("categories").isEmpty()) {
                        String[] nameArray = getResources().getStringArray(R.array.categories_index);
                        ArrayList<Integer> tmpList = new ArrayList<>();
                        List<String> allCats = auctionObject.getList("categories");
                        for (int i = 0; i < allCats.size(); i++) {
                            for (int index = 0; index < nameArray.length; index++) {
                                if (nameArray[index].equalsIgnoreCase(allCats.get(i))) {
                                    tmpList.add(index);
                                }
                            }
                        }
                        if (tmpList.size() > 0) {
                            selectedCategoryIndex = new int[tmpList.size()];
                            buttonCategory.setText(getString(R.string.categoriesSelected));
                            for (int i = 0; i < tmpList.size(); i++) {
                                selectedCategoryIndex[i] = tmpList.get(i);
                            }
                        }
                    }

                    // Only the picker is updated here. The date is already on auctionObject, so it
                    // is saved whether or not datePickerSelected gets set.
                    if (auctionObject.containsKey("publishedDate") && auctionObject.getDate("publishedDate") != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(auctionObject.getDate("publishedDate"));
                        publishedDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    }
                }
            });
        }
    }

    /**
     * Fallback lookup through the Google Books volumes API. It takes the first match and writes
     * its title, publisher, description, ids, first author, mapped categories, published date and
     * cover URLs into auctionObject, then fills the form. Each failure path only dismisses the HUD
     * and leaves the form unchanged.
     */
    private void getBookGoogleCom(final String isbn) {
        OkHttpClient client = new OkHttpClient();
        String url = "https://www.googleapis.com/books/v1/volumes?q=isbn:"+isbn;
        Log.i("book","google book URL : "+url);

        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                hud.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful() && response.code() == 200) {
                        String contentType = response.header("Content-Type");
                        // A reply without Content-Type is dropped. Otherwise the body is read as
                        // JSON without checking its type.
                        if (contentType == null) {
                            hud.dismiss();
                            return;
                        } else {
                            // Save callback response into JSONObject
                            String json = response.body().string();
                            JSONObject jsonObject = new JSONObject(json);
                            // getJSONArray throws when the reply has no items key, and the catch
                            // then only dismisses the HUD.
                            JSONArray items = jsonObject.getJSONArray("items");

                            if (items.length() > 0 && items.get(0)!=null) { //when the google books ID hits

                                // Only the first match is used.
                                JSONObject book = (JSONObject) items.get(0);
                                if (!isbn.isEmpty()) {
                                    auctionObject.put("ISBN", isbn);
                                }
                                if (book.get("volumeInfo")!=null) {
                                    // getString throws when title is missing, which aborts the
                                    // lookup through the catch. optString, used below, turns a
                                    // missing publisher or description into an empty string, which
                                    // is skipped.
                                    String title = ((JSONObject) book.get("volumeInfo")).getString("title");
                                    if (!title.isEmpty()) {
                                        auctionObject.put("title", title);
                                    }
                                }
                                if (book.get("volumeInfo")!=null) {
                                    String title = ((JSONObject) book.get("volumeInfo")).getString("title");
                                    if (!title.isEmpty()) {
                                        auctionObject.put("title", title);
                                    }
                                }
                                if (book.get("volumeInfo")!=null) {
                                    String publisher = ((JSONObject) book.get("volumeInfo")).optString("publisher");
                                    if (!publisher.isEmpty()) {
                                        auctionObject.put("publisher", publisher);
                                    }
                                }
                                if (book.get("volumeInfo")!=null) {
                                    String description = ((JSONObject) book.get("volumeInfo")).optString("description");
                                    if (!description.isEmpty()) {
                                        auctionObject.put("description", description);
                                    }
                                }
                                // id and selfLink are read with getString, so a match missing
                                // either one aborts the lookup.
                                if (!book.getString("id").isEmpty()) {
                                    auctionObject.put("googleId", book.getString("id"));
                                }
                                if (!book.getString("selfLink").isEmpty()) {
                                    auctionObject.put("selfLink", book.getString("selfLink"));
                                }
                                if (book.get("volumeInfo")!=null) {
                                    JSONArray authors = ((JSONObject) book.get("volumeInfo")).optJSONArray("authors");
                                    if (authors != null && authors.length() > 0) {
                                        // Only the first listed author is kept.
                                        auctionObject.put("author", authors.get(0).toString());
                                    }
                                }

                                if (book.get("volumeInfo")!=null) {
                                    JSONArray categories = ((JSONObject) book.get("volumeInfo")).optJSONArray("categories");

                                    ArrayList<String> catArray = new ArrayList<>();

                                    // Each category string goes through substring tests in a fixed
                                    // order, and the first hit wins. A string containing both
                                    // "art" and "history" maps to art, since art is tested first.
                                    // Strings that match nothing are not added.
                                    for (int i = 0; categories != null && i < categories.length(); i++) {
                                        String catString = categories.getString(i);

                                        if (!catString.isEmpty()) {
                                            String catKey;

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

                                            // Only recognised keys are kept. When none are, the
                                            // list is just "other", replacing any earlier
                                            // categories.
                                            if (!catKey.equalsIgnoreCase("other")) {
                                                catArray.add(catKey);
                                            }
                                        }
                                    }

                                    if (catArray.isEmpty()) { //no elements were caught, so just stick with "other"
                                        catArray.add("other");
                                    }

                                    auctionObject.put("categories", catArray);
                                }

                                if (book.get("volumeInfo")!=null) {
                                    String publishedDateStr = ((JSONObject) book.get("volumeInfo")).optString("publishedDate");
                                    if (!publishedDateStr.isEmpty()) {
                                        // The format follows the string length: 4 characters parse
                                        // as a year, 7 as year and month, and anything else as
                                        // year, month and day. A parse failure stops the lookup
                                        // before the form is filled, but fields already written
                                        // stay on auctionObject.
                                        SimpleDateFormat sdf = new SimpleDateFormat(publishedDateStr.length() == 4 ? "yyyy" : (publishedDateStr.length() == 7 ? "yyyy-MM" : "yyyy-MM-dd"));
                                        try {
                                            Date date = sdf.parse(publishedDateStr);
                                            auctionObject.put("publishedDate", date);
                                        } catch (java.text.ParseException e) {
                                            e.printStackTrace();
                                            hud.dismiss();
                                            return;
                                        }
                                    }
                                }

                                if (book.get("volumeInfo")!=null) {
                                    JSONObject volumeInfo = ((JSONObject) book.get("volumeInfo"));
                                    if (volumeInfo!=null) {
                                        JSONObject imageLinks = volumeInfo.optJSONObject("imageLinks");
                                        if (imageLinks != null) {
                                            String thumbnailURL = imageLinks.optString("thumbnail");
                                            if (!thumbnailURL.isEmpty()) {

                                                // thumbnailURL keeps the API's link as given.
                                                // imageURL and the downloaded cover use the same
                                                // link with zoom=1 swapped for zoom=3.
                                                auctionObject.put("thumbnailURL", thumbnailURL);
                                                auctionObject.put("imageURL", thumbnailURL.replace("zoom=1","zoom=3"));

                                                ParseObject stockImageFile;
                                                // Same reuse-or-create rule as in the bookstore
                                                // lookup, with the source recorded as google.
                                                if (auctionObject.containsKey("stockImageFile")) {
                                                    stockImageFile = auctionObject.getParseObject("stockImageFile");
                                                } else {
                                                    stockImageFile = new ParseObject("stockImageFile");
                                                    ParseACL acl = new ParseACL();
                                                    acl.setPublicReadAccess(true);
                                                    acl.setWriteAccess(ParseUser.getCurrentUser(), true);
                                                    stockImageFile.setACL(acl);
                                                    stockImageFile.put("source", "google");
                                                    stockImageFile.put("ISBN", isbn);
                                                    auctionObject.put("stockImageFile", stockImageFile);
                                                }

                                                final ParseObject finalStockImageFile = stockImageFile;
                                                // Each download outcome calls
                                                // fillFieldsWithBookAPIInfo. Together with the call
                                                // after the try block, the form is filled twice when
                                                // a cover exists: once right away and once after the
                                                // download.
                                                ImageLoader.getInstance().loadImage(thumbnailURL.replace("zoom=1","zoom=3"), new ImageLoadingListener() {
                                                    @Override
                                                    public void onLoadingStarted(String imageUri, View view) {

                                                    }

                                                    @Override
                                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                                        fillFieldsWithBookAPIInfo();
                                                    }

                                                    @Override
                                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                        // Same compression loop as elsewhere: quality 99,
                                                        // then down by 10 to at most 9, until the size in
                                                        // kilobytes is under the limit.
                                                        int compressQuality = 109;
                                                        ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
                                                        int streamLength = Constants.MAX_IMAGE_SIZE;
                                                        while (streamLength >= Constants.MAX_IMAGE_SIZE && compressQuality > 10) {
                                                            bmpStream = new ByteArrayOutputStream();
                                                            compressQuality -= 10;
                                                            loadedImage.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpStream);
                                                            streamLength = bmpStream.toByteArray().length / 1024;
                                                        }

                                                        finalStockImageFile.put("file", new ParseFile(isbn + ".jpeg",bmpStream.toByteArray()));

                                                        Bitmap thumbnailBitmap = MyUtility.resizeBitmap(BitmapFactory.decodeByteArray(bmpStream.toByteArray(), 0, bmpStream.toByteArray().length),360,360);
                                                        ByteArrayOutputStream thumbnailStream = new ByteArrayOutputStream();
                                                        thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 90, thumbnailStream);

                                                        finalStockImageFile.put("fileSmall", new ParseFile("thumbnail_"+isbn+".jpeg",thumbnailStream.toByteArray()));

                                                        fillFieldsWithBookAPIInfo();
                                                    }

                                                    @Override
                                                    public void onLoadingCancelled(String imageUri, View view) {
                                                        fillFieldsWithBookAPIInfo();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        hud.dismiss();
                        return;
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    hud.dismiss();
                    return;
                } finally {
                    // Always closes the body, including when a return inside the try runs.
                    response.body().close();
                }

                // Reached only when no return ran above, that is after a successful parse or when
                // the matches list was empty.
                fillFieldsWithBookAPIInfo();

            }
        });
    }




    /**
     * Searches the typed ISBN, or shows an error when the field is empty.
     */
    @OnClick(R.id.buttonSearch)
    public void onButtonSearchClicked() {
        if (!isbn.getText().toString().isEmpty() ) {
            try {
                getBookBookComTw(isbn.getText().toString());
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            new SweetAlertDialog(PlusActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.oops))
                    .setContentText(getString(R.string.err_no_isbn))
                    .show();
        }
    }

    @OnClick(R.id.buttonScanBarcode)
    public void onButtonScanBarcodeClicked() {
        //Open barcode scanner activity
        Intent i = new Intent(PlusActivity.this, ScannerActivity.class);
        // Request code 14; onActivityResult reads the scanned code from the "message" extra.
        startActivityForResult(i,14);
    }

    @OnClick(R.id.buttonCategory)
    public void onButtonCategoryClicked() {
        //Open SelectCategory activity
        Intent i = new Intent(PlusActivity.this, SelectCategory.class);
        // Passes the current positions so the picker can show them; request code 15 brings the new
        // array back.
        i.putExtra("categories", selectedCategoryIndex);
        Log.i("jlai", "passing data down:"+Arrays.toString(selectedCategoryIndex));
        startActivityForResult(i, 15);
    }

    /**
     * Private listings are forced to the collection status, and the status listener then hides
     * every price panel. Unchecking leaves the status as it is.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            segmentedStatus.check(R.id.statusCollection);
        }
    }

    /**
     * Called by the picker on each date change. Only clearOutForm clears this flag.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        datePickerSelected = true;
    }


    /**
     * On every touch anywhere, hides the soft keyboard while a view has focus. The event is then
     * dispatched as usual, so taps still reach their target.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(ev);
    }
}
