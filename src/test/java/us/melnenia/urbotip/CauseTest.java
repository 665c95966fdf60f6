/*
 * Drives the cause detail and read-more screens under Robolectric against the seeded backend.
 * Helpers build a launch intent that carries the cause id, read a TextView under a given root,
 * page through the comment list with its load-more row, and post a comment through the latest
 * AlertDialog. The read-more test depends on order. The detail screen starts read-more for a
 * result, and that same intent is used to open read-more. Read-more's result intent is then handed
 * back to the detail screen through receiveResult.
 */
package us.melnenia.urbotip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 8 and 9: a cause's detail and its read-more screen. Cause 1 by Ana has a photo, 7 comments
 * and 2 supporters, Ana among them; cause 2 has Street View, cause 3 nothing, cause 4 is solved.
 */
public class CauseTest extends AppTest {

    /**
     * Runs before every test, so each screen opens with a stored ANA sign-in through the facebook
     * provider.
     */
    @Before
    public void signInAsAna() {
        signIn(ANA, "facebook");
    }

    /**
     * Names the screen by package and class name, so no Context is needed. The id goes under the
     * "causeId" key, which is the same key the other tests read from intents that screens start.
     */
    static Intent cause(Class<?> screen, int causeId) {
        return new Intent().setClassName("us.melnenia.urbotip", screen.getName()).putExtra("causeId", causeId);
    }

    /**
     * Searches under the given root, so a comment row's own textName is read rather than the
     * screen's. If no view has the id, getText throws; if the view is not a TextView, the cast
     * throws.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Starts from the content root, which holds every view of the activity's layout.
     */
    static String text(Activity screen, int id) {
        return text(screen.findViewById(android.R.id.content), id);
    }

    /** Shows every page of comments with "load more": 3 at a time up to the total. */
    static void loadAllComments(Activity screen, int total) {
        // Comment rows are added to this layout, one child per comment, so its child count is the
        // number shown.
        LinearLayout comments = screen.findViewById(R.id.linearListComments);
        View loadMore = screen.findViewById(R.id.linearLoadMore);
        // The count of rows shown goes 3, 6, 9 while it stays below total + 3, so the last pass
        // reaches the total exactly once. For total 7 the expected counts are 3, 6 and 7.
        // Load-more must be visible after 3 and 6 and gone after 7.
        for (int shown = 3; shown < total + 3; shown += 3) {
            int expected = Math.min(shown, total);
            // Rows appear only after the comments request answers, so the count is polled instead
            // of read once.
            waitFor(() -> comments.getChildCount() == expected);
            assertEquals(expected < total ? View.VISIBLE : View.GONE, loadMore.getVisibility());
            loadMore.performClick();
        }
    }

