/*
 * Runs one screen of a multiplayer bingo game: a 5x5 board of numbered cells, a row of player
 * avatars, an image for the count of completed lines, and a result popup. Four cursor loaders read
 * the game from a content provider: the user's card with its marks, whose turn it is, the player
 * list, and the game status. onLoadFinished copies each result into shared fields and views. On
 * the user's turn a cell click marks the cell, counts completed lines and sends the move to
 * PlayGameService; the reply comes back as a local broadcast to handleResponse, which flips the
 * cell or undoes the mark. Other players' moves arrive as an ordered broadcast that flips the
 * matching cell, so the 25 cells built in onCreateView must exist before any loader or broadcast
 * result is applied.
 */
package projects.fahad.com.bingo.friends;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import projects.fahad.com.bingo.ConnectionListener;
import projects.fahad.com.bingo.CustomViews.DashboardLayout;
import projects.fahad.com.bingo.NewGameActivity;
import projects.fahad.com.bingo.Providers.BingoContract;
import projects.fahad.com.bingo.R;
import projects.fahad.com.bingo.Refreshable;
import projects.fahad.com.bingo.Services.CheckFriendService;
import projects.fahad.com.bingo.Services.PlayGameService;
import projects.fahad.com.bingo.model.Friend2;
import projects.fahad.com.bingo.model.Player;
import projects.fahad.com.bingo.request.MultipartRequest;
import projects.fahad.com.bingo.util.Preferences;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished gets an Object and casts it to
 * Cursor; the loader id (0 to 3) decides which query it handles.
 */
