// Stand-in for Google Maps (not Google's SDK): camera, markers, listeners and the my-location layer.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    MapView view; // set by SupportMapFragment.onCreateView
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    final List<Marker> markers = new ArrayList<Marker>();
    OnInfoWindowClickListener infoWindowClickListener;
    InfoWindowAdapter infoWindowAdapter;

    private final UiSettings uiSettings = new UiSettings();
    private OnCameraChangeListener cameraChangeListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private int nextMarkerId;
    private Location myLocation;
    private LocationManager locationManager; // non-null while my location is enabled
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            if (myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    GoogleMap() {
    }

    /** Only the normal type is drawn. */
    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Listens to the GPS and network providers on the main looper. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && locationManager == null) {
            locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener,
                    Looper.getMainLooper());
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener,
                    Looper.getMainLooper());
        } else if (!enabled && locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
    }

    /** The last location received, or null. */
    public Location getMyLocation() {
        // This still answers after my location is turned off, while the Maps SDK throws
        // IllegalStateException when the my-location layer is not enabled.
        return myLocation;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(camera));
        notifyCameraChange();
    }

    /** Moves at once, like moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Moves at once, then calls callback.onFinish() if a callback is given. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // Here the duration is ignored and onCancel is never called, while the Maps SDK calls
        // onFinish when the animation ends, or onCancel when another camera change stops it.
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
    }

    /** Ids are "m0", "m1", ... in the order markers are added. */
    public Marker addMarker(MarkerOptions options) {
        final String id = "m" + nextMarkerId++;
        Marker marker = new Marker(id, options, new Runnable() {
            @Override
            public void run() {
                removeMarker(id);
            }
        });
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    private void removeMarker(String id) {
        for (Iterator<Marker> it = markers.iterator(); it.hasNext();) {
            Marker marker = it.next();
            if (marker.getId().equals(id)) {
                it.remove();
                view.markerRemoved(marker);
            }
        }
    }

    /** Changes the camera without telling the listener. */
    void setCamera(CameraPosition position) {
        camera = position;
        view.cameraMoved();
    }

    void notifyCameraChange() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }
}
