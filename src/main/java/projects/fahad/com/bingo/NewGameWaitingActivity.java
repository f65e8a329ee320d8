/*
 * Runs the waiting room of a new game until every player has answered the invite. onCreate reads
 * the game id, the player count and the inviter's id from the launching bundle. It then starts
 * cursor loaders on the gameplayers rows: id 0 fills the grid with the other players, id 1 shows
 * this user's own answer, and id 2 watches all players and opens PlayGameActivity once each has
 * status 1. The accept, decline, refresh and re-invite actions only start background services with
 * a request tag. Two local receivers react to broadcasts carrying those tags by hiding spinners,
 * closing the dialog or showing an error.
 */
package projects.fahad.com.bingo;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import projects.fahad.com.bingo.Providers.BingoContract;
import projects.fahad.com.bingo.Services.AddNewGameService;
import projects.fahad.com.bingo.Services.NewGameWaitingService;
import projects.fahad.com.bingo.Services.ResponseService;
import projects.fahad.com.bingo.adapter.WaitingFriendAdapter;
import projects.fahad.com.bingo.request.MultipartRequest;

/**
 * Serves as its own loader callbacks and as the PositionClickListener whose clicks re-send an
 * invite to one player.
 */
public class NewGameWaitingActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, PositionClickListener {
    private static final String TAG = NewGameWaitingActivity.class.getSimpleName();
    /**
     * Column order matters: index 4 is user_status, which onLoadFinished reads with getInt(4) for
     * both loader 1 and loader 2.
     */
    private static final String[] PROJECTION = new String[]{
            "gameplayers._id",
            "gameplayers.user_id",
            "gameplayers.username",
            "gameplayers.image",
            "gameplayers.user_status"
    };
    private WaitingFriendAdapter adapter;
    SharedPreferences prefs;
    /**
     * Read from an int preference with default 0, then widened to long so it can be compared with
     * initiateId and put into loader selections.
     */
    long userId;

