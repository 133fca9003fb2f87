// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps): a camera move, here to a
// target at a zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(LatLng target, float zoom) {
        this.position = new CameraPosition(target, zoom);
    }
}
