/*
 * Shows the categories string array as a multiple-choice list and pre-checks the indexes passed in
 * the launching Intent's "categories" int array. On submit it returns the positions that are
 * currently checked, as a new "categories" int array with RESULT_OK, so the caller gets back the
 * same format it sent. The home button closes the screen without setting a result.
 */
package zone.lofo.bookloud.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import zone.lofo.bookloud.R;

public class SelectCategory extends AppCompatActivity implements View.OnClickListener {

    ListView listView;
    Button button;
    ArrayAdapter<String> adapter;
    /**
     * Holds only the incoming indexes; the returned selection is read from the list itself.
     */
    int[] selectedCatIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_category);

        findViewsById();

        String[] categories = getResources().getStringArray(R.array.categories);

        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, categories);

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        listView.setAdapter(adapter);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            //retrieve selected categories
            selectedCatIndex = extras.getIntArray("categories");
            // Each index is an adapter position, so the adapter and the multiple choice mode must
            // already be set for the checks to take.
            for (int index : selectedCatIndex
                    ) {
                listView.setItemChecked(index, true);
            }
        }

        button.setOnClickListener(this);
    }

    private void findViewsById() {
        listView = (ListView) findViewById(R.id.categoryList);
        button = (Button) findViewById(R.id.categorySubmit);
    }

    @Override
    public void onClick(View v) {

        SparseBooleanArray checked = listView.getCheckedItemPositions();
        ArrayList<Integer> selectedIndex = new ArrayList<Integer>();
        for (int i = 0; i < checked.size(); i++) {
            // Item position in adapter
            int position = checked.keyAt(i);
            // getCheckedItemPositions can keep entries whose value is false for items that were
            // unchecked. For example, checking 0 and 3 and then unchecking 0 returns only 3.
            if (checked.valueAt(i))
                selectedIndex.add(position);
        }

        // The Integer list is copied into a primitive int array because the extra is passed as an
        // int array, matching how it is read on launch.
        int[] outputIntArr = new int[selectedIndex.size()];
        for (int i = 0; i < selectedIndex.size(); i++) {
            outputIntArr[i] = selectedIndex.get(i);
        }

        Intent intent = new Intent();
        intent.putExtra("categories", outputIntArr);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // Finishing without setResult hands the caller RESULT_CANCELED.
            finish();
            return true;
        } else return super.onOptionsItemSelected(menuItem);
    }
}
