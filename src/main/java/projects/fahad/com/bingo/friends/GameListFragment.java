/*
 * Shows the signed-in user's unfinished games in a list fed by two cursor loaders: loader 0 reads
 * games from the content provider and loader 1 counts friends. Each shown row starts with the user
 * as its only player. GameListPlayerService is started once per row, and its "game_player_service"
 * broadcasts fill in the other players by list position. When the provider yields no shown games,
 * or the user pulls to refresh, loadGames starts AddNewGameService with the known game ids, and
 * its "new_game_intent" reply either stops the spinner or switches to the no-games view. Both
 * receivers are live only between onResume and onPause, and the host activity must implement
 * Refreshable.
 */
package projects.fahad.com.bingo.friends;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import projects.fahad.com.bingo.NewGameActivity;
import projects.fahad.com.bingo.Providers.BingoContract;
import projects.fahad.com.bingo.R;
import projects.fahad.com.bingo.Refreshable;
import projects.fahad.com.bingo.Services.AddNewGameService;
import projects.fahad.com.bingo.Services.GameListPlayerService;
import projects.fahad.com.bingo.adapter.GameListAdapter;
import projects.fahad.com.bingo.model.GameDetails;
import projects.fahad.com.bingo.model.GamePlayer;
import projects.fahad.com.bingo.request.MultipartRequest;

