/*
 * Robolectric tests that drive the add-cause wizard through its pages as a user would, then read
 * the created cause back from the test backend over HTTP. Helpers sign in and open the wizard, and
 * settle pushes the pager's page animation to its end. Other helpers feed camera and gallery
 * results through the shadow activity and send touches to step 3's map. The tests cover a camera
 * photo through every step, a skipped photo after going back, the pin's hit box and clamping,
 * closing and back, a recreated activity, and a failed send.
 */
package us.melnenia.urbotip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import us.melnenia.urbotip.widget.ImagePin;

/** Job 7: the five steps of the add-cause wizard, from the photo to the new cause's detail. */
public class AddCauseTest extends AppTest {

    /**
     * The controller is kept so a test can recreate or destroy the activity. wizard holds the
     * instance in use.
     */
    ActivityController<AddCauseActivity> controller;
    AddCauseActivity wizard;

    /** Signs in and opens the wizard with the map's last location stored. */
    void openWizard(float lat, float lng) {
        signIn(ANA, "facebook");
        // The location is committed before the activity is built, so it is already stored when the
        // wizard starts.
        prefs().edit().putFloat("currentLat", lat).putFloat("currentLng", lng).commit();
        // setup() creates, starts and resumes the activity and makes it visible, so its views are
        // laid out before the test touches them.
        controller = Robolectric.buildActivity(AddCauseActivity.class, new Intent(context, AddCauseActivity.class)).setup();
        wizard = controller.get();
    }

    /** Runs the pager's page animation to its end, frame by frame, as drawing would. */
    void settle() {
        // Each pass advances the main looper's clock by one 16 ms frame and then lets the pager
        // step its scroller. 200 frames give 3.2 s of clock.
        for (int frame = 0; frame < 200; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            wizard.mPager.computeScroll();
        }
    }

    Bitmap background() {
        return ((BitmapDrawable) wizard.imageBackground.getDrawable()).getBitmap();
    }

    void click(int id) {
        wizard.findViewById(id).performClick();
    }

    /** Clicks a view of the wizard's current step. */
    void tap(int id) {
        // The view is looked up in the fragment of the page in view, so ids used by several steps,
        // such as buttonRight, resolve to the current step.
        wizard.mAdapter.getItem(wizard.mPager.getCurrentItem()).getView().findViewById(id).performClick();
        settle();
    }

    /** Writes a JPEG photo, turned as the EXIF orientation says. */
    static void photo(OutputStream out, int width, int height) throws Exception {
        // A blank image of the requested size. The quality of 80 only changes the file's size.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();
    }

