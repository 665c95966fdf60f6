// Stand-in for Google Maps (not Google's SDK): a marker on the map, made by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final Runnable onRemove;

    /** onRemove takes the marker off its map. */
    public Marker(String id, MarkerOptions options, Runnable onRemove) {
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.onRemove = onRemove;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** May be null. Used by the map view to draw the marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        onRemove.run();
    }
}
