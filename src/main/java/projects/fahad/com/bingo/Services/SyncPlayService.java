/*
 * Runs one game's sync request in the background. It posts the content values from the intent and
 * parses the JSON reply. On a successful "syncplay" reply for the same game id, it writes the
 * user's new numbers and the game's starting id into the content provider, plus the finished
 * status and winner when the game is over. A success code of 500 sets a flag in shared
 * preferences. Once the reply is in hand, a local "play_intent" broadcast carries the request tag
 * and the raw response back, whether or not parsing throws.
 */
package projects.fahad.com.bingo.Services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

import projects.fahad.com.bingo.Providers.BingoContract.GameContract;
import projects.fahad.com.bingo.Providers.BingoContract.GamePlayersContract;
import projects.fahad.com.bingo.request.MultipartRequest;

public class SyncPlayService extends IntentService {
    private static final String TAG = SyncPlayService.class.getSimpleName();

    public SyncPlayService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Request values we were given
        ContentValues values = intent.getParcelableExtra("request_content_values");
        String requestTag = intent.getStringExtra("request_tag");
        // Defaults to 0 when the extra is missing. The reply's game_id must equal this value
        // before any row is touched.
        long gameId = intent.getLongExtra("game_id", 0);

        // The response we will send
        String response = MultipartRequest.postMultipart(values);
        int success = 1;

        try {
            JSONObject jObj = new JSONObject(response);
            // Only the reply's own code drives the branches below: 0 means success, and 500 is
            // handled first.
            success = jObj.getInt("success");

            // our appversion is deprecated
            if (success == 500) {
                SharedPreferences prefs = getSharedPreferences(
                        "USERPREFERENCE", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("appdeprecated", true);
                // commit writes synchronously, so the flag is stored before the broadcast at the
                // end goes out.
                edit.commit();
            }

            // The tag is checked after the 500 test, so the deprecation flag is set for replies
            // with any tag.
            String tag = jObj.getString("tag");
            if (tag.equals("syncplay")) {
                if (success == 0) {
                    int userId = jObj.getInt("id");

                    long id = jObj.getLong("game_id");
                    int startId = jObj.getInt("new_game_startingID");
                    String gamenumbers = jObj.getString("new_game_numbers");

                    int winner = jObj.getInt("winnerid");
                    // The value arrives as a string. parseBoolean gives true only for "true" in
                    // any letter case; any other text gives false.
                    boolean gameSuccess = Boolean.parseBoolean(jObj.getString("game_success"));

                    // A reply naming a different game is ignored, so it cannot overwrite a game
                    // this request was not about.
                    if (gameId == id) {
                        // save the game_numbers of the user
                        Uri uri = GamePlayersContract.buildUriWithGameAndUser(gameId, userId);
                        ContentValues newValues = new ContentValues();
                        newValues.put("game_numbers", gamenumbers);
                        // No selection is passed, so the row is addressed only by the
                        // game-and-user URI.
                        getContentResolver().update(uri, newValues, null, null);

                        // update the starting id for the game
                        Uri gameUri = GameContract.buildUriWithId(gameId);
                        newValues = new ContentValues();
                        newValues.put("starting_id", startId);
                        if (gameSuccess) {
                            // Status 3 plus winner_id is written only when game_success is true.
                            // Otherwise only starting_id changes, and the stored status stays as
                            // it was.
                            newValues.put("game_status", 3);
                            newValues.put("winner_id", winner);
                        }
                        getContentResolver().update(gameUri, newValues, null, null);
                    }
                }
            }
        } catch (Exception e) {
            // JSON or provider errors are printed and swallowed, so execution still reaches the
            // broadcast below.
            e.printStackTrace();
        }

        Intent sendIntent = new Intent("play_intent");
        sendIntent.putExtra("request_tag", requestTag);
        // Receivers get the unparsed response string and can read the reply themselves.
        sendIntent.putExtra("response_string", response);
        LocalBroadcastManager.getInstance(SyncPlayService.this).sendBroadcast(sendIntent);
    }
}
