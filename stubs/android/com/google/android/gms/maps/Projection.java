// Stand-in for Google Maps (not Google's SDK): converts between map view pixels and LatLng (Web Mercator).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A snapshot of the camera and the view size. Pixels are relative to the map view's top-left; the
 * camera target is at the view's centre and the whole world is 256 * 2^zoom * density px wide.
 */
public final class Projection {
    private static final double MAX_LATITUDE = 85.0511287798;

    private final double world;
    private final double width;
    private final double height;
    private final double centerX;
    private final double centerY;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.world = 256 * Math.pow(2, camera.zoom) * density;
        this.width = width;
        this.height = height;
        this.centerX = worldX(camera.target.longitude);
        this.centerY = worldY(camera.target.latitude);
    }

    public LatLng fromScreenLocation(Point point) {
        return fromPixels(point.x, point.y);
    }

    /** Uses the copy of the world nearest the centre. */
    public Point toScreenLocation(LatLng latLng) {
        double dx = worldX(latLng.longitude) - centerX;
        dx -= world * Math.floor(dx / world + 0.5);
        double dy = worldY(latLng.latitude) - centerY;
        return new Point((int) Math.round(width / 2 + dx), (int) Math.round(height / 2 + dy));
    }

    /** Longitudes run from -180 to 180 when the view is at least as wide as the world. */
    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromPixels(0, height);
        LatLng northeast = fromPixels(width, 0);
        if (width >= world) {
            southwest = new LatLng(southwest.latitude, -180);
            northeast = new LatLng(northeast.latitude, 180);
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /** Latitude is clamped to the world's edge; longitude is wrapped into [-180, 180). */
    LatLng fromPixels(double x, double y) {
        double wx = centerX + x - width / 2;
        double wy = Math.max(0, Math.min(world, centerY + y - height / 2));
        double lng = wx / world * 360 - 180;
        lng = ((lng + 180) % 360 + 360) % 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
        return new LatLng(lat, lng);
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * world;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }
}
