/*
 * Loads the players of one game from the local game-player table, leaving out the owner, and
 * broadcasts them as GamePlayer objects on game_player_service. The gameListPosition and gameID
 * from the request are echoed back so the receiver can tell which list row the players belong to.
 */
package projects.fahad.com.bingo.Services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

import projects.fahad.com.bingo.Providers.BingoContract.GamePlayersContract;
import projects.fahad.com.bingo.model.GamePlayer;

/**
 * Get the board game players and send it back to the requesting fragment
 */
// THIS SERVICE QUERIES ALL THE DATABASE FOR ALL PLAYERS OF A SPECIFIC GAME
public class GameListPlayerService extends IntentService {
    private final static String TAG = GameListPlayerService.class.getSimpleName();
    public GameListPlayerService(){
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long gameid = intent.getLongExtra("gameID",0);
        int myPosition = intent.getIntExtra("gameListPosition",0);
        // owner is read as an int extra and widened to long for the selection. When it is absent
        // it is 0, which excludes nobody unless a player has user id 0.
        long owner = intent.getIntExtra("owner",0);
        Cursor cursor;
        ArrayList<GamePlayer> playersList = new ArrayList<GamePlayer>();
        Uri uri = GamePlayersContract.buildRestUri(gameid);
        //where clause
        final String selection = "gameplayers.game_id = ? and gameplayers.user_id != ?";
        // Both values are bound as text: the game id to match and the owner to exclude.
        String[] selectionArgs = new String[]{Long.toString(gameid),Long.toString(owner)};
        final String[] BOARD_PLAYERS_COLUMNS={
                "gameplayers.user_id",
                "gameplayers.username",
                "gameplayers.image"

        };
        cursor = getContentResolver().query(uri, BOARD_PLAYERS_COLUMNS
                , selection, selectionArgs, null);
        // With a null cursor nothing is broadcast, while an empty result still broadcasts an empty
        // list.
        if(cursor==null){
        }else { // DID GET THE QUERY CORRECTLY
            while (cursor.moveToNext()) {
                int user_id = cursor.getInt(0);
                String username = cursor.getString(1);
                String image = cursor.getString(2);
                GamePlayer player = new GamePlayer(user_id,username,image);
                playersList.add(player);
            }
            Intent intent2 = new Intent("game_player_service");
            intent2.putExtra("gamePlayers",playersList);//SEND BACK TO INVOKER
            intent2.putExtra("gameListPosition",myPosition);
            intent2.putExtra("gameID",gameid);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
            cursor.close();
        }
    }
}
