// Stand-in for Google Maps (not Google's SDK): a marker icon, kept as a drawable resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Used by the map view to decode the icon. */
    public int getResourceId() {
        return resourceId;
    }
}
