/*
 * Drives the app's friend features end to end under Robolectric: the search screen, friend-request
 * pushes and the actions on their notifications, and the friends tab of GameActivity with its
 * request pager, pull-to-refresh, quick-add chips and toolbar search. Each test signs up a user
 * through TestHost and creates other users on other devices. It makes requests happen by posting
 * friendaction calls straight to the test server, then takes the pushes queued for this device's
 * token and replays them into the app with TestHost.push. Checks read the views, toasts, the
 * notification manager shadow, the local friends provider through status(), and the server's own
 * view through a search posted as another user.
 */
package projects.fahad.com.bingo;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import projects.fahad.com.bingo.Providers.BingoContract.FriendsContract;
import projects.fahad.com.bingo.model.Friend2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static projects.fahad.com.bingo.TestHost.app;
import static projects.fahad.com.bingo.TestHost.text;
import static projects.fahad.com.bingo.TestHost.token;
import static projects.fahad.com.bingo.TestHost.waitFor;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets its own nanoTime suffix.
     * Names like "bob" + stamp are therefore unique on the shared server, and a search for the
     * stamp alone can only match users this test created.
     */
    private final String stamp = String.valueOf(System.nanoTime());

    @Test
    public void findsAPersonByNameSendsARequestAndHearsItAccepted() throws Exception {
        // signUp returns the new user's id and makes this device that user. otherDevice registers
        // a user whose pushes are queued under another token, so they never reach this app unless
        // replayed.
        int a = TestHost.signUp("ann" + stamp);
        int b = TestHost.otherDevice("bob" + stamp);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView list = search.findViewById(R.id.searchlist);
        // submit passes true as the submit flag of setQuery, so the activity runs its search at
        // once rather than waiting for a key press.
        submit(search, "bob" + stamp);
        // The search reply arrives asynchronously, so waitFor polls until exactly one row is laid
        // out.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("bob" + stamp, text(list.getChildAt(0), R.id.name));
        list.getChildAt(0).findViewById(R.id.add).performClick();
        // The add click posts in the background; the toast is the only sign that it finished.
        waitFor(() -> "Friend Request Sent".equals(ShadowToast.getTextOfLatestToast()));
        // the request the user sent offers only its withdrawal, not accept
        assertEquals("decline", buttons(list.getChildAt(0)));

        // The other user answers with status 1 toward the user, which is the accept of the request
        // just sent. The server then queues exactly one push for this device, which is taken and
        // replayed below.
        act(b, a, 1);
        List<Map<String, String>> pushes = TestHost.server().takePushes(token());
        assertEquals(1, pushes.size());
        TestHost.push(pushes.get(0));
        // Replaying the push writes status 1 into the local friends row for the other user, and it
        // posts the notification that is checked next.
        assertEquals(1, status(b));
        assertEquals("Friend Request Accepted", notification("You and bob" + stamp + " are now friends")
                .extras.getString(Notification.EXTRA_TITLE));
        // The server side agrees: a search posted as the other user returns the user with
        // user_status 1.
        assertEquals(1, searchAs(b, "ann" + stamp).getInt("user_status"));
    }

    @Test
    public void aNewRequestPushPostsANotificationWhoseActionsAnswerIt() throws Exception {
        int a = TestHost.signUp("ann" + stamp);
        int b = TestHost.otherDevice("bob" + stamp), c = TestHost.otherDevice("cat" + stamp);
        // Two incoming requests, each with status 0, so both pushes are replayed and should post
        // one notification each.
        act(b, a, 0);
        act(c, a, 0);
        for (Map<String, String> push : TestHost.server().takePushes(token())) TestHost.push(push);
        assertEquals(0, status(b));
        System.gc(); // Picasso keeps the photo's target only weakly while it loads
        // The notifications appear only after the sender's photo loads, so the test waits for the
        // later request's notification before using either one.
        waitFor(() -> notification("cat" + stamp + " wants to be your friend") != null);
        // actions[0] accepts, as the status 1 below shows. Sending its PendingIntent only starts a
        // service, and runServices runs that service before the checks.
        notification("bob" + stamp + " wants to be your friend").actions[0].actionIntent.send();
        TestHost.runServices();
        assertEquals(1, status(b));
        // After acceptance the request notification is gone, and a "now friends" notification has
        // been posted in its place.
        assertEquals(null, notification("bob" + stamp + " wants to be your friend"));
        assertTrue(notification("You are now friends with bob" + stamp) != null);
        // actions[1] declines. The local status becomes 2, and the server also reports 2 when the
        // user searches for that sender.
        notification("cat" + stamp + " wants to be your friend").actions[1].actionIntent.send();
        TestHost.runServices();
        assertEquals(2, status(c));
        assertEquals(2, searchAs(a, "cat" + stamp).getInt("user_status"));

        // commit is used instead of apply so the setting is on disk before the next push is
        // handled.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(app().getString(R.string.pref_game_notifications), false).commit();
        int d = TestHost.otherDevice("dan" + stamp);
        act(d, a, 0);
        for (Map<String, String> push : TestHost.server().takePushes(token())) TestHost.push(push);
        // With the setting off, the request is still stored locally with status 0; only the
        // notification is held back.
        assertEquals(0, status(d));
        Thread.sleep(300); // time for a photo load, had one started
        // Runs any main-looper work left over, so a notification that was going to be posted late
        // would already be there when the null check runs.
        TestHost.idle();
        assertEquals(null, notification("dan" + stamp + " wants to be your friend"));
    }

    @Test
    public void acceptsAndDeclinesRequestsInSearch() throws Exception {
        int a = TestHost.signUp("ann" + stamp);
        int b = TestHost.otherDevice("bob" + stamp), c = TestHost.otherDevice("cat" + stamp);
        act(b, a, 0);
        act(c, a, 0);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView list = search.findViewById(R.id.searchlist);
        // Searching by the stamp alone returns both senders. The expected list fixes their order,
        // and row 0 is the first sender.
        submit(search, stamp);
        waitFor(() -> names(list).equals(List.of("bob" + stamp, "cat" + stamp)));
        // An incoming request row offers both accept and decline.
        assertEquals("accept decline", buttons(list.getChildAt(0)));
        list.getChildAt(0).findViewById(R.id.accept).performClick();
        waitFor(() -> ("You are now friends with bob" + stamp).equals(ShadowToast.getTextOfLatestToast()));
        // Once accepted, the row shows no action buttons at all.
        assertEquals("", buttons(list.getChildAt(0)));
        list.getChildAt(1).findViewById(R.id.decline).performClick();
        // Declining turns the row back into a plain add row, and the change appears
        // asynchronously.
        waitFor(() -> buttons(list.getChildAt(1)).equals("add"));
        assertEquals(1, searchAs(b, "ann" + stamp).getInt("user_status"));
        // The server keeps status 1 for the accepted sender and status 2 for the declined one.
        assertEquals(2, searchAs(c, "ann" + stamp).getInt("user_status"));
    }

    @Test
    public void findingNoOneShowsTheEmptyView() throws Exception {
        TestHost.signUp("ann" + stamp);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        submit(search, "nobody" + stamp);
        TextView empty = search.findViewById(R.id.emptyView);
        // The empty view only becomes visible after the reply arrives, so the test polls for it.
        // It then checks that both the list and the loading spinner are hidden.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No one found", empty.getText().toString());
        assertEquals(View.GONE, search.findViewById(R.id.searchlist).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void anEmptyQuerySendsNothing() throws Exception {
        TestHost.signUp("ann" + stamp);
        // Passing an empty bingo.search.query extra at launch checks that the screen starts idle.
        // The loading view stays hidden and the list stays shown, because no request is made.
        Intent intent = new Intent(app(), SearchActivity.class).putExtra("bingo.search.query", "");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        assertEquals(View.GONE, search.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.searchlist).getVisibility());
    }

    /**
     * The stand-in never answers remainingfriends with the user's own requests or an unknown
     * status, so this one reply comes from a plain loopback server made here.
     */
    @Test
    public void loadedFriendsSkipOwnRequestsAndUnknownStatuses() throws Exception {
        int a = TestHost.signUp("ann" + stamp);
        // Entry 101 is the user's own request, since its action id is the user's id. Entry 102
        // carries status 3, and entry 103 is a request made by 103 itself. Only 103 is expected to
        // show.
        JSONArray friends = new JSONArray()
                .put(entry(101, "own", 0, a)).put(entry(102, "odd", 3, 102)).put(entry(103, "new", 0, 103));
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", ex -> {
            // as the service does, it leaves out the ids that the request's friend_id_list holds
            Matcher sent = Pattern.compile("name=\"friend_id_list\"\r\n\r\n([^\r]*)")
                    .matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A request with no friend_id_list part counts as knowing no ids, so every entry is
            // returned.
            List<String> known = sent.find() ? List.of(sent.group(1).split(",")) : List.of();
            JSONArray left = new JSONArray();
            for (int i = 0; i < friends.length(); i++)
                if (!known.contains(String.valueOf(friends.optJSONObject(i).optInt("id")))) left.put(friends.opt(i));
            // success is 0 when any entry is left and 1 when none are left, with the remaining
            // entries sent under "friend".
            byte[] reply = ("{\"tag\":\"remainingfriends\",\"success\":" + (left.length() > 0 ? 0 : 1)
                    + ",\"friend\":" + left + "}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        fake.start();
        String real = System.getProperty("bingo.server");
        // The app reads the bingo.server system property as its base URL. Pointing it at the
        // loopback port sends the friends tab's request here, and the finally block restores the
        // old value.
        System.setProperty("bingo.server", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + fake.getAddress().getPort() + "/");
        try {
            ViewGroup pager = friendsTab().findViewById(R.id.requestPager);
            waitFor(() -> pager.getChildCount() == 1);
            assertEquals("new" + stamp, text(pager.getChildAt(0), R.id.name));
        } finally {
            System.setProperty("bingo.server", real);
            fake.stop(0);
        }
        // status() returns -1 when no local row exists. So the own request (101) and the status-3
        // entry (102) were not stored, and 103 was stored with status 0.
        assertEquals(List.of(-1, -1, 0), List.of(status(101), status(102), status(103)));
    }

    /**
     * Builds one remainingfriends entry in the shape the app parses. The stamp keeps the name
     * unique, and the image is a file URI so no network photo load starts.
     */
    private JSONObject entry(int id, String name, int status, int actionId) throws Exception {
        return new JSONObject().put("id", id).put("username", name + stamp).put("email", name + "@example.com")
                .put("image", "file:///none.png").put("adapterpos", 0).put("user_status", status).put("user_action_id", actionId);
    }

    @Test
    public void acceptsAndDeclinesRequestsInTheFriendsTab() throws Exception {
        int a = TestHost.signUp("ann" + stamp);
        int b = TestHost.otherDevice("bob" + stamp), c = TestHost.otherDevice("cat" + stamp);
        act(b, a, 0);
        act(c, a, 0);
        GameActivity game = friendsTab();
        ViewGroup pager = game.findViewById(R.id.requestPager);
        // Each pending request gets its own page in the pager, so two requests mean two child
        // pages.
        waitFor(() -> pager.getChildCount() == 2);
        // Pages are found by name rather than by position, because the order of the two requests
        // is not fixed.
        page(pager, "bob" + stamp).findViewById(R.id.accept).performClick();
        TestHost.runServices();
        // Accepting moves the sender into the friend list once the started service has run.
        waitFor(() -> names(game.findViewById(R.id.friendList)).equals(List.of("bob" + stamp)));
        page(pager, "cat" + stamp).findViewById(R.id.decline).performClick();
        TestHost.runServices();
        // After the last request is declined, the view with id mainlayout is hidden.
        waitFor(() -> game.findViewById(R.id.mainlayout).getVisibility() == View.GONE);
        assertEquals(2, status(c));
        assertEquals(1, searchAs(b, "ann" + stamp).getInt("user_status"));
        assertEquals(2, searchAs(c, "ann" + stamp).getInt("user_status"));
    }

    @Test
    public void pullToRefreshLoadsRemainingFriendsOrSaysNoNewFriends() throws Exception {
        int a = TestHost.signUp("ann" + stamp);
        int b = TestHost.otherDevice("bob" + stamp), c = TestHost.otherDevice("cat" + stamp);
        // The first friend exists before the tab opens, so the first load shows only that friend.
        befriend(a, b);
        GameActivity game = friendsTab();
        RecyclerView list = game.findViewById(R.id.friendList);
        waitFor(() -> names(list).equals(List.of("bob" + stamp)));
        // The second friendship is made after the first load, so only a refresh can bring it in.
        befriend(a, c);
        pull(game.findViewById(R.id.swipe));
        waitFor(() -> names(list).equals(List.of("bob" + stamp, "cat" + stamp)));
        // A refresh that finds new friends shows no toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        pull(game.findViewById(R.id.swipe));
        // A second refresh finds nothing new. It toasts "No new friends" and stops the spinner.
        assertEquals("No new friends", ShadowToast.getTextOfLatestToast());
        assertTrue(!((SwipeRefreshLayout) game.findViewById(R.id.swipe)).isRefreshing());
    }

    @Test
    public void quickAddOfUpToTwoFriendsStartsANewGame() throws Exception {
        int a = TestHost.signUp("ann" + stamp);
        befriend(a, TestHost.otherDevice("bob" + stamp));
        befriend(a, TestHost.otherDevice("cat" + stamp));
        befriend(a, TestHost.otherDevice("dan" + stamp));
        GameActivity game = friendsTab();
        RecyclerView list = game.findViewById(R.id.friendList);
        waitFor(() -> names(list).size() == 3);
        // Long-clicking selects a friend as a chip. The third long-click is refused with a toast,
        // so only two chips exist.
        for (int i = 0; i < 3; i++) list.getChildAt(i).performLongClick();
        assertEquals("Maximum 2 friends allowed", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((ViewGroup) game.findViewById(R.id.container)).getChildCount());
        game.findViewById(R.id.start_game).performClick();
        // The start button launches NewGameActivity. Its new_game_user_item extra carries the
        // chosen Friend2 objects in the order they were picked.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(NewGameActivity.class.getName(), started.getComponent().getClassName());
        List<String> chosen = new ArrayList<>();
        for (Friend2 f : started.<Friend2>getParcelableArrayListExtra("new_game_user_item")) chosen.add(f.name);
        assertEquals(List.of("bob" + stamp, "cat" + stamp), chosen);
        // cat's chip, made on the full list, is removed while a search shows bob alone
        shadowOf(game).clickMenuItem(R.id.search);
        ((SearchView) game.findViewById(R.id.search_view)).setQuery("bo", false);
        // The filter runs through a service, so runServices is needed before the filtered list can
        // be used.
        TestHost.runServices();
        ((ViewGroup) game.findViewById(R.id.container)).getChildAt(1).findViewById(R.id.decline).performClick();
        // The remaining pick stays checked in the filtered list.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.checked).getVisibility());
        // Closing the search restores all three friends. The removed friend's row is unchecked,
        // and one chip is left.
        game.onBackPressed();
        assertEquals(List.of("bob" + stamp, "cat" + stamp, "dan" + stamp), names(list));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.checked).getVisibility());
        assertEquals(1, ((ViewGroup) game.findViewById(R.id.container)).getChildCount());
    }

    @Test
    public void toolbarSearchFiltersTheFriendsAndClosingRestoresThem() throws Exception {
        int a = TestHost.signUp("ann" + stamp);
        befriend(a, TestHost.otherDevice("bob" + stamp));
        befriend(a, TestHost.otherDevice("cat" + stamp));
        GameActivity game = friendsTab();
        RecyclerView list = game.findViewById(R.id.friendList);
        waitFor(() -> names(list).size() == 2);
        shadowOf(game).clickMenuItem(R.id.search);
        ((SearchView) game.findViewById(R.id.search_view)).setQuery("ca", false);
        TestHost.runServices();
        // Typing "ca" narrows the list to the one friend whose name starts with it.
        assertEquals(List.of("cat" + stamp), names(list));
        Toolbar bar = game.findViewById(R.id.toolbar_search);
        // The close button has no id, so it is found among the toolbar's children by its "Close
        // search" content description.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if ("Close search".contentEquals(String.valueOf(bar.getChildAt(i).getContentDescription()))) bar.getChildAt(i).performClick();
        }
        TestHost.idle();
        // Closing hides the search toolbar and brings back the full friend list.
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(List.of("bob" + stamp, "cat" + stamp), names(list));
    }

    private static GameActivity friendsTab() throws Exception {
        // The friend_tab extra opens GameActivity on its friends tab. runServices then runs the
        // loads that the activity started during setup.
        Intent intent = new Intent(app(), GameActivity.class).putExtra("friend_tab", true);
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        TestHost.runServices();
        return game;
    }

    /**
     * Finds the request page showing the given name, and throws AssertionError when no page
     * matches.
     */
    private static View page(ViewGroup pager, String name) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (name.equals(text(pager.getChildAt(i), R.id.name))) return pager.getChildAt(i);
        }
        throw new AssertionError("no request from " + name);
    }

    private static List<String> names(RecyclerView list) {
        // Idles first so pending adapter and layout work is applied. Because names() is called
        // inside waitFor lambdas, every poll sees fresh rows.
        TestHost.idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i), R.id.name));
        return names;
    }

    /** Drags the list down as a finger would, then runs what the refresh started. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // Drags down from y 20 to y 620 at the horizontal centre, which is far enough to trigger
        // the refresh.
        TestHost.drag(swipe, swipe.getWidth() / 2f, 20, 620);
        // Robolectric runs the spinner's animation without drawing it, so the end-of-animation
        // callback a drawn frame would make is made here.
        View spinner = ReflectionHelpers.getField(swipe, "mCircleView");
        // Both the field name and the method name belong to the support library's private
        // internals. If they change, ReflectionHelpers fails at run time.
        ReflectionHelpers.callInstanceMethod(spinner, "onAnimationEnd");
        TestHost.runServices();
    }

    /** A friendship made on the server by the two users' other devices. */
    private static void befriend(int a, int b) throws Exception {
        // One user requests with status 0 and the other answers with status 1, which leaves the
        // two as friends on the server.
        act(a, b, 0);
        act(b, a, 1);
    }

    /** A friendaction posted by another device (or by the user's account, without a token). */
    private static void act(int from, int to, int status) throws Exception {
        // adapterpos is always sent as 0, because these calls come from no list row.
        TestHost.post("tag", "friendaction", "id", String.valueOf(from), "friendid", String.valueOf(to),
                "user_status", String.valueOf(status), "adapterpos", "0");
    }

    private static JSONObject searchAs(int id, String name) throws Exception {
        // Returns the first search result as seen by user id. It throws JSONException when the
        // friends array is empty.
        return TestHost.post("tag", "search", "id", String.valueOf(id), "searchname", name)
                .getJSONArray("friends").getJSONObject(0);
    }

    private static int status(int friendId) {
        try (Cursor c = app().getContentResolver().query(FriendsContract.buildFriendUri(friendId),
                new String[]{"status"}, null, null, null)) {
            // Reads the local status for that friend, or -1 when the provider has no row for the
            // id.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private static Notification notification(String text) {
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Notifications are matched by their body text, and null is returned when none
            // matches.
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return n;
        }
        return null;
    }

    /** The action buttons a search row shows. */
    private static String buttons(View row) {
        // Idles first so visibility changes from a finished request are applied. The result names
        // the visible buttons in the fixed order accept, decline, add, separated by spaces, and is
        // "" when none are visible.
        TestHost.idle();
        StringBuilder s = new StringBuilder();
        if (row.findViewById(R.id.accept).getVisibility() == View.VISIBLE) s.append("accept ");
        if (row.findViewById(R.id.decline).getVisibility() == View.VISIBLE) s.append("decline ");
        if (row.findViewById(R.id.add).getVisibility() == View.VISIBLE) s.append("add ");
        return s.toString().trim();
    }

    private static void submit(SearchActivity activity, String query) {
        // Idles so the toolbar menu is inflated and the search item exists before it is looked up.
        TestHost.idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery(query, true);
    }
}
