// Stand-in for Google Maps (not Google's SDK): a change of camera, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target; // null keeps the current target
    private final float zoom;    // NaN keeps the current zoom

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition apply(CameraPosition current) {
        return new CameraPosition(target != null ? target : current.target,
                Float.isNaN(zoom) ? current.zoom : zoom);
    }
}
