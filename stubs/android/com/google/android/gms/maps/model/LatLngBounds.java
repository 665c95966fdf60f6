// Stand-in for Google Maps (not Google's SDK): a rectangle of latitudes and longitudes.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** Inclusive on all edges. A west edge east of the east edge means the bounds cross 180. */
    public boolean contains(LatLng point) {
        boolean inLat = southwest.latitude <= point.latitude && point.latitude <= northeast.latitude;
        boolean inLng;
        if (southwest.longitude <= northeast.longitude) {
            inLng = southwest.longitude <= point.longitude && point.longitude <= northeast.longitude;
        } else {
            inLng = southwest.longitude <= point.longitude || point.longitude <= northeast.longitude;
        }
        return inLat && inLng;
    }
}
