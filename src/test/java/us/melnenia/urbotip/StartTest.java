/*
 * Tests how MainActivity routes at launch. It opens Login when nothing is stored, the token is
 * refused or the server fails; Terms for an account with terms pending; and otherwise Explore at
 * the user's city, storing the user's details. The last test checks getDiffTime's relative-time
 * texts against a stored server clock offset. signIn returns the intent of the next screen, and
 * each test reads its component and extras.
 */
package us.melnenia.urbotip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 1: MainActivity routes by the stored sign-in and the server's answer. */
public class StartTest extends AppTest {

    @Test
    public void launcherWithNothingStoredOpensLogin() {
        // With nothing stored, MainActivity goes straight to login.
        Intent next = nextScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = open(LoginActivity.class, next);
        assertNotNull(login.findViewById(R.id.horizontalPager));
    }

    @Test
    public void storedSignInOpensExploreAtTheUsersCity() {
        Intent next = signIn(ANA, "facebook");

        assertEquals(ExploreActivity.class.getName(), next.getComponent().getClassName());
        // The city Springfield is turned into 40, -3 and passed as the lat and lng extras.
        assertEquals(40.0, next.getDoubleExtra("lat", 0), 0);
        assertEquals(-3.0, next.getDoubleExtra("lng", 0), 0);
        assertEquals(1, prefs().getInt("userId", 0));
        assertEquals("ana.png", prefs().getString("photoFile", ""));
        assertEquals("Springfield", prefs().getString("city", ""));
        assertEquals("Ana Costa", prefs().getString("name", ""));
        // Same clock on both sides: the offset is only the network's delay.
        waitFor(() -> prefs().contains("diffTime"));
        // The stored offset must be under 5000 ms either way.
        assertTrue(Math.abs(prefs().getLong("diffTime", -1)) < 5000);

        // A geocoder without its service finds no place: Explore opens at 0,0.
        CityGeocoder.noService = true;
        next = signIn(ANA, "facebook");
        assertEquals(ExploreActivity.class.getName(), next.getComponent().getClassName());
        // Passing 1 as the default shows that the 0.0 was really sent.
        assertEquals(0.0, next.getDoubleExtra("lat", 1), 0);
    }

    @Test
    public void termsPendingRejectedTokenAndServerErrorRoute() {
        // BEN still has terms to accept, and a revoked token goes back to login.
        assertEquals(TermsActivity.class.getName(), signIn(BEN, "google").getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), signIn("revoked", "facebook").getComponent().getClassName());

        // No stored token: the server answers HTTP 400 with a text body.
        prefs().edit().remove("accessToken").commit();
        assertEquals(LoginActivity.class.getName(), signIn("", "google").getComponent().getClassName());
        assertEquals(context.getString(R.string.kConnectionErrorTitle), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerOpensLoginOnce() {
        // With the backend stopped, both startup requests fail.
        backend.stop();
        assertEquals(LoginActivity.class.getName(), signIn(ANA, "facebook").getComponent().getClassName());

        // Both the time and the sign-in requests fail.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        // Login is opened once; the second failure starts no further screen.
        assertNull(shadowOf((Application) context).getNextStartedActivity());
    }

    @Test
    public void timeSinceUsesTheServerClockAndPlurals() {
        // The device runs an hour ahead of the server.
        prefs().edit().putLong("diffTime", 3600 * 1000L).commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Server time in seconds, an hour behind the device.
        long serverNow = (System.currentTimeMillis() - 3600 * 1000L) / 1000;

        // Each offset in seconds matches the text at the same index. 60 s is the first minute, and
        // 119 s is still "1 minute" because units round down. At 7 days the text switches to
        // weeks, and at 28 days to months.
        long[] ago = {0, 1, 59, 60, 119, 3600, 7200, 86400, 6 * 86400, 7 * 86400, 27 * 86400, 28 * 86400, 56 * 86400};
        String[] text = {"0 seconds ago", "1 second ago", "59 seconds ago", "1 minute ago", "1 minute ago",
                "1 hour ago", "2 hours ago", "1 day ago", "6 days ago", "1 week ago", "3 weeks ago",
                "1 month ago", "2 months ago"};
        for (int i = 0; i < ago.length; i++) {
            assertEquals(text[i], activity.getDiffTime(serverNow - ago[i]));
        }
        // A time 60 s after server now gives an empty string.
        assertEquals("", activity.getDiffTime(serverNow + 60));
    }
}
