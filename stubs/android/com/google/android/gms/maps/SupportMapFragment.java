// Stand-in for Google Maps (not Google's SDK): a fragment showing a plain MapView.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    /** The map and its state outlive the view; a recreated view shows the same map. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap();
        }
        map.view = new MapView(getActivity(), map);
        return map.view;
    }

    @Override
    public void onDestroy() {
        if (map != null) {
            map.setMyLocationEnabled(false);
        }
        super.onDestroy();
    }

    /** Null until onCreateView has run. */
    public GoogleMap getMap() {
        return map;
    }
}
