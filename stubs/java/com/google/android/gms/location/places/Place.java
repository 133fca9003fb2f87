// Stand-in for the Places API's Place (com.google.android.gms.location.places): a place the user
// picked, with its name, address and position.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
