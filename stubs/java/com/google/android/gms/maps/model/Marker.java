// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model): a marker on the map; its
// info window is a text view of the map that shows the marker's title.
package com.google.android.gms.maps.model;

import android.view.View;
import android.widget.TextView;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final TextView infoWindow;

    public Marker(MarkerOptions options, TextView infoWindow) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.infoWindow = infoWindow;
    }

    public void showInfoWindow() {
        if (infoWindow != null && title != null) {
            infoWindow.setText(title);
            infoWindow.setVisibility(View.VISIBLE);
        }
    }
}
