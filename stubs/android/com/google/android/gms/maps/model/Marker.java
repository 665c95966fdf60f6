// Stand-in for Google Maps (not Google's SDK): a marker on the map, made by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    private final MarkerOptions options;
    private final Runnable onRemove;

    /** onRemove takes the marker off its map. */
    public Marker(String id, MarkerOptions options, Runnable onRemove) {
        this.id = id;
        this.options = options;
        this.onRemove = onRemove;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    /** May be null. Used by the map view to draw the marker. */
    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public void remove() {
        onRemove.run();
    }
}