    long gameId;
    /**
     * The inviting user's id; when it equals userId this screen is the inviter's, with no accept
     * or decline controls.
     */
    private long initiateId;
    /**
     * Used as the grid's column count and, plus one, as the "newgameusers" value of a re-invite.
     */
    private int numUsers;
    /**
     * initiateLayout and loadingBar are only looked up in the invitee branch of onCreate, so on
     * the inviter's screen they stay null.
     */
    LinearLayout initiateLayout;
    ProgressBar loadingBar;
    private ImageView acceptButton;
    private ImageView declineButton;
    private ImageView statusIcon;
    private ImageView refreshButton;
    private ProgressBar refreshProgress;
    private ProgressDialog progressDialog;
    private BroadcastReceiver responseReceiver;
    private String ownerName;
    private Snackbar snackbar;
    private BroadcastReceiver waitingReceiver;
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
    private GridView grid;
    private ProgressBar bigLoading;
    private ArrayList<Object> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_new_game_waiting);

        final LinearLayout layout = (LinearLayout) findViewById(R.id.main);
        // Built once with empty text; showError sets the message before each show, and the "Ok"
        // action only dismisses it.
        snackbar = Snackbar.make(layout, "", Snackbar.LENGTH_SHORT)
                .setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        refreshButton = (ImageView) findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner replaces the refresh icon until waitingReceiver gets a
                // "newgamewaitingrefresh" broadcast and swaps them back.
                refreshProgress.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                // The push token falls back to an empty string when none has been stored under
                // "tokenreceived".
                ContentValues values = MultipartRequest.buildContentValues(
                        new String[]{"tag", "id", "game_id", "gcmtoken"},
                        new String[]{"newgamewaitingrefresh", String.valueOf(userId), String.valueOf(gameId), prefs.getString("tokenreceived", "")});

                Intent intent = new Intent(NewGameWaitingActivity.this, NewGameWaitingService.class);
                intent.putExtra("request_content_values", values);
                intent.putExtra("request_tag", "newgamewaitingrefresh");
                intent.putExtra("game_id", gameId);
                startService(intent);

            }
        });
        refreshProgress = (ProgressBar) findViewById(R.id.refreshload);

        statusIcon = (ImageView) findViewById(R.id.yesno);
        bigLoading = (ProgressBar) findViewById(R.id.bigLoading);
        // The large spinner stays until loader 0 returns at least one row, when the grid takes its
        // place.
        bigLoading.setVisibility(View.VISIBLE);

        // Shown by onPositionClick while a re-invite is sent; closed by the "resendinvite"
        // broadcast or when the screen is destroyed.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Inviting...");

        prefs = getSharedPreferences("USERPREFERENCE", MODE_PRIVATE);
        userId = prefs.getInt("id", 0);
        ownerName = prefs.getString("username", null);
        String userImage = prefs.getString("image", null);

        ImageView userPic = (ImageView) findViewById(R.id.photo);

        TextView name = (TextView) findViewById(R.id.name);

        name.setText(ownerName);
        Picasso.with(this).load(userImage).placeholder(R.drawable.ic_def_photo).error(R.drawable.ic_def_photo).into(userPic, null);

        grid = (GridView) findViewById(R.id.container);

        grid.setVisibility(View.GONE);
        boolean newGameRequest = false;
        // Without the bundle, gameId, numUsers and initiateId stay 0 and newGameRequest stays
        // false.
        if(getIntent().getBundleExtra("bundle") != null) {
            Bundle bundle = getIntent().getBundleExtra("bundle");
            gameId = bundle.getLong("newgameid", 0);
            ((TextView) findViewById(R.id.gameview)).setText("Game " + gameId);
            numUsers = bundle.getInt("newgameusers", 0);
            newGameRequest = bundle.getBoolean("newgamerequest");
            Log.d(TAG, "num of users: " + numUsers);
            Log.d(TAG, "game Id: " + gameId);
            // One column per player, so a bundle with 3 users lays the grid out as a single row of
            // 3.
            grid.setNumColumns(numUsers);
            initiateId = bundle.getLong("initiateId", 0);
        }

        // Created only after the bundle is read, so the adapter gets the real inviter id rather
        // than the default 0.
        adapter = new WaitingFriendAdapter(this, userId, initiateId);

        grid.setAdapter(adapter);

        responseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When "appdeprecated" is set, the logged-on-elsewhere dialog is shown instead of
                // handling the reply.
                boolean deprecated = prefs.getBoolean("appdeprecated", false);
                if (!deprecated) {
                    String tag = intent.getStringExtra("request_tag");
                    // Only the re-invite reply matters here; other tags on "response_intent" are
                    // ignored.
                    if (tag.equals("resendinvite")) {
                        dismissProgressDialog();
                    }
                } else {
                    showLoggedOnElsewhereDialog();
                }
            }
        };
        waitingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean deprecated = prefs.getBoolean("appdeprecated", false);
                if (!deprecated) {
                    String tag = intent.getStringExtra("request_tag");
                    if (tag.equals("newgamewaitingaction")) {
                        // A missing "success" extra counts as 0. A nonzero value brings back the
                        // accept and decline row with an error so the user can answer again; 0
                        // just hides the loading bar and leaves the status to loader 1.
                        int success = intent.getIntExtra("success", 0);
                        try {
                            loadingBar.setVisibility(View.GONE);
                            if (success != 0) {
                                initiateLayout.setVisibility(View.VISIBLE);
                                showError();
                            }

                        } catch (Exception e) {
                            showError();
                        }
                    } else if (tag.equals("newgamewaitingrefresh")) {
                        // Restores the refresh icon that the refresh click hid.
                        refreshProgress.setVisibility(View.GONE);
                        refreshButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    showLoggedOnElsewhereDialog();
                }
            }
        };

        // Registered for the screen's whole life, so a reply that comes while the screen is
        // paused still closes the "Inviting..." dialog and resets the spinners.
        LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver, new IntentFilter("response_intent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(waitingReceiver, new IntentFilter("new_game_waiting_intent"));

        //connect to loader
        loaderCallbacks = this;
        // Loader ids 0 and 2 run for every user; id 1, this user's own row, starts only in the
        // invitee branch. The ids match the cases in onCreateLoader and the branches of the cursor handler.
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
        getSupportLoaderManager().initLoader(2, null, loaderCallbacks);
        Log.d(TAG, "Owner: " + userId + "\ninitiate: " + initiateId);
        // Only an invitee gets accept and decline controls and loader 1; the inviter sees the tick
        // straight away.
        if (userId != initiateId) {
            initiateLayout = (LinearLayout) findViewById(R.id.initiateLayout);
            loadingBar = (ProgressBar) findViewById(R.id.loading);
            acceptButton = (ImageView) findViewById(R.id.accept);
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting builds this player's card: the numbers 1 to 25 in random order
                    // plus one zero flag per cell.
                    List<Integer> nums;
                    List<Integer> starred;
                    nums = new ArrayList<>();
                    starred = new ArrayList<>();
                    for (int i = 1; i <= 25; i++) {
                        nums.add(i);
                        starred.add(0);
                    }
                    Collections.shuffle(nums);
                    // Gives 25 comma-joined numbers, a bar, then 25 zeros, e.g.
                    // "17,4,...,9|0,0,...,0".
                    String numbers = TextUtils.join(",", nums) + "|" + TextUtils.join(",", starred);
                    String[] keys = new String[]{"tag", "id", "game_id", "new_game_action", "new_game_numbers", "gcmtoken"};
                    // new_game_action "1" marks an accept; loader 1 shows the tick when this
                    // user's row has status 1.
                    String[] values = new String[]{"newgamewaitingaction", String.valueOf(userId), String.valueOf(gameId), "1", numbers, prefs.getString("tokenreceived", "")};
                    try {
                        // The controls are hidden before the request starts so a second tap cannot
                        // send it again; the loading bar shows until a broadcast or loader 1
                        // replaces it.
                        initiateLayout.setVisibility(View.GONE);
                        ContentValues cv = MultipartRequest.buildContentValues(keys, values);
                        loadingBar.setVisibility(View.VISIBLE);
                        Intent intent = new Intent(NewGameWaitingActivity.this, NewGameWaitingService.class);
                        intent.putExtra("request_content_values", cv);
                        intent.putExtra("request_tag", "newgamewaitingaction");
                        intent.putExtra("game_id", gameId);
                        startService(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showError();
                    }
                }
            });
            declineButton = (ImageView) findViewById(R.id.decline);
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] keys = new String[]{"tag", "id", "game_id", "new_game_action", "gcmtoken"};
                    // Declining sends action "2" and no card; loader 1 shows the declined icon
                    // when the row's status is 2.
                    String[] values = new String[]{"newgamewaitingaction", String.valueOf(userId), String.valueOf(gameId), "2", prefs.getString("tokenreceived", "")};
                    try {
                        initiateLayout.setVisibility(View.GONE);
                        ContentValues cv = MultipartRequest.buildContentValues(keys, values);
                        loadingBar.setVisibility(View.VISIBLE);
                        Intent intent = new Intent(NewGameWaitingActivity.this, NewGameWaitingService.class);
                        intent.putExtra("request_content_values", cv);
                        intent.putExtra("request_tag", "newgamewaitingaction");
                        intent.putExtra("game_id", gameId);
                        startService(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showError();
                    }
                }
            });
            //connect to loader
            getSupportLoaderManager().initLoader(1, null, loaderCallbacks);
        }else{
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.ic_invite_sent_tick);
        }
        // Set when the screen is opened for a freshly created game; it asks AddNewGameService to
        // fetch that game's data, with the check_game flag on.
        if(newGameRequest){
            ContentValues values = MultipartRequest.buildContentValues(
                    new String[]{"tag", "game_id","id", "gcmtoken"},
                    new String[]{"getgamedata", String.valueOf(gameId),String.valueOf(prefs.getInt("id",0)), prefs.getString("tokenreceived", "")});
            Intent intent = new Intent(this, AddNewGameService.class);
            intent.putExtra("request_content_values", values);
            intent.putExtra("request_tag", "newgamewaiting");
            intent.putExtra("check_game", true);
            intent.putExtra("game_id", gameId);
            intent.putExtra("id", prefs.getInt("id", 0));
            startService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registrations in onCreate, since both receivers live for the whole
        // screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(responseReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(waitingReceiver);
        super.onDestroy();
        dismissProgressDialog();
        dismissSnackbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    /**
                     * This activity is NOT part of this app's task, so create a new task
                     * when navigating up, with a synthesized back stack.
                     */
                    TaskStackBuilder.create(this)
                            /**
                             * Add all of this activity's parents to the back stack
                             */
                            .addNextIntentWithParentStack(upIntent)
                            /**
                             * Navigate up to the closest parent
                             */
                            .startActivities();
                } else {
                    /**
                     * This activity is part of this app's task, so simply
                     * navigate up to the logical parent activity.
                     */
                    NavUtils.navigateUpTo(this, upIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Tints the refresh spinner white.
        refreshProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor query) {
        try {
            Log.d(TAG, "rows: " + query.getCount());
            // A loader hands the same cursor again when the screen starts again: read it from the top.
            query.moveToPosition(-1);
            if (loader.getId() == 0){
                // The grid stays hidden behind the large spinner until a non-empty result comes;
                // the cursor is swapped into the adapter either way, so an empty one leaves an
                // empty grid.
                if (query != null && query.getCount() != 0) {
                    grid.setVisibility(View.VISIBLE);
                    bigLoading.setVisibility(View.GONE);
                }
                adapter.swapCursor(query);
            } else if (loader.getId() == 1) {
                // Loader 1's URI selects one game and one user, so a single row is expected; with
                // several rows each is applied in turn and the last one wins.
                while (query.moveToNext()){
                    int status = query.getInt(4);
                    // Status 1 shows the tick, status 2 the declined icon, and any other value
                    // shows the accept and decline row again.
                    if (status == 1) {
                        loadingBar.setVisibility(View.GONE);
                        statusIcon.setVisibility(View.VISIBLE);
                        statusIcon.setImageResource(R.drawable.ic_invite_sent_tick);
                        initiateLayout.setVisibility(View.GONE);
                    } else if (status == 2) {
                        loadingBar.setVisibility(View.GONE);
                        statusIcon.setVisibility(View.VISIBLE);
                        statusIcon.setImageResource(R.drawable.ic_declined);
                        initiateLayout.setVisibility(View.GONE);
                    } else {
                        loadingBar.setVisibility(View.GONE);
                        statusIcon.setVisibility(View.GONE);
                        initiateLayout.setVisibility(View.VISIBLE);
                    }
                }

            } else if(loader.getId() == 2){
                if(query != null && query.getCount() != 0) {
                    // Starts as ready and turns false at the first row whose status is not 1; an
                    // empty cursor never starts the game.
                    boolean gameReady = true;
                    while (query.moveToNext()) {
                        int status = query.getInt(4);
                        // For statuses 1, 1, 0 the loop stops at the third row and the screen
                        // keeps waiting; for 1, 1, 1 it falls through and the game opens.
                        if (status != 1) {
                            gameReady = false;
                            break;
                        }
                    }
                    if (gameReady) {
                        Intent game_intent = new Intent(this, PlayGameActivity.class);
                        game_intent.putExtra("game_id", gameId);
                        startActivity(game_intent);
                        // Finishing keeps the back button from returning to this waiting room once
                        // play has begun.
                        finish();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading a cursor is only logged; the screen keeps its last state.
            e.printStackTrace();
        }
    }

    final void showError() {
        // Hides a snackbar already on screen before reusing it with the error text.
        dismissSnackbar();
        snackbar.setText("Something went wrong! Please try again");
        snackbar.show();
    }

    private void dismissSnackbar() {
        if (snackbar != null && snackbar.isShown())
            snackbar.dismiss();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle args) {
        // Each case sets its own URI and selection; an unknown id leaves uri null, and sortOrder
        // stays null for every id, so the provider's default order applies.
        Uri uri = null;
        String sortOrder = null;
        String selectClause = null;
        String[] selectArgs = null;
        switch (i){
            case 0:
                uri = BingoContract.GamePlayersContract.CONTENT_URI;
                // Loader 0 leaves out this user's own row, so the grid only lists the other
                // players.
                selectClause = "gameplayers.game_id = ? and gameplayers.user_id != ?";
                selectArgs = new String[]{Long.toString(gameId), Long.toString(userId)};
                break;
            case 1:
                uri = BingoContract.GamePlayersContract.buildUriWithGameAndUser(gameId,userId);
                break;
            case 2:
                // Loader 2 includes every player of the game, this user too, since all must have
                // accepted.
                uri = BingoContract.GamePlayersContract.buildUriWithGameId(gameId);
                selectClause = "gameplayers.game_id = ?";
                selectArgs = new String[]{Long.toString(gameId)};
                break;

        }
        return new CursorLoader(this, uri, PROJECTION, selectClause, selectArgs, sortOrder);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onPositionClick(int playerId) {
        // The dialog blocks the screen until responseReceiver sees the "resendinvite" reply or the
        // screen is destroyed.
        progressDialog.show();
        // The player to invite again is sent as "id", and numUsers + 1 as "newgameusers"; e.g.
        // numUsers 3 sends "4".
        ContentValues cv = MultipartRequest.buildContentValues(
                new String[]{"tag", "game_id", "game_owner", "initiateId", "newgameusers", "id", "gcmtoken"},
                new String[]{"resendinvite", String.valueOf(gameId), ownerName, String.valueOf(initiateId), String.valueOf(numUsers + 1), String.valueOf(playerId), prefs.getString("tokenreceived", "")});

        // Sent through ResponseService, whose request tag matches the one responseReceiver waits
        // for.
        Intent intent = new Intent(this, ResponseService.class);
        intent.putExtra("request_tag", "resendinvite");
        intent.putExtra("request_content_values", cv);
        startService(intent);
    }
}
