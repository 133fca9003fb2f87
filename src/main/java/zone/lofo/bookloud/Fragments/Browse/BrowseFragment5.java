/*
 * Lets the user pick an agency with three cascading spinners for the unit1, unit2 and unit3 names,
 * then opens SearchableActivity filtered by the chosen levels. onActivityCreated prepares empty
 * adapters, disables the spinners and starts a paged query of agency rows without metroCode. Each
 * page is folded into the nested dictionary, and only after the last page are the spinners filled,
 * their listeners wired and the refresh indicator stopped. Selecting a level resets the levels
 * below it and refills the next spinner from the dictionary. The button treats the 'all' entries
 * as empty and passes the deepest chosen level with its parents.
 */
package zone.lofo.bookloud.Fragments.Browse;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import zone.lofo.bookloud.MyRefreshLayout;
import zone.lofo.bookloud.R;
import zone.lofo.bookloud.SearchableActivity;

public class BrowseFragment5 extends Fragment {

    @BindView(R.id.swipe_container5)
    MyRefreshLayout swipeContainer5;
    @BindView(R.id.spinner1)
    Spinner spinner1;
    @BindView(R.id.spinner2)
    Spinner spinner2;
    @BindView(R.id.spinner3)
    Spinner spinner3;

    /**
     * Maps unit1 name to unit2 name to unit3 name to unit3_code. TreeMap keeps each level sorted,
     * which sets the spinner order. A row repeating an existing unit1/unit2/unit3 path overwrites
     * the earlier code.
     */
    TreeMap<String, TreeMap<String, TreeMap<String, String>>> dictionary = new TreeMap<>();

    /**
     * Raw ArrayAdapters over lists of strings; after each refill, index 0 holds the 'all' entry
     * for that level.
     */
    ArrayAdapter adapter1, adapter2, adapter3;

    /**
     * Current text of each spinner; empty means not chosen, and showAgencyClicked also turns the
     * 'all' entries into empty.
     */
    String selectedLevel1 = "";
    String selectedLevel2 = "";
    String selectedLevel3 = "";

    /**
     * Offset for the next follow-up page; it grows by 1000 for each full page received.
     */
    int skip = 0;

