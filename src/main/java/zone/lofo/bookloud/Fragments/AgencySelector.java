/*
 * Lets the user choose where an item is transferred, in one of three modes, and returns the choice
 * as the activity result. The modes are the user's default agency, a manual pick of an agency
 * through three linked spinners (region, district, branch), or a store from the user's group.
 * onCreate refreshes the current user. If the user has a transfer unit code, it looks up that
 * agency to enable the default mode and keeps the code so the spinners can start on it.
 * prepareWheels then loads every agency in pages into nested sorted maps, while the store list
 * loads in parallel. The unitType string holds the current mode and is shared by the radio
 * buttons, the spinner touch listeners and the done handler, which reads it to decide what to
 * return.
 */
package zone.lofo.bookloud.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import zone.lofo.bookloud.R;

public class AgencySelector extends AppCompatActivity {

    @BindView(R.id.radioButton1)
    RadioButton radioButton1;
    @BindView(R.id.spinner1)
    Spinner spinner1;
    @BindView(R.id.spinner2)
    Spinner spinner2;
    @BindView(R.id.spinner3)
    Spinner spinner3;
    @BindView(R.id.radioButton2)
    RadioButton radioButton2;
    @BindView(R.id.spinner4)
    Spinner spinner4;
    @BindView(R.id.defaultTransferingLocation)
    TextView defaultTransferingLocation;
    @BindView(R.id.radioButton3)
    RadioButton radioButton3;

    private KProgressHUD hud;

    List<String> datalist1 = new ArrayList<>();
    List<String> datalist2 = new ArrayList<>();
    List<String> datalist3 = new ArrayList<>();

    /**
     * Maps a level-one name to a level-two name, then to a level-three name, then to that unit's
     * code. Because these are TreeMaps, each spinner list comes out sorted by name.
     */
    TreeMap<String, TreeMap<String, TreeMap<String, String>>> unitDics = new TreeMap<>();
    /**
     * Maps each store's unique label to its user object id.
     */
    TreeMap<String, String> storeDics = new TreeMap<>();
    /**
     * Holds "default", "manual" or "manualStore"; selectRadioButton sets it and agencyDoneClicked
     * reads it.
     */
    String unitType = "manual";
    /**
     * An empty string means no level-three unit has been settled on yet. The done handler then
     * falls back to the selected names.
     */
    String selectedUnit3Code = "";
    /**
     * The starting names are used to position the spinners only if they appear in the loaded data.
     */
    String selectedUnit1 = "臺北市政府警察局";
    String selectedUnit2 = "中山分局";
    String selectedUnit3 = "中山一派出所";
    /**
     * Index into the sorted level-one list for the starting choice; it is recomputed once the list
     * loads.
     */
    int selectedUnit1Index = 0;
    /**
     * Stays 0 unless a preset match sets it. Otherwise the level-one listener resets it to 0.
     */
    int selectedUnit2Index = 0;
    int selectedUnit3Index = 0;
    /**
     * Stays null until the store spinner first reports an item.
     */
    String selectedStore;
    /**
     * Set only when the user's transfer unit code resolves to an agency record; the default mode
     * returns this record.
     */
    ParseObject defaultTransferAgency;

