/*
 * Tests the profile screen: the user header and counts, the notification, cause and support lists
 * with paging, logout, and the tab back to Explore. Before each test Ana signs in and the screen
 * is built and set up, and rows points at the one list view that all three tabs fill. page
 * switches tab unless it is given 0, waits for the first page and then the full list, and checks
 * that load-more is shown and then hidden. It returns the cause ids stored in the rows' content
 * descriptions.
 */
package us.melnenia.urbotip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.PersistentCookieStore;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import us.melnenia.urbotip.util.LoadImagemProfile;

/** Job 10: Ana's profile (11 causes, 9 supports, 10 notifications of which the newest 3 unread). */
public class ProfileTest extends AppTest {

    /**
     * Kept so tabsAndLogout can destroy the screen and check its timer.
     */
    ActivityController<ProfileActivity> controller;
    ProfileActivity profile;
    LinearLayout rows;

    @Before
    public void openProfile() {
        signIn(ANA, "facebook");
        controller = Robolectric.buildActivity(ProfileActivity.class, new Intent(context, ProfileActivity.class)).setup();
        profile = controller.get();
        // The notification, cause and support tabs all fill this single list.
        rows = profile.findViewById(R.id.listEvents);
    }

    String text(int row, int id) {
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    int loadMore() {
        return profile.findViewById(R.id.linearLoadMore).getVisibility();
    }

    /** Shows a list, then every page of it; returns the causes its rows open. */
    Set<Integer> page(int tab, int firstPage, int all) {
        // A tab of 0 means staying on the tab already shown, which is notifications.
        if (tab != 0) {
            profile.findViewById(tab).performClick();
        }
        waitFor(() -> rows.getChildCount() == firstPage);
        assertEquals(View.VISIBLE, loadMore());
        profile.findViewById(R.id.linearLoadMore).performClick();
        waitFor(() -> rows.getChildCount() == all);
        assertEquals(View.GONE, loadMore());

        Set<Integer> causes = new HashSet<>();
        for (int i = 0; i < all; i++) {
            // Each row stores its cause id as its content description; a value that is not numeric
            // throws. Duplicates collapse in the set, so a size check by the caller shows the rows
            // open distinct causes.
            causes.add(Integer.valueOf(rows.getChildAt(i).getContentDescription().toString()));
        }
        return causes;
    }

    @Test
    public void showsTheUserAndNotificationsWhoseRowsOpenTheirCause() {
        assertEquals("Ana Costa", ((TextView) profile.findViewById(R.id.textName)).getText().toString());
        assertEquals("Springfield", ((TextView) profile.findViewById(R.id.textCity)).getText().toString());
        waitFor(() -> profile.imageUser.getDrawable() != null);
        waitFor(() -> profile.textNumCauses.getText().toString().equals("11"));
        assertEquals("9", profile.textNumSupports.getText().toString());

        // The 10 notifications come as 8 and then 2, newest first.
        page(0, 8, 10);
        assertEquals("Cleo Park commented on the cause Pothole on Main Street", text(0, R.id.textDetail));
        assertEquals("1 hour ago", text(0, R.id.textTime));
        // Rows 0 to 2, the unread ones, use a colour other than KNotificationShowed; row 3 onward
        // uses it.
        int showed = profile.getResources().getColor(R.color.KNotificationShowed);
        assertFalse(showed == ((TextView) rows.getChildAt(2).findViewById(R.id.textDetail)).getCurrentTextColor());
        assertEquals(showed, ((TextView) rows.getChildAt(3).findViewById(R.id.textDetail)).getCurrentTextColor());

        // Tapping a notification opens the detail of its cause, here cause 1.
        rows.getChildAt(0).performClick();
        Intent detail = shadowOf(profile).getNextStartedActivity();
        assertEquals(CauseDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("causeId", 0));
    }

    @Test
    public void aNotificationOfAnUnknownTypeShowsWithoutItsText() throws Exception {
        // Every request now answers with one notification of type 5, which has no text of its own,
        // so the row shows only the name and the title joined by a space.
        answerEveryCall("{\"success\":[{\"type\":5,\"createdAt\":0,\"causeId\":1,\"activityUserId\":3,\"photo\":\"cleo.png\","
                + "\"name\":\"Cleo Park\",\"title\":\"Pothole on Main Street\",\"showed\":0}]}");
        // A new screen is opened so that its requests get the stubbed answer.
        profile = open(ProfileActivity.class, new Intent(context, ProfileActivity.class));
        rows = profile.findViewById(R.id.listEvents);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("Cleo Park Pothole on Main Street", text(0, R.id.textDetail));
    }

    @Test
    public void aPhotoThatFailedIsAskedForAgain() {
        LoadImagemProfile photos = new LoadImagemProfile(context);
        // The first request, for a missing file of user 99, fails.
        photos.getUserPhoto(99, new ImageView(context), "missing.png");
        ImageView view = new ImageView(context);
        // Keeps asking for user 99 with a real file until the view has a drawable. This passes
        // only if the failed request does not stop later requests for that user.
        waitFor(() -> {
            photos.getUserPhoto(99, view, "ana.png");
            return view.getDrawable() != null;
        });
    }

    @Test
    public void causesAndSupportsPageFromTheNewestAgainstTheirTotals() {
        // Waits for the first notification page and the supports count, so the tab switches start
        // from a loaded screen.
        waitFor(() -> rows.getChildCount() == 8 && profile.textNumSupports.getText().toString().equals("9"));

        // The 11 causes come as 8 and then 3. The newest is listed first and has 0 supports.
        assertEquals(11, page(R.id.linearCauses, 8, 11).size());
        assertEquals("Damaged playground", text(0, R.id.textDetail));
        assertEquals("0", text(0, R.id.textNumSupport));

        // The 9 supported causes come as 8 and then 1. Cause 4 is not among them.
        Set<Integer> supports = page(R.id.linearSupports, 8, 9);
        assertEquals(9, supports.size());
        assertFalse(supports.contains(4));
        assertEquals("Cracked pavement", text(0, R.id.textDetail));
    }

    @Test
    public void tabsAndLogout() {
        ImageView tab = profile.findViewById(R.id.imageProfile);
        assertEquals(R.drawable.bar_btn_profile_active, shadowOf(tab.getDrawable()).getCreatedFromResId());
        profile.findViewById(R.id.imageTabAddCause).performClick();
        assertEquals(AddCauseActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertFalse(profile.isFinishing());

        profile.findViewById(R.id.buttonLogout).performClick();
        // Logout asks first, so auth stays set until the dialog is confirmed.
        assertTrue(prefs().getBoolean("auth", false));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming clears auth and the HTTP cookie store, starts login, and returns exit true so
        // Explore finishes as well.
        assertFalse(prefs().getBoolean("auth", true));
        assertTrue(new PersistentCookieStore(context).getCookies().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertTrue(shadowOf(profile).getResultIntent().getBooleanExtra("exit", false));
        assertTrue(profile.isFinishing());
        // Destroying the screen must cancel its notification timer.
        controller.destroy();
        assertCancelled(profile.timerNotification);
    }

    @Test
    public void exploreTabReturnsTheUnreadCount() {
        // The explore tab finishes with RESULT_OK. Only the presence of the numNotifications extra
        // is checked.
        profile.findViewById(R.id.linearTabExplore).performClick();

        assertTrue(profile.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertNotNull(shadowOf(profile).getResultIntent().getExtras().get("numNotifications"));
    }
}
