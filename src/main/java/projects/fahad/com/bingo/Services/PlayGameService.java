/*
 * Sends one move of a running game to the server on a background thread. When the reply confirms
 * the move for the same game, the new card and game state are written straight into the content
 * provider before the app is told. The reply string is always broadcast locally on "play_intent"
 * with the caller's request tag, whether or not anything was written, so listeners read the
 * server's result themselves.
 */
package projects.fahad.com.bingo.Services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

import projects.fahad.com.bingo.Providers.BingoContract;
import projects.fahad.com.bingo.request.MultipartRequest;

public class PlayGameService extends IntentService {
    private static final String SERVICE_NAME = PlayGameService.class.getSimpleName();

    public PlayGameService() {
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        ContentValues values = workIntent.getParcelableExtra("request_content_values");
        String request_tag = workIntent.getStringExtra("request_tag");
        long game_id = workIntent.getLongExtra("game_id", 0);
        boolean game_success = workIntent.getBooleanExtra("game_success", false);
        String response = MultipartRequest.postMultipart(values);
        //now check the success value if our update succeeded
        try{
            JSONObject j_response = new JSONObject(response);
            int success = j_response.getInt("success");
            // 500 is saved as the deprecated flag before the tag is examined, so it is kept
            // whatever the tag says.
            if (success == 500){
                //the app version is deprecated, remember it in preferences
                SharedPreferences sharedPreferences =
                        this.getSharedPreferences("USERPREFERENCE", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("appdeprecated", true);
                editor.commit();
            }

            String tag = j_response.getString("tag");
            if (tag.equals("playgameaction")) {
                if (success == 0) {
                    int user_id = j_response.getInt("id");
                    long game_id_json = j_response.getLong("game_id");
                    int new_game_startingID = j_response.getInt("new_game_startingID");
                    String new_game_numbers = j_response.getString("new_game_numbers");
                    // Only the text "true", in any letter case, marks a win; anything else counts
                    // as no win.
                    boolean game_success_response = Boolean.parseBoolean(j_response.getString("game_success"));
                    int winnerid = j_response.getInt("winnerid");

                    //check here to make sure you are still on the game
                    if (game_id_json == game_id) {
                        //update the new game numbers in db
                        Uri uri = BingoContract.GamePlayersContract.buildUriWithGameAndUser(game_id_json, user_id);
                        ContentValues mContentvalues = new ContentValues();
                        mContentvalues.put("game_numbers", new_game_numbers);
                        ContentResolver mContentResolver = this.getContentResolver();
                        mContentResolver.update(uri, mContentvalues, null, null);
                        //now update game status, and game starting id
                        Uri game_uri = BingoContract.GameContract.buildUriWithId(game_id);
                        ContentValues gamevalues = new ContentValues();
                        gamevalues.put("starting_id", new_game_startingID);
                        if (game_success_response){
                            // A winning reply sets game_status to 3 and stores winnerid; otherwise
                            // only starting_id changes.
                            gamevalues.put("game_status", 3);
                            gamevalues.put("winner_id", winnerid);
                        }
                        mContentResolver.update(game_uri, gamevalues, null, null);
                    }
                }
            }
        }catch (Exception ignore){

        }
        // Any exception, such as a reply without "tag" or "success", skips the writes silently but
        // still reaches this broadcast.
        Intent intent = new Intent("play_intent");
        intent.putExtra("request_tag", request_tag);
        intent.putExtra("response_string", response);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