    private View view;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_browse_fragment5, container, false);
        }
        ButterKnife.bind(this, view);
        setRetainInstance(true);

        // Pull-to-refresh is disabled; the layout serves only as a loading indicator until the
        // agency data arrives.
        swipeContainer5.setEnabled(false);
        swipeContainer5.setRefreshing(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView has bound the spinners, which prepareSpinners and its callbacks
        // use.
        prepareSpinners();
    }

    private void prepareSpinners() {
        adapter1 = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<String>());
        adapter2 = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<String>());
        adapter3 = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<String>());
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // All three stay disabled until the last page has been loaded.
        enableSpinners(false, false, false);

        ParseQuery<ParseObject> q = new ParseQuery<ParseObject>("agency");
        q.whereDoesNotExist("metroCode");
        // This 1000 must match the limit in getAllObjects, which treats exactly that many rows as
        // a full page.
        q.setLimit(1000);
        q.findInBackground(getAllObjects());
    }


    /**
     * Returns a new callback for each page, so each follow-up query gets its own; the callback
     * either requests the next page or finishes setup.
     */
    FindCallback<ParseObject> getAllObjects() {
        return new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // On an error loading stops, the refresh indicator is cleared and a message is
                // shown; the spinners stay disabled.
                if (e == null) {
                    for (ParseObject agency : objects) {
                        String unit1 = agency.getString("unit1_name");
                        String unit2 = agency.getString("unit2_name");
                        String unit3 = agency.getString("unit3_name");
                        String unit3_code = agency.getString("unit3_code");

                        if (!dictionary.containsKey(unit1))
                            dictionary.put(unit1, new TreeMap<String, TreeMap<String, String>>());

                        // Missing maps are created at each level, so a row adds its unit2 and
                        // unit3 under existing entries or starts new ones.
                        if (!dictionary.get(unit1).containsKey(unit2))
                            dictionary.get(unit1).put(unit2, new TreeMap<String, String>());

                        dictionary.get(unit1).get(unit2).put(unit3, unit3_code);
                    }

                    // a full page means there may be more rows to fetch
                    final int limit = 1000;
                    // Example: 2300 rows arrive as pages of 1000, 1000 and 300; skip becomes 1000,
                    // then 2000, and the 300-row page ends the chain. A total that is an exact
                    // multiple of 1000 costs one extra query that returns fewer rows.
                    if (objects.size() == limit) {
                        skip += limit;
                        // The follow-up query repeats the metroCode filter so that every page
                        // comes from the same row set.
                        ParseQuery query = new ParseQuery<ParseObject>("agency");
                        query.whereDoesNotExist("metroCode");
                        query.setSkip(skip);
                        query.setLimit(limit);

                        query.findInBackground(getAllObjects());
                    } else {
                        // Runs only after the last page, so the spinners show the complete
                        // dictionary.
                        initializeSpinners();
                        setupMenuSelectionAction();

                        swipeContainer5.setRefreshing(false);
                    }
                } else {
                    swipeContainer5.setRefreshing(false);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
    }

    private void initializeSpinners() {
        // Skips filling when the fragment is detached, since the label strings come from the
        // activity.
        if (getActivity() != null) {
            adapter1.clear();
            adapter1.add(getActivity().getString(R.string.allCities));
            // City names follow the 'all cities' entry in the dictionary's sorted key order.
            adapter1.addAll(dictionary.keySet());
            spinner1.setAdapter(adapter1);
            adapter1.notifyDataSetChanged();

            adapter2.clear();
            adapter2.add(getActivity().getString(R.string.allRegions));
            spinner2.setAdapter(adapter2);
            adapter2.notifyDataSetChanged();

            adapter3.clear();
            adapter3.add(getActivity().getString(R.string.allBranches));
            spinner3.setAdapter(adapter3);
            adapter3.notifyDataSetChanged();
        }
    }


    private void setupMenuSelectionAction() {
        // Enables only the first spinner; each selection enables the next level.
        enableSpinners(true, false, false);

        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a city clears the region and branch choices and resets the branch
                // spinner to only its 'all' entry.
                selectedLevel1 = parent.getSelectedItem().toString();
                selectedLevel2 = "";
                selectedLevel3 = "";
                adapter3.clear();
                adapter3.add(getString(R.string.allBranches));
                spinner3.setSelection(0);
                adapter3.notifyDataSetChanged();

                // Only a real city name refills the region list, sorted, after the 'all regions'
                // entry.
                if (dictionary.containsKey(selectedLevel1)) {
                    adapter2.clear();
                    adapter2.add(getString(R.string.allRegions));
                    adapter2.addAll(dictionary.get(selectedLevel1).keySet());
                    spinner2.setSelection(0);
                    adapter2.notifyDataSetChanged();
                }
                enableSpinners(true, true, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedLevel2 = parent.getSelectedItem().toString();
                selectedLevel3 = "";
                // Both keys are checked because either selection can be an 'all' entry, which is
                // not a dictionary key.
                if (dictionary.containsKey(selectedLevel1) && dictionary.get(selectedLevel1).containsKey(selectedLevel2)) {
                    adapter3.clear();
                    adapter3.add(getString(R.string.allBranches));
                    adapter3.addAll(dictionary.get(selectedLevel1).get(selectedLevel2).keySet());
                    spinner3.setSelection(0);
                    adapter3.notifyDataSetChanged();
                }
                enableSpinners(true, true, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only records the text; it is read when the button is pressed.
                selectedLevel3 = parent.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    void enableSpinners(boolean enabled1, boolean enabled2, boolean enabled3) {
        spinner1.setEnabled(enabled1);
        spinner2.setEnabled(enabled2);
        spinner3.setEnabled(enabled3);
    }

    @OnClick(R.id.bookButton5)
    void showAgencyClicked() {
        Bundle argument = new Bundle();

        // startsWith compares against the label text, so the 'all' entries count as no choice, and
        // the fields themselves are overwritten with empty.
        if (selectedLevel1.startsWith(getActivity().getString(R.string.allCities))) {
            selectedLevel1 = "";
        }
        if (selectedLevel2.startsWith(getActivity().getString(R.string.allRegions))) {
            selectedLevel2 = "";
        }

        if (selectedLevel3.startsWith(getActivity().getString(R.string.allBranches))) {
            selectedLevel3 = "";
        }

        // Nothing selected at any level shows an error and does not start the search.
        if (!selectedLevel1.isEmpty() || !selectedLevel2.isEmpty() || !selectedLevel3.isEmpty()) {
            // The deepest non-empty level decides the extras; for example, a region chosen with no
            // branch puts only unit2_name and unit1_name.
            if (!selectedLevel3.isEmpty()) {
                argument.putString("unit3_name", selectedLevel3);
                argument.putString("unit2_name", selectedLevel2);
                argument.putString("unit1_name", selectedLevel1);
            } else if (!selectedLevel2.isEmpty()) {
                argument.putString("unit2_name", selectedLevel2);
                argument.putString("unit1_name", selectedLevel1);
            } else if (!selectedLevel1.isEmpty()) {
                argument.putString("unit1_name", selectedLevel1);
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.err_agency_selection), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.err_agency_selection), Toast.LENGTH_LONG).show();
            return;
        }

        // The activity is started only when at least one level was selected.
        Intent intent = new Intent(getActivity(), SearchableActivity.class);
        intent.putExtras(argument);
        startActivity(intent);

    }
}
