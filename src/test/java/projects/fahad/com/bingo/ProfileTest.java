/*
 * Drives the profile and change-profile screens under Robolectric against the server reached
 * through TestHost. Each test signs up a user and sets up games, friendships or photos with direct
 * server posts. The app then picks these up through its services or pushes, and the test reads the
 * screens, the preferences and the friends provider. finishedGame and startedGame build games on
 * the server, and storeGames hands them to AddNewGameService before any screen opens. Screens are
 * reached as a user reaches them, through openProfile and openChangeProfile. waitFor, idleUntil
 * and the runServices calls decide what background work may run before each check.
 */
package projects.fahad.com.bingo;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import projects.fahad.com.bingo.Providers.BingoContract;
import projects.fahad.com.bingo.Services.AddNewGameService;
import projects.fahad.com.bingo.request.MultipartRequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static projects.fahad.com.bingo.TestHost.app;
import static projects.fahad.com.bingo.TestHost.hex;
import static projects.fahad.com.bingo.TestHost.prefs;
import static projects.fahad.com.bingo.TestHost.text;
import static projects.fahad.com.bingo.TestHost.token;
import static projects.fahad.com.bingo.TestHost.waitFor;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Two comma lists of 25 values joined by a bar: the numbers 1 to 25, then 25 zeros. Every game
     * here is created and accepted with this same value.
     */
    private static final String CARD = "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25|"
            + "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0";

    @Test
    public void profileCountsFinishedGamesAndListsThemWithTheirPlayers() throws Exception {
        // The nanoTime suffix gives each run fresh user names, so accounts made by earlier tests
        // on the same server never clash with these.
        String me = "ann" + System.nanoTime(), other = "bob" + System.nanoTime();
        int myId = TestHost.signUp(me);
        int otherId = TestHost.otherDevice(other);
        // The other user hosts and wins this game, so for the signed-in user it counts as lost;
        // the next game is the reverse.
        long lost = finishedGame(otherId, myId, otherId);
        long won = finishedGame(myId, otherId, myId);
        storeGames(myId, lost, won);

        ProfileActivity profile = openProfile().get();
        RecyclerView list = profile.findViewById(R.id.completedList);
        // Rows show up before their player lists are filled, so the wait lasts until each game row
        // also shows the other player's name.
        waitFor(() -> gameRow(list, won) != null && hasText(gameRow(list, won), other)
                && gameRow(list, lost) != null && hasText(gameRow(list, lost), other));
        assertEquals(me, ((android.support.design.widget.CollapsingToolbarLayout)
                profile.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        // Row 0 holds the totals and row 1 the section header, which is why gameRow starts looking
        // at index 2; 2 played and 1 won come from the two stored games.
        assertEquals("2", ((TextView) list.getChildAt(0).findViewById(R.id.gamesPlayed)).getText().toString());
        assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.gamesWon)).getText().toString());
        assertEquals("GAMES COMPLETED", ((TextView) list.getChildAt(1).findViewById(R.id.gamesTitle)).getText().toString());
        for (long game : new long[]{lost, won}) {
            View row = gameRow(list, game);
            assertNotNull("game " + game + " listed", row);
            assertEquals(game == won ? "won" : "lost", text(row, R.id.gamecolor));
            ViewGroup players = row.findViewById(R.id.playerList);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < players.getChildCount(); i++) {
                names.add(text(players.getChildAt(i), R.id.name));
            }
            // Both games expect the signed-in user first, even the lost game whose host was the
            // other user, so the list order does not follow host and guest.
            assertEquals(List.of(me, other), names);
        }
    }

    @Test
    public void playerAnswersMeantForAnotherListLeaveTheProfilesGamesAsTheyAre() throws Exception {
        String me = "ida" + System.nanoTime(), bob = "jon" + System.nanoTime();
        int myId = TestHost.signUp(me), bobId = TestHost.otherDevice(bob);
        int carlId = TestHost.otherDevice("kit" + System.nanoTime());
        long done = finishedGame(bobId, myId, bobId);
        // One finished game with bob winning and two games with the third user that are only
        // started; all three are stored on the device.
        storeGames(myId, done, startedGame(carlId, myId, carlId), startedGame(carlId, myId, carlId));
        // The games tab lists the two games being played and asks for their players; before the
        // answers come the user opens the profile, leaves it and comes back to it.
        ActivityController<GameActivity> main = Robolectric.buildActivity(GameActivity.class).setup();
        ViewGroup tab = main.get().findViewById(R.id.gameList);
        // idleUntil is used rather than waitFor so the services the games tab starts to fetch
        // players stay queued while the profile opens.
        idleUntil(() -> tab.getChildCount() == 2);
        shadowOf(main.get()).clickMenuItem(R.id.profile);
        // The main screen is paused and stopped as it would be once the profile covers it; its
        // pending requests stay unanswered.
        main.pause().stop();
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        RecyclerView list = screen.get().findViewById(R.id.completedList);
        // Three rows means the totals row, the header and the one finished game; the two started
        // games never appear in the completed list.
        idleUntil(() -> list.getChildCount() == 3);
        // Leaving and coming back makes the profile load again while the answers meant for the
        // games tab are still due.
        screen.pause().stop().restart().resume();

        // Only now may waitFor run the held-back work, so the player answers for both screens
        // arrive after the profile has returned.
        waitFor(() -> gameRow(list, done) != null && hasText(gameRow(list, done), bob));
        ViewGroup players = gameRow(list, done).findViewById(R.id.playerList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < players.getChildCount(); i++) {
            names.add(text(players.getChildAt(i), R.id.name));
        }
        assertEquals(List.of(me, bob), names);
        // Three played counts the started games too, while zero won holds because bob won the only
        // finished one.
        assertEquals("3", text(list.getChildAt(0), R.id.gamesPlayed));
        assertEquals("0", text(list.getChildAt(0), R.id.gamesWon));
    }

    @Test
    public void aPhotoTakenWithTheCameraIsOfferedForUpload() throws Exception {
        TestHost.signUp("lia" + System.nanoTime());
        ChangeProfileActivity change = openChangeProfile();
        // Registers a camera activity so that an ACTION_IMAGE_CAPTURE intent resolves, which puts
        // a capture intent into the chooser.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(change.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // MediaScanner is installed under the media store's authority so the scan of the camera's
        // output file has a provider to answer it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        change.findViewById(R.id.fab).performClick();
        Intent chooser = shadowOf(change).getNextStartedActivityForResult().intent;
        // The capture intent is the first of the chooser's initial intents; it carries in
        // EXTRA_OUTPUT the file the app expects the picture in.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];

        // The camera writes its picture where it was told and answers with no data
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A null data intent means the app must read the picture from the file it named, not from
        // the result.
        shadowOf(change).receiveResult(chooser, Activity.RESULT_OK, null);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Bitmap preview = ((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.newphoto))
                .getDrawable()).getBitmap();
        // Comparing a "40x30" string makes a failure show both sizes at once.
        assertEquals("40x30", preview.getWidth() + "x" + preview.getHeight());
    }

    @Test
    public void validPasswordChangeIsAcceptedAndTheNewPasswordLogsIn() throws Exception {
        String me = "cat" + System.nanoTime();
        TestHost.signUp(me);
        ChangeProfileActivity change = openChangeProfile();
        // "secret1" is the current password the test takes the account to have been signed up
        // with.
        submitPasswords(change, "secret1", "newpass7", "newpass7");

        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());
        JSONObject login = TestHost.post("tag", "login", "email", me + "@example.com", "password", hex("newpass7"));
        // With this server's login answer, 0 means accepted, so the new password works and the old
        // one is refused with 1.
        assertEquals(0, login.getInt("success"));
        assertEquals(1, TestHost.post("tag", "login", "email", me + "@example.com", "password", hex("secret1"))
                .getInt("success"));
    }

    @Test
    public void passwordFieldsAreCheckedBeforeAnythingIsSent() throws Exception {
        TestHost.signUp("dan" + System.nanoTime());
        ChangeProfileActivity change = openChangeProfile();
        EditText current = change.findViewById(R.id.currentpass), next = change.findViewById(R.id.newpass),
                confirm = change.findViewById(R.id.confirmpass);

        // A current password of only spaces counts as empty, so blanks are not taken as a
        // password.
        submitPasswords(change, "  ", "newpass7", "newpass7");
        assertEquals("cannot be empty", String.valueOf(current.getError()));
        submitPasswords(change, "secret1", "new pass", "new pass");
        assertEquals("no spaces allowed", String.valueOf(next.getError()));
        // "short" has 5 characters and "sixteencharacter" has 16, one past each end of the allowed
        // 6 to 15, so both limits are checked.
        submitPasswords(change, "secret1", "newpass7", "short");
        assertEquals("password should be between 6 and 15 characters", String.valueOf(confirm.getError()));
        submitPasswords(change, "secret1", "newpass7", "sixteencharacter");
        assertEquals("password should be between 6 and 15 characters", String.valueOf(confirm.getError()));
        submitPasswords(change, "secret1", "newpass7", "newpass8");
        // Only a mismatch between the two new fields shows in a snackbar; the other faults are set
        // as errors on the field at fault.
        assertEquals("New and Confirm passwords do not match", TestHost.snackbar(change));
        // No service was started by any of the five submits, so every check ran on the device
        // before anything was sent.
        assertNull(shadowOf(app()).peekNextStartedService());
    }

    @Test
    public void wrongOrUnchangedCurrentPasswordShowsTheServersAnswer() throws Exception {
        String me = "eve" + System.nanoTime();
        TestHost.signUp(me);
        ChangeProfileActivity change = openChangeProfile();

        // Both faults here are only known to the server, so each answer must come back through a
        // service and show in the snackbar.
        submitPasswords(change, "wrongpass", "newpass7", "newpass7");
        assertEquals("Your current password seems to be wrong", TestHost.snackbar(change));
        submitPasswords(change, "secret1", "secret1", "secret1");
        assertEquals("New password cannot be same as current password", TestHost.snackbar(change));
        // The activity stays open after the refusals, and the old password still logs in, so
        // nothing was changed.
        assertFalse(change.isFinishing());
        assertEquals(0, TestHost.post("tag", "login", "email", me + "@example.com", "password", hex("secret1"))
                .getInt("success"));
    }

    @Test
    public void pickedPhotoIsUploadedStoredAndShownOnTheProfile() throws Exception {
        String me = "fay" + System.nanoTime();
        int myId = TestHost.signUp(me);
        // The stored image before the upload, so the test can prove it was replaced.
        String before = prefs().getString("image", null);
        ActivityController<ProfileActivity> profileScreen = openProfile();
        ProfileActivity profile = profileScreen.get();
        ChangeProfileActivity change = openChangeProfile(profile);
        // The profile is paused while the change screen is in front, so its later resume is what
        // should load the new photo.
        profileScreen.pause();

        File png = new File(app().getCacheDir(), "picked.png");
        Bitmap picked = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        change.findViewById(R.id.fab).performClick();
        Intent chooser = shadowOf(change).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The picked file is returned as the result's data Uri, the path a gallery pick takes,
        // unlike the camera test.
        shadowOf(change).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        Bitmap preview = ((BitmapDrawable) ((ImageView) confirm.findViewById(R.id.newphoto)).getDrawable()).getBitmap();
        assertEquals("40x30", preview.getWidth() + "x" + preview.getHeight());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The upload starts from the dialog's positive button and runs only when the services are
        // run here.
        TestHost.runServices();

        String image = prefs().getString("image", "");
        assertNotEquals(before, image);
        try (Cursor row = app().getContentResolver().query(BingoContract.FriendsContract.buildFriendUri(myId),
                new String[]{"image"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The same URL must reach both the preferences and the user's own row in the friends
            // provider.
            assertEquals(image, row.getString(0));
        }
        File saved = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), ".Bingo/" + me + ".jpg");
        byte[] served;
        try (InputStream in = new URL(image).openStream()) {
            served = in.readAllBytes();
        }
        assertArrayEquals(Files.readAllBytes(saved.toPath()), served);

        change.finish();
        profileScreen.resume();
        ImageView photo = profile.findViewById(R.id.image);
        // Picasso puts its own drawable in once the picture has come; the placeholder is a plain one
        waitFor(() -> photo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        Bitmap uploaded = BitmapFactory.decodeByteArray(served, 0, served.length);
        // The size is checked against the decoded served picture, not against 40x30, since the
        // shown photo is what the server gave back.
        assertEquals(uploaded.getWidth() + "x" + uploaded.getHeight(), shown.getWidth() + "x" + shown.getHeight());
    }

    @Test
    public void changeimagePushUpdatesTheFriendsPhoto() throws Exception {
        int myId = TestHost.signUp("gus" + System.nanoTime());
        int friendId = TestHost.otherDevice("hal" + System.nanoTime());
        // The friend's device sends a request with status 0, then the user answers with status 1
        // and the token; the pushes this causes are delivered before the photo changes.
        TestHost.post("tag", "friendaction", "id", String.valueOf(friendId), "friendid", String.valueOf(myId),
                "user_status", "0", "adapterpos", "0");
        TestHost.post("tag", "friendaction", "id", String.valueOf(myId), "friendid", String.valueOf(friendId),
                "user_status", "1", "adapterpos", "0", "gcmtoken", token());
        deliverPushes();

        File photo = new File(app().getCacheDir(), "hal.png");
        // The file only needs to begin like a PNG; the test checks the URL that reaches the
        // provider, not the picture itself.
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        String image = TestHost.post("tag", "uploadimage", "id", String.valueOf(friendId), "image",
                photo.getPath()).getString("image");
        // The push the upload causes is what must write the new URL into the friend's row.
        deliverPushes();

        try (Cursor row = app().getContentResolver().query(BingoContract.FriendsContract.buildFriendUri(friendId),
                new String[]{"image"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(image, row.getString(0));
        }
    }

    // ---- helpers ----

    /** The device's media store as far as the system uses it here: it scans a camera's output file. */
    public static final class MediaScanner extends ContentProvider {
        /**
         * Whatever the method, it answers with a file Uri for the given string under EXTRA_STREAM;
         * the other operations answer with empty results.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A game of host and guest played to its end on the server; winner calls bingo. */
    private static long finishedGame(int host, int guest, int winner) throws Exception {
        long game = startedGame(host, guest, winner);
        TestHost.post("tag", "playgameaction", "id", String.valueOf(winner), "game_id", String.valueOf(game),
                "new_game_startingID", String.valueOf(winner == host ? guest : host), "number_clicked", "5",
                "game_success", "true", "new_game_numbers", CARD);
        // The pushes this game queued for the device are taken and dropped, so a later
        // deliverPushes does not hand them to the app.
        TestHost.server().takePushes(token());
        return game;
    }

    /** A game of host and guest that the guest has accepted; starter has the first turn. */
    private static long startedGame(int host, int guest, int starter) throws Exception {
        long game = TestHost.post("tag", "createnewgame", "id", String.valueOf(host), "newgamelist",
                guest + "|" + host, "new_game_numbers", CARD, "new_game_startingID", String.valueOf(starter))
                .getLong("game_id");
        TestHost.post("tag", "newgamewaitingaction", "id", String.valueOf(guest), "game_id", String.valueOf(game),
                "new_game_action", "1", "new_game_numbers", CARD);
        return game;
    }

    /** The app stores each game it hears of through AddNewGameService (getgamedata). */
    private static void storeGames(int myId, long... games) throws Exception {
        for (long game : games) {
            Intent intent = new Intent(app(), AddNewGameService.class);
            intent.putExtra("request_content_values", MultipartRequest.buildContentValues(
                    new String[]{"tag", "id", "game_id", "gcmtoken"},
                    new String[]{"getgamedata", String.valueOf(myId), String.valueOf(game), token()}));
            intent.putExtra("request_tag", "getgamedata");
            intent.putExtra("id", myId);
            app().startService(intent);
        }
        // All the intents are queued first and then run together, so each game's data is stored
        // before any screen opens.
        TestHost.runServices();
    }

    /** Lets loaders deliver (the main looper and their threads run) without running the services they start. */
    private static void idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 300);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Hands each push queued for this device's token to the app, in the order the server returns
     * them.
     */
    private static void deliverPushes() throws Exception {
        for (Map<String, String> push : TestHost.server().takePushes(token())) {
            TestHost.push(push);
        }
    }

    /** The profile as the user opens it: the Profile item of the main screen's menu. */
    private static ActivityController<ProfileActivity> openProfile() throws Exception {
        // The main screen's services run first so the menu acts on a screen that has loaded.
        ActivityController<GameActivity> mainScreen = Robolectric.buildActivity(GameActivity.class).setup();
        TestHost.runServices();
        shadowOf(mainScreen.get()).clickMenuItem(R.id.profile);
        Intent intent = shadowOf(mainScreen.get()).getNextStartedActivity();
        // The main screen is paused and stopped before the profile is built, the order the system
        // uses when one screen covers another.
        mainScreen.pause().stop();
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        TestHost.runServices();
        return profile;
    }

    private static ChangeProfileActivity openChangeProfile() throws Exception {
        return openChangeProfile(openProfile().get());
    }

    /** The profile menu's Change profile item. */
    private static ChangeProfileActivity openChangeProfile(ProfileActivity profile) {
        shadowOf(profile).clickMenuItem(R.id.change_password);
        Intent intent = shadowOf(profile).getNextStartedActivity();
        // Fails at once if the menu item opened some other screen, rather than later with a cast
        // error.
        assertEquals(ChangeProfileActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ChangeProfileActivity> c = Robolectric.buildActivity(ChangeProfileActivity.class, intent);
        return c.setup().get();
    }

    private static void submitPasswords(ChangeProfileActivity change, String current, String next, String confirm)
            throws Exception {
        ((EditText) change.findViewById(R.id.currentpass)).setText(current);
        ((EditText) change.findViewById(R.id.newpass)).setText(next);
        ((EditText) change.findViewById(R.id.confirmpass)).setText(confirm);
        // The click only queues the check or request; the call after it runs it.
        change.findViewById(R.id.submit).performClick();
        // Runs what the click started without letting the clock run on: a snackbar hides itself after 1.5 s.
        TestHost.runServicesNow();
    }

    /** The list row of the game. */
    private static View gameRow(RecyclerView list, long game) {
        // Only rows attached to the RecyclerView are seen, so a game not laid out yet gives null,
        // which the callers' waits treat as not ready.
        for (int i = 2; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.gameId).equals(String.valueOf(game))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean hasText(View v, String text) {
        // A hidden view, and all its children, never counts, so a name laid out but not shown does
        // not satisfy the waits.
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
