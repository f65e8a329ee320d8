/*
 * Static helpers that drive the app under Robolectric: one lazily started BingoServer for the
 * whole JVM, sign-up through the app's own services or by direct HTTP for other users, and a loop
 * that runs every service the app queues. startService only queues an intent here and the main
 * looper moves only when idled, so callers go through runServices, waitFor or push to get that
 * work done.
 */
package projects.fahad.com.bingo;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import bingoserver.BingoServer;
import projects.fahad.com.bingo.Services.MyGcmListenerService;
import projects.fahad.com.bingo.Services.RegisterService;
import projects.fahad.com.bingo.Services.RegistrationIntentService;
import projects.fahad.com.bingo.request.MultipartRequest;
import projects.fahad.com.bingo.util.AesEncryptor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests and the start: one web service stand-in for the whole run, the
 * services the app starts run as the device would run them, and pushes delivered as GCM would.
 */
public final class TestHost {
    private static BingoServer server;

    private TestHost() {
    }

    public static synchronized BingoServer server() {
        // Port 0 lets the OS pick a free loopback port; the URL goes into the bingo.server
        // property once, and every later call returns this same instance.
        if (server == null) {
            server = BingoServer.start(0);
            System.setProperty("bingo.server", server.url());
        }
        return server;
    }

    /**
     * Signs a new user up on this device through the app's own services (RegisterService, then
     * RegistrationIntentService), as after GcmRegisterActivity; returns the user's id.
     */
    public static int signUp(String name) throws Exception {
        Application app = app();
        // Called for its side effect: the server is running and bingo.server is set before the
        // services post to it.
        server();
        ContentValues values = MultipartRequest.buildContentValues(new String[]{"tag", "username", "email", "password"},
                new String[]{"register", name, name + "@example.com", hex("secret1")});
        Intent register = new Intent(app, RegisterService.class);
        register.putExtra("request_content_values", values);
        register.putExtra("request_tag", "register");
        // Under Robolectric this only queues the intent; runServices below runs the two services
        // in the order they were started, and anything they start in turn.
        app.startService(register);
        app.startService(new Intent(app, RegistrationIntentService.class));
        runServices();
        SharedPreferences prefs = prefs();
        // commit() writes synchronously, so the values are stored before the id is read and before
        // any later test step.
        prefs.edit().putInt("user_registered", 2).putInt("sync", 1).commit();
        return prefs.getInt("id", 0);
    }

    /**
     * Another device's user: signs up there (password "secret1") and registers that device's own
     * GCM token, "tok" + id, whose pushes takePushes("tok" + id) hands over; returns the user's id.
     */
    public static int otherDevice(String name) throws Exception {
        // Goes straight to the server, so this device's preferences and stored token are left
        // untouched.
        int id = post("tag", "register", "username", name, "email", name + "@example.com", "password", hex("secret1"))
                .getJSONObject("user").getInt("id");
        post("tag", "gcmregister", "id", String.valueOf(id), "gcmtoken", "tok" + id);
        return id;
    }

    /** The password as the app sends it: AES-encrypted, as hex text. */
    public static String hex(String password) throws Exception {
        return AesEncryptor.toHex(new AesEncryptor().encrypt(password));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's own preferences (USERPREFERENCE): the user's id, state and token. */
    public static SharedPreferences prefs() {
        return app().getSharedPreferences("USERPREFERENCE", Context.MODE_PRIVATE);
    }

    /** This device's GCM token, as the app stored it ("" before registration). */
    public static String token() {
        return prefs().getString("tokenreceived", "");
    }

    /** Posts a request to the web service as another device would; keys and values alternate. */
    public static JSONObject post(String... keysAndValues) throws Exception {
        // Pairs are taken in order; with an odd count the last key has no value and is dropped,
        // e.g. five arguments give two pairs.
        String[] keys = new String[keysAndValues.length / 2];
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = keysAndValues[2 * i];
            values[i] = keysAndValues[2 * i + 1];
        }
        return new JSONObject(MultipartRequest.postMultipart(MultipartRequest.buildContentValues(keys, values)));
    }

    /** Tells Robolectric that the device's Play services app is present. */
    public static void playServicesPresent() {
        PlayServicesShadow.result = ConnectionResult.SUCCESS;
    }

    /** Runs the main looper, then each service the app has started, until none is left. */
    public static void runServices() throws Exception {
        // Runs posted work first, since that work may itself start services.
        idle();
        Intent intent;
        // A service may start further services, so the queue is read until empty, with two seconds
        // of looper time after each one.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            runService(intent);
            idle();
        }
    }

    /**
     * runServices without letting the clock run on (the main looper runs only what is due now),
     * so a short snackbar is still up.
     */
    public static void runServicesNow() throws Exception {
        // Plain idle() runs only tasks due now, whereas idle() in this class moves the clock two
        // seconds.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            runService(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void runService(Intent intent) throws Exception {
        // The class is loaded by the name in the intent's component, so the intent needs an
        // explicit component.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
        if (service instanceof IntentService) {
            // onHandleIntent is protected and normally runs on the IntentService's worker thread;
            // calling it by reflection runs the work here, synchronously, so it is done when
            // runService returns.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Waits until the condition holds, for up to 15 s: lets background threads (loaders,
     * AsyncTasks, UploadTask's 6 s sleep, Picasso) work, runs the main looper a little and the
     * services the app has started.
     */
    public static void waitFor(BooleanSupplier done) throws Exception {
        // The 15 s limit is wall-clock time, not looper time.
        long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            // Each round: 50 ms real sleep for other threads, 100 ms of looper time, then
            // runServices, whose idle() adds two more seconds, so looper time runs ahead at 2.1 s
            // or more per round.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runServices();
        }
    }

    /** Delivers a push message to the app as GCM would, and runs what it starts. */
    public static void push(Map<String, String> message) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyGcmListenerService.class);
        for (Map.Entry<String, String> e : message.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1 on the freshly
        // created listener.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
        runServices();
    }

    /** A finger drag on the view from (x, from) to (x, to), in pixels, in ten moves. */
    public static void drag(View v, float x, float from, float to) {
        // All events share down time t; moves come at t+10 through t+100 ms, each a tenth further,
        // e.g. from 100 to 300 gives y 120, 140, ..., 300, and the up at t+120 lands on the end
        // point.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, to, 0));
        idle();
    }

    public static void idle() {
        // Moves the paused main looper's clock two seconds, running whatever comes due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The text of the snackbar the activity shows; fails if it shows none. */
    public static String snackbar(Activity activity) {
        // Searched through the whole decor view by the design library's snackbar_text id.
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        if (text == null) {
            throw new AssertionError("no snackbar");
        }
        return text.getText().toString();
    }

    /** The text of the TextView with the id under root. */
    public static String text(View root, int id) {
        // Throws NullPointerException when no view has the id and ClassCastException when it is
        // not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with the id in the activity's window. */
    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