    /**
     * Collects the agency records across every fetched page.
     */
    private List<ParseObject> allObjects = new ArrayList<>();
    /**
     * The offset of the next page; each full page adds 1000 to it.
     */
    int skip = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agency_selector);
        ButterKnife.bind(this);

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        // Each radio button is enabled only once its mode becomes usable. Default needs a found
        // agency, manual needs the level-one spinner enabled, and store needs at least one store.
        radioButton1.setEnabled(false);
        radioButton2.setEnabled(false);
        radioButton3.setEnabled(false);

        // Manual mode is the starting mode, before anything has loaded.
        selectRadioButton(2);

        // Fetching the user refreshes its fields, so transferUnit and group reflect the stored
        // record.
        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    ParseUser cu = (ParseUser) object;
                    if (cu.getString("transferUnit") != null && !cu.getString("transferUnit").isEmpty()) {
                        ParseQuery<ParseObject> agencyQ = new ParseQuery<ParseObject>("agency");
                        agencyQ.whereEqualTo("unit3_code", cu.getString("transferUnit"));
                        agencyQ.getFirstInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject agency, ParseException e) {
                                // Only a found agency enables the default mode and switches to it.
                                if (e == null && agency != null) {
                                    radioButton1.setEnabled(true);
                                    selectRadioButton(1);
                                    String u1 = "";
                                    String u2 = "";
                                    String u3 = "";
                                    if (agency.containsKey("unit1_name")) {
                                        u1 = agency.getString("unit1_name");
                                    }
                                    if (agency.containsKey("unit2_name")) {
                                        u2 = agency.getString("unit2_name");
                                    }
                                    if (agency.containsKey("unit3_name")) {
                                        u3 = agency.getString("unit3_name");
                                    }
                                    defaultTransferAgency = agency;
                                    // The three names are joined with no separator.
                                    defaultTransferingLocation.setText(u1+u2+u3);
                                }
                            }
                        });
                        // The code is set right away, before the agency lookup returns, so
                        // fillWheelsWithData can match it even though the page loads start at the
                        // same time.
                        selectedUnit3Code = ParseUser.getCurrentUser().getString("transferUnit");
                    }
                }
                // This runs whether or not the fetch succeeded, so the spinners load either way.
                prepareWheels();
            }
        });
    }

    /**
     * Starts the paged agency load, with all unit spinners disabled until the data is in, and
     * starts the store load alongside it.
     */
    private void prepareWheels() {
        enableUnitButtons(false, false, false);
        ParseQuery<ParseObject> q = new ParseQuery<ParseObject>("agency");
        // This is the first page; getAllObjects asks for the pages after it using skip.
        q.setLimit(1000);
        hud.show();
        q.findInBackground(getAllObjects());
        prepareStoreWheel();
    }

    void prepareStoreWheel() {
        spinner4.setEnabled(false);
        radioButton3.setEnabled(false);
        // A user with no group keeps the store spinner and store mode disabled.
        if (!ParseUser.getCurrentUser().containsKey("group") || ParseUser.getCurrentUser().getString("group").isEmpty()) {
            return;
        }
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        // Matches every user in the same group, and the current user's own record can match too.
        userQuery.whereEqualTo("group", ParseUser.getCurrentUser().getString("group"));
        userQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> stores, ParseException e) {
                if (e != null || stores == null) {
                    return;
                }
                // Lists each store under its display name, falling back to the username. A store
                // whose name is already listed gets its object id added to the name, and a store
                // with neither name is listed under the empty string.
                for (ParseUser store : stores) {
                    // Both names start empty so that a missing or empty field falls through to the
                    // next fallback.
                    String username = "", displayName = "";
                    if (store.containsKey("username") && !store.getString("username").isEmpty()) {
                        username = store.getString("username");
                    }
                    if (store.containsKey("displayName") && !store.getString("displayName").isEmpty()) {
                        displayName = store.getString("displayName");
                    }
                    if (displayName.isEmpty()) {
                        displayName = username;
                    }
                    if (storeDics.containsKey(displayName)) {
                        displayName = displayName + " (" + store.getObjectId() + ")";
                    }
                    storeDics.put(displayName, store.getObjectId());
                }

                // With no stores, the spinner and store mode stay disabled.
                if (storeDics.size() > 0) {
                    spinner4.setEnabled(true);
                    radioButton3.setEnabled(true);
                    final List<String> storeList = new ArrayList<>(storeDics.keySet());
                    ArrayAdapter<String> storeSpinnerAdapter = new ArrayAdapter<String>(AgencySelector.this, R.layout.my_spinner_layout, storeList);
                    spinner4.setAdapter(storeSpinnerAdapter);

                    // Touching the spinner switches to store mode. Returning false lets the
                    // spinner still open its list.
                    spinner4.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (!unitType.equals("manualStore")) {
                                selectRadioButton(3);
                            }
                            return false;
                        }
                    });

                    spinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                            // Also fires for the first item when the adapter is set; that first
                            // report only records the store and leaves the mode alone.
                            if (selectedStore != null) {
                                selectRadioButton(3);
                            }
                            // The index matches storeList, because the adapter was built from that
                            // same list.
                            selectedStore = storeList.get(i);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            }
        });
    }

    // Loads all agencies, fetching further pages of 1000 until a short page arrives
    FindCallback<ParseObject> getAllObjects() {
        // If a page fails, the chain stops and the HUD is dismissed, leaving the unit pickers
        // disabled.
        return new FindCallback<ParseObject>() {
            // Each page query gets a fresh callback from getAllObjects, so the chain continues
            // until a page comes back short.
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    allObjects.addAll(objects);
                    int limit = 1000;
                    // For example, 2,500 agencies arrive as pages of 1000, 1000 and 500; the third
                    // page is short, so the spinners are filled. With exactly 2,000 agencies, a
                    // third query returns 0 records and ends the chain.
                    if (objects.size() == limit) {
                        skip = skip + limit;
                        ParseQuery query = new ParseQuery("agency");
                        query.setSkip(skip);
                        query.setLimit(limit);
                        query.findInBackground(getAllObjects());
                    } else {
                        fillWheelsWithData(allObjects);
                    }
                } else {
                    hud.dismiss();
                }
            }
        };
    }

    /**
     * Builds the nested unit maps from every agency, fills the three spinners and positions them,
     * then attaches listeners that keep the lower levels consistent with the upper ones.
     */
    private void fillWheelsWithData(List<ParseObject> objects) {
        boolean preset = false;
        for (ParseObject obj : objects) {
            String unit1 = obj.getString("unit1_name"),
                    unit2 = obj.getString("unit2_name"),
                    unit3 = obj.getString("unit3_name"),
                    code = obj.getString("unit3_code");
            // A record whose code equals the user's transfer unit code replaces the starting names
            // with its own names. If several records match, the last one wins.
            if (!code.isEmpty() && !selectedUnit3Code.isEmpty() && selectedUnit3Code.equals(code)) {
                selectedUnit1 = unit1;
                selectedUnit2 = unit2;
                selectedUnit3 = unit3;
                preset = true;
            }
            // When a unit1, unit2, unit3 name triple repeats, put keeps the code of the later
            // record.
            if (unitDics.containsKey(unit1)) {
                TreeMap<String, TreeMap<String, String>> map2 = unitDics.get(unit1);
                if (map2.containsKey(unit2)) {
                    map2.get(unit2).put(unit3, code);
                } else {
                    TreeMap<String, String> map3 = new TreeMap<>();
                    map3.put(unit3, code);
                    map2.put(unit2, map3);
                }
                continue;
            }
            TreeMap<String, String> map3 = new TreeMap<>();
            map3.put(unit3, code);
            TreeMap<String, TreeMap<String, String>> map2 = new TreeMap<>();
            map2.put(unit2, map3);
            unitDics.put(unit1, map2);
        }
        // The keySet of a TreeMap is in ascending order, so spinner positions follow sorted names.
        datalist1 = new ArrayList<String>(unitDics.keySet());
        ArrayAdapter<String> spinnerAdapter1 = new ArrayAdapter<String>(this, R.layout.my_spinner_layout, datalist1);
        spinner1.setAdapter(spinnerAdapter1);
        // The lower lists are built only when the starting names exist in the data. Otherwise
        // those spinners keep their previous lists, which start empty.
        if (unitDics.containsKey(selectedUnit1)) {
            datalist2 = new ArrayList<String>(unitDics.get(selectedUnit1).keySet());
            ArrayAdapter<String> spinnerAdapter2 = new ArrayAdapter<String>(this, R.layout.my_spinner_layout, datalist2);
            spinner2.setAdapter(spinnerAdapter2);
        }
        if (unitDics.containsKey(selectedUnit1) && unitDics.get(selectedUnit1).containsKey(selectedUnit2)) {
            datalist3 = new ArrayList<String>(unitDics.get(selectedUnit1).get(selectedUnit2).keySet());
            ArrayAdapter<String> spinnerAdapter3 = new ArrayAdapter<String>(this, R.layout.my_spinner_layout, datalist3);
            spinner3.setAdapter(spinnerAdapter3);
        }
        if (preset) {
            // The indexes come from the matched names, so all three spinners open on the user's
            // own unit.
            selectedUnit1Index = datalist1.indexOf(selectedUnit1);
            selectedUnit2Index = datalist2.indexOf(selectedUnit2);
            selectedUnit3Index = datalist3.indexOf(selectedUnit3);
            enableUnitButtons(true, true, true);
            // Passing false sets the position without animation.
            spinner1.setSelection(selectedUnit1Index, false);
            spinner2.setSelection(selectedUnit2Index, false);
            spinner3.setSelection(selectedUnit3Index, false);
        } else {
            // A level-one name that is absent gives indexOf -1, which becomes 0, so the first
            // region is chosen.
            selectedUnit1Index = Math.max(0, datalist1.indexOf(selectedUnit1));
            enableUnitButtons(true, false, false);
        }

        // Without a preset, setting these selections makes the item listeners fire, and those
        // reset lower levels to index 0.
        spinner1.setSelection(selectedUnit1Index);
        // Without a preset these indexes are still 0.
        spinner2.setSelection(selectedUnit2Index);
        spinner3.setSelection(selectedUnit3Index);
        // The overlay is dismissed only after the last page is in and the spinners are filled.
        hud.dismiss();

        // The listener needs a final reference; it keeps the level-one list built above.
        final List<String> finalDatalist1 = datalist1;
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // A new region rebuilds the district list and defaults the district and branch
                // names to the first of each in sorted order. It also clears the code, so the done
                // handler derives the code from those names.
                selectedUnit1Index = i;
                selectedUnit1 = finalDatalist1.get(i);
                datalist2 = new ArrayList<String>(unitDics.get(selectedUnit1).keySet());
                ArrayAdapter<String> spinnerAdapter2 = new ArrayAdapter<String>(AgencySelector.this, R.layout.my_spinner_layout, datalist2);
                spinner2.setAdapter(spinnerAdapter2);
                if (datalist2.size() > 0) {
                    selectedUnit2 = datalist2.get(0);
                    if (unitDics.containsKey(selectedUnit1) && unitDics.get(selectedUnit1).containsKey(selectedUnit2)) {
                        if (unitDics.get(selectedUnit1).get(selectedUnit2).size() > 0) {
                            selectedUnit3 = unitDics.get(selectedUnit1).get(selectedUnit2).firstKey();
                        }
                    }
                }
                selectedUnit2Index = 0;
                selectedUnit3Index = 0;
                selectedUnit3Code = "";
                spinner2.setSelection(0);
                spinner3.setSelection(0);
                // The branch spinner stays disabled until the district spinner reports an item and
                // enables it.
                enableUnitButtons(true, true, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                selectedUnit2Index = i;
                selectedUnit2 = datalist2.get(i);
                // Acts only when the region and district pair exists; otherwise nothing changes
                // and the branch spinner stays as it was.
                if (unitDics.containsKey(selectedUnit1) && unitDics.get(selectedUnit1).containsKey(selectedUnit2)) {
                    datalist3 = new ArrayList<String>(unitDics.get(selectedUnit1).get(selectedUnit2).keySet());
                    ArrayAdapter<String> spinnerAdapter3 = new ArrayAdapter<String>(AgencySelector.this, R.layout.my_spinner_layout, datalist3);
                    spinner3.setAdapter(spinnerAdapter3);
                    if (datalist3.size() > 0) {
                        selectedUnit3 = datalist3.get(0);
                    }
                    selectedUnit3Index = 0;
                    selectedUnit3Code = "";
                    spinner3.setSelection(0);
                    enableUnitButtons(true, true, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                selectedUnit3Index = i;
                selectedUnit3 = datalist3.get(i);
                // Only a branch pick sets the code directly; the other listeners clear it.
                selectedUnit3Code = unitDics.get(selectedUnit1).get(selectedUnit2).get(selectedUnit3);
                enableUnitButtons(true, true, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Touching any of the three unit spinners switches to manual mode, and returning false
        // still lets the spinner open.
        spinner1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!unitType.equals("manual")) {
                    selectRadioButton(2);
                }
                return false;
            }
        });
        spinner2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!unitType.equals("manual")) {
                    selectRadioButton(2);
                }
                return false;
            }
        });
        spinner3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!unitType.equals("manual")) {
                    selectRadioButton(2);
                }
                return false;
            }
        });
    }

    /**
     * Enabling level one also enables the manual radio button, but passing false never disables it
     * again.
     */
    private void enableUnitButtons(boolean b1, boolean b2, boolean b3) {
        spinner1.setEnabled(b1);
        spinner2.setEnabled(b2);
        spinner3.setEnabled(b3);
        if (b1) {
            radioButton2.setEnabled(true);
        }
    }

    /**
     * Finishes with a result that depends on the mode. In each case the extras hold the chosen
     * object id and a transfer type: "agency" for the first two modes and "nonagency" for a store.
     */
    @OnClick(R.id.buttonAgencyDone)
    public void agencyDoneClicked() {
        if (ParseUser.getCurrentUser() != null) {
            if (unitType.equals("default")) {
                // With no default agency, the click does nothing and the screen stays open.
                if (defaultTransferAgency != null) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("transferUnitObjectId", defaultTransferAgency.getObjectId());
                    returnIntent.putExtra("transferType", "agency");
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            } else if (unitType.equals("manual")) {
                // fill in the unit code from the current selection if none was picked
                if (selectedUnit3Code.isEmpty()
                        && unitDics.containsKey(selectedUnit1)
                        && unitDics.get(selectedUnit1).containsKey(selectedUnit2)
                        && unitDics.get(selectedUnit1).get(selectedUnit2).containsKey(selectedUnit3)) {
                    selectedUnit3Code = unitDics.get(selectedUnit1).get(selectedUnit2).get(selectedUnit3);
                }
                // The code is looked up again to get the agency's object id. If the lookup fails
                // or finds nothing, the screen closes without setting a result, so the caller sees
                // RESULT_CANCELED.
                if (!selectedUnit3Code.isEmpty()) {
                    ParseQuery<ParseObject> unitQ = new ParseQuery<ParseObject>("agency");
                    unitQ.whereEqualTo("unit3_code", selectedUnit3Code);
                    unitQ.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject ag, ParseException e) {
                            if (ag != null && e == null) {
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("transferUnitObjectId", ag.getObjectId());
                                returnIntent.putExtra("transferType", "agency");
                                setResult(Activity.RESULT_OK, returnIntent);
                                finish();
                            } else {
                                finish();
                            }
                        }
                    });
                } else {
                    // With no code, even after the fallback above, the screen closes without a
                    // result.
                    finish();
                }
            } else if (unitType.equals("manualStore")) {
                // The stored value is the selected store's user object id, not an agency id.
                if (!selectedStore.isEmpty() && !storeDics.get(selectedStore).isEmpty()) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("transferUnitObjectId", storeDics.get(selectedStore));
                    returnIntent.putExtra("transferType", "nonagency");
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }
        }
    }

    /**
     * All three radio buttons share this handler, and it maps each one to its mode number.
     */
    @OnClick({R.id.radioButton1, R.id.radioButton2, R.id.radioButton3})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.radioButton1:
                selectRadioButton(1);
                break;
            case R.id.radioButton2:
                selectRadioButton(2);
                break;
            case R.id.radioButton3:
                selectRadioButton(3);
                break;
            default:
                break;
        }
    }

    /**
     * Checks one button and unchecks the other two by hand, then records the mode. Any number
     * other than 1, 2 or 3 changes nothing.
     */
    void selectRadioButton(int i) {
        switch (i) {
            case 1:
                radioButton1.setChecked(true);
                radioButton2.setChecked(false);
                radioButton3.setChecked(false);
                unitType = "default";
                break;
            case 2:
                radioButton1.setChecked(false);
                radioButton2.setChecked(true);
                radioButton3.setChecked(false);
                unitType = "manual";
                break;
            case 3:
                radioButton1.setChecked(false);
                radioButton2.setChecked(false);
                radioButton3.setChecked(true);
                unitType = "manualStore";
                break;
        }
    }
}
