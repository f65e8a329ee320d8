/*
 * Robolectric tests that drive the account screens as a user would. Each test builds an activity,
 * types into fields, clicks, runs the queued services, and opens whichever activity the app
 * started next through the next helper. Shared state lives in TestHost and in the app's shared
 * preferences. Tests edit the preferences directly to put the app at a chosen stage, such as
 * user_registered 1 (logged in) or 2 (device registered). Each test makes a unique name from
 * System.nanoTime so that accounts from other tests do not collide.
 */
package projects.fahad.com.bingo;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import projects.fahad.com.bingo.Providers.BingoContract;
import projects.fahad.com.bingo.Services.MyInstanceIDListenerService;
import projects.fahad.com.bingo.Services.RegistrationIntentService;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static projects.fahad.com.bingo.TestHost.app;
import static projects.fahad.com.bingo.TestHost.prefs;
import static projects.fahad.com.bingo.TestHost.runServicesNow;
import static projects.fahad.com.bingo.TestHost.snackbar;

/** Account screens: launch routing, sign up, log in, forgot password, device registration, logout, settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The screens a test leaves open are never destroyed, and LocalBroadcastManager outlives the
     * test: forget their receivers, so a later test's broadcasts (say "registrationcomplete") do
     * not reach them.
     */
    @After
    public void forgetOpenScreensReceivers() throws Exception {
        // mInstance is the support library's private singleton field. Setting it to null makes the
        // next getInstance create a fresh manager with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void signupOfNewUserRegistersTheDeviceAndReachesGames() throws Exception {
        TestHost.playServicesPresent();
        TestHost.server();
        String name = "ann" + System.nanoTime();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle();
        main.findViewById(R.id.signup).performClick();
        // next also asserts that the started activity is RegisterActivity and fails the test
        // otherwise.
        RegisterActivity register = next(RegisterActivity.class);
        type(register, R.id.username, name);
        type(register, R.id.email, name + "@example.com");
        type(register, R.id.password, "secret1");
        register.findViewById(R.id.proceed).performClick();
        // The register request runs in RegisterService only when services are run; its reply then
        // starts GcmRegisterActivity.
        TestHost.runServices();

        GcmRegisterActivity gcm = next(GcmRegisterActivity.class);
        assertEquals("Hi " + name, ((TextView) gcm.findViewById(R.id.username)).getText().toString());
        // Runs the device registration the screen started, after which the screen opens the games
        // screen.
        TestHost.runServices();
        next(GameActivity.class);
        SharedPreferences prefs = prefs();
        // 2 marks a registered device; the login test expects 1 before device registration.
        assertEquals(2, prefs.getInt("user_registered", 0));
        assertTrue(prefs.getBoolean("tokensenttoserver", false));
        assertEquals(name + "@example.com", prefs.getString("email", null));

        // the same email a second time is refused
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.username, name + "b");
        type(register, R.id.email, name + "@example.com");
        type(register, R.id.password, "secret2");
        register.findViewById(R.id.proceed).performClick();
        runServicesNow();
        assertEquals("This email is already registered. Please log in", snackbar(register));
        // A refused signup must start no activity from this screen.
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void withoutPlayServicesNoDeviceRegistrationStarts() throws Exception {
        // Set before the screen is built, so its Play services check sees a missing service.
        PlayServicesShadow.result = ConnectionResult.SERVICE_MISSING;
        Robolectric.buildActivity(GcmRegisterActivity.class).setup();
        TestHost.idle();
        // A null result shows that the registration service was never started.
        assertNull(shadowOf(app()).getNextStartedService());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("Google Play services"));
    }

    @Test
    public void deviceRegistrationGoesOnAfterAPauseOrARecreation() throws Exception {
        TestHost.playServicesPresent();
        // The account exists before the preferences are rewound below.
        TestHost.signUp("ian" + System.nanoTime());
        // the registration finishes while the screen is paused (the user looked at another app)
        prefs().edit().putInt("user_registered", 1).putBoolean("tokensenttoserver", false).commit();
        ActivityController<GcmRegisterActivity> screen = Robolectric.buildActivity(GcmRegisterActivity.class).setup();
        // Paused before the services run, so the registration result arrives while the screen is
        // not resumed.
        screen.pause();
        TestHost.runServices();
        screen.resume();
        // The screen must act on the result when resumed and finish itself.
        assertTrue(screen.get().isFinishing());
        next(GameActivity.class);
        assertEquals(2, prefs().getInt("user_registered", 0));
        screen.pause().stop().destroy();   // as its finish() does on the device

        // the screen comes back from its saved state after the process died: nothing is running
        prefs().edit().putInt("user_registered", 1).putBoolean("tokensenttoserver", false).commit();
        // A non-null Bundle makes onCreate see restored state, as after process death, and the
        // screen must still start the registration.
        screen = Robolectric.buildActivity(GcmRegisterActivity.class).setup(new Bundle());
        TestHost.runServices();
        next(GameActivity.class);
        assertTrue(prefs().getBoolean("tokensenttoserver", false));
        screen.pause().stop().destroy();
    }

    @Test
    public void leavingTheLaunchScreenDuringTheLogoRoutesOnlyOnce() throws Exception {
        // Signed up, so the launch screen will route once the logo finishes.
        TestHost.signUp("jay" + System.nanoTime());
        ShadowChoreographer.setPaused(true);   // frames come as the clock runs: the logo grows for 800 ms
        // turned while the logo still grows: the new screen routes, the old one does not
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
        // 100 ms falls inside the 800 ms growth, so routing has not happened yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Bundle state = new Bundle();
        // saveInstanceState fills state, which the new instance receives as it would after a
        // rotation.
        launch.pause().stop().saveInstanceState(state).destroy();
        Robolectric.buildActivity(MainActivity.class).setup(state);
        TestHost.idle();
        assertEquals(GameActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // A second started activity would mean the destroyed instance routed too.
        assertNull(shadowOf(app()).getNextStartedActivity());

        // back pressed while the logo still grows: nothing opens
        launch = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Back and then destroy, while the logo still grows; after idling, no screen may start.
        launch.get().onBackPressed();
        launch.pause().stop().destroy();
        TestHost.idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void relaunchSyncsAnUnsyncedUserAndGoesStraightOnWhenSynced() throws Exception {
        TestHost.playServicesPresent();
        TestHost.signUp("bob" + System.nanoTime());
        // logged in, device not yet registered: back to the registration screen
        prefs().edit().putInt("user_registered", 1).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.idle();
        assertEquals(GcmRegisterActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // sync 0 with user_registered 2 makes the launch screen show its loading view and start a
        // new_sync request.
        prefs().edit().putInt("user_registered", 2).putInt("sync", 0).commit();
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.idle();
        assertEquals(View.VISIBLE, launch.get().findViewById(R.id.loading).getVisibility());
        // peekNextStartedService reads the intent without removing it from the started-services
        // queue.
        Intent sync = shadowOf(app()).peekNextStartedService();
        assertEquals("new_sync", sync.getStringExtra("request_tag"));
        launch.pause();   // the sync's reply comes while the user looks at another app
        TestHost.runServices();
        launch.resume();
        // Handling the reply on resume makes the launch screen finish and open the games screen.
        assertTrue(launch.get().isFinishing());
        next(GameActivity.class);
        // sync becomes 1 after a successful sync.
        assertEquals(1, prefs().getInt("sync", 0));

        Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.idle();
        next(GameActivity.class);
        // Drains every started service; none may be another new_sync now that sync is 1.
        for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
            assertFalse("new_sync".equals(started.getStringExtra("request_tag")));
        }
    }

    @Test
    public void loginOfKnownUserGoesOnToDeviceRegistration() throws Exception {
        String name = "cid" + System.nanoTime();
        TestHost.signUp(name);
        // Clearing the preferences after signUp leaves the account on the server but the device
        // signed out, as after a fresh install.
        prefs().edit().clear().commit();
        LoginActivity login = openLogin();
        type(login, R.id.email, name + "@example.com");
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.proceed).performClick();
        TestHost.runServices();
        next(GcmRegisterActivity.class);
        // user_registered 1 marks a finished login with device registration still pending.
        assertEquals(1, prefs().getInt("user_registered", 0));
        assertTrue(prefs().getBoolean("isLogin", false));
    }

    @Test
    public void loginReplyArrivingWhileTheScreenIsPausedIsStillHandled() throws Exception {
        String name = "kay" + System.nanoTime();
        TestHost.signUp(name);
        prefs().edit().clear().commit();
        // Kept as a controller so the test can pause and resume the screen.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = screen.get();
        type(login, R.id.email, name + "@example.com");
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.proceed).performClick();
        screen.pause();   // the user looks at another app while the request is pending
        TestHost.runServices();
        screen.resume();
        // Reads LoginActivity's package-private progressDialog; handling the reply on resume must
        // have hidden it.
        assertFalse(login.progressDialog.isShowing());
        assertEquals(GcmRegisterActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginErrorsAreShown() throws Exception {
        String name = "dan" + System.nanoTime();
        // Creates the account that the wrong-password attempt below targets.
        TestHost.signUp(name);
        prefs().edit().clear().commit();
        LoginActivity login = openLogin();
        // An empty email fails the first check, so no request may reach a service.
        EditText email = type(login, R.id.email, "");
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.proceed).performClick();
        assertEquals("cannot be empty", email.getError().toString());
        assertNull(shadowOf(app()).getNextStartedService());

        type(login, R.id.email, name + "@example.com");
        type(login, R.id.password, "wrong99");
        login.findViewById(R.id.proceed).performClick();
        runServicesNow();
        assertEquals("Incorrect email or password", snackbar(login));

        // An email no account uses, with the wrong password still in place; the server answers
        // that it is not registered.
        type(login, R.id.email, "nobody" + System.nanoTime() + "@example.com");
        login.findViewById(R.id.proceed).performClick();
        runServicesNow();
        assertEquals("You have not registered. Please register with Bingo", snackbar(login));
        // Neither error may open another screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordTellsItWasSentForAKnownEmailOnly() throws Exception {
        String name = "eve" + System.nanoTime();
        TestHost.signUp(name);
        prefs().edit().clear().commit();
        LoginActivity login = openLogin();
        // forgotPassword types into the dialog and runs the services before returning, so the
        // Snackbar already holds the reply.
        forgotPassword(login, name + "@example.com");
        assertEquals("Your password has been sent to your email id.", snackbar(login));
        // The x prefix gives an email that no account has.
        forgotPassword(login, "x" + name + "@example.com");
        assertEquals("You have not registered. Please register with Bingo", snackbar(login));
    }

    @Test
    public void loginOnAnotherDeviceShowsLoggedOnElsewhereHere() throws Exception {
        String name = "fay" + System.nanoTime();
        int id = TestHost.signUp(name);
        String password = TestHost.hex("secret1");
        // Posts straight to the server as another device would: a login, then a gcmregister for
        // the same id with a different token.
        assertEquals(0, TestHost.post("tag", "login", "email", name + "@example.com", "password", password).getInt("success"));
        assertEquals(0, TestHost.post("tag", "gcmregister", "id", String.valueOf(id), "gcmtoken", "other" + name).getInt("success"));

        // this device opens the app again: the games screen asks the server for its games
        Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.idle();
        GameActivity game = next(GameActivity.class);
        // awaitDialog waits for the games screen's background load, whose reply raises the dialog
        // and sets appdeprecated.
        AlertDialog dialog = awaitDialog();
        assertTrue(prefs().getBoolean("appdeprecated", false));
        assertEquals("You have logged in on another device. Please log in again to play here.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // while the flag is set, a relaunch shows the dialog instead of routing
        Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.idle();
        // The relaunch builds its own dialog, a different object from the earlier one.
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // OK logs this device out and opens the launch screen (the panel: see the logout test)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
        // id reads 0 because logout cleared every preference; the tables are not checked, because
        // DeleteService is not run here.
        assertEquals(0, prefs().getInt("id", 0));
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutFromProfileClearsTheUserAndReturnsToThePanel() throws Exception {
        TestHost.signUp("gus" + System.nanoTime());
        // One row in the friends table after sign-up; logout must leave none.
        assertEquals(1, count());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestHost.idle();
        // The logout menu item opens a confirmation dialog, whose positive button is pressed next.
        shadowOf(profile).clickMenuItem(R.id.logout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the DeleteService that logout started before the table is counted.
        TestHost.runServices();
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(0, count());
        assertTrue(profile.isFinishing());
        MainActivity main = next(MainActivity.class);
        TestHost.idle();
        // With no user stored, the launch screen shows its authentication panel.
        assertEquals(View.VISIBLE, main.findViewById(R.id.authentication).getVisibility());
    }

    @Test
    public void settingsSwitchesPersistAndChatNotificationsCanBeTurnedOff() throws Exception {
        TestHost.signUp("hal" + System.nanoTime());
        // The games screen is built directly to reach its settings menu item.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        TestHost.idle();
        shadowOf(game).clickMenuItem(R.id.action_settings);
        Intent open = shadowOf(game).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());

        // With default settings, the chat message produces one notification.
        chatMessage();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        // Cleared so that the final count measures only the second message.
        notifications.cancelAll();

        // Built with the intent the games screen started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getFragmentManager().findFragmentById(R.id.settings_container);
        android.preference.SwitchPreference chat = (android.preference.SwitchPreference)
                fragment.findPreference(app().getString(R.string.pref_chat_notifications));
        assertTrue(chat.isChecked());
        // Taps the switch's row in the list rather than setting it in code.
        clickPreference(fragment, chat);
        assertFalse(chat.isChecked());
        // The switch writes to the default shared preferences, which the notification code reads;
        // a missing key would read as true.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(app().getString(R.string.pref_chat_notifications), true));

        // A fresh settings screen must show the stored value, while the other switches stay on.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (SettingsActivity.SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
        assertFalse(((android.preference.SwitchPreference) fragment.findPreference(app().getString(R.string.pref_chat_notifications))).isChecked());
        assertTrue(((android.preference.SwitchPreference) fragment.findPreference(app().getString(R.string.pref_game_sound))).isChecked());
        chatMessage();
        // The same message now shows no notification.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void tokenRefreshRegistersTheDeviceAgain() throws Exception {
        TestHost.signUp("ida" + System.nanoTime());
        prefs().edit().putBoolean("tokensenttoserver", false).commit();
        // create and then startCommand run the service's start handling once, with flags 0 and
        // start id 1.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(app()).peekNextStartedService().getComponent().getClassName());
        TestHost.runServices();
        assertTrue(prefs().getBoolean("tokensenttoserver", false));
    }

    // ---- helpers ----

    private static int count() {
        // try-with-resources closes the cursor after all rows are counted.
        try (Cursor c = app().getContentResolver().query(BingoContract.FriendsContract.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The activity the app started last, brought up as the device would. */
    private static <T extends Activity> T next(Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next start
        // in order.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("nothing started, expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built with the started intent so its extras reach the activity, then idled so its posted
        // work runs.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestHost.idle();
        return activity;
    }

    /**
     * Goes through the launch screen's login button, as a signed-out user would.
     */
    private static LoginActivity openLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle();
        main.findViewById(R.id.login).performClick();
        return next(LoginActivity.class);
    }

    private static EditText type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        // Returns the field so callers can check the error it gets.
        field.setText(text);
        return field;
    }

    private static void forgotPassword(LoginActivity login, String email) throws Exception {
        login.findViewById(R.id.forgotpassword).performClick();
        // The latest dialog is the one the forgot-password tap just showed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runServicesNow();
    }

    /** Runs the services until a dialog shows; the screen's loaders answer from a background thread. */
    private static AlertDialog awaitDialog() throws Exception {
        TestHost.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the preference's row in the settings list. */
    private static void clickPreference(android.preference.PreferenceFragment fragment, android.preference.Preference preference) {
        // A PreferenceFragment's rows live in the ListView with the platform list id.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                // getChildAt counts from the first visible row: item 5 with row 3 first visible is
                // child 2.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // Reached only when the preference has no row in the list.
        throw new AssertionError("no row for " + preference.getKey());
    }

    /** What MyGcmListenerService sends for a chat message no open screen takes. */
    private static void chatMessage() {
        Intent intent = new Intent("com.bingo.chat.orderedbroadcast");
        // setPackage keeps the ordered broadcast inside this app.
        intent.setPackage(app().getPackageName());
        intent.putExtra("game_id", 1L);
        intent.putExtra("title", "Ann");
        intent.putExtra("message", "hello");
        app().sendOrderedBroadcast(intent, null);
        // Idles so the receivers run before the notification count is checked.
        TestHost.idle();
    }
}
