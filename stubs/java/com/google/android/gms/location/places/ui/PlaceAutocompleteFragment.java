// Stand-in for the Places API's PlaceAutocompleteFragment (com.google.android.gms.location.places.ui),
// on the framework Fragment: the Places service is not reachable here, so the search box suggests
// nothing; a place found by other means is handed in through choose(Place) (stand-in only), which
// shows its name in the box and tells the listener.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;

public class PlaceAutocompleteFragment extends Fragment {

    private TextView searchBox;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        searchBox = new TextView(inflater.getContext());
        searchBox.setHint("Search");
        searchBox.setPadding(24, 24, 24, 24);
        return searchBox;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    /** Stand-in only: the user picked this place from the suggestions. */
    public void choose(Place place) {
        if (searchBox != null) {
            searchBox.setText(place.getName());
        }
        if (listener != null) {
            listener.onPlaceSelected(place);
        }
    }
}