public class PlayGameFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    private static final String TAG = PlayGameFragment.class.getSimpleName();
    /**
     * Read by loader 0; column 3, game_numbers, holds the card as "numbers|marks", two comma lists
     * of 25 entries each.
     */
    private static final String[] PLAYER_COLUMNS = {
            "gameplayers._id",
            "gameplayers.user_id",
            "gameplayers.username",
            "gameplayers.game_numbers",
            "gameplayers.image",
    };

    /**
     * Read by position in loader 2: user_id at 1, username at 2, image at 3, so the order here
     * must match those indexes.
     */
    private static final String[] PLAYER_SHORT_COLUMNS = {
            "gameplayers._id",
            "gameplayers.user_id",
            "gameplayers.username",
            "gameplayers.image",
    };

    /**
     * Read by loader 1; starting_id at column 1 is the user id whose turn it is.
     */
    private static final String[] GAME_COLUMNS = {
            "bingogame._id",
            "bingogame.starting_id",
    };

    /**
     * Read by loader 3: winner_id at column 1, game_status at column 2, where status 3 means the
     * game has ended.
     */
    private static final String[] GAME_STATUS_COLUMNS = {
            "bingogame._id",
            "bingogame.winner_id",
            "bingogame.game_status",
    };

    /**
     * Taken from the activity intent in onCreate (0 when absent); builds every loader URI and
     * filters ordered broadcasts for other games.
     */
    public long gameId;
    public SharedPreferences preferences;
    /**
     * Read from the "id" preference in onCreate, 0 when unset; compared with startingId to decide
     * whose turn it is.
     */
    public int userId;
    /**
     * Both host and callbacks are the attached context cast in onAttach; host.refresh runs when
     * the appdeprecated preference is set.
     */
    private Refreshable host;
    private ConnectionListener callbacks;
    private BroadcastReceiver playGameReceiver;
    private BroadcastReceiver orderedReceiver;
    /**
     * Parallel to markedStates: 25 entries in row-major board order, so row r and column c sit at
     * index r*5+c.
     */
    private List<String> bingoNumbers = new ArrayList<String>();
    /**
     * "1" means marked; the click handler sets an entry to "1" before the server replies and
     * handleResponse sets it back to "0" on failure.
     */
    private List<String> markedStates = new ArrayList<String>();
    /**
     * One rotation animator per cell, at the same index as the board child; rebuilt on every
     * onCreateView.
     */
    private ArrayList<ObjectAnimator> cellAnimators = new ArrayList<>();
    /**
     * Ordered by user_id ascending (loader 2); index i matches child row i of playersContainer,
     * which highlightSelfPlayer depends on.
     */
    private ArrayList<Player> players = new ArrayList<>();
    private DashboardLayout boardLayout;
    private ViewGroup playersContainer;
    private TextView numberPlayedText;
    private ImageView bingoImage;
    private RelativeLayout gamePopupLayout;
    private ImageView gameStatusImage;
    private TextView gameStatusText;
    private ImageView winnerImage;
    private TextView winnerName;
    /**
     * User id whose turn it is; clicks act only while it equals userId.
     */
    private int startingId;
    /**
     * Line count from the previous checkBingo, so the step sound plays only when the count
     * changes.
     */
    private int previousBingoCount = 0;
    private int winnerId;
    /**
     * Kept equal to players.size() as players are added; it bounds the highlight loop and is the
     * modulus for the next turn.
     */
    private int playerCount;
    /**
     * Set to false when a click starts a move and back to true when the flip ends or the move
     * fails, so only one move is in flight at a time.
     */
    private boolean canClick = true;
    /**
     * Board index of the cell being played; set by a click or by the ordered receiver, then read
     * by flipCell and handleResponse.
     */
    private int lastClickedIndex;
    /**
     * True until loader 0 first delivers, so lines that were already complete do not play the step
     * sound.
     */
    private boolean isInitialLoad = true;
    /**
     * Last number played, taken from the intent's number_clicked extra and shown when the view is
     * created.
     */
    private String clickedNumber = null;
    private MediaPlayer stepSound;
    private MediaPlayer numberClickSound;
    /**
     * Index in players of the player whose id equals startingId, set by highlightSelfPlayer; the
     * next turn goes to the player after it.
     */
    private int selfIndex;
    private boolean gameOver = false;
    /**
     * Keeps CheckFriendService from being started more than once by this fragment instance.
     */
    private boolean friendCheckSent = false;
    /**
     * Hidden when the result popup opens and shown again only when the check_friends reply
     * arrives.
     */
    FloatingActionButton restartButton;

    /**
     * Takes no arguments; the game id and last played number come from the activity intent in
     * onCreate.
     */
    public static PlayGameFragment newInstance() {
        PlayGameFragment fragment = new PlayGameFragment();
        return fragment;
    }

    /**
     * Sends the ids of every other player as one comma list; for players 4, 7, 9 with userId 7 it
     * sends "4,9" with friends_count 2. It needs at least two players and runs at most once.
     */
    private void startFriendCheck()
    {
        if (!friendCheckSent && players.size() > 1) {
            friendCheckSent = true;
            Intent intent = new Intent(getActivity(), CheckFriendService.class);
            intent.putExtra("id", userId);
            StringBuffer stringBuffer = new StringBuffer();
            for (Player player : players) {
                if (player.id != userId) {
                    stringBuffer.append(player.id);
                    stringBuffer.append(",");
                }
            }
            // Removes the comma left after the last id.
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
            intent.putExtra("friends_count", players.size() - 1);
            intent.putExtra("friend_id_list", stringBuffer.toString());
            intent.putExtra("request_tag", "check_friends");
            getActivity().startService(intent);
        }
    }

    /**
     * Picks the image for the number of completed lines; counts above 5 are clamped to 5, and a
     * negative count matches no case and leaves the image as it was.
     */
    private void setBingoImage(int i) {
        switch (Math.min(i, 5)) {
            case 0:
                bingoImage.setImageResource(R.drawable.bingozero);
                break;

            case 1:
                bingoImage.setImageResource(R.drawable.bingoone);
                break;

            case 2:
                bingoImage.setImageResource(R.drawable.bingotwo);
                break;

            case 3:
                bingoImage.setImageResource(R.drawable.bingothree);
                break;

            case 4:
                bingoImage.setImageResource(R.drawable.bingofour);
                break;

            case 5:
                bingoImage.setImageResource(R.drawable.bingofive);
                break;


            default:
                break;
        }

    }


    /**
     * Styles the row of the player whose id equals startingId as selected (pink bold name, larger
     * raised image) and every other row as plain. Row i supplies the image at child 0 and the name
     * at child 1, and it must belong to players.get(i).
     */
    private void highlightSelfPlayer() {
        if(!players.isEmpty()) {
            for (int i = 0; i < playerCount; i++) {
                Player player = players.get(i);
                TextView name = (TextView) ((ViewGroup) playersContainer.getChildAt(i)).getChildAt(1);
                ImageView image = (ImageView) ((ViewGroup) playersContainer.getChildAt(i)).getChildAt(0);
                if (player.id == startingId) {
                    player.selected = true;
                    selfIndex = i;
                    name.setTextColor(getActivity().getResources().getColor(R.color.md_pink_500));
                    name.setTypeface(null, Typeface.BOLD);
                    // The 40 and 30 passed to the constructor are replaced at once by the
                    // dimension resources below.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(40, 40);
                    params.width = getActivity().getResources().getDimensionPixelSize(R.dimen.player_image_selected);
                    params.height = getActivity().getResources().getDimensionPixelSize(R.dimen.player_image_selected);
                    image.setLayoutParams(params);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        image.setElevation(getActivity().getResources().getDimensionPixelSize(R.dimen.player_image_selected_elevation));
                    }
                } else {
                    player.selected = false;
                    name.setTextColor(getActivity().getResources().getColor(R.color.md_black_1000));
                    name.setTypeface(null, Typeface.NORMAL);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(30, 30);
                    params.width = getActivity().getResources().getDimensionPixelSize(R.dimen.player_image);
                    params.height = getActivity().getResources().getDimensionPixelSize(R.dimen.player_image);
                    image.setLayoutParams(params);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        image.setElevation(0);
                    }
                }
            }
        }
    }

    /**
     * Starting the animator is what completes a move: its end listener colors the cell, shows the
     * number, recounts lines and reopens clicks.
     */
    private void flipCell() {
        cellAnimators.get(lastClickedIndex).start();
    }

    /**
     * Counts completed rows, then columns, then the two diagonals from markedStates, painting each
     * full line green and updating the image after each group. A group is checked only while the
     * count is not yet exactly 5; with 3 full rows and 2 full columns the count is 5 after the
     * columns and the diagonals are skipped. It expects 25 entries in markedStates and 25 board
     * children.
     */
    private void checkBingo() {
        if (!markedStates.isEmpty()) {
            int bingoCount = 0;
            // i is the first index of each row: 0, 5, 10, 15, 20.
            for (int i = 0; i < 25; i = i + 5) {
                int counter = 0;
                for (int j = 0; j < 5; j++) {
                    counter = markedStates.get(i + j).equals("1") ? counter + 1 : counter;
                }
                if (counter == 5) {
                    for (int k = 0; k < 5; k++) {
                        boardLayout.getChildAt(i + k).setBackgroundColor(getResources().getColor(R.color.md_green_600));

                    }
                    bingoCount++;
                }
            }
            setBingoImage(bingoCount);

            if (bingoCount != 5) {
                //COLUMN CHECK
                for (int i = 0; i < 5; i++) {
                    int counter = 0;
                    for (int j = 0; j < 25; j = j + 5) {
                        counter = markedStates.get(i + j).equals("1") ? counter + 1 : counter;
                    }
                    if (counter == 5) {
                        for (int k = 0; k < 25; k = k + 5) {
                            boardLayout.getChildAt(i + k).setBackgroundColor(getResources().getColor(R.color.md_green_600));
                        }
                        bingoCount++;
                    }
                }
                setBingoImage(bingoCount);
                if (bingoCount != 5) {
                    //TOP LEFT -> BOTTOM RIGHT CHECK
                    int counter = 0;
                    // Steps of 6 visit the main diagonal: 0, 6, 12, 18, 24.
                    for (int i = 0; i <= 24; i = i + 6) {
                        counter = markedStates.get(i).equals("1") ? counter + 1 : counter;
                    }
                    if (counter == 5) {
                        for (int k = 0; k <= 24; k = k + 6) {
                            boardLayout.getChildAt(k).setBackgroundColor(getResources().getColor(R.color.md_green_600));
                        }
                        bingoCount++;
                    }


                    setBingoImage(bingoCount);

                    if (bingoCount != 5) {
                        //TOP RIGHT -> BOTTOM LEFT CHECK
                        int counter2 = 0;
                        // Steps of 4 from 4 to 20 visit the other diagonal: 4, 8, 12, 16, 20.
                        for (int i = 4; i <= 20; i = i + 4) {
                            counter2 = markedStates.get(i).equals("1") ? counter2 + 1 : counter2;
                        }
                        if (counter2 == 5) {
                            for (int k = 4; k <= 20; k = k + 4) {
                                boardLayout.getChildAt(k).setBackgroundColor(getResources().getColor(R.color.md_green_600));
                            }
                            bingoCount++;
                        }
                        setBingoImage(bingoCount);

                        // The sound needs a game still in play, a load past the first, a changed
                        // count and the sound preference on; previousBingoCount is updated only on
                        // this path.
                        if(!gameOver && !isInitialLoad && previousBingoCount != bingoCount && Preferences.getBooleanPreference(getActivity(), getString(R.string.pref_game_sound))) {
                            stepSound.start();
                        }

                        previousBingoCount = bingoCount;
                    }

                }

            }

        }
    }

    // Plays a sound once and releases its player when it ends.
    private void playOnce(int sound) {
        // Each call makes its own player and frees it on completion, unlike stepSound and
        // numberClickSound, which live until onDestroy.
        MediaPlayer player = MediaPlayer.create(getActivity(), sound);
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }

    /**
     * Marks the host disconnected, opens the popup and hides restart until the friend check
     * replies. The winner's name and image are filled only if players are loaded; otherwise loader
     * 2 fills them when it delivers.
     */
    private void showGameResult()
    {
        callbacks.onDisconnected();
        gamePopupLayout.setVisibility(View.VISIBLE);
        restartButton.setVisibility(View.GONE);
        if(winnerId == userId) {
            if(Preferences.getBooleanPreference(getActivity(), getString(R.string.pref_game_sound)))
                playOnce(R.raw.gamewon);
            gameStatusText.setText("WON");
            gameStatusImage.setImageResource(R.drawable.won);
        } else {
            if(Preferences.getBooleanPreference(getActivity(), getString(R.string.pref_game_sound)))
                playOnce(R.raw.gamelost);
            gameStatusText.setText("LOST");
            gameStatusImage.setImageResource(R.drawable.lost);
        }
        for (int i = 0; i < players.size(); i++) {
            Player p = players.get(i);
            if (p.id == winnerId) {
                winnerName.setText(p.name);
                Picasso.with(getActivity()).load(p.imageUrl).placeholder(R.drawable.ic_def_photo).error(R.drawable.ic_def_photo).into(winnerImage, null);
                break;
            }
        }

        if(!players.isEmpty()) {
            startFriendCheck();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.tab_playgame, container, false);
        ((TextView) rootview.findViewById(R.id.gameId)).setText(String.valueOf(gameId));
        boardLayout = (DashboardLayout) rootview.findViewById(R.id.box);
        playersContainer = (ViewGroup) rootview.findViewById(R.id.container);
        numberPlayedText = (TextView) rootview.findViewById(R.id.numberPlayed);
        bingoImage = (ImageView) rootview.findViewById(R.id.bingoimage);

        gamePopupLayout = (RelativeLayout) rootview.findViewById(R.id.gamepopuplayout);
        gamePopupLayout.setVisibility(View.GONE);
        gameStatusText = (TextView) rootview.findViewById(R.id.gameStatus);
        gameStatusImage = (ImageView) rootview.findViewById(R.id.gameStatusImage);
        winnerImage = (ImageView) rootview.findViewById(R.id.winnerImage);
        winnerName = (TextView) rootview.findViewById(R.id.winnerName);

        ImageView popupClose = (ImageView) rootview.findViewById(R.id.gameClose);
        popupClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gamePopupLayout.setVisibility(View.GONE);
            }
        });

        restartButton = (FloatingActionButton) rootview.findViewById(R.id.restartGame);
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<Friend2> selected = new ArrayList<>();
                for(Player player: players)
                {
                    if(player.id != userId)
                    {
                        selected.add(new Friend2(player.id, player.name, null, player.imageUrl));
                    }
                }
                Intent intent = new Intent(getActivity(), NewGameActivity.class);
                intent.putExtra("new_game_user_item", selected);
                getActivity().startActivity(intent);
                getActivity().finish();
            }
        });

        // Shows the number from the intent until loader 0 delivers and resets the text to "-".
        if(clickedNumber != null) {
            numberPlayedText.setText(clickedNumber);
        }
        // A view made again for this fragment has new cells and player rows: drop those of the old
        // view (the players loader adds the players again)
        cellAnimators.clear();
        players.clear();
        playerCount = 0;
        // Each cell gets its own animator and a click listener that holds its index, so cell i
        // always stands for bingoNumbers.get(i) and markedStates.get(i).
        for (int i = 0; i < 25; i++) {
            final ViewGroup child = (ViewGroup) inflater.inflate(R.layout.tab_playgame_childview, boardLayout, false);
            TextView text = (TextView) child.findViewById(R.id.box_text);
            final ProgressBar bar = (ProgressBar) child.findViewById(R.id.loading);
            // A full turn from 0 to 360 degrees, so the cell ends facing the same way.
            ObjectAnimator imageViewObjectAnimator = ObjectAnimator.ofFloat(child,
                    View.ROTATION_Y, 0f, 360f);
            cellAnimators.add(imageViewObjectAnimator);
            imageViewObjectAnimator.setDuration(1000);
            imageViewObjectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            imageViewObjectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The spinner shown on click is hidden as soon as the flip starts.
                    bar.setVisibility(View.GONE);

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The catch keeps a bad index from failing the callback, for example -1 when
                    // an ordered broadcast names a number not on this card.
                    try {
                        canClick = true;
                        // getResources needs the fragment to be attached, and the flip can end
                        // after it has been detached.
                        if(isAdded()) child.setBackgroundColor(getResources().getColor(R.color.md_orange_700));
                        numberPlayedText.setText(bingoNumbers.get(lastClickedIndex));
                        checkBingo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {


                }
            });
            final int cellIndex = i;

            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts only while the game is running, it is this user's turn and no move is
                    // in flight; cells already marked were made unclickable by loader 0.
                    if (!gameOver && startingId == userId && canClick) {
                        bar.setVisibility(View.VISIBLE);
                        if(Preferences.getBooleanPreference(getActivity(), getString(R.string.pref_game_sound)))
                            numberClickSound.start();
                        canClick = false;
                        try {
                            if (bingoNumbers != null && markedStates != null) {
                                // Marked before the server replies; handleResponse sets it back to
                                // "0" if the move fails.
                                markedStates.set(cellIndex, "1");

                                // Counts complete lines as checkBingo does, but without painting,
                                // and sets gameOver once the count reaches 5. With 4 full rows
                                // already, a click that completes column 0 gives rows 4, then
                                // columns 5, so gameOver is set.
                                int counter = 0;
                                for (int i = 0; i < 25; i = i + 5) {
                                    int counter2 = 0;
                                    for (int j = 0; j < 5; j++) {
                                        counter2 = markedStates.get(i + j).equals("1") ? counter2 + 1 : counter2;
                                    }
                                    counter = counter2 == 5 ? counter + 1 : counter;
                                }
                                if (counter == 5) {
                                    gameOver = true;
                                } else {
                                    //COLUMN CHECK
                                    for (int i = 0; i < 5; i++) {
                                        int counter2 = 0;
                                        for (int j = 0; j < 25; j = j + 5) {
                                            counter2 = markedStates.get(i + j).equals("1") ? counter2 + 1 : counter2;
                                        }
                                        counter = counter2 == 5 ? counter + 1 : counter;
                                    }

                                    if (counter == 5) {
                                        gameOver = true;
                                    } else {

                                        //TOP LEFT -> BOTTOM RIGHT CHECK
                                        int counter2 = 0;
                                        for (int i = 0; i <= 24; i = i + 6) {
                                            counter2 = markedStates.get(i).equals("1") ? counter2 + 1 : counter2;
                                        }
                                        if (counter2 == 5) {
                                            counter++;
                                        }

                                        if (counter == 5) {
                                            gameOver = true;
                                        } else {
                                            //TOP RIGHT -> BOTTOM LEFT CHECK
                                            counter2 = 0;
                                            for (int i = 4; i <= 20; i = i + 4) {
                                                counter2 = markedStates.get(i).equals("1") ? counter2 + 1 : counter2;
                                            }
                                            if (counter2 == 5) {
                                                counter++;
                                            }
                                            if (counter >= 5) {
                                                gameOver = true;
                                            }
                                        }
                                    }
                                }

                                clickedNumber = bingoNumbers.get(cellIndex);
                                // Builds "n1,...,n25|m1,...,m25", the same form loader 0 parses
                                // from game_numbers.
                                String inputMarkedStates = TextUtils.join(",", bingoNumbers);
                                inputMarkedStates = inputMarkedStates + "|";
                                inputMarkedStates = inputMarkedStates + TextUtils.join(",", markedStates);
                                // The next turn goes to the player after selfIndex in user_id
                                // order, wrapping round: with 3 players and selfIndex 2, (2+1)%3
                                // gives 0. The gcmtoken is the "tokenreceived" preference, empty
                                // when unset.
                                ContentValues contentValuesPost = MultipartRequest.buildContentValues(new String[]{"tag", "game_id", "id", "new_game_numbers", "new_game_startingID", "number_clicked", "game_success", "gcmtoken"},
                                        new String[]{"playgameaction", String.valueOf(gameId), String.valueOf(userId), inputMarkedStates, String.valueOf(players.get((selfIndex + 1) % playerCount).id), clickedNumber, String.valueOf(gameOver), preferences.getString("tokenreceived", "")});
                                Intent intent = new Intent(getActivity(), PlayGameService.class);
                                intent.putExtra("request_content_values", contentValuesPost);
                                intent.putExtra("request_tag", "playgameaction");
                                intent.putExtra("game_id", gameId);
                                intent.putExtra("game_success", gameOver);
                                getActivity().startService(intent);
                                // Set after the request is started; the reply handler uses it to
                                // find the cell's spinner and mark.
                                lastClickedIndex = cellIndex;


                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });


            // Cells are added in index order so boardLayout.getChildAt(i) is cell i.
            boardLayout.addView(child);
        }

        Animation bingoAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.bingoscale);
        boardLayout.startAnimation(bingoAnimation);
        return rootview;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException at attach time if the activity implements neither Refreshable
        // nor ConnectionListener.
        this.host = (Refreshable) context;
        this.callbacks = (ConnectionListener) context;

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 when the intent has no game_id.
        gameId = getActivity().getIntent().getLongExtra("game_id", 0);
        if (getActivity().getIntent().hasExtra("number_clicked")) {
            clickedNumber = getActivity().getIntent().getStringExtra("number_clicked");
        }

        preferences = getActivity().getSharedPreferences("USERPREFERENCE",
                Context.MODE_PRIVATE);
        // Created once per fragment and reused for every play; both are released in onDestroy.
        stepSound = MediaPlayer.create(getActivity(), R.raw.gamewonstep);
        numberClickSound = MediaPlayer.create(getActivity(), R.raw.gamenumber);
        userId = preferences.getInt("id", 0);
        // Handles service replies by request_tag: move and sync replies go to handleResponse (sync
        // also marks the host connected), and the friend check reply shows restart. When
        // appdeprecated is set it only refreshes the host.
        playGameReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (!preferences.getBoolean("appdeprecated", false)) {
                    if (intent.getStringExtra("request_tag").equals("playgameaction")) {
                        handleResponse(intent.getStringExtra("response_string"));
                    } else if (intent.getStringExtra("request_tag").equals("syncplay")) {
                        callbacks.onConnected();
                        handleResponse(intent.getStringExtra("response_string"));
                    } else if (intent.getStringExtra("request_tag").equals("check_friends")) {
                        //Restart game can be shown now
                        restartButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    host.refresh();
                }
            }
        };
        // Handles other players' moves: only broadcasts for this game are used, the cell holding
        // the played number is found on this card and flipped.
        orderedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (!preferences.getBoolean("appdeprecated", false)) {
                    if (intent.getStringExtra("request_tag").equals("playgameaction")) {

                        if (intent.getLongExtra("game_id", 0) == gameId) {
                            // indexOf returns -1 when the number is not on this card.
                            lastClickedIndex = bingoNumbers.indexOf(intent.getStringExtra("number_clicked"));
                            if(!gameOver && Preferences.getBooleanPreference(getActivity(), getString(R.string.pref_game_sound)))
                                numberClickSound.start();
                            flipCell();
                            //Keep lower-priority receivers from handling this broadcast
                            abortBroadcast();
                        }

                    }
                } else {
                    host.refresh();
                }
            }
        };
    }

    @Override
    public final void onLoadFinished(Loader cursorLoader, Object data) {
        // Each loader id is handled in its own branch below; the cursor columns follow that
        // loader's projection.
        Cursor cursor = (Cursor) data;
        // A loader hands the same cursor again when the screen starts again: read it from the top.
        cursor.moveToPosition(-1);
        // Loader 0: this user's card; each row replaces both lists.
        if (cursorLoader.getId() == 0) {
            while (cursor.moveToNext()) {
                // Column 3 holds "numbers|marks"; the text before the first "|" is the numbers,
                // the rest the marks.
                String inputMarkedStates = cursor.getString(3);
                int position = inputMarkedStates.indexOf("|");
                bingoNumbers.clear();
                markedStates.clear();
                // Copied into new ArrayLists that the click handler later updates with set.
                bingoNumbers = new ArrayList<>(Arrays.asList(inputMarkedStates.substring(0, position).split(",")));
                markedStates = new ArrayList<>(Arrays.asList(inputMarkedStates.substring(position + 1).split(",")));
                // Expects at least 25 entries in each list.
                for (int i = 0; i < 25; i++) {

                    ((TextView) ((ViewGroup) ((ViewGroup) boardLayout.getChildAt(i)).getChildAt(0)).getChildAt(0)).setText(bingoNumbers.get(i));
                    if (markedStates.get(i).equals("1")) {
                        // Marked cells stay orange and no longer accept clicks.
                        boardLayout.getChildAt(i).setClickable(false);
                        boardLayout.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.md_orange_700));
                    }
                }
            }
            // Reset on every delivery, replacing the number shown in onCreateView.
            numberPlayedText.setText("-");
            checkBingo();
            // From here on, a change in line count can play the step sound.
            isInitialLoad = false;
        } else if (cursorLoader.getId() == 1) {
            // Loader 1: starting_id is whose turn it is, so the highlight is redone on each
            // change.
            while (cursor.moveToNext()) {
                startingId = cursor.getInt(1);
                highlightSelfPlayer();
            }
        } else if (cursorLoader.getId() == 2) {
            // Rows are built only when players is empty; onCreateView clears it, so a new view
            // gets its rows again.
            if (players.isEmpty()) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(1);
                    String name = cursor.getString(2);
                    String imageUrl = cursor.getString(3);
                    Player player = new Player(id, name, imageUrl);
                    ViewGroup personRow = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.play_game_player, playersContainer, false);
                    ImageView image = (ImageView) personRow.findViewById(R.id.photo);
                    TextView nameField = (TextView) personRow.findViewById(R.id.name);
                    nameField.setText(player.name);
                    Picasso.with(getActivity()).load(player.imageUrl).placeholder(R.drawable.ic_def_photo).error(R.drawable.ic_def_photo).into(image, null);
                    // Tags the row with the player's user id as text.
                    personRow.setTag(String.valueOf(player.id));

                    playersContainer.addView(personRow);
                    players.add(player);
                    playerCount++;

                    // Loader 3 may report the winner before the players arrive; the popup's winner
                    // name and image are filled here in that case.
                    if (player.id == winnerId) {
                        winnerName.setText(player.name);
                        Picasso.with(getActivity()).load(player.imageUrl).placeholder(R.drawable.ic_def_photo).error(R.drawable.ic_def_photo).into(winnerImage, null);
                    }

                }
                // Also starts the friend check when the game ended before the players were loaded.
                if (gameOver) startFriendCheck();
                highlightSelfPlayer();
            }
        }else if (cursorLoader.getId() == 3) {
            // Loader 3: a game_status of 3 sets the winner, ends the game and opens the result
            // popup.
            while (cursor.moveToNext()) {
                if (cursor.getInt(2) == 3) {
                    winnerId = cursor.getInt(1);
                    gameOver = true;
                    showGameResult();
                }
            }
        }
    }

    /**
     * Hides the spinner of the cell at lastClickedIndex, then reads the JSON reply. For a move
     * with success 0 the cell is locked, gameOver takes the server's game_success and the cell
     * flips; for any other success value the mark is undone and clicks reopen.
     */
    public final void handleResponse(String response) {
        try {
            ProgressBar bar = (ProgressBar) ((ViewGroup) ((ViewGroup) boardLayout.getChildAt(lastClickedIndex)).getChildAt(0)).getChildAt(1);
            bar.setVisibility(View.GONE);

            JSONObject json = new JSONObject(response);
            int success = json.getInt("success");
            String tag = json.getString("tag");
            if (tag.equals("playgameaction")) {
                if (success == 0) {
                    try {
                        ViewGroup v = (ViewGroup) boardLayout.getChildAt(lastClickedIndex);
                        v.setClickable(false);
                        gameOver = Boolean.parseBoolean(json.getString("game_success"));
                        // The value is discarded; the call only makes a missing or non-integer
                        // winnerid throw JSONException, which goes to the catch that undoes the
                        // mark.
                        json.getInt("winnerid");
                        flipCell();

                    } catch (Exception e1) {
                        markedStates.set(lastClickedIndex, "0");
                        gameOver = false;
                        canClick = true;
                    }
                } else {
                    try {
                        markedStates.set(lastClickedIndex, "0");
                        gameOver = false;
                        canClick = true;
                    } catch (Exception e1) {
                        markedStates.set(lastClickedIndex, "0");
                        gameOver = false;
                        canClick = true;
                    }
                }
            } else if (tag.equals("syncplay")) {
                if (success == 0) {
                    gameOver = Boolean.parseBoolean(json.getString("game_success"));
                    json.getInt("winnerid");
                }else {
                    gameOver = false;
                    canClick = true;
                }
            }
        } catch (Exception e) {
            gameOver = false;
            canClick = true;
        }
    }

    /**
     * Maps loader ids 0 to 3 to their game URI and projection; any other id returns null.
     */
    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader = null;
        switch (id) {
            case 0:
                Uri gameUserBingoCardUri = BingoContract.GamePlayersContract.buildUriWithGameAndUser(gameId, userId);
                cursorLoader = new android.support.v4.content.CursorLoader(getActivity(), gameUserBingoCardUri, PLAYER_COLUMNS, null, null, null);
                break;
            case 1:
                Uri gameStartedByUri = BingoContract.GameContract.buildUriWithId(gameId);
                cursorLoader = new android.support.v4.content.CursorLoader(getActivity(), gameStartedByUri, GAME_COLUMNS, null, null, null);
                break;
            case 2:
                Uri uriPlayers = BingoContract.GamePlayersContract.buildUriWithGameId(gameId);
                // Sorting by user_id fixes the player order that highlightSelfPlayer indexes and
                // that picks the next turn.
                cursorLoader = new android.support.v4.content.CursorLoader(getActivity(), uriPlayers, PLAYER_SHORT_COLUMNS, null, null, "user_id ASC");
                break;
            case 3:
                Uri gameStatusUri = BingoContract.GameContract.buildUriWithId(gameId);
                cursorLoader = new android.support.v4.content.CursorLoader(getActivity(), gameStatusUri, GAME_STATUS_COLUMNS, null, null, null);
                break;
            default:
                break;
        }
        return cursorLoader;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        // Loaders start here, after onCreateView, because onLoadFinished writes into the board
        // cells and player rows.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);
        getLoaderManager().initLoader(2, null, this);
        getLoaderManager().initLoader(3, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onLoaderReset(Loader loader) {
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Service replies come as local broadcasts with the "play_intent" action.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playGameReceiver,
                new IntentFilter("play_intent"));

        // Registered with priority 2 on the context so this receiver runs before lower-priority
        // ones, and abortBroadcast stops them when the move belongs to this game.
        final IntentFilter orderedPlayIntentFilter = new IntentFilter("com.bingo.playgame.orderedbroadcast");
        orderedPlayIntentFilter.setPriority(2);
        getActivity().registerReceiver(orderedReceiver, orderedPlayIntentFilter);
    }

    @Override
    public final void onPause() {
        // Both receivers are registered only between onResume and onPause, so moves that arrive
        // while paused are not handled here.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playGameReceiver);
        getActivity().unregisterReceiver(orderedReceiver);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Frees the two players created in onCreate; playOnce players free themselves.
        stepSound.release();
        numberClickSound.release();
        super.onDestroy();
    }
}