    void pickFromGallery(int width, int height) throws Exception {
        tap(R.id.buttonGallery);
        Intent pick = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "gallery.jpg");
        // Inserting a row makes the resolver assign the image a DATA path. The photo is then
        // written at that path, so the wizard's DATA lookup finds a real file.
        Uri image = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor cursor = context.getContentResolver().query(image, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            File file = new File(cursor.getString(0));
            // The directory of the assigned path may not exist yet in the test's file system.
            file.getParentFile().mkdirs();
            photo(new FileOutputStream(file), width, height);
        }
        // Answers the pick request just started with RESULT_OK and the image's content Uri, as a
        // gallery would.
        shadowOf(wizard).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        settle();
    }

    void writeCause(String title, String detail) {
        View step2 = wizard.addStep2.getView();
        Button next = step2.findViewById(R.id.buttonRight);
        assertEquals("Back", ((Button) step2.findViewById(R.id.buttonLeft)).getText().toString());
        assertEquals("Next", next.getText().toString());
        // Next stays disabled until the title has text. The detail may be empty, as later tests
        // pass "".
        assertFalse(next.isEnabled());
        ((EditText) step2.findViewById(R.id.editCauseTitle)).setText(title);
        assertTrue(next.isEnabled());
        ((EditText) step2.findViewById(R.id.editCauseDetail)).setText(detail);
        // Moves on to step 3 and runs the page animation to its end.
        tap(R.id.buttonRight);
    }

    /** Sends a touch to step 3's map, where the pin lies. */
    void touchMap(int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Touches go to the root view of step 3's map fragment rather than to the pin or the map
        // directly.
        wizard.addStep3.getChildFragmentManager().findFragmentById(R.id.mapCause).getView()
                .dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    void drag(int fromX, int fromY, int toX, int toY) {
        touchMap(MotionEvent.ACTION_DOWN, fromX, fromY);
        // Two moves, halfway and then to the end, so code that tracks the previous point sees a
        // path rather than a single jump.
        touchMap(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2);
        touchMap(MotionEvent.ACTION_MOVE, toX, toY);
        touchMap(MotionEvent.ACTION_UP, toX, toY);
    }

    LatLngBounds mapRegion() {
        return wizard.addStep3.mMap.getProjection().getVisibleRegion().latLngBounds;
    }

    JSONObject get(String path) throws Exception {
        // Reads the backend directly at the app's own API URL, outside the app.
        try (InputStream in = new URL(context.getString(R.string.server_api_url) + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    int heartHeight() {
        return ((BitmapDrawable) wizard.addStep5.imageHeartOff.getDrawable()).getBitmap().getHeight();
    }

    @Test
    public void photoFromTheCameraThroughEveryStepCreatesTheCause() throws Exception {
        openWizard(40.0f, -3.0f);

        // Writing through the resolver at the EXTRA_OUTPUT Uri puts the photo where the wizard
        // asked the camera to put it.
        tap(R.id.buttonCamera);
        Intent camera = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        photo(context.getContentResolver().openOutputStream(shot), 2048, 1536);
        // EXIF is set on the same file through its path, marking the 2048x1536 photo as turned 90
        // degrees.
        ExifInterface exif = new ExifInterface(wizard.addStep1.photoFile.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The camera result carries no data; the wizard has to find the photo in photoFile.
        shadowOf(wizard).receiveResult(camera, Activity.RESULT_OK, new Intent());
        settle();
        // Scaled by 4 and turned upright.
        assertEquals(384, background().getWidth());
        assertEquals(512, background().getHeight());
        assertNotNull("darkened", wizard.imageBackground.getColorFilter());

        writeCause("Hole in the road", "Deep and wide");
        // Pages are 0-based, so item 2 is step 3, the map.
        assertEquals(2, wizard.mPager.getCurrentItem());

        // Step 3: the pin starts at the centre; dragged east, it leaves the map where it was.
        View map = wizard.addStep3.relativeLayoutMap;
        assertEquals(map.getWidth() / 2, wizard.addStep3.imagePin.getXPin());
        assertEquals(map.getHeight() / 2, wizard.addStep3.imagePin.getYPin());
        LatLngBounds before = mapRegion();
        // The pin is grabbed 10 px above its point, inside its image, whose bottom centre is the
        // pin's position.
        int pinX = map.getWidth() / 2;
        int pinY = map.getHeight() / 2 - 10;
        drag(pinX, pinY, pinX + 60, pinY);
        assertEquals(map.getWidth() / 2 + 60, wizard.addStep3.imagePin.getXPin());
        // An unchanged east edge shows the drag moved only the pin, not the map.
        assertEquals(before.northeast.longitude, mapRegion().northeast.longitude, 0);
        tap(R.id.buttonRight);
        // After Next, the cause's coordinates lie inside the visible map. Because the pin was
        // dragged east of the centre at longitude -3.0, they lie east of that longitude.
        assertTrue(mapRegion().contains(new LatLng(wizard.causeLat, wizard.causeLng)));
        assertTrue(wizard.causeLng > -3.0);

        // Step 4: category 5 and sharing.
        tap(R.id.imageType5);
        TextView type = wizard.addStep4.textTypeCause;
        // Tapping category 5 shows that category's label in that category's colour.
        assertEquals(context.getString(R.string.KCategory5), type.getText().toString());
        assertEquals(context.getResources().getColor(R.color.KCategoryColor5), type.getCurrentTextColor());
        tap(R.id.toggleShareFacebook);
        tap(R.id.buttonRight);

        // Sending the cause finishes the wizard and opens the detail screen, with the new cause's
        // id in the causeId extra.
        Intent detail = nextScreen(wizard);
        assertEquals(CauseDetailActivity.class.getName(), detail.getComponent().getClassName());
        int heart = wizard.addStep5.heartOff.getHeight();
        // For example, a heartOff 100 px high gives 100 - (int) 90.0 = 10 px for imageHeartOff's
        // bitmap.
        assertEquals(heart - (int) (heart * 0.9f), heartHeight());

        // The created cause is read back from the backend by the id passed to the detail screen.
        JSONObject cause = get("cause/detail/" + detail.getIntExtra("causeId", 0)).getJSONObject("success").getJSONObject("cause");
        assertEquals("Hole in the road", cause.getString("title"));
        assertEquals("Deep and wide", cause.getString("description"));
        assertEquals(5, cause.getInt("category"));
        assertEquals(wizard.causeLat, cause.getDouble("lat"), 1e-9);
        assertEquals(wizard.causeLng, cause.getDouble("lng"), 1e-9);
        assertEquals(1, cause.getJSONArray("photos").length());
        // With a photo attached, streetview is 0; the skipped-photo test below expects 1.
        assertEquals(0, cause.getInt("streetview"));
    }

    @Test
    public void skippedPhotoWithStreetViewAfterGoingBackFromAGalleryPhoto() throws Exception {
        openWizard(40.01f, -2.99f);

        // The 300x200 gallery photo is shown at its full width of 300, unlike the scaled camera
        // photo.
        pickFromGallery(300, 200);
        assertEquals(1, wizard.mPager.getCurrentItem());
        assertEquals(300, background().getWidth());
        // Going back from step 2 restores the default background and drops the darkening filter.
        tap(R.id.buttonLeft);
        assertEquals(0, wizard.mPager.getCurrentItem());
        assertEquals(R.drawable.background, shadowOf(wizard.imageBackground.getDrawable()).getCreatedFromResId());
        assertNull(wizard.imageBackground.getColorFilter());

        // Skipping keeps the default background.
        tap(R.id.buttonSkip);
        assertEquals(R.drawable.background, shadowOf(wizard.imageBackground.getDrawable()).getCreatedFromResId());
        writeCause("Street View only", "");
        // These taps go from step 3 to step 4 and then send, with no category tapped; the cause
        // gets category 1.
        tap(R.id.buttonRight);
        tap(R.id.buttonRight);

        Intent detail = nextScreen(wizard);
        JSONObject cause = get("cause/detail/" + detail.getIntExtra("causeId", 0)).getJSONObject("success").getJSONObject("cause");
        assertEquals("Street View only", cause.getString("title"));
        assertEquals(1, cause.getInt("category"));
        assertEquals(0, cause.getJSONArray("photos").length());
        // With no photo, the cause is stored with streetview set to 1.
        assertEquals(1, cause.getInt("streetview"));
        assertEquals(View.INVISIBLE, wizard.addStep5.imageHeartOff.getVisibility());
    }

    @Test
    public void pinIsHitOnItsImageClampedInsideTheMapAndHoldsTheMapStill() {
        openWizard(40.0f, -3.0f);
        ImagePin pin = wizard.addStep3.imagePin;
        View map = wizard.addStep3.relativeLayoutMap;
        int w = pin.getWidth();
        int h = pin.getHeight();

        // The pin's position is the bottom centre of its image. With w = 40 and h = 60 at (100,
        // 200), x spans 80..120 and y spans 140..200, edges included.
        pin.setPositionPin(100, 200);
        assertEquals(100, pin.getXPin());
        assertEquals(200, pin.getYPin());
        assertTrue(pin.contains(100 - w / 2, 200 - h));
        assertTrue(pin.contains(100 + w - w / 2, 200));
        assertFalse(pin.contains(100 + w - w / 2 + 1, 200));
        assertFalse(pin.contains(100, 201));

        LatLngBounds before = mapRegion();
        // Dragging from 10 px above the pin to (5, 10) would push the image past the top-left, so
        // the pin stops at (w/2, h), with its image still inside the map.
        drag(100, 190, 5, 10);
        assertEquals(w / 2, pin.getXPin());
        assertEquals(h, pin.getYPin());
        // Dragging past the bottom-right stops the pin at (map width - w/2, map height).
        drag(w / 2, h - 5, map.getWidth() + 50, map.getHeight() + 50);
        assertEquals(map.getWidth() - w / 2, pin.getXPin());
        assertEquals(map.getHeight(), pin.getYPin());
        // The map's north edge is unchanged, so pin drags leave the map still.
        assertEquals(before.northeast.latitude, mapRegion().northeast.latitude, 0);

        // A drag that does not start on the pin moves the map.
        drag(100, 100, 100, 200);
        // Dragging the map down shows ground farther north, so the north edge's latitude rises.
        assertTrue(mapRegion().northeast.latitude > before.northeast.latitude);
        assertEquals(map.getHeight(), pin.getYPin());
    }

    @Test
    public void closeAsksFromStep2OnAndBackLeavesAtOnce() {
        openWizard(40.0f, -3.0f);
        // On step 1, close finishes the wizard at once, with no dialog.
        click(R.id.imageClose);
        assertTrue(wizard.isFinishing());

        // A fresh wizard is opened because the first one has finished.
        wizard = open(AddCauseActivity.class, new Intent(context, AddCauseActivity.class));
        tap(R.id.buttonSkip);
        click(R.id.imageClose);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.kAreYouSure), shadowOf(confirm).getTitle().toString());
        // The negative button keeps the wizard open. Idling the looper runs the work queued by the
        // click.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wizard.isFinishing());
        click(R.id.imageClose);
        // The positive button confirms, and the wizard finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wizard.isFinishing());

        wizard = open(AddCauseActivity.class, new Intent(context, AddCauseActivity.class));
        tap(R.id.buttonSkip);
        // Back from step 2 finishes the wizard at once, with no dialog.
        wizard.onBackPressed();
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void aRecreatedWizardWorksOnTheStepsShownAndLeavingStopsTheSkipAnimation() {
        openWizard(40.0f, -3.0f);
        // recreate() destroys and rebuilds the activity, as a rotation does. wizard then points at
        // the new instance, so tap and writeCause use its fragments.
        wizard = controller.recreate().get();
        tap(R.id.buttonSkip);
        writeCause("After a rotation", "");
        // The pin is centred again on the rebuilt step 3.
        assertEquals(wizard.addStep3.relativeLayoutMap.getWidth() / 2, wizard.addStep3.imagePin.getXPin());
        tap(R.id.buttonRight);
        tap(R.id.buttonRight);

        // The timer appears only after step 5 has started, so the test waits for it. Destroying
        // the activity must then cancel it.
        waitFor(() -> wizard.addStep5.timerAnimation != null);
        controller.destroy();
        assertCancelled(wizard.addStep5.timerAnimation);
    }

    @Test
    public void aCauseNotCreatedGoesBackToStep4ToSendAgain() throws Exception {
        openWizard(40.0f, -3.0f);
        tap(R.id.buttonSkip);
        writeCause("Not sent", "");
        tap(R.id.buttonRight);

        // No server, then a reply without the new cause.
        backend.stop();
        // With the backend stopped, the send fails. The wizard returns to page 3 (step 4), toasts
        // the connection error and shows the close button again.
        tap(R.id.buttonRight);
        waitFor(() -> wizard.mPager.getCurrentItem() == 3);
        assertEquals(context.getString(R.string.kConnectionErrorTitle), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, wizard.imageClose.getVisibility());
        // Every call now gets an error reply instead of a cause. The second failed send adds a
        // second toast and leaves the wizard open on step 4.
        answerEveryCall("{\"error\":\"not saved\"}");
        tap(R.id.buttonRight);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(3, wizard.mPager.getCurrentItem());
        assertFalse(wizard.isFinishing());
    }
}
