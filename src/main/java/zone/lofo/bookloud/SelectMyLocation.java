/*
 * Lets a signed-in, non-anonymous user pick a location on a map and save it, with a title, to
 * their Parse user record. The marker follows the camera: each time the camera stops, the target
 * point is reverse geocoded into a title and the marker is redrawn there. A place picked from the
 * autocomplete widget sets the marker and title directly. The first fused location fix only moves
 * the camera, and only when no location is known yet, which in turn triggers the camera-idle path.
 * The lifecycle connects the API client in onStart, starts updates once connected or on resume,
 * stops them on pause and disconnects on stop, while the submit button saves currentLatLng and
 * currentLocationTitle, which all these paths share.
 */
package zone.lofo.bookloud;

import android.Manifest;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.IOException;
import java.util.List;

import zone.lofo.bookloud.myutils.MyUtility;

public class SelectMyLocation extends AppCompatActivity implements
        OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMyLocationButtonClickListener,
        LocationListener,
        PlaceSelectionListener
{

    public static final String TAG = "cococo";

    private GoogleMap mMap;
    private static final float zoomLevel = 16;
    private Button locationSubmit;
    /**
     * Fallback position for the first marker when the user has no saved point; isLocationSet stays
     * false then, so onMapReady draws the marker here but does not move the camera to it.
     */
    private LatLng currentLatLng = new LatLng(25.041055,121.541925);
    /**
     * Empty until a stored title, a geocoded address or a chosen place fills it; the submit button
     * refuses to save while it is empty.
     */
    private String currentLocationTitle = "";
    /**
     * Becomes true once any location is known (a saved point, the first GPS fix, a camera stop or
     * a place pick); after that, incoming fixes no longer move the camera.
     */
    private boolean isLocationSet = false;

    private Geocoder geoCoder;
    private KProgressHUD hud;
    /**
     * Cleared after a place with a non-empty name or address is chosen and never set back, so
     * later camera moves keep that place's title instead of geocoding a new one.
     */
    private boolean doReverseGeoLookup = true;

    /**
     * Never changed in this class, so onResume restarts updates whenever the client is connected.
     */
    protected Boolean mRequestingLocationUpdates = true;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Location mLastLocation;

    /**
     * Request code passed to startResolutionForResult when Play services can resolve a failed
     * connection.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate - SelectMyLocation");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_my_location);

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        // All setup below, including the geocoder, API client, submit listener and autocomplete
        // listener, runs only for users who are not anonymous.
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            ParseUser currentUser = ParseUser.getCurrentUser();
            // The title is loaded separately from the point, so a user may have one stored without
            // the other.
            if (currentUser.containsKey("locationTitle") && currentUser.getString("locationTitle") != null) {
                currentLocationTitle = currentUser.getString("locationTitle");
            }

            // if user has location information already
            if (currentUser.containsKey("location") && currentUser.getParseGeoPoint("location") != null) {
                ParseGeoPoint geoPoint = currentUser.getParseGeoPoint("location");
                currentLatLng = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                // Marks the saved point as known so onMapReady centres on it and the first GPS fix
                // does not pull the camera away.
                isLocationSet = true;
            }

            geoCoder = new Geocoder(this);
            buildGoogleApiClient();

            locationSubmit = (Button)findViewById(R.id.selectLocationButton);
            locationSubmit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Both a point and a non-empty title are required; otherwise an error dialog
                    // is shown instead of saving.
                    if (currentLatLng != null && !currentLocationTitle.isEmpty()) {
                        Log.i("locdebug", "saving location");
                        ParseUser.getCurrentUser().put("location", new ParseGeoPoint(currentLatLng.latitude, currentLatLng.longitude));
                        ParseUser.getCurrentUser().put("locationTitle", currentLocationTitle);
                        hud.show();
                        // The HUD stays up while the save runs in the background. The activity
                        // finishes on both outcomes, but RESULT_OK is set only on success, so
                        // after a failed save the caller gets the default cancelled result.
                        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                hud.dismiss();
                                if (e != null){
                                    MyUtility.showError(SelectMyLocation.this, getString(R.string.oops), getString(R.string.err_submit_post));
                                }
                                else {
                                    setResult(RESULT_OK);
                                }
                                finish();
                            }
                        });
                    }
                    else {
                        MyUtility.showError(SelectMyLocation.this, getString(R.string.oops), getString(R.string.msg_map));
                    }
                }
            });

            PlaceAutocompleteFragment autocompleteFragment = (PlaceAutocompleteFragment)
                    getFragmentManager().findFragmentById(R.id.autoplace_select_location);

            // Picks from the autocomplete fragment arrive in onPlaceSelected or onError on this
            // activity.
            autocompleteFragment.setOnPlaceSelectedListener(this);
        }
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // Built together with the client so mLocationRequest exists before onConnected can start
        // updates.
        createLocationRequest();
    }

    protected void createLocationRequest() {
        // High-accuracy fixes every 10 s, no faster than every 3 s, and the request ends after 3
        // updates.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10000)
                .setFastestInterval(3000)
                .setNumUpdates(3);
    }

    protected void startLocationUpdates() {
        Log.i(TAG, "startLocationUpdates");

        // Without the fine location grant nothing is requested here; onMapReady is where the
        // permission prompt is shown.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, new com.google.android.gms.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // We only load the user's current location the first time it is received
                    if (!isLocationSet && mMap != null && (location.getLatitude() + location.getLongitude()) != 0 ) {
                        Log.i(TAG, "onLocationChanged --- " + location.getLatitude() + location.getLongitude());
                        isLocationSet = true;
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(location.getLatitude(),location.getLongitude()), zoomLevel));
                    }
                }
            });
        }
    }

    protected void stopLocationUpdates() {
        Log.i(TAG, "stopLocationUpdates");
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }


    // onStart() may be called multiple times to animate the activity into and out of view
    @Override
    protected void onStart() {
        super.onStart();
        // Connecting here leads to onConnected, which starts location updates.
        mGoogleApiClient.connect();
    }

    // onResume() is called whenever the Activity is about to come into view
    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        // Connecting is asynchronous, so on the first resume updates usually start from
        // onConnected instead; later resumes restart them here after onPause stopped them.
        if (mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
            startLocationUpdates();
        }

        // The map is fetched asynchronously, and only onMapReady assigns mMap.
        setUpMapIfNeeded();
    }


    @Override
    protected void onPause() {
        super.onPause();

        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    // Called when the Activity is no longer visible.
    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    private void setUpMapIfNeeded() {
        Log.i(TAG, "setUpMapIfNeeded");
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            Log.i(TAG, "initializing MAP");

            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.selectLocationMap);

            // calling onMapReady
            mapFragment.getMapAsync(this);
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.i(TAG, "onMapReady");

        if (googleMap != null) {
            mMap = googleMap;
            // Clears any earlier marker so a single marker shows the current point and title.
            mMap.clear();
            // Add a marker for the current position and set the info window to appear
            Marker myMarker = mMap.addMarker(new MarkerOptions().position(currentLatLng).title(currentLocationTitle));
            myMarker.showInfoWindow();

            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "permission granted");
                mMap.setMyLocationEnabled(true);
            }
            else {
                Log.i(TAG, "permission not granted - request for it");
                // Asking user for permission for SDK version >= 23
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
            }

            mMap.setOnMyLocationButtonClickListener(this);
            mMap.setOnCameraIdleListener(this);

            // Connecting again is harmless if the client is already connected or connecting.
            mGoogleApiClient.connect();

            // if a location is already set and it is not (0, 0), take users to that location
            if (isLocationSet && (currentLatLng.latitude + currentLatLng.longitude) !=0 ) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        currentLatLng, zoomLevel));
            }
        }
    }

    /**
     * Called from onCameraIdle with the camera target. It turns that target into the shared
     * current point and title and redraws the marker.
     */
    private void handleNewLocation(final double currentLatitude, final double currentLongitude) {
        Log.i(TAG, "handleNewLocation " + currentLatitude + "," + currentLongitude);

        // skip the (0, 0) location
        if ((currentLatitude + currentLongitude) != 0) {

            if (doReverseGeoLookup) {
                // The fallback title is the raw coordinates, e.g. 25.041055 and 121.541925 give
                // "25.041055, 121.541925". It is kept when the geocoder returns no usable address
                // line or throws.
                String userAddress = currentLatitude + ", " + currentLongitude;

                try {
                    // Asks for at most one address for this point.
                    List<Address> addresses = geoCoder.getFromLocation(currentLatitude, currentLongitude, 1);

                    // The first address line is used only when the list, the address and the line
                    // all exist and the line is non-empty.
                    if (addresses != null && addresses.size() > 0 && addresses.get(0) != null
                            && addresses.get(0).getAddressLine(0) != null && !addresses.get(0).getAddressLine(0).isEmpty()) {
                        userAddress = addresses.get(0).getAddressLine(0);
                    }
                } catch (IOException ex) {
                    Log.i("locdebug", "reverse geocoding error " + ex.getLocalizedMessage());
                }

                if (!userAddress.isEmpty()) {
                    currentLocationTitle = userAddress;
                }
            }

            // Without the map the title is still updated but the point is not, since
            // placeMarkerOnMap is where currentLatLng changes on this path.
            if (mMap != null) {
                placeMarkerOnMap(currentLatitude, currentLongitude, currentLocationTitle);
            } else {
                Log.i("locdebug", "map not availble!!!");
            }
        }
        else {
            Log.i(TAG, "skipping handleNewLocation because it's (0, 0)");
        }
    }

    /**
     * Updates currentLatLng and currentLocationTitle together, replaces the marker, and marks the
     * location as set so later fixes leave the camera alone.
     */
    private void placeMarkerOnMap(double currentLatitude, double currentLongitude, String addressLine0) {
        Log.i(TAG, "placeMarkerOnMap " + currentLatitude + "," + currentLongitude + ": "+ addressLine0);
        LatLng latLng = new LatLng(currentLatitude, currentLongitude);
        currentLatLng = latLng;
        currentLocationTitle = addressLine0;
        // Add a marker for the new location
        MarkerOptions options = new MarkerOptions().position(latLng).title(addressLine0);
        mMap.clear();
        Marker myMarker = mMap.addMarker(options);
        myMarker.showInfoWindow();

        isLocationSet = true;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "onConnected");

        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
        // Reconnects straight away; onConnected then starts updates again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // With a resolution, Play services shows its own screen and reports back under
        // CONNECTION_FAILURE_RESOLUTION_REQUEST; otherwise the failure is only logged.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(
                        this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "Location services connection failed with code " + connectionResult.getErrorCode());
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        Log.i(TAG, "MyLocationButton clicked");
        // Returning true tells the map the click was handled, so it skips its own camera move.
        // False, when there is no my-location fix yet, lets the default behaviour run.
        boolean returnValue = false;

        if (mMap.getMyLocation() !=null) {
            LatLng loc = new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude());
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, zoomLevel));
            returnValue = true;
        }
        else {
            Log.i(TAG, "oh no - mMap.getMyLocation() is null");
        }

        return returnValue;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "onLocationChanged - " + location.getLatitude() + ", " + location.getLongitude() );
        // We only load the user's current location the first time it is received
        if (!isLocationSet) {
            Log.i(TAG, "onLocationChanged handled");
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.getLatitude(),location.getLongitude()), zoomLevel));
        }
        else {
            Log.i(TAG, "onLocationChanged");
        }
    }

    @Override
    public void onCameraIdle() {
        Log.i(TAG, "onCameraIdle");
        // Each camera stop, whether from a drag, a GPS fix or a place pick, makes the map centre
        // the selected point.
        handleNewLocation(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude);
    }

    // GoogleMaps Place Autocomplete
    @Override
    public void onPlaceSelected(Place place) {
        Log.i(TAG, "Place Selected: " + place.getName());
        isLocationSet = true;

        // The place name is preferred; its address is the fallback when the name is empty.
        if (!place.getName().toString().isEmpty()) {
            currentLocationTitle = place.getName().toString();
        }
        // Sometime the title is empty
        else {
            currentLocationTitle = place.getAddress().toString();
        }
        currentLatLng = place.getLatLng();
        mMap.clear();
        Marker myMarker = mMap.addMarker(new MarkerOptions().position(currentLatLng).title(currentLocationTitle));
        myMarker.showInfoWindow();
        // The animation ends in onCameraIdle, which keeps this title because doReverseGeoLookup is
        // cleared just below when the title is non-empty.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, zoomLevel));
        if (!currentLocationTitle.isEmpty()) {
            doReverseGeoLookup = false;
        }
    }

    @Override
    public void onError(Status status) {
        Log.e(TAG,"onError: Status = " + status.toString());

        // The failure text from resources is followed directly by the status message, with no
        // separator.
        Toast.makeText(this, getResources().getString(R.string.placeSelectionFailed) + status.getStatusMessage(),
                Toast.LENGTH_SHORT).show();
    }
}
