/*
 * Shows a map of causes in the visible region, fetched from the server when the camera moves, and
 * lets the user open a cause, add one or go to the profile. Markers are tracked in listMarker and
 * in mapMarkerCause (marker id to cause id). On every fetch they are pruned to the visible bounds
 * and deduplicated by cause id. The updateMapPin flag gates those fetches: touch release and
 * location fixes set it, and each camera change clears it. The first touch on the map stops
 * following location updates. A timer polls the unread notification count every 30 seconds for a
 * badge, which profile results also update.
 */
package us.melnenia.urbotip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.melnenia.urbotip.widget.CustomTextView;
import us.melnenia.urbotip.widget.TouchableWrapper;

public class ExploreActivity extends FragmentActivity implements TouchableWrapper.GMapTouchEvent, 
GoogleMap.OnCameraChangeListener,
GoogleMap.OnMyLocationChangeListener, 
GoogleMap.OnInfoWindowClickListener,
GoogleMap.InfoWindowAdapter {

	/**
	 * Null until setUpMapIfNeeded gets it from the map fragment.
	 */
	GoogleMap mMap;
	/**
	 * When true, the next setPinOnMap fetches pins; onCameraChange clears it after fetching, and
	 * touch release or a location fix set it again.
	 */
	boolean updateMapPin = true;
	/**
	 * Markers currently on the map; removePinNotVisible rebuilds it to the visible ones.
	 */
	List<Marker> listMarker;
	/**
	 * Maps marker id to cause id and is kept in step with listMarker; an entry is dropped when its
	 * marker is removed.
	 */
	HashMap<String, Integer> mapMarkerCause;
	LocationManager locationManager;
	/**
	 * Static, so one client and its persistent cookie store are shared by all instances of this
	 * activity.
	 */
	static AsyncHttpClient client = new AsyncHttpClient();
	PersistentCookieStore cookie;
	CustomTextView textNotification;
	Timer timerNotification;
	
	/**
	 * Request code for the profile screen, checked in onActivityResult.
	 */
	final int BACK_TO_PROFILE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explore);
		// Passing 0 for both disables the enter and exit animations.
		overridePendingTransition(0, 0);
		
		// Build cookie
		cookie = new PersistentCookieStore(this);
		client.setCookieStore(cookie);
		
		// Init variables
		mapMarkerCause = new HashMap<String, Integer>();
		
		// Get views
		ImageView imageLogo = (ImageView) findViewById(R.id.imageLogo);
		ImageView imageTabAddCause = (ImageView) findViewById(R.id.imageTabAddCause);
		LinearLayout linearTabProfile = (LinearLayout) findViewById(R.id.linearTabProfile);
		textNotification = (CustomTextView) findViewById(R.id.textNotification);
		
		// Set click listener
		imageLogo.setOnClickListener(onClickLogo);
		imageTabAddCause.setOnClickListener(OnClickAddCause);
		linearTabProfile.setOnClickListener(OnClickProfile);
		
		// Create 30sec timer to search new notification
		timerNotification = new Timer();
		// The timer thread only posts to the UI thread, because the callback changes the badge
		// view. With a delay of 0 the first check runs at once, then every 30000 ms until
		// onDestroy cancels it.
		timerNotification.scheduleAtFixedRate(new TimerTask() {
		    @Override
		    public void run() {
		        runOnUiThread(new Runnable() {
		            public void run() {
		            	getUnreadNotification();		            	
		            }
		        });
		    }
		}, 0, 30000);
		
		// Prepare Google Map
		setUpMapIfNeeded();
	}

	protected void onResume() {
		super.onResume();
	    // Refreshes pins on return to the screen, if updateMapPin is still set and the map exists.
	    setPinOnMap();
	}	
	
	@Override
	protected void onDestroy() {
		// Stops the unread-notification polling with the screen.
		timerNotification.cancel();
		super.onDestroy();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {    
		// Only the profile screen's OK result is handled. An "exit" extra closes this screen too;
		// otherwise its notification count updates the badge, which is hidden at 0.
		if(resultCode == Activity.RESULT_OK && requestCode == BACK_TO_PROFILE){
			// Check if need to quit
			if(data.hasExtra("exit")) {
				finish();
			} else {
				int numNotifications = data.getIntExtra("numNotifications", 0);
				if(numNotifications > 0) {
					textNotification.setText(String.valueOf(numNotifications));
					textNotification.setVisibility(View.VISIBLE);
				} else {
					textNotification.setVisibility(View.GONE);
				}
			}
		}
	}
	
	private void getUnreadNotification() {
		String url = getString(R.string.server_api_url) + getString(R.string.server_notification_unread);
		
		client.get(url, new JsonHttpResponseHandler() {
	        @Override
	        public void onSuccess(JSONObject response) {
	        	if (response.has("success")) {
	        		int numNotifications = 0;
	        		
	        		try {
	        			// The count is read from "success"; if it is not a number the count stays
	        			// 0 and the badge is hidden.
	        			numNotifications = response.getInt("success");
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        		
	        		if(numNotifications > 0) {
	        			textNotification.setText(String.valueOf(numNotifications));
						textNotification.setVisibility(View.VISIBLE);
					} else {
						textNotification.setVisibility(View.GONE);
					}
	        	}
	        }
	    });
	}

	// Private methods
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				listMarker = new ArrayList<Marker>();
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				mMap.setMyLocationEnabled(true);
				mMap.getUiSettings().setZoomControlsEnabled(false);
				mMap.getUiSettings().setMyLocationButtonEnabled(false);
				
				// Move to location informed
				Intent intent = getIntent(); 
				// A start position can be passed as "lat" and "lng" extras and is shown at zoom
				// 12; (0,0), the default for missing extras, leaves the camera where it is.
				LatLng latLng = new LatLng(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0));
				if (latLng.latitude!=0 || latLng.longitude!=0) {
				    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 12);
				    mMap.moveCamera(cameraUpdate);					
				}				
				
				// The first fetch runs before the listeners are registered, using the camera just
				// set.
				setPinOnMap();				
				mMap.setOnCameraChangeListener(this);
				mMap.setOnMyLocationChangeListener(this);
				mMap.setOnInfoWindowClickListener(this);
				mMap.setInfoWindowAdapter(this);
			}
		}
	}

	/**
	 * Posts the visible bounds with up to 100 causes, status 0, type map and all twelve categories
	 * to the cause filter endpoint. The reply first prunes markers outside the current bounds,
	 * then adds a marker for each cause not already shown, with the pin picked by category
	 * (category 3 uses img_pin_category_3). It uses its own client, not the static one with the
	 * cookie store.
	 */
	private void setPinOnMap() {
		if (updateMapPin && mMap != null) {
			LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			String[] categories = { "1", "2", "3", "4", "5", "6", "7", "8", "9",
					"10", "11", "12" };

			params.put("options[amount]", "100");
			params.put("options[bounds][ne][lat]", String.valueOf(bounds.northeast.latitude));
			params.put("options[bounds][ne][lng]", String.valueOf(bounds.northeast.longitude));
			params.put("options[bounds][sw][lat]", String.valueOf(bounds.southwest.latitude));
			params.put("options[bounds][sw][lng]", String.valueOf(bounds.southwest.longitude));
			params.put("options[status]", "0");
			params.put("options[type]", "map");

			ArrayList<String> categoriesList = new ArrayList<String>(
					Arrays.asList(categories));
			params.put("options[categories][]", categoriesList);

			String urlFilter = getString(R.string.server_api_url) + getString(R.string.server_cause_filter);

			client.post(urlFilter, params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject response) {
					try {
						if (response.has("success")) {
							JSONArray pins = response.getJSONArray("success");
							removePinNotVisible();
							
							for (int i = 0; i < pins.length(); i++) {
								JSONObject pin = pins.getJSONObject(i);
								int causeId = pin.getInt("id");
								double lat = pin.getDouble("lat");
								double lng = pin.getDouble("lng");
								String title = pin.getString("title");
								int category = pin.getInt("category");

								// Compares each shown marker's cause id with this one, so a cause
								// kept from an earlier fetch is not drawn twice.
								boolean exist = false;
								for (Marker marker : listMarker) {
									if (mapMarkerCause.get(marker.getId()) == causeId) {
										exist = true;
									}
								}
								
								if (!exist) {
									MarkerOptions markerOptions = new MarkerOptions();
									markerOptions.position(new LatLng(lat, lng));
									markerOptions.title(title);
									markerOptions.icon(BitmapDescriptorFactory.fromResource(
											getResources().getIdentifier("img_pin_category_" + category, "drawable", "us.melnenia.urbotip")));
									Marker marker = mMap.addMarker(markerOptions);
									
									mapMarkerCause.put(marker.getId(), causeId);
									listMarker.add(marker);
								}
							}
						} else {
							// Without "success" the "error" object is printed; a reply with
							// neither throws and is only logged.
							JSONObject data = response.getJSONObject("error");
							System.out.println(data);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Ignores a null location, e.g. when getMyLocation has no fix. Otherwise it re-enables pin
	 * fetching and animates over one second to the location at zoom 15.
	 */
	private void setMapLocation(Location location) {
		if (location != null) {
			updateMapPin = true;
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			CameraPosition cameraPosition = new CameraPosition.Builder().target(
          latLng).zoom(15).build();

			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),1000,null);
		}
	}

	/**
	 * Keeps only markers inside the current visible bounds. The others are removed from the map
	 * and from mapMarkerCause, so a later fetch can add them again if they come back into view.
	 */
	private void removePinNotVisible() {
		List<Marker> listMarkerTmp = new ArrayList<Marker>();
		LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
			
		for (Marker marker : listMarker) {
			if (bounds.contains(marker.getPosition())) {
				listMarkerTmp.add(marker);
			} else {
				mapMarkerCause.remove(marker.getId());
				marker.remove();
			}
		}
		
		listMarker = listMarkerTmp;
	}

	// Google Map touch event
	@Override
	public boolean onMapMoveEvent(int x, int y) {
		return true;
	}

	@Override
	public void onMapTouchUpEvent() {
		// Releasing the map lets the camera change that follows a drag fetch pins again.
		updateMapPin = true;
	}

	@Override
	public void onMapTouchDownEvent(int x, int y) {
		if (mMap != null) {
			// After the user touches the map, location updates no longer move the camera or reach
			// the saved preferences; the logo button still recenters.
			mMap.setOnMyLocationChangeListener(null);
		}
	}

	// Google Map listener
	@Override
	public void onCameraChange(CameraPosition position) {
		// Fetches for the new view if allowed, then blocks further fetches until the next touch
		// release or location fix, so later camera moves without one do not refetch.
		setPinOnMap();
		updateMapPin = false;
	}

	@Override
	public void onMyLocationChange(Location location) {		
		// Stores the latest fix as floats in the app's private preferences under currentLat and
		// currentLng, then recenters on it.
		SharedPreferences sharedPref = getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putFloat("currentLat", (float) location.getLatitude());
		editor.putFloat("currentLng", (float) location.getLongitude());
		editor.commit();		
		setMapLocation(location);
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Relies on the marker being in mapMarkerCause, which holds for every marker added by
		// setPinOnMap.
		int causeId = mapMarkerCause.get(marker.getId());		
		Intent intent = new Intent(this, CauseDetailActivity.class);
		intent.putExtra("causeId", causeId);
		startActivity(intent);		
	}
	
	@Override
	public View getInfoWindow(Marker marker) {
		// Returning null keeps the default info-window frame and fills it with getInfoContents.
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		// Getting view from the layout file maps_info_window
        View v = getLayoutInflater().inflate(R.layout.maps_info_window, null);

        CustomTextView textMarkerTitle = (CustomTextView)v.findViewById(R.id.textMarkerTitle);
        textMarkerTitle.setText(marker.getTitle());
        
        return v;
	}
	
	// Click listener
	private View.OnClickListener OnClickProfile = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {			
			Intent intent = new Intent(ExploreActivity.this, ProfileActivity.class);
			// Started for a result so the profile screen can send back an exit request or a
			// notification count.
			startActivityForResult(intent, BACK_TO_PROFILE);
		}
	};
	
	private View.OnClickListener OnClickAddCause = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {			
			Intent intent = new Intent(ExploreActivity.this, AddCauseActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener onClickLogo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Recenters on the current fix; setMapLocation does nothing when no fix is available.
			if (mMap != null) setMapLocation(mMap.getMyLocation());
		}
	};		
}
