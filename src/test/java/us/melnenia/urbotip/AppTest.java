package us.melnenia.urbotip;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import backend.BackendServer;

/**
 * Starts the backend replacement of stubs/backend for each test, with its seed data (users 1 Ana
 * and 3 Cleo by Facebook, 2 Ben by Google, causes 1 to 13), on the port the strings name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String ANA = "fb-token-ana";
    static final String CLEO = "fb-token-cleo";
    static final String BEN = "google-token-ben";

    BackendServer backend;
    HttpServer fixedReply;
    final Context context = RuntimeEnvironment.getApplication();
    final int port = java.net.URI.create(context.getString(R.string.server_url)).getPort();

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(port, Paths.get("stubs/backend/seed.json"));
    }

    @After
    public void stopBackend() {
        backend.stop();
        if (fixedReply != null) {
            fixedReply.stop(0);
        }
        HeldResponseHandler.held.clear();
        CityGeocoder.noService = false;
    }

    /** Stops the backend and answers every call on its port with this JSON. */
    void answerEveryCall(String json) throws IOException {
        backend.stop();
        fixedReply = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        fixedReply.createContext("/", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fixedReply.start();
    }

    /** A cancelled timer takes no more tasks. */
    static void assertCancelled(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 60000);
            fail("timer still running");
        } catch (IllegalStateException expected) {
        }
    }

    /** The device's geocoder: it knows the seed users' city, and answers null without its service. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        static boolean noService;

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            if (noService) {
                return null;
            }
            Address address = new Address(Locale.US);
            address.setLatitude(40.0);
            address.setLongitude(-3.0);
            return name.equals("Springfield, Utopia") ? Collections.singletonList(address) : Collections.<Address>emptyList();
        }
    }

    /**
     * loopj 1.4.4 holds a response handler only weakly while its reply waits in the main looper,
     * which a test idles later than a device does: a garbage collection in between drops the
     * reply. Tests hold every handler strongly, so none is lost.
     */
    @Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler", isInAndroidSdk = false)
    public static class HeldResponseHandler {
        static final List<Object> held = new ArrayList<>();
        @RealObject
        AsyncHttpResponseHandler real;

        @Implementation
        protected void __constructor__() {
            Shadow.invokeConstructor(AsyncHttpResponseHandler.class, real);
            held.add(real);
        }
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * Runs the main looper, where the app's HTTP replies arrive, and its clock along with real time,
     * until the condition holds.
     */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the activity finishes and returns the screen it opened. */
    static Intent nextScreen(Activity activity) {
        waitFor(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Signs in as the app does after a provider's sign-in: the stored token, then MainActivity. */
    Intent signIn(String token, String provider) {
        prefs().edit().putBoolean("auth", true).putString("accessToken", token).putString("provider", provider).commit();
        return nextScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    static <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }
}
