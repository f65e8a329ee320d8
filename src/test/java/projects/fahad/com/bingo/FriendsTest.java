package projects.fahad.com.bingo;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import projects.fahad.com.bingo.Providers.BingoContract.FriendsContract;
import projects.fahad.com.bingo.model.Friend2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    private final String stamp = String.valueOf(System.nanoTime());

    @Test
    public void findsAPersonByNameSendsARequestAndHearsItAccepted() throws Exception {
        int a = TestHost.signUp("ann" + stamp);
        int b = other("bob");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView list = search.findViewById(R.id.searchlist);
        submit(search, "bob" + stamp);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("bob" + stamp, text(list.getChildAt(0), R.id.name));
        list.getChildAt(0).findViewById(R.id.add).performClick();
        waitFor(() -> "Friend Request Sent".equals(ShadowToast.getTextOfLatestToast()));
        // the request the user sent offers only its withdrawal, not accept
        assertEquals("decline", buttons(list.getChildAt(0)));

        act(b, a, 1);
        List<Map<String, String>> pushes = TestHost.server().takePushes(token());
        assertEquals(1, pushes.size());
        TestHost.push(pushes.get(0));
        assertEquals(1, status(b));
        assertEquals("You and bob" + stamp + " are now friends", lastNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, searchAs(b, "ann" + stamp).getInt("user_status"));
    }

    @Test
    public void aNewRequestPushPostsANotificationWhoseActionsAnswerIt() throws Exception {
        int a = TestHost.signUp("ann" + stamp);
        int b = other("bob"), c = other("cat");
        act(b, a, 0);
        act(c, a, 0);
        for (Map<String, String> push : TestHost.server().takePushes(token())) TestHost.push(push);
        assertEquals(0, status(b));
        System.gc(); // Picasso keeps the photo's target only weakly while it loads
        waitFor(() -> notification("cat" + stamp + " wants to be your friend") != null);
        notification("bob" + stamp + " wants to be your friend").actions[0].actionIntent.send();
        TestHost.runServices();
        assertEquals(1, status(b));
        assertEquals(null, notification("bob" + stamp + " wants to be your friend"));
        assertTrue(notification("You are now friends with bob" + stamp) != null);
        notification("cat" + stamp + " wants to be your friend").actions[1].actionIntent.send();
        TestHost.runServices();
        assertEquals(2, status(c));
        assertEquals(2, searchAs(a, "cat" + stamp).getInt("user_status"));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String token() {
        return app().getSharedPreferences("USERPREFERENCE", Context.MODE_PRIVATE).getString("tokenreceived", "");
    }

    /** Another device's user, registered with its own token "tok-NAME". */
    private int other(String name) throws Exception {
        name += stamp;
        JSONObject r = TestHost.post("tag", "register", "username", name, "email", name + "@example.com", "password", "00ff");
        int id = r.getJSONObject("user").getInt("id");
        TestHost.post("tag", "gcmregister", "id", String.valueOf(id), "gcmtoken", "tok-" + name);
        return id;
    }

    /** A friendaction posted by another device (or by the user's account, without a token). */
    private static void act(int from, int to, int status) throws Exception {
        TestHost.post("tag", "friendaction", "id", String.valueOf(from), "friendid", String.valueOf(to),
                "user_status", String.valueOf(status), "adapterpos", "0");
    }

    private static JSONObject searchAs(int id, String name) throws Exception {
        return TestHost.post("tag", "search", "id", String.valueOf(id), "searchname", name)
                .getJSONArray("friends").getJSONObject(0);
    }

    private static int status(int friendId) {
        try (Cursor c = app().getContentResolver().query(FriendsContract.buildFriendUri(friendId),
                new String[]{"status"}, null, null, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private static Notification notification(String text) {
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return n;
        }
        return null;
    }

    private static Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.get(all.size() - 1);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The action buttons a search row shows. */
    private static String buttons(View row) {
        TestHost.idle();
        StringBuilder s = new StringBuilder();
        if (row.findViewById(R.id.accept).getVisibility() == View.VISIBLE) s.append("accept ");
        if (row.findViewById(R.id.decline).getVisibility() == View.VISIBLE) s.append("decline ");
        if (row.findViewById(R.id.add).getVisibility() == View.VISIBLE) s.append("add ");
        return s.toString().trim();
    }

    private static void submit(SearchActivity activity, String query) {
        TestHost.idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery(query, true);
    }

    /** Runs the main looper while a background task (UploadTask sleeps 6 s) finishes. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
