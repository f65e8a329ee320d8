/*
 * Drives the game features end to end under Robolectric. This covers starting a game by picking
 * friends, the waiting room, turn-by-turn play, the games tab, in-game chat, the notifications
 * posted for game and chat pushes, and the line-counting rules. A fresh user A signs up before
 * each test, and each other player is made A's friend through friend(). The other player's side is
 * played by posting the app's own request tags straight to the test server (createnewgame,
 * newgamewaitingaction, playgameaction, sendmessage). deliver() replays the pushes queued for A's
 * token into the app. Checks read views, the notification manager shadow, the content provider,
 * and server game data fetched with getgamedata.
 */
package projects.fahad.com.bingo;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import projects.fahad.com.bingo.Providers.BingoContract;
import projects.fahad.com.bingo.Services.AddNewGameService;
import projects.fahad.com.bingo.request.MultipartRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static projects.fahad.com.bingo.TestHost.snackbar;
import static projects.fahad.com.bingo.TestHost.text;
import static projects.fahad.com.bingo.TestHost.token;
import static projects.fahad.com.bingo.TestHost.waitFor;

/** Games: new game, waiting room, play, chat, the games tab and the game and chat pushes. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * a is A's id, aName is A's unique username, and aToken is the push token A's device
     * registered at sign-up. deliver() and the push-dropping steps all depend on aToken.
     */
    private int a;
    private String aName, aToken;

    /**
     * Runs before every test, so every test starts with a brand-new user A and no friends or
     * games.
     */
    @Before
    public void signUpA() throws Exception {
        // the app's sound files play as on a device
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The nanoTime suffix keeps usernames unique across tests on the shared server.
        aName = "ann" + System.nanoTime();
        a = TestHost.signUp(aName);
        aToken = token();
    }

    // ---- new game ----

    @Test
    public void newGameFindsTheFriendLocallyAndOpensTheWaitingRoom() throws Exception {
        String bName = "bea" + System.nanoTime();
        int b = friend(bName);
        Intent room = newGame(bName);
        // The waiting-room intent carries the new game's id as newgameid inside its "bundle"
        // extra.
        long g = room.getBundleExtra("bundle").getLong("newgameid");
        // The server records A as the initiator, and the invited player is the first entry of
        // user_gcm.
        JSONObject game = game(g, b);
        assertEquals(a, game.getInt("game_initiate"));
        assertEquals(bName, game.getJSONArray("user_gcm").getJSONObject(0).getString("username"));
        NewGameWaitingActivity w = Robolectric.buildActivity(NewGameWaitingActivity.class, room).setup().get();
        assertEquals("Game " + g, text(w, R.id.gameview));
        // The waiting room lists the invitee with a WAITING state and a resend button. This shows
        // after the player lookup finishes.
        waitFor(() -> texts(w.findViewById(R.id.container)).equals("[" + bName + "][WAITING][RESEND INVITE]"));
        // Creating the game sends the invitee one push, tagged newgame.
        assertEquals("newgame", push(b, 0).getString("tag"));
    }

    @Test
    public void aThirdPickOrARepeatIsRefused() throws Exception {
        String b = "bea" + System.nanoTime(), c = "cal" + System.nanoTime(), d = "dan" + System.nanoTime();
        friend(b);
        friend(c);
        friend(d);
        NewGameActivity ng = Robolectric.buildActivity(NewGameActivity.class).setup().get();
        pick(ng, b);
        // Picking the same friend twice shows a snackbar and adds nothing.
        pick(ng, b);
        assertEquals("Friend already added", snackbar(ng));
        pick(ng, c);
        pick(ng, d);
        // A third distinct pick is refused, so only the first two names appear in the chip
        // container.
        assertEquals("Maximum 2 friends allowed", snackbar(ng));
        assertEquals("[" + b + "][" + c + "]", texts(ng.findViewById(R.id.container)));
    }

    @Test
    public void aGameStartedJustBeforeTheUserStepsAwayStillOpensItsWaitingRoom() throws Exception {
        String bName = "bea" + System.nanoTime();
        friend(bName);
        ActivityController<NewGameActivity> screen = Robolectric.buildActivity(NewGameActivity.class).setup();
        pick(screen.get(), bName);
        screen.get().findViewById(R.id.startLayout).performClick();
        // The activity is stopped before its start request has been handled. This checks that the
        // reply still opens the waiting room and dismisses the progress dialog.
        screen.pause().stop();
        TestHost.runServices();
        Intent room = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(NewGameWaitingActivity.class.getName(), room == null ? null : room.getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- waiting room ----

    @Test
    public void theGameStartsWhenTheFriendAccepts() throws Exception {
        String bName = "bea" + System.nanoTime();
        int b = friend(bName);
        Intent room = newGame(bName);
        long g = room.getBundleExtra("bundle").getLong("newgameid");
        NewGameWaitingActivity w = Robolectric.buildActivity(NewGameWaitingActivity.class, room).setup().get();
        waitFor(() -> w.findViewById(R.id.resendinvite) != null);
        w.findViewById(R.id.resendinvite).performClick();
        TestHost.runServices();
        // Resending makes a second newgame push, at index 1 after the one sent when the game was
        // created.
        assertEquals("newgame", push(b, 1).getString("tag"));
        accept(g, b);
        deliver();
        // Delivering the accept push posts this notification. The open waiting room then starts
        // PlayGameActivity with the same game_id.
        assertEquals("Game Invite Accepted", latestNotification());
        waitFor(() -> shadowOf(w).peekNextStartedActivity() != null);
        Intent play = shadowOf(w).getNextStartedActivity();
        assertEquals(PlayGameActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(g, play.getLongExtra("game_id", 0));
    }

    @Test
    public void repliesThatComeWhileTheUserIsAwayStillCloseTheInviteDialogAndTheRefreshSpinner() throws Exception {
        String bName = "bea" + System.nanoTime();
        friend(bName);
        ActivityController<NewGameWaitingActivity> screen = Robolectric.buildActivity(NewGameWaitingActivity.class, newGame(bName)).setup();
        NewGameWaitingActivity w = screen.get();
        waitFor(() -> w.findViewById(R.id.resendinvite) != null);
        w.findViewById(R.id.resendinvite).performClick();
        w.findViewById(R.id.refresh).performClick();
        // Both the resend and the refresh are still in flight, so the dialog is showing when the
        // user leaves.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        screen.pause().stop();
        TestHost.runServices();
        screen.restart().resume();
        // After coming back, the replies that arrived while the screen was stopped have closed the
        // dialog and made the refresh button visible again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, w.findViewById(R.id.refresh).getVisibility());
    }

    @Test
    public void anInviteeAcceptsFromTheNotificationAndGetsACard() throws Exception {
        int b = friend("bea" + System.nanoTime());
        // B creates the game with A, lists both players, starts the game itself, and sends its own
        // token so A's reply can push back to B.
        JSONObject created = TestHost.post("tag", "createnewgame", "id", "" + b, "newgamelist", a + "|" + b,
                "new_game_numbers", card(""), "new_game_startingID", "" + b, "gcmtoken", "tok" + b);
        deliver();
        assertEquals("New Game Request", latestNotification());
        // The notification's content intent may wrap a back stack, so the last saved intent is the
        // one that opens the waiting room.
        Intent[] opened = shadowOf(notifications().get(0).contentIntent).getSavedIntents();
        NewGameWaitingActivity w = Robolectric.buildActivity(NewGameWaitingActivity.class, opened[opened.length - 1]).setup().get();
        TestHost.runServices();
        // Robolectric does not pass a change of all players on to the observers of one player's
        // row (a device does); refresh re-reads the answers
        w.findViewById(R.id.refresh).performClick();
        TestHost.runServices();
        // initiateLayout, which holds the accept button, appears once the waiting room knows A is
        // an invitee who has not yet answered.
        waitFor(() -> w.findViewById(R.id.initiateLayout).getVisibility() == View.VISIBLE);
        w.findViewById(R.id.accept).performClick();
        TestHost.runServices();
        waitFor(() -> shadowOf(w).peekNextStartedActivity() != null);
        JSONObject game = game(created.getLong("game_id"), b);
        // After A accepts, the server reports the game with game_status 2.
        assertEquals(2, game.getInt("game_status"));
        String myCard = game.getJSONArray("user_gcm").getJSONObject(0).getString("new_game_numbers");
        // A's card is made by the app on accept. Its numbers half, before the '|', must hold 25
        // distinct values.
        assertEquals(25, new HashSet<>(List.of(myCard.split("\\|")[0].split(","))).size());
    }

    // ---- play ----

    @Test
    public void playersTakeTurnsUntilFiveLinesThenRestartWithTheSameFriends() throws Exception {
        String bName = "bea" + System.nanoTime();
        int b = friend(bName);
        long g = newGame(bName).getBundleExtra("bundle").getLong("newgameid");
        accept(g, b);
        deliver();
        PlayGameActivity p = open(g);
        ViewGroup box = p.findViewById(R.id.box);
        View popup = p.findViewById(R.id.gamepopuplayout);
        Set<String> called = new HashSet<>();
        // The server decides who starts, so the loop reads the starter and then alternates.
        boolean aTurn = game(g, b).getInt("new_game_startingID") == a;
        // The loop is capped at 50 turns and ends as soon as the result popup shows. A full card
        // has only 25 numbers, so the cap is never reached when the game ends normally.
        for (int t = 0; t < 50 && popup.getVisibility() != View.VISIBLE; t++, aTurn = !aTurn) {
            if (aTurn) {
                waitFor(() -> turnOf(p) == a);
                int i = 0;
                while (!box.getChildAt(i).isClickable()) i++;
                called.add(text(box.getChildAt(i), R.id.box_text));
                box.getChildAt(i).performClick();
                TestHost.runServices();
                waitFor(() -> turnOf(p) == b || popup.getVisibility() == View.VISIBLE);
            } else {
                // B plays the lowest number nobody has called, so every number is called at most
                // once.
                int n = 1;
                while (called.contains("" + n)) n++;
                called.add("" + n);
                // move() sends B's card with every called number marked.
                move(g, b, n, called);
                deliver();
                final int number = n;
                // The wait ends when B's number has arrived, the turn is back with A, and that
                // number's cell on A's card can no longer be clicked.
                waitFor(() -> turnOf(p) == a && !cell(box, number).isClickable());
            }
        }
        assertEquals("WON", text(p, R.id.gameStatus));
        assertEquals(aName, text(p, R.id.winnerName));
        JSONObject game = game(g, b);
        // A win sets game_status 3 and records A as winnerid on the server.
        assertEquals(3, game.getInt("game_status"));
        assertEquals(a, game.getInt("winnerid"));
        List<Map<String, String>> bPushes = TestHost.server().takePushes("tok" + b);
        // The last push to B carries A's winning move, with game_success set to true.
        assertTrue(bPushes.get(bPushes.size() - 1).get("message").contains("\"game_success\":\"true\""));
        View restart = p.findViewById(R.id.restartGame);
        waitFor(() -> restart.getVisibility() == View.VISIBLE);
        restart.performClick();
        Intent again = shadowOf(p).getNextStartedActivity();
        NewGameActivity ng = Robolectric.buildActivity(NewGameActivity.class, again).setup().get();
        // Restart opens NewGameActivity with the same friend already chosen.
        assertEquals("[" + bName + "]", texts(ng.findViewById(R.id.container)));
    }

    @Test
    public void syncFetchesAMoveWhosePushWasLost() throws Exception {
        int b = friend("bea" + System.nanoTime());
        // B starts, and A's card is 1..25 in order with nothing marked.
        long g = serverGame(b, card(""), b);
        PlayGameActivity p = open(g);
        ViewGroup box = p.findViewById(R.id.box);
        assertEquals(b, turnOf(p));
        move(g, b, 7, Set.of("7"));
        // Dropping A's queued push simulates a lost move, so only the refresh can bring the move
        // in.
        TestHost.server().takePushes(aToken);
        p.findViewById(R.id.refresh).performClick();
        TestHost.runServices();
        // After syncing, the turn passes to A and cell 7 is marked. The refresh button is shown
        // again once the sync has finished.
        waitFor(() -> turnOf(p) == a && !cell(box, 7).isClickable());
        assertEquals(View.VISIBLE, p.findViewById(R.id.refresh).getVisibility());
    }

    @Test
    public void syncWorksOnAScreenTheSystemCreatedAgain() throws Exception {
        int b = friend("bea" + System.nanoTime());
        long g = serverGame(b, card(""), b);
        ActivityController<PlayGameActivity> screen = Robolectric.buildActivity(PlayGameActivity.class,
                new Intent(app, PlayGameActivity.class).putExtra("game_id", g)).setup();
        TestHost.runServices();
        move(g, b, 7, Set.of("7"));
        TestHost.server().takePushes(aToken);
        // recreate() destroys the activity and builds a new one. This checks that the refresh
        // still works on the new instance.
        PlayGameActivity p = screen.recreate().get();
        p.findViewById(R.id.refresh).performClick();
        TestHost.runServices();
        waitFor(() -> turnOf(p) == a && !cell(p.findViewById(R.id.box), 7).isClickable());
        assertEquals(View.VISIBLE, p.findViewById(R.id.refresh).getVisibility());
    }

    // ---- the games tab ----

    @Test
    public void theGamesTabListsRefreshesAndOpensGames() throws Exception {
        String bName = "bea" + System.nanoTime();
        int b = friend(bName);
        long playing = newGame(bName).getBundleExtra("bundle").getLong("newgameid");
        accept(playing, b);
        deliver();
        // B invites A without a gcmtoken. A's pushes are then dropped, so the app only learns of
        // this game by reloading.
        long invited = TestHost.post("tag", "createnewgame", "id", "" + b, "newgamelist", a + "|" + b,
                "new_game_numbers", card(""), "new_game_startingID", "" + b).getLong("game_id");
        TestHost.server().takePushes(aToken);
        GameActivity ga = Robolectric.buildActivity(GameActivity.class).setup().get();
        ViewGroup list = ga.findViewById(R.id.gameList);
        waitFor(() -> list.getChildCount() == 1 && texts(list).contains(bName));
        // At first only the playing game is listed. It shows the game id, its state, the day, and
        // both player names.
        assertEquals("[Game][" + playing + "][PLAYING][Today][" + aName + "][" + bName + "]", texts(list));
        SwipeRefreshLayout swipe = ga.findViewById(R.id.swipe);
        // The refresh listener is a private field, so it is read by reflection and called directly
        // instead of simulating a drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TestHost.runServices();
        // After refreshing, the invited game appears at index 0 as WAITING, and the spinner has
        // stopped.
        waitFor(() -> list.getChildCount() == 2 && texts(list).contains("[" + invited + "][WAITING]"));
        assertFalse(swipe.isRefreshing());
        list.getChildAt(0).findViewById(R.id.game_item).performClick();
        Intent room = shadowOf(ga).getNextStartedActivity();
        assertEquals(invited, room.getBundleExtra("bundle").getLong("newgameid"));
        // Opening the invited game starts the waiting room with B as initiateId.
        assertEquals(b, room.getBundleExtra("bundle").getLong("initiateId"));
        list.getChildAt(1).findViewById(R.id.game_item).performClick();
        // Opening the playing game also goes through the waiting room, which forwards straight to
        // PlayGameActivity with that game's id.
        NewGameWaitingActivity w = Robolectric.buildActivity(NewGameWaitingActivity.class, shadowOf(ga).getNextStartedActivity()).setup().get();
        waitFor(() -> shadowOf(w).peekNextStartedActivity() != null);
        assertEquals(playing, shadowOf(w).getNextStartedActivity().getLongExtra("game_id", 0));
    }

    @Test
    public void theGamesTabStillListsItsGamesWhenTheScreenStartsAgain() throws Exception {
        long g = invitedGames(2)[0];
        ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class).setup();
        ViewGroup list = screen.get().findViewById(R.id.gameList);
        waitFor(() -> list.getChildCount() == 2 && texts(list).contains("[" + g + "]"));
        String shown = texts(list);
        screen.pause().stop().restart().resume();
        TestHost.runServices();
        // A plain stop and restart must leave the list exactly as it was first shown.
        assertEquals(shown, texts(list));
    }

    @Test
    public void theGamesTabShowsEachPlayerOnceWhenItReloadsBeforeThePlayersAreLookedUp() throws Exception {
        String bName = "bea" + System.nanoTime();
        long g = serverGame(friend(bName), card(""), a);
        ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class).setup();
        ViewGroup list = screen.get().findViewById(R.id.gameList);
        waitFor(() -> texts(list).contains(bName));
        // the user leaves and comes back twice before the players are looked up again
        screen.pause().stop().restart().resume();
        screen.pause().stop().restart().resume();
        TestHost.runServices();
        // After two quick restarts, each player is still shown once for the game.
        assertEquals("[Game][" + g + "][PLAYING][Today][" + aName + "][" + bName + "]", texts(list));
    }

    @Test
    public void scrollingTheGamesDownHidesTheNewGameButtonAndScrollingUpBringsItBack() throws Exception {
        // Ten games are enough rows for the list to scroll.
        invitedGames(10);
        GameActivity ga = Robolectric.buildActivity(GameActivity.class).setup().get();
        ViewGroup list = ga.findViewById(R.id.gameList);
        View fab = ga.findViewById(R.id.fab);
        waitFor(() -> list.getChildCount() > 0 && fab.getVisibility() == View.VISIBLE);
        // Dragging upward from y 400 to y 100 scrolls the list down and hides the new-game button.
        // The reverse drag shows it again.
        TestHost.drag(list, 100, 400, 100);
        waitFor(() -> fab.getVisibility() == View.INVISIBLE);
        TestHost.drag(list, 100, 100, 400);
        waitFor(() -> fab.getVisibility() == View.VISIBLE);
    }

    // ---- chat ----

    @Test
    public void aSentMessageIsStoredPostedAndMarkedSent() throws Exception {
        int b = friend("bea" + System.nanoTime());
        long g = serverGame(b, card(""), a);
        PlayGameActivity p = open(g);
        ((TabLayout) p.findViewById(R.id.tabsLayout)).getTabAt(1).select();
        TestHost.runServices();
        ((EditText) p.findViewById(R.id.sendEditText)).setText(" hello bea ");
        p.findViewById(R.id.sendImageLayout).performClick();
        TestHost.runServices();
        // The message is stored trimmed, and messagesent is 1 once the server has accepted it.
        try (Cursor c = app.getContentResolver().query(BingoContract.GameChatContract.CONTENT_URI,
                new String[]{"message", "messagesent"}, "game_id = ?", new String[]{"" + g}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("hello bea", c.getString(0));
            assertEquals(1, c.getInt(1));
        }
        JSONObject got = push(b, -1);
        assertEquals("newmessage", got.getString("tag"));
        // The push to B carries the text form-encoded, so the space arrives as '+'.
        assertEquals("hello+bea", got.getString("chattext"));
        waitFor(() -> texts(p.findViewById(R.id.chatList)).contains("[hello bea]"));
        // The input field is cleared after sending.
        assertEquals("", text(p, R.id.sendEditText));
    }

    @Test
    public void aReceivedMessageShowsWithTheUnreadCountOnTheChatTab() throws Exception {
        String bName = "bea" + System.nanoTime();
        int b = friend(bName);
        long g = serverGame(b, card(""), a);
        PlayGameActivity p = open(g);
        // chat() sends "hi+ann" as the message, which the app shows as "hi ann".
        chat(g, b, "hi+ann");
        TabLayout tabs = p.findViewById(R.id.tabsLayout);
        // While the game is open, an incoming message raises the count in the chat tab title and
        // posts no notification.
        waitFor(() -> "CHAT (1)".equals(String.valueOf(tabs.getTabAt(1).getText())));
        assertNull(latestNotification());
        tabs.getTabAt(1).select();
        TestHost.runServices();
        waitFor(() -> texts(p.findViewById(R.id.chatList)).startsWith("[" + bName + "][hi ann]"));
        // Opening the chat tab clears the count from its title.
        assertEquals("CHAT", String.valueOf(tabs.getTabAt(1).getText()));
    }

    // ---- game and chat pushes while the game is not open ----

    @Test
    public void pushesPostNotificationsWhenTheGameIsNotOpenAndTheSettingsAllow() throws Exception {
        int b = friend("bea" + System.nanoTime());
        // Both games have B as starter, so B may move first in each.
        long g = serverGame(b, card(""), b), h = serverGame(b, card(""), b);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        // With game notifications off, B's move is still applied without a notification.
        settings.edit().putBoolean(app.getString(R.string.pref_game_notifications), false).commit();
        move(g, b, 3, Set.of("3"));
        deliver();
        assertNull(latestNotification());
        try (Cursor c = app.getContentResolver().query(BingoContract.GamePlayersContract.buildUriWithGameAndUser(g, a),
                new String[]{"game_numbers"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The move is written to A's local card. Splitting "1,2,…|0,0,1,…" on '|' gives the
            // marks, and index 2 (number 3) is "1".
            assertEquals("1", c.getString(0).split("\\|")[1].split(",")[2]);
        }
        // Clearing the settings goes back to the defaults, under which game and chat notifications
        // are shown.
        settings.edit().clear().commit();
        move(h, b, 3, Set.of("3"));
        deliver();
        assertEquals("Play your Move", latestNotification());
        chat(g, b, "hi");
        assertEquals("New Message", latestNotification());
        settings.edit().putBoolean(app.getString(R.string.pref_chat_notifications), false).commit();
        // cancelAll removes the earlier notification, so the null check can only pass if the new
        // chat message posted nothing.
        notices().cancelAll();
        chat(h, b, "again");
        assertNull(latestNotification());
    }

    // ---- rules ----

    @Test
    public void bingoCountsRowsColumnsAndBothDiagonalsAndFiveOrMoreWins() throws Exception {
        int b = friend("bea" + System.nanoTime());
        // row 0, column 0 and both diagonals
        PlayGameActivity p = open(serverGame(b, card("0,1,2,3,4,5,10,15,20,6,12,18,24,8,16"), a));
        waitFor(() -> bingoImage(p) == R.drawable.bingofour);
        // rows 0-1 and columns 0-1; number 13 completes row 2, column 2 and a diagonal at once
        long g = serverGame(b, card("0,1,2,3,4,5,6,7,8,9,10,15,20,11,16,21,13,14,17,22"), a);
        PlayGameActivity q = open(g);
        // Before the click four lines are complete. Number 13 sits at index 12, so it completes
        // row 10-14, column 2,7,12,17,22 and diagonal 4,8,12,16,20, making seven. Seven is at
        // least five, so A wins.
        cell(q.findViewById(R.id.box), 13).performClick();
        TestHost.runServices();
        waitFor(() -> q.findViewById(R.id.gamepopuplayout).getVisibility() == View.VISIBLE);
        assertEquals("WON", text(q, R.id.gameStatus));
        assertEquals(R.drawable.bingofive, bingoImage(q));
        assertEquals(a, game(g, b).getInt("winnerid"));
    }

    @Test
    public void aMoveOutOfTurnIsIgnoredAndTheOthersWinShowsLost() throws Exception {
        String bName = "bea" + System.nanoTime();
        int b = friend(bName);
        long g = serverGame(b, card(""), b);
        PlayGameActivity p = open(g);
        ViewGroup box = p.findViewById(R.id.box);
        assertEquals(b, turnOf(p));
        cell(box, 1).performClick();
        // Clicking when it is not A's turn starts no service, leaves the cell clickable, and
        // leaves the starter unchanged on the server.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(cell(box, 1).isClickable());
        assertEquals(b, game(g, b).getInt("new_game_startingID"));
        // B sends a winning move with game_success true, so A's screen shows LOST and names B as
        // the winner.
        TestHost.post("tag", "playgameaction", "id", "" + b, "game_id", "" + g, "new_game_numbers", card("0,1,2,3,4"),
                "new_game_startingID", "" + a, "number_clicked", "5", "game_success", "true", "gcmtoken", "tok" + b);
        deliver();
        waitFor(() -> p.findViewById(R.id.gamepopuplayout).getVisibility() == View.VISIBLE);
        assertEquals("LOST", text(p, R.id.gameStatus));
        assertEquals(bName, text(p, R.id.winnerName));
    }

    // ---- helpers ----

    /** A card 1..25 in order; marks lists the marked cells (0-24). */
    private static String card(String marks) {
        List<String> n = new ArrayList<>(), m = new ArrayList<>();
        Set<String> marked = new HashSet<>(List.of(marks.split(",")));
        for (int i = 0; i < 25; i++) {
            n.add("" + (i + 1));
            m.add(marked.contains("" + i) ? "1" : "0");
        }
        return String.join(",", n) + "|" + String.join(",", m);
    }

    /** n games that a new friend B starts with A, waiting for A; their ids. */
    private long[] invitedGames(int n) throws Exception {
        int b = friend("bea" + System.nanoTime());
        long[] ids = new long[n];
        for (int i = 0; i < n; i++) {
            ids[i] = TestHost.post("tag", "createnewgame", "id", "" + b, "newgamelist", a + "|" + b,
                    "new_game_numbers", card(""), "new_game_startingID", "" + b).getLong("game_id");
        }
        TestHost.server().takePushes(aToken);
        return ids;
    }

    /** A new user on another device who becomes A's friend; A's device gets the accept push. */
    private int friend(String name) throws Exception {
        int b = TestHost.otherDevice(name);
        // A requests and B accepts. Delivering the result hands A the acceptance push; B's pushes
        // are dropped and the notification is cleared, so later counts start empty.
        TestHost.post("tag", "friendaction", "id", "" + a, "friendid", "" + b, "user_status", "0", "adapterpos", "0");
        TestHost.post("tag", "friendaction", "id", "" + b, "friendid", "" + a, "user_status", "1", "adapterpos", "0");
        deliver();
        TestHost.server().takePushes("tok" + b);
        notices().cancelAll();
        return b;
    }

    private void deliver() throws Exception {
        for (Map<String, String> m : TestHost.server().takePushes(aToken)) {
            TestHost.push(m);
        }
    }

    /** The i-th push queued for B (negative: from the end), as the JSON message. */
    private static JSONObject push(int b, int i) throws Exception {
        List<Map<String, String>> all = TestHost.server().takePushes("tok" + b);
        return new JSONObject(all.get(i < 0 ? all.size() + i : i).get("message"));
    }

    private static JSONObject game(long g, int b) throws Exception {
        // Fetches the game as player b and returns the first entry of the games array.
        return TestHost.post("tag", "getgamedata", "id", "" + b, "game_id", "" + g).getJSONArray("games").getJSONObject(0);
    }

    private static void accept(long g, int b) throws Exception {
        // new_game_action 1 is B's accept. B sends an unmarked card and its token.
        TestHost.post("tag", "newgamewaitingaction", "id", "" + b, "game_id", "" + g, "new_game_action", "1",
                "new_game_numbers", card(""), "gcmtoken", "tok" + b);
    }

    /** B plays number n; called holds every number played so far (B's card is 1..25 in order). */
    private void move(long g, int b, int n, Set<String> called) throws Exception {
        // B's card has number i at index i-1, so each called number becomes its index and
        // everything else becomes "x", which marks nothing. Example: called {3,7} marks indexes 2
        // and 6.
        List<String> marks = new ArrayList<>();
        for (int i = 1; i <= 25; i++) marks.add(called.contains("" + i) ? "" + (i - 1) : "x");
        // new_game_startingID hands the turn to A, and game_success false means the move does not
        // win.
        TestHost.post("tag", "playgameaction", "id", "" + b, "game_id", "" + g, "new_game_numbers", card(String.join(",", marks)),
                "new_game_startingID", "" + a, "number_clicked", "" + n, "game_success", "false", "gcmtoken", "tok" + b);
    }

    private void chat(long g, int b, String text) throws Exception {
        TestHost.post("tag", "sendmessage", "id", "" + b, "game_id", "" + g, "message", text,
                "messagetime", "" + System.currentTimeMillis(), "gcmtoken", "tok" + b);
        deliver();
    }

    /** A game of A (card as given) and B that B has accepted, loaded on A's device as the app loads one. */
    private long serverGame(int b, String aCard, int starter) throws Exception {
        long g = TestHost.post("tag", "createnewgame", "id", "" + a, "newgamelist", b + "|" + a, "new_game_numbers", aCard,
                "new_game_startingID", "" + starter, "gcmtoken", aToken).getLong("game_id");
        accept(g, b);
        TestHost.server().takePushes(aToken);
        Intent load = new Intent(app, AddNewGameService.class);
        load.putExtra("request_content_values", MultipartRequest.buildContentValues(new String[]{"tag", "game_id", "id", "gcmtoken"},
                new String[]{"getgamedata", "" + g, "" + a, aToken}));
        load.putExtra("request_tag", "newgamewaiting");
        load.putExtra("id", a);
        app.startService(load);
        TestHost.runServices();
        return g;
    }

    /** Picks friends in NewGameActivity, starts, and returns the intent that opens the waiting room. */
    private static Intent newGame(String... names) throws Exception {
        NewGameActivity ng = Robolectric.buildActivity(NewGameActivity.class).setup().get();
        for (String name : names) pick(ng, name);
        ng.findViewById(R.id.startLayout).performClick();
        // Starting posts to the server in a service. The waiting room only opens once that service
        // has run.
        TestHost.runServices();
        Intent room = shadowOf(ng).getNextStartedActivity();
        assertEquals(NewGameWaitingActivity.class.getName(), room.getComponent().getClassName());
        return room;
    }

    /** Types the first letters of the name and taps the friend the popup offers. */
    private static void pick(NewGameActivity ng, String name) throws Exception {
        ((EditText) ng.findViewById(R.id.usersEditText)).setText(name.substring(0, 3));
        TestHost.runServices();
        // The suggestions appear in a popup window, which is found as the application's latest
        // popup.
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popuplist);
        assertEquals(1, list.getAdapter().getCount());
        View item = list.getAdapter().getView(0, null, list);
        assertEquals(name, text(item, R.id.name));
        item.findViewById(R.id.newgamelistitem).performClick();
        TestHost.idle();
    }

    private static PlayGameActivity open(long g) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayGameActivity.class).putExtra("game_id", g);
        PlayGameActivity p = Robolectric.buildActivity(PlayGameActivity.class, intent).setup().get();
        // The screen is ready once card numbers are shown and some player is highlighted as being
        // on turn.
        waitFor(() -> text(p, R.id.box_text).length() > 0 && turnOf(p) != -1);
        return p;
    }

    /** The player the PLAY page highlights as the one to move. */
    private static int turnOf(PlayGameActivity p) {
        ViewGroup players = p.findViewById(R.id.container);
        int pink = p.getResources().getColor(R.color.md_pink_500);
        for (int i = 0; i < players.getChildCount(); i++) {
            if (((TextView) players.getChildAt(i).findViewById(R.id.name)).getCurrentTextColor() == pink) {
                return Integer.parseInt((String) players.getChildAt(i).getTag());
            }
        }
        return -1;
    }

    private static View cell(ViewGroup box, int number) {
        for (int i = 0; i < box.getChildCount(); i++) {
            if (text(box.getChildAt(i), R.id.box_text).equals("" + number)) return box.getChildAt(i);
        }
        // Throws AssertionError when no cell shows the number.
        throw new AssertionError("no cell " + number);
    }

    private static int bingoImage(PlayGameActivity p) {
        // Returns the resource id the line-count image was created from, which is compared with
        // the bingofour and bingofive drawables.
        return shadowOf(((ImageView) p.findViewById(R.id.bingoimage)).getDrawable()).getCreatedFromResId();
    }

    private NotificationManager notices() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The app posts every notification under id 0, so at most one is shown. */
    private List<Notification> notifications() {
        return shadowOf(notices()).getAllNotifications();
    }

    private String latestNotification() {
        // Because every notification uses id 0, the first entry is the only one, and its title is
        // returned.
        return notifications().isEmpty() ? null : notifications().get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    /** The visible texts under a view, each in brackets. */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Invisible views and their whole subtrees are skipped. Texts are collected depth-first,
        // so output looks like "[Game][12][PLAYING]".
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