public class GameListFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    private static final String TAG = GameListFragment.class.getSimpleName();

    private Refreshable host;
    private FloatingActionButton fab;
    /**
     * Rebuilt in place by onLoadFinished and indexed by gamePlayersReceiver; an entry's index is
     * the position sent to GameListPlayerService for it.
     */
    private ArrayList<GameDetails> games = new ArrayList<>();
    private SharedPreferences prefs;
    private RecyclerView gameList;
    private GameListAdapter adapter;
    /**
     * Layout manager state read from the saved bundle; it is applied only after a load that yields
     * at least one shown game.
     */
    private Parcelable savedAdapterPos;
    private LinearLayout noGamesLayout;
    private LinearLayout loadingLayout;
    private int userId;
    private String username;
    private String userImage;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Ids of every game row in the provider, including the hidden statuses 1 and 3, so the server
     * is told about all of them through game_id_list.
     */
    private List<String> gameIds = new ArrayList<>();

    /**
     * Set by loader 1; it stays 0 until that loader returns, so until then fab2 shows the
     * no-friends toast.
     */
    private int friendCount = 0;

    /**
     * The aggregate yields a single row, and onLoadFinished reads the count from column 1 of it.
     */
    private static final String[] FRIEND_COUNT_COLUMNS={
            "myfriends._id",
            "COUNT(*) AS count"};

    private static final String[] GAME_COLUMNS = {
            // The id is qualified with the table name
            "bingogame._id",
            "game_id",
            "game_status",
            "initiate_id",
            "date_modified",
            "starting_id",
            "no_of_messages"
    };

    // These indices are tied to GAME_COLUMNS.  If GAME_COLUMNS changes, these
    // must change.
    static final int COL_GAME_ID = 1;
    static final int COL_GAME_STATUS = 2;
    static final int COL_INITIATE_ID = 3;
    static final int COL_DATE_MODIFIED = 4;
    static final int COL_STARTING_ID = 5;

    private BroadcastReceiver gamePlayersReceiver, newGameReceiver;

    public GameListFragment() {}

    public static GameListFragment newInstance() {
        return new GameListFragment();
    }

    /**
     * State 0 also sends an "initialLoadGames" request, so entering it both shows the spinner and
     * asks the server; the reply can move the view to state 2.
     */
    private void showState(int fragmentState){
        // 0: loading, 1: game list, 2: no games

        if (fragmentState == 0){
            noGamesLayout.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            //Request a remote copy of data from Server
            loadGames("initialLoadGames");
        } else if (fragmentState == 1){
            noGamesLayout.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.VISIBLE);
            fab.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        } else {
            noGamesLayout.setVisibility(View.VISIBLE);
            swipeRefresh.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.tab_game_list, container, false);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary,R.color.colorAccent);
        // The spinner is stopped by newGameReceiver when the "noncompletedgames" reply arrives, or
        // by onPause.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                loadGames("noncompletedgames");
            }
        });
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameListFragment.this.startActivity(new Intent(getActivity(), NewGameActivity.class));
            }
        });
        noGamesLayout = (LinearLayout) rootView.findViewById(R.id.noGames);
        FloatingActionButton fab2 = (FloatingActionButton) rootView.findViewById(R.id.fab2);
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike fab, this button checks friendCount before opening NewGameActivity.
                if (friendCount!=0) {
                    GameListFragment.this.startActivity(new Intent(getActivity(), NewGameActivity.class));
                } else {
                    Toast.makeText(getActivity(), "Looks like you haven't added friends. Add friends to start playing", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //Set them gone at first
        noGamesLayout.setVisibility(View.GONE);
        fab.setVisibility(View.GONE);

        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loadingLayout);
        gameList = (RecyclerView) rootView.findViewById(R.id.gameList);
        gameList.setHasFixedSize(true);
        LinearLayoutManager llmList = new LinearLayoutManager(getActivity());
        gameList.setLayoutManager(llmList);
        gameList.setItemAnimator(new DefaultItemAnimator());
        adapter = new GameListAdapter(getActivity(), games);

        gameList.setAdapter(adapter);
        swipeRefresh.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws if the host activity does not implement Refreshable; host.refresh is
        // used when the app is marked deprecated.
        host = (Refreshable) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getActivity().getSharedPreferences("USERPREFERENCE", Context.MODE_PRIVATE);
        // userId falls back to 0 when no id has been stored.
        userId = prefs.getInt("id", 0);
        username = prefs.getString("username", null);
        userImage = prefs.getString("image",null);

        gamePlayersReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    ArrayList<GamePlayer> players = intent.getParcelableArrayListExtra("gamePlayers");
                    // A missing position falls back to 0; an out-of-range one makes games.get
                    // throw, and the catch below drops that broadcast.
                    int pos = intent.getIntExtra("gameListPosition", 0);
                    GameDetails game = games.get(pos);
                    // A reply from an earlier load can come after the list was rebuilt: one for
                    // another game is dropped, and the players after this user are set again, not
                    // added, so the last reply for a row decides.
                    if (game.gameId != intent.getLongExtra("gameID", -1)) {
                        return;
                    }
                    game.players.subList(1, game.players.size()).clear();
                    for (GamePlayer gp : players) {
                        game.players.add(gp);
                    }

                    adapter.notifyItemChanged(pos);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        newGameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Once the "appdeprecated" preference is true, every reply is passed to
                // host.refresh instead of updating this list.
                if (!prefs.getBoolean("appdeprecated",false)) {
                    // request_tag echoes the action given to loadGames, so the reply tells a
                    // pull-to-refresh apart from the initial load.
                    if (intent.getStringExtra("request_tag").equals("noncompletedgames")) {
                        // Any success value other than 0, including a missing one (default 1),
                        // shows "No new games"; the spinner stops either way.
                        if (intent.getIntExtra("success", 1) != 0) {
                            Toast.makeText(getActivity(), "No new games", Toast.LENGTH_SHORT).show();
                        }
                        swipeRefresh.setRefreshing(false);
                    } else if (intent.getStringExtra("request_tag").equals("initialLoadGames")) {
                        // Only success 2, also the default when absent, while the list is still
                        // empty shows the no-games view; otherwise state 0 stays until
                        // onLoadFinished runs again.
                        if (intent.getIntExtra("success", 2) == 2) {
                            if (games.isEmpty()) {
                                showState(2);
                            }
                        }
                    }
                } else {
                    host.refresh();
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        final Cursor cursor = (Cursor) data;
        // A loader hands the same cursor again when the screen starts again: read it from the top.
        cursor.moveToPosition(-1);
        if (loader.getId()==0) {
            // Called when load finished, rebuilds the game list from the cursor

            games.clear();
            gameIds.clear();

            // Counts only the rows that are shown, so it matches the row's index in games; for
            // rows with statuses 0, 3, 2 the positions sent are 0 and 1, and the status-3 row gets
            // only an entry in gameIds.
            int gamePosition = -1;

            while (cursor.moveToNext()) {

                GameDetails game;

                int gameStatus = cursor.getInt(COL_GAME_STATUS);
                long gameId = cursor.getLong(COL_GAME_ID);
                gameIds.add(String.valueOf(gameId));

                // Rows with status 1 or 3 are skipped for display, but their ids were already
                // added to gameIds above.
                if (gameStatus!= 3 && gameStatus!=1) {
                    gamePosition++;
                    long lastTime = cursor.getLong(COL_DATE_MODIFIED);
                    long initiateId = cursor.getLong(COL_INITIATE_ID);
                    int startingId = cursor.getInt(COL_STARTING_ID);
                    // Column 6 is no_of_messages in GAME_COLUMNS and has no index constant.
                    int messages = cursor.getInt(6);
                    GamePlayer player = new GamePlayer(userId, username, userImage);
                    ArrayList<GamePlayer> players = new ArrayList<GamePlayer>();
                    players.add(player);
                    game = new GameDetails(players, gameStatus, lastTime, gameId, initiateId, startingId, messages);
                    games.add(game);

                    // One service start per shown row; its reply carries back gameID and
                    // gameListPosition, which gamePlayersReceiver checks against the rebuilt list.
                    Intent intent = new Intent(getActivity(), GameListPlayerService.class);
                    intent.putExtra("gameID", gameId);
                    intent.putExtra("gameListPosition", gamePosition);
                    intent.putExtra("owner", userId);
                    getActivity().startService(intent);
                }
            }
            if (games.isEmpty()) {
                // Every load that yields no shown game calls showState(0), which sends another
                // "initialLoadGames" request.
                showState(0);
            } else {
                showState(1);
                adapter.notifyDataSetChanged();
                if (savedAdapterPos != null) {
                    gameList.getLayoutManager().onRestoreInstanceState(savedAdapterPos);
                }
            }
        } else if (loader.getId()==1) {
            // friendCount stays unchanged if the count cursor has no row.
            if (cursor.moveToFirst()) {
                friendCount = cursor.getInt(1);
            }
        }
    }

    /**
     * Sends the same request for every action: the tag is always "noncompletedgames", and action
     * travels only as request_tag for matching the reply. The ids are joined with commas, for
     * example 12 and 15 become "12,15", and "0" is sent when none are known.
     */
    public void loadGames(String action) {
        String gameIdList = "";

        if (gameIds.isEmpty()){
            gameIdList = "0";
        } else {
            gameIdList = TextUtils.join(",", gameIds);
        }

        String[] keys = {"tag","id","game_id_list","gcmtoken"};
        // gcmtoken is sent as an empty string when no token has been stored.
        String[] values = {"noncompletedgames",String.valueOf(userId),gameIdList,prefs.getString("tokenreceived","")};
        ContentValues contentValues = MultipartRequest.buildContentValues(keys,values);
        Intent intent = new Intent(getActivity(), AddNewGameService.class);
        intent.putExtra("request_content_values", contentValues);
        intent.putExtra("request_tag",action);
        intent.putExtra("id",userId);
        getActivity().startService(intent);
    }

    /**
     * Any id other than 0 or 1 returns null.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = null;
        if (id==0) {
            Uri gameListUri = BingoContract.GameContract.CONTENT_URI;

            // Sort order:  Descending, by date, then by game id.
            String sortOrder = "date_modified DESC, game_id DESC";

            loader = new CursorLoader(getActivity(),
                    gameListUri,
                    GAME_COLUMNS,
                    null,
                    null,
                    sortOrder);

        } else if (id==1) {
            Uri friendUri = BingoContract.FriendsContract.CONTENT_URI;
            // Excludes the row whose friendid equals the user's own id, so the user is not counted
            // as a friend.
            String[] args = new String[] {String.valueOf(userId)};
            loader = new CursorLoader(getActivity(),
                    friendUri,
                    FRIEND_COUNT_COLUMNS,
                    "friendid != ?",
                    args,
                    null);
        }
        return loader;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        // Loader 0 builds the game list and loader 1 sets friendCount; both report back to
        // onLoadFinished, which tells them apart by id.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            savedAdapterPos = savedInstanceState.getParcelable("savedadapterpos");
        }
    }


    @Override
    public void onLoaderReset(Loader loader) {}

    public void onSaveInstanceState(Bundle outState) {
        // Stores the list's scroll state so that onActivityCreated can read it back into
        // savedAdapterPos.
        outState.putParcelable("savedadapterpos", gameList.getLayoutManager().onSaveInstanceState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
        // Broadcasts sent while the fragment is paused are not received, because both receivers
        // are registered only here and unregistered in onPause.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(gamePlayersReceiver, new IntentFilter("game_player_service"));
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(newGameReceiver,new IntentFilter("new_game_intent"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(gamePlayersReceiver);
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(newGameReceiver);
        // The reply that would stop the spinner cannot be received once the receivers are
        // unregistered, so the spinner is stopped here.
        swipeRefresh.setRefreshing(false);
        super.onPause();
    }
}
