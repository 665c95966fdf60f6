/*
 * Step 3 of the flow lets the user mark a place by dragging a pin over a Google map. The map first
 * centres on a position saved in shared preferences, then follows my-location updates until the
 * first touch. Touches forwarded by the activity decide whether a drag moves the pin or the map.
 * Next converts the pin's screen position to a LatLng through the map projection and reports it to
 * the activity.
 */
package us.melnenia.urbotip;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import us.melnenia.urbotip.widget.CustomButtonView;
import us.melnenia.urbotip.widget.ImagePin;
import us.melnenia.urbotip.widget.MySupportMapFragment;
import us.melnenia.urbotip.widget.TouchableWrapper;

public class AddCauseStep3Fragment extends Fragment implements TouchableWrapper.GMapTouchEvent, 
													           OnMyLocationChangeListener{
	
	GoogleMap mMap;
	RelativeLayout relativeLayoutMap;
	ImagePin imagePin;
	/**
	 * True from a touch-down that lands on the pin until the next touch-up; while true, moves drag
	 * the pin instead of the map.
	 */
	boolean movePin = false;
	/**
	 * Makes setPinOnCenterMap act only once per fragment instance.
	 */
	boolean firstCenter = true;
	
	OnEventStep3Listener mCallback;
    
    public interface OnEventStep3Listener {
        public void onBackFromStep3();
        public void onNextFromStep3(double lat, double lng);
    }
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View myFragmentView = inflater.inflate(R.layout.activity_add_cause_step3, container, false);
		CustomButtonView buttonLeft = (CustomButtonView)myFragmentView.findViewById(R.id.buttonLeft);
		CustomButtonView buttonRight = (CustomButtonView)myFragmentView.findViewById(R.id.buttonRight);
		relativeLayoutMap = (RelativeLayout)myFragmentView.findViewById(R.id.relativeLayoutMap);
		imagePin = (ImagePin)myFragmentView.findViewById(R.id.imagePin);
		
		buttonLeft.setOnClickListener(onClickBack);
		buttonRight.setOnClickListener(onClickNext);
		
		// Looks up the map fragment in the child fragment manager, so it must come from the layout
		// inflated just above.
		setUpMapIfNeeded();
		
		return myFragmentView;
    }
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (OnEventStep3Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnEventStep3Listener");
        }
    }
	
	private OnClickListener onClickBack = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mCallback.onBackFromStep3();
		}
	};
	
	private OnClickListener onClickNext = new OnClickListener() {
		@Override
		public void onClick(View v) {
			LatLng latLng = getPinPositionInMap();
			mCallback.onNextFromStep3(latLng.latitude, latLng.longitude);
		}
	};
	
	public void setPinOnCenterMap(){
		if(firstCenter){
    		// Needs the layout to have been measured. For example, a 720x1000 container puts the
    		// pin at (360, 500).
    		int x = relativeLayoutMap.getWidth()/2;
        	int y = relativeLayoutMap.getHeight()/2;
        	
        	imagePin.setPositionPin(x, y);
        	firstCenter = false;
    	}
	}
	
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
        	MySupportMapFragment supportMapFragment = (MySupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapCause);
        	// If getMap returns null, none of the setup below runs and mMap stays null.
        	mMap = supportMapFragment.getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
            	mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            	mMap.setMyLocationEnabled(true);
            	mMap.getUiSettings().setZoomControlsEnabled(false);
            	mMap.getUiSettings().setMyLocationButtonEnabled(false);
            	mMap.setOnMyLocationChangeListener(this);
            	
            	SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            	// Stored as floats and widened here; when no value is saved, the camera centres on
            	// 0, 0.
            	double latitude = sharedPref.getFloat("currentLat", 0);
            	double longitude = sharedPref.getFloat("currentLng", 0);
            	LatLng latLng = new LatLng(latitude, longitude);
            	setCameraLocation(latLng);
            }
        }
    }
	
	private void setCameraLocation(LatLng latLng){
    	if(latLng != null){
    		CameraUpdate center =  CameraUpdateFactory.newLatLng(latLng);
			// The centre moves at once, then the zoom to level 15 is animated.
			CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
			mMap.moveCamera(center);
			mMap.animateCamera(zoom);
    	}
    }
	
	public void onMapTouchUpEvent(){
		movePin = false;
	}
	
	public void onMapTouchDownEvent(int x, int y){
		// After the first touch, location fixes and camera changes no longer move the view away
		// from where the user is placing the pin.
		mMap.setOnMyLocationChangeListener(null);
		mMap.setOnCameraChangeListener(null);
		// Decides, for the whole gesture, whether moves drag the pin.
		movePin = imagePin.contains(x, y);
	}
	
	public void onMyLocationChange(Location location) {
		if(location != null){
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			setCameraLocation(latLng);
		}
	}
	
	public boolean onMapMoveEvent(int x, int y){
		if(movePin){
			// Clamps x so half the pin's width stays inside the container, and y between the pin's
			// height and the container's height. For example, a 720-wide container and a 60x80 pin
			// give x in 30..690 and y from 80 up.
			int w = imagePin.getWidth()/2;
			int h = imagePin.getHeight();
			if(x < w) x = w;
			if(y < h) y = h;
			if(x + w > relativeLayoutMap.getWidth()){
				x = relativeLayoutMap.getWidth() - w;
			}
			
			if(y > relativeLayoutMap.getHeight()) y = relativeLayoutMap.getHeight();
			
			imagePin.setPositionPin(x, y);
		}
		// Returns true only when no pin drag is in progress.
		return !movePin;
	}
	
	/**
	 * For example, 3 dp at density 2.0 gives 6 px.
	 */
	private int dpToPx(int dp){
		float density = getActivity().getApplicationContext().getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
	}
	
	private LatLng getPinPositionInMap(){
		Projection p = mMap.getProjection();
		int position[] = new int[2];
		relativeLayoutMap.getLocationOnScreen(position);
		// Adds the container's on-screen offset to the pin's coordinates, and nudges the point 3
		// dp right and 5 dp up before projecting it to a LatLng.
		int x = imagePin.getXPin() + position[0] + dpToPx(3);
		int y = imagePin.getYPin() + position[1] - dpToPx(5);
		
		Point point = new Point(x, y);
		return p.fromScreenLocation(point);
	}
}
