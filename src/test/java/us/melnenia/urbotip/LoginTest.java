/*
 * Tests the sign-in screen: the intro pager and its indicator, the presentation video, and sign-in
 * through Facebook and Google. The field initialiser builds a fresh LoginActivity for each test.
 * Facebook sign-in is driven by tapping its button, taking the intent started for a result and
 * answering it through receiveResult. Google sign-in draws its token from accounts added to the
 * shadowed AccountManager. Success is checked through the stored prefs and the next screen, and
 * failure through toasts and the absence of stored auth.
 */
package us.melnenia.urbotip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.facebook.FacebookActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Jobs 2 to 4: the intro pager and its video, Facebook and Google sign-in. */
public class LoginTest extends AppTest {

    /**
     * The token-type key for the Google token. setAuthToken must use exactly this string for the
     * screen's token request to find BEN's token.
     */
    static final String GOOGLE_SCOPES = "oauth2:https://www.googleapis.com/auth/userinfo.profile"
            + " https://www.googleapis.com/auth/userinfo.email";

    /**
     * JUnit makes a new test instance for each test method, so every test starts from a newly
     * built login screen.
     */
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

    /**
     * Returns the drawable resource id an indicator image was created from, so the test can tell
     * checked dots from normal ones.
     */
    int imageOf(int id) {
        return shadowOf(((ImageView) login.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Four evenly spaced x positions from fromX to toX. For example, 0 to 90 gives 0, 30, 60
        // and 90.
        float[] xs = {fromX, (fromX * 2 + toX) / 3, (fromX + toX * 2) / 3, toX};
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        for (int i = 1; i < xs.length; i++) {
            // Moves come 20 ms apart and the lift 70 ms after the down, so the gesture has a
            // duration and speed for the pager to read.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, xs[i], 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, toX, 100, 0));
        // Advancing the main looper 2 seconds lets the page scroll finish before the indicator is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void swipeSwitchesScreenAndIndicatorAndStep2PlaysTheVideo() {
        View pager = login.findViewById(R.id.horizontalPager);
        // A right-to-left swipe moves to the second page, which checks indicator 1 and clears
        // indicator 0.
        swipe(pager, pager.getWidth() - 10, 10);
        assertEquals(R.drawable.tab_control_checked, imageOf(R.id.imageTab1));
        assertEquals(R.drawable.tab_control_normal, imageOf(R.id.imageTab0));

        swipe(pager, 10, pager.getWidth() - 10);
        assertEquals(R.drawable.tab_control_checked, imageOf(R.id.imageTab0));
        assertEquals(R.drawable.tab_control_normal, imageOf(R.id.imageTab1));

        // Step 2 starts the video screen while login stays open underneath.
        login.findViewById(R.id.imgStep2).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertFalse(login.isFinishing());
        VideoPresentationActivity video = open(VideoPresentationActivity.class, next);
        ShadowVideoView videoView = shadowOf((VideoView) video.findViewById(R.id.videoView));
        // The video is the raw resource presentation, addressed by package and resource id.
        assertEquals("android.resource://us.melnenia.urbotip/" + R.raw.presentation, videoView.getVideoURIString());
        assertEquals(ShadowVideoView.START, videoView.getCurrentVideoState());
        // Completing playback finishes the video screen.
        videoView.getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
    }

    /** Taps Facebook and answers its sign-in screen with the given result. */
    void facebook(int resultCode, Intent result) {
        // Each call taps anew, so the screen must have released the previous flow for a new intent
        // to start.
        login.findViewById(R.id.imageFacebook).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), signIn.getComponent().getClassName());
        shadowOf(login).receiveResult(signIn, resultCode, result);
    }

    static Intent granted(String token, String... permissions) {
        // The result carries the token plus the granted permissions as a string list, which is how
        // the screen learns whether email was granted.
        return new Intent().putExtra(FacebookActivity.EXTRA_TOKEN, token)
                .putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<>(Arrays.asList(permissions)));
    }

    @Test
    public void facebookWithEmailStoresTheSignInAndOpensMain() {
        // With the email permission granted, the sign-in is stored and main opens.
        facebook(Activity.RESULT_OK, granted(ANA, "public_profile", "email"));

        assertEquals(MainActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        assertTrue(prefs().getBoolean("auth", false));
        assertEquals(ANA, prefs().getString("accessToken", ""));
        assertEquals("facebook", prefs().getString("provider", ""));
    }

    @Test
    public void facebookWithoutEmailCancelledOrFailedStaysAndOneFlowRunsAtATime() {
        login.findViewById(R.id.imageFacebook).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        // While the first Facebook flow is still open, further taps on either button start
        // nothing.
        login.findViewById(R.id.imageFacebook).performClick();
        login.findViewById(R.id.imageGoogle).performClick();
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        // A grant without email leaves the sign-in unstored.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, granted(ANA, "public_profile"));

        // Cancelling stores nothing, and an error extra shows the connection-error toast. After
        // each answer the button works again.
        facebook(Activity.RESULT_CANCELED, null);
        facebook(Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_ERROR, "no network"));
        assertEquals(context.getString(R.string.kConnectionErrorTitle), ShadowToast.getTextOfLatestToast());

        assertFalse(login.isFinishing());
        assertFalse(prefs().getBoolean("auth", false));
    }

    @Test
    public void googleUsesTheFirstAccountsToken() {
        AccountManager accountManager = AccountManager.get(context);
        // An account of type com.google with a token set under GOOGLE_SCOPES lets the Google
        // button sign in with BEN's token.
        Account account = new Account("ben@example.com", "com.google");
        shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, GOOGLE_SCOPES, BEN);

        login.findViewById(R.id.imageGoogle).performClick();

        assertEquals(MainActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        assertEquals(BEN, prefs().getString("accessToken", ""));
        assertEquals("google", prefs().getString("provider", ""));
    }

    @Test
    public void googleWithoutAccountSaysSoAndReleasesTheButtons() {
        // With no account a toast explains why. The Facebook tap that follows proves the buttons
        // were released.
        login.findViewById(R.id.imageGoogle).performClick();
        assertEquals(context.getString(R.string.KNoGoogleAccount), ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.imageFacebook).performClick();
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
