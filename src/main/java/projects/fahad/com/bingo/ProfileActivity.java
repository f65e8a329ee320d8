/*
 * Shows the signed-in user's profile. The name and id come from the "USERPREFERENCE" preferences
 * in onCreate, and the image is reloaded on every resume. Cursor loader 0 reads every game row,
 * and onLoadFinished rebuilds the shared games list from them, counts games played and won into
 * the adapter, and starts a GameListPlayerService for each listed game with its list position. The
 * service replies by local broadcast, and the receiver, registered only between onResume and
 * onPause, adds the reply's players to the entry at that position. The menu offers up navigation,
 * a logout confirmation dialog and the change-password screen.
 */
package projects.fahad.com.bingo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import projects.fahad.com.bingo.Providers.BingoContract;
import projects.fahad.com.bingo.Services.GameListPlayerService;
import projects.fahad.com.bingo.adapter.CompletedGamesAdapter;
import projects.fahad.com.bingo.model.FriendGroup;
import projects.fahad.com.bingo.model.GamePlayer;

public class ProfileActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ProfileActivity.class.getSimpleName();
    /**
     * onLoadFinished reads these by index: 1 is game_id, 2 is game_status and 3 is winner_id, so
     * reordering them breaks those reads.
     */
    private static final String[] GAME_COLUMNS = {
            "bingogame._id",
            "game_id",
            "game_status",
            "winner_id"
    };
    private static final String[] COUNT_COLUMNS = {
            "bingogame._id",
            "COUNT(*) AS count"
    };
    private String username;
    /**
     * Defaults to 0 when preferences hold no "id". It is compared against each game's winner_id to
     * count wins.
     */
    private int userId;
    private String imageUrl;
    private CompletedGamesAdapter gameAdapter;
    private RecyclerView completedList;
    /**
     * The adapter is given this same list instance in onCreate, so the clears and adds in
     * onLoadFinished and the receiver reach the screen after notifyDataSetChanged.
     */
    private ArrayList<FriendGroup> games = new ArrayList<>();
    private ImageView profileImage;

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

    @Override
    public final android.support.v4.content.Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Any loader id other than 0 gets null.
        android.support.v4.content.Loader cursorLoader = null;
        if (i == 0) {
            Uri gameUri = BingoContract.GameContract.CONTENT_URI;
            // With no selection, every row of the game table is loaded.
            String selection = null;
            String[] args = null;
            // Most recently modified games come first, and ties are broken by the higher game_id.
            String sort = "date_modified DESC, game_id DESC";
            cursorLoader = new CursorLoader(this,
                    gameUri,
                    GAME_COLUMNS,
                    selection,
                    args,
                    sort);
        }
        return cursorLoader;
    }

    @Override
    public final void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // A loader hands the same cursor again when the screen starts again: read it from the top.
        cursor.moveToPosition(-1);
        switch (loader.getId()) {
            case 0: {
                games.clear();
                // Starts at -1 and advances only for status 3 rows, so it always equals the index
                // of the game just added to games. Example: statuses 3, 2, 3 give totalGames 3,
                // positions 0 and 1, and two list entries.
                int position = -1;
                int gameStatus;
                int totalGames = 0;
                int wins = 0;
                while (cursor.moveToNext()) {
                    gameStatus = cursor.getInt(2);
                    // Statuses 2 and 3 count towards the total; only status 3 games are listed
                    if (gameStatus == 3 || gameStatus == 2) {
                        totalGames++;
                    }
                    if (gameStatus == 3) {
                        position++;
                        long gameId = cursor.getLong(1);
                        long winnerId = cursor.getLong(3);
                        // The int userId is widened to long for this comparison, so a winner id of
                        // 0 matches a user whose preferences lacked an id.
                        if (winnerId == userId) {
                            wins++;
                        }
                        // Each listed game starts with the user alone at index 0. The receiver
                        // keeps that entry and replaces everything after it.
                        GamePlayer player = new GamePlayer(userId, username, imageUrl);
                        ArrayList<GamePlayer> playersForGame = new ArrayList<>();
                        playersForGame.add(player);
                        FriendGroup game = new FriendGroup(playersForGame, gameId, winnerId);
                        games.add(game);
                        Intent intent = new Intent(this, GameListPlayerService.class);
                        intent.putExtra("gameID", gameId);
                        intent.putExtra("gameListPosition", position);
                        intent.putExtra("owner", userId);
                        // One service start per listed game. The position and game id sent here
                        // come back in the broadcast and let the receiver find the right entry.
                        startService(intent);
                    }
                }
                // played counts status 2 and status 3 rows, while wins can only come from status 3
                // rows, the ones listed.
                gameAdapter.played = totalGames;
                gameAdapter.wins = wins;
                gameAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public final void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);

        // Removes the window background drawable.
        getWindow().setBackgroundDrawable(null);

        loaderCallbacks = this;

        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Collapsing Toolbar
        CollapsingToolbarLayout colapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // The same preference file is read again in onResume for the image.
        SharedPreferences prefs = getSharedPreferences("USERPREFERENCE", MODE_PRIVATE);
        username = prefs.getString("username", null);
        // Read before the adapter is constructed, because the adapter receives userId.
        userId = prefs.getInt("id", 0);

        profileImage = (ImageView) findViewById(R.id.image);

        // Set the Title
        colapsingToolbar.setTitle(username);

        // Set the color of the collapsed toolbar
        colapsingToolbar.setContentScrimColor(getResources().getColor(R.color.colorPrimary));

        completedList = (RecyclerView) findViewById(R.id.completedList);

        // Created before the loader starts, because onLoadFinished writes played and wins into it.
        gameAdapter = new CompletedGamesAdapter(this, games, userId);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        completedList.setLayoutManager(llm);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();

        completedList.setItemAnimator(itemAnimator);

        completedList.setAdapter(gameAdapter);

        // The broadcast position indexes the current games list and defaults to 0 when absent; a
        // reply from a service started for an earlier list, or for the games tab's list, is dropped
        // unless its game is still at that position, and the players it brings replace any earlier.
        playerReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                ArrayList<GamePlayer> players = intent.getParcelableArrayListExtra("gamePlayers");
                int position = intent.getIntExtra("gameListPosition", 0);
                if (position >= games.size() || games.get(position).gameId != intent.getLongExtra("gameID", -1)) {
                    return;
                }
                FriendGroup group = games.get(position);
                // Removes every player except the one at index 0. Example: [user, a, b] becomes
                // [user], and then the broadcast's players are appended.
                group.players.subList(1, group.players.size()).clear();
                for (GamePlayer p : players) {
                    group.players.add(p);
                }
                gameAdapter.notifyDataSetChanged();
            }
        };

        // Id 0 is the only id that onCreateLoader and onLoadFinished above handle.
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar 	if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns to the parent activity declared for this screen.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.logout:
                // Both listeners hold this activity. Only the confirm listener acts on it.
                DialogInterface.OnClickListener confirmListener = new LogoutConfirmListener(this);
                DialogInterface.OnClickListener cancelListener = new LogoutCancelListener(this);

                new AlertDialog.Builder(this)
                        .setTitle("Confirm")
                        .setMessage("Do you want to logout?")
                        .setPositiveButton("Yes", confirmListener)
                        .setNegativeButton("No", cancelListener)
                        .setCancelable(true)
                        .create()
                        .show();
                return true;
            case R.id.change_password:
                // The change_password item opens ChangeProfileActivity. A new image saved there is
                // picked up by onResume when the user returns.
                startActivity(new Intent(this, ChangeProfileActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Built in onCreate and registered only while the activity is resumed, so replies that arrive
     * while it is paused are not received.
     */
    private BroadcastReceiver playerReceiver;

    @Override
    protected void onPause() {
        // Unregistered on every pause to balance the registration done on every resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens only for local broadcasts with the action "game_player_service".
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, new IntentFilter("game_player_service"));
        SharedPreferences prefs = getSharedPreferences("USERPREFERENCE", MODE_PRIVATE);
        // Re-read on every resume, so the header image reflects a change made on another screen.
        // onLoadFinished also uses this value for the user's GamePlayer entries.
        imageUrl = prefs.getString("image", null);
        // The default photo shows while the image loads and stays if loading fails.
        Picasso.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.ic_def_photo)
                .error(R.drawable.ic_def_photo)
                .into(profileImage, null);
        // Redraws the list on return, in case list data changed while the screen was paused.
        gameAdapter.notifyDataSetChanged();
    }
}
