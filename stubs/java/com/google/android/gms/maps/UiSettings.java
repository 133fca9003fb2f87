// Stand-in for Google Maps' UiSettings (com.google.android.gms.maps): which gestures and controls
// the map offers.
package com.google.android.gms.maps;

/**
 * Only stores the flags; Google Maps applies them to the map.
 */
public final class UiSettings {

    private boolean zoomControlsEnabled;
    private boolean tiltGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private boolean rotateGesturesEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
