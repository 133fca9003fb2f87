// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps): no tiles are drawn; the map
// keeps its markers, its camera position and its settings, shows the open info window's title, and
// tells the camera-idle listener (on the main looper, as a real camera stops after the call
// returns) after each camera move. The my-location layer gives the device's last known location;
// its button asks the listener first and otherwise moves the camera there.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final Context context;
    private final TextView infoWindow;
    private final View myLocationButton;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;

    GoogleMap(Context context, TextView infoWindow, View myLocationButton) {
        this.context = context;
        this.infoWindow = infoWindow;
        this.myLocationButton = myLocationButton;
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMyLocationButtonClickListener != null && onMyLocationButtonClickListener.onMyLocationButtonClick()) {
                    return;
                }
                Location location = getMyLocation();
                if (location != null) {
                    animateCamera(new CameraUpdate(new LatLng(location.getLatitude(), location.getLongitude()),
                            cameraPosition.zoom));
                }
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, infoWindow);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
        infoWindow.setVisibility(View.GONE);
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
        cameraStopped();
    }

    /**
     * Jumps straight to the new position and reports idle on the next main-looper turn, whereas
     * the real animateCamera moves the camera gradually and reports idle only when the animation
     * ends.
     */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
        cameraStopped();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Never checks location permission, unlike the real method, which throws SecurityException
     * when the app lacks it; here a missing permission only surfaces later as a null from
     * getMyLocation.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Gives null while the layer is off, where the real method throws IllegalStateException;
     * otherwise it takes the newest last-known fix by getTime across the enabled providers rather
     * than the point the real layer displays.
     */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location latest = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (latest == null || location.getTime() > latest.getTime())) {
                    latest = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return latest;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    private void cameraStopped() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }
}