    /** Writes a comment in the dialog and sends it. */
    static void comment(Activity screen, String text) {
        screen.findViewById(R.id.buttonComment).performClick();
        // The button's click opens the comment dialog, which the shadow keeps as the latest
        // AlertDialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom area holds a frame whose first child is the EditText. A different
        // dialog layout breaks these casts.
        ViewGroup frame = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) frame.getChildAt(0)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the send button posted, before the caller checks
        // the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the top-left pixel, so each seeded image is told apart by a single colour. A drawable
     * that is not a BitmapDrawable makes the cast throw.
     */
    int pixel(ImageView image) {
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void detailShowsTheCauseItsSupportsAndPagedComments() {
        CauseDetailActivity detail = open(CauseDetailActivity.class, cause(CauseDetailActivity.class, 1));
        // The progress bar going away marks the image load as finished, so the pixel check below
        // sees the final image.
        waitFor(() -> detail.progressLoadImage.getVisibility() == View.GONE);
        assertEquals("ANA COSTA", text(detail, R.id.textName));
        assertEquals("Pothole on Main Street", text(detail, R.id.textCauseTitle));
        assertEquals("1 month ago", text(detail, R.id.textTime));
        assertEquals(R.drawable.img_cause_type_1, shadowOf(detail.imageCategory.getDrawable()).getCreatedFromResId());
        // Orange is cause 1's photo.
        assertEquals(Color.rgb(255, 165, 0), pixel(detail.imageCause));
        assertEquals(View.GONE, detail.imageSolved.getVisibility());
        // The support total gets its own wait, because it may arrive after the image has loaded.
        waitFor(() -> text(detail, R.id.textTotalSupports).equals("2 supports"));
        assertTrue(detail.toggleSupport.isChecked());

        // The 7 comments arrive 3 per page, newest first, so row 0 is the comment made an hour
        // ago.
        loadAllComments(detail, 7);
        assertEquals("CLEO PARK", text(detail.linearListComments.getChildAt(0), R.id.textName));
        assertEquals("1 hour ago", text(detail.linearListComments.getChildAt(0), R.id.textTime));

        // The toggle follows the server's answer, not the tap.
        detail.toggleSupport.performClick();
        // Just after the tap the toggle still reads checked. Only the reply lowers the count from
        // 2 to 1 and unchecks it.
        assertTrue(detail.toggleSupport.isChecked());
        waitFor(() -> text(detail, R.id.textTotalSupports).equals("1 support"));
        assertFalse(detail.toggleSupport.isChecked());

        // An empty comment adds nothing. After the real one, the list restarts at a first page of
        // 3 with the new comment on top, the total becomes 8, and load-more stays visible.
        comment(detail, "");
        comment(detail, "Still there today");
        waitFor(() -> detail.linearListComments.getChildCount() == 3
                && text(detail.linearListComments.getChildAt(0), R.id.textComment).equals("Still there today"));
        assertEquals(View.VISIBLE, detail.linearLoadMore.getVisibility());
        assertEquals(8, detail.totalComments);
    }

    @Test
    public void imageIsThePhotoElseStreetViewElseTheDefaultAndSolvedShowsItsBadge() {
        // Each row holds a cause id and its expected corner colour. Cause 2 shows purple from
        // Street View. Cause 3, which has no image, and cause 4, which is solved, both show the
        // grey default.
        int[][] expected = {{2, Color.rgb(128, 0, 128)}, {3, Color.rgb(153, 153, 153)}, {4, Color.rgb(153, 153, 153)}};
        for (int[] row : expected) {
            CauseDetailActivity detail = open(CauseDetailActivity.class, cause(CauseDetailActivity.class, row[0]));
            // Waits for the name as well as the progress bar, so the check runs after this screen
            // has loaded its own cause.
            waitFor(() -> detail.progressLoadImage.getVisibility() == View.GONE && detail.textName.length() > 0);
            assertEquals(row[1], pixel(detail.imageCause));
            // Only cause 4, the solved one, shows the badge.
            assertEquals(row[0] == 4 ? View.VISIBLE : View.GONE, detail.imageSolved.getVisibility());
        }
    }

    @Test
    public void readMoreShowsTheDetailAndReturnsItsCommentAndSupport() {
        CauseDetailActivity detail = open(CauseDetailActivity.class, cause(CauseDetailActivity.class, 1));
        // Waits for the first comment page and the checked toggle, so the detail screen is loaded
        // before read-more is opened.
        waitFor(() -> detail.linearListComments.getChildCount() == 3 && detail.toggleSupport.isChecked());
        detail.findViewById(R.id.buttonReadMore).performClick();
        // This intent is also the request key for receiveResult later, so it must be the one the
        // detail screen started.
        Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;

        CauseReadMoreActivity readMore = open(CauseReadMoreActivity.class, intent);
        // The scroll view becomes visible once read-more has loaded its cause.
        waitFor(() -> readMore.scrollView.getVisibility() == View.VISIBLE);
        assertEquals("A deep pothole in the right lane, next to the bakery.", text(readMore, R.id.textDetail));
        assertEquals("by ANA COSTA", text(readMore, R.id.textName));
        assertEquals("Pothole on Main Street", text(readMore, R.id.textCauseTitle));
        waitFor(() -> readMore.toggleSupport.isChecked());
        loadAllComments(readMore, 7);

        readMore.toggleSupport.performClick();
        // Here the test only waits for the toggle to end unchecked, unlike the step-by-step check
        // on the detail screen.
        waitFor(() -> !readMore.toggleSupport.isChecked());
        // An empty comment leaves newComment false. A sent one sets it and resets the list to a
        // first page of 3 with the new comment on top.
        comment(readMore, "");
        assertFalse(readMore.newComment);
        comment(readMore, "Seen it too");
        waitFor(() -> readMore.newComment && readMore.linearListComments.getChildCount() == 3);
        assertEquals("Seen it too", text(readMore.linearListComments.getChildAt(0), R.id.textComment));

        // The close icon finishes with RESULT_OK. The extras report newComment true and support
        // false, matching the unsupport and the comment made above.
        readMore.findViewById(R.id.imageClose).performClick();
        assertTrue(readMore.isFinishing());
        Intent result = shadowOf(readMore).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(readMore).getResultCode());
        assertTrue(result.getBooleanExtra("newComment", false));
        assertFalse(result.getBooleanExtra("support", true));

        // Given that result, the detail screen unchecks its toggle at once and reloads its
        // comments, so the comment added in read-more leads the list.
        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, result);
        assertFalse(detail.toggleSupport.isChecked());
        waitFor(() -> detail.linearListComments.getChildCount() == 3
                && text(detail.linearListComments.getChildAt(0), R.id.textComment).equals("Seen it too"));
    }

    @Test
    public void readMoreBackReturnsTheSameResult() {
        // Read-more is opened straight from a built intent, so no detail screen is involved.
        CauseReadMoreActivity readMore = open(CauseReadMoreActivity.class, cause(CauseReadMoreActivity.class, 1));
        waitFor(() -> readMore.toggleSupport.isChecked());
        // Back returns the same extras as the close icon. Since nothing changed, newComment is
        // false and support stays true, which is Ana's starting state.
        readMore.onBackPressed();

        assertTrue(readMore.isFinishing());
        assertFalse(shadowOf(readMore).getResultIntent().getBooleanExtra("newComment", true));
        assertTrue(shadowOf(readMore).getResultIntent().getBooleanExtra("support", false));
    }
}
