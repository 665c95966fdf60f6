package us.melnenia.urbotip.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment whose view sits inside a TouchableWrapper, so the hosting activity sees the map's
 * touches first.
 */
public class MySupportMapFragment extends SupportMapFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TouchableWrapper touchableWrapper = new TouchableWrapper(getActivity());
        touchableWrapper.addView(super.onCreateView(inflater, container, savedInstanceState));
        return touchableWrapper;
    }
}
