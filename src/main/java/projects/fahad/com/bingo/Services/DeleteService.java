/*
 * Empties the local game, game-player, friends and chat tables by issuing a delete on each content
 * URI with no selection, one after another on the worker thread. It ignores the intent's contents
 * and broadcasts nothing.
 */
package projects.fahad.com.bingo.Services;

import android.app.IntentService;
import android.content.Intent;

import projects.fahad.com.bingo.Providers.BingoContract.FriendsContract;
import projects.fahad.com.bingo.Providers.BingoContract.GameChatContract;
import projects.fahad.com.bingo.Providers.BingoContract.GameContract;
import projects.fahad.com.bingo.Providers.BingoContract.GamePlayersContract;

//THIS SERVICE Responsible for deleting all the rows of the game, player, friend and chat tables
public class DeleteService extends IntentService{

    private final static String TAG = DeleteService.class.getSimpleName();

    public DeleteService(){
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null selection applies the delete to everything the URI covers.
        getContentResolver().delete(GameContract.CONTENT_URI, null, null);  //DELETE ALL
        getContentResolver().delete(GamePlayersContract.CONTENT_URI, null, null);
        getContentResolver().delete(FriendsContract.CONTENT_URI, null, null);
        getContentResolver().delete(GameChatContract.CONTENT_URI, null, null);
    }
}
