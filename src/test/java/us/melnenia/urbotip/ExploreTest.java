/*
 * Tests the map screen: pins for the causes in view, the unread badge, centring on the device
 * location, and the bottom tabs. Before each test the activity is built and set up from the intent
 * signIn returns, and the map fragment's view is kept as the target for synthetic touches. pins
 * reads the activity's marker-to-cause map and also checks that there is one pin per cause. touch,
 * tap and drag send MotionEvents to the map view, and visible reads the camera's current bounds.
 */
package us.melnenia.urbotip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 6: the map of causes, with my location, the badge and the tabs. Seed causes 1 to 13. */
public class ExploreTest extends AppTest {

    /**
     * Kept so a test can destroy the activity and then check that its notification timer is
     * cancelled.
     */
    ActivityController<ExploreActivity> controller;
    ExploreActivity explore;
    /**
     * The map fragment's root view, which receives every synthetic touch.
     */
    View map;

    @Before
    public void openExplore() {
        // Building from the intent signIn returns hands Explore the lat and lng extras that
        // MainActivity set.
        controller = Robolectric.buildActivity(ExploreActivity.class, signIn(ANA, "facebook")).setup();
        explore = controller.get();
        map = explore.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    Set<Integer> pins() {
        // mapMarkerCause maps a marker id to a cause id. If two markers share a cause, the set is
        // smaller than listMarker and the assertion fails.
        Set<Integer> causes = new HashSet<>(explore.mapMarkerCause.values());
        assertEquals("one pin a cause", explore.listMarker.size(), causes.size());
        return causes;
    }

    void touch(int action, float x, float y) {
        // The down time and the event time are both now, and the final 0 is the meta state.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Starts at the view's centre, moves half the offset and then all of it, and lifts at the end
     * point. For example, drag(0, height) moves the finger down by one full map height.
     */
    void drag(float dx, float dy) {
        float x = map.getWidth() / 2f;
        float y = map.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    LatLngBounds visible() {
        // These are the bounds of the camera's visible region at the moment of the call, so they
        // change after each drag or recentre.
        return explore.mMap.getProjection().getVisibleRegion().latLngBounds;
    }

    @Test
    public void pinsOfTheVisibleCausesOpenTheirDetail() {
        // Pins appear only after the causes request answers. Causes 1, 2, 3, 12 and 13 lie in the
        // starting view.
        waitFor(() -> pins().containsAll(Arrays.asList(1, 2, 3, 12, 13)));
        assertFalse("solved", pins().contains(4));
        assertFalse("far away", pins().contains(10) || pins().contains(11));
        waitFor(() -> explore.textNotification.getVisibility() == View.VISIBLE);
        // The badge shows 3, Ana's unread notification count.
        assertEquals("3", explore.textNotification.getText().toString());

        // Finds the marker for cause 2. If there is none, pin stays null and getPosition throws.
        Marker pin = null;
        for (Marker marker : explore.listMarker) {
            if (explore.mapMarkerCause.get(marker.getId()) == 2) {
                pin = marker;
            }
        }
        Point point = explore.mMap.getProjection().toScreenLocation(pin.getPosition());
        // Taps 5 pixels above the pin's anchor point, so the tap lands on the marker and opens its
        // info window.
        tap(point.x, point.y - 5);
        TextView title = map.findViewById(R.id.textMarkerTitle);
        assertEquals("Broken street light", title.getText().toString());
        // The info window's root sits two levels above its title view. Tapping its centre opens
        // the detail screen for that cause.
        View window = (View) title.getParent().getParent();
        tap(window.getLeft() + window.getWidth() / 2f, window.getTop() + window.getHeight() / 2f);

        Intent detail = shadowOf(explore).getNextStartedActivity();
        assertEquals(CauseDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("causeId", 0));
    }

    @Test
    public void myLocationIsStoredAndRecentresTheMapAndItsPins() {
        // Waiting for pin 1 makes sure the first load has finished before the location changes.
        waitFor(() -> pins().contains(1));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.005);
        here.setLongitude(-2.005);
        // A GPS fix near 41.005, -2.005 moves the map to the distant causes 10 and 11 and drops
        // all the others.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        waitFor(() -> pins().equals(new HashSet<>(Arrays.asList(10, 11))));
        // The location is stored as floats, so the expected values are float literals compared
        // with zero tolerance.
        assertEquals(41.005f, prefs().getFloat("currentLat", 0), 0);
        assertEquals(-2.005f, prefs().getFloat("currentLng", 0), 0);
        assertTrue(visible().contains(new LatLng(41.005, -2.005)));

        // Once the user moves the map, only the logo brings it back to my location.
        drag(0, map.getHeight());
        // Dragging by a full map height pushes the device location out of view and leaves no pins.
        waitFor(() -> pins().isEmpty());
        assertFalse(visible().contains(new LatLng(41.005, -2.005)));
        // The logo recentres on the stored location, and the map then shows causes 10 and 11
        // again.
        explore.findViewById(R.id.imageLogo).performClick();
        waitFor(() -> pins().equals(new HashSet<>(Arrays.asList(10, 11))));
        assertTrue(visible().contains(new LatLng(41.005, -2.005)));
    }

    @Test
    public void profileTabReturnsTheBadgeOrExitAndAddTabOpensTheWizard() {
        ImageView tab = explore.findViewById(R.id.imageExplore);
        assertEquals(R.drawable.bar_btn_explore_active, shadowOf(tab.getDrawable()).getCreatedFromResId());
        // The add tab starts the wizard without asking for a result.
        explore.findViewById(R.id.imageTabAddCause).performClick();
        assertEquals(AddCauseActivity.class.getName(), shadowOf(explore).getNextStartedActivity().getComponent().getClassName());

        explore.findViewById(R.id.linearTabProfile).performClick();
        // Profile is started for a result. Its intent is the request key for the three
        // receiveResult calls below.
        Intent profile = shadowOf(explore).getNextStartedActivityForResult().intent;
        ProfileActivity profileActivity = open(ProfileActivity.class, profile);
        profileActivity.findViewById(R.id.linearTabExplore).performClick();
        // Takes the explore tab's real result and sets 5 on it, showing that the badge follows
        // whatever count comes back.
        Intent result = shadowOf(profileActivity).getResultIntent().putExtra("numNotifications", 5);
        shadowOf(explore).receiveResult(profile, Activity.RESULT_OK, result);
        assertEquals("5", explore.textNotification.getText().toString());
        assertEquals(View.VISIBLE, explore.textNotification.getVisibility());

        // A count of 0 hides the badge, and an exit extra finishes Explore as well.
        shadowOf(explore).receiveResult(profile, Activity.RESULT_OK, new Intent().putExtra("numNotifications", 0));
        assertEquals(View.GONE, explore.textNotification.getVisibility());
        shadowOf(explore).receiveResult(profile, Activity.RESULT_OK, new Intent().putExtra("exit", true));
        assertTrue(explore.isFinishing());
        // Destroying the activity must cancel its notification timer.
        controller.destroy();
        assertCancelled(explore.timerNotification);
    }
}
