/*
 * Posts a new-game-waiting request to the server on a background thread and checks the JSON reply
 * against the game the caller asked about. The resulting player and game changes are queued to
 * AddToDatabaseService. The caller passes the request values, a request tag and a game id in the
 * intent. The outcome goes back through a local broadcast named "new_game_waiting_intent" that
 * carries the tag and a success code of 0 or 2. As an IntentService, it handles requests one at a
 * time, in the order they arrive.
 */
package projects.fahad.com.bingo.Services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

import projects.fahad.com.bingo.Providers.BingoContract;
import projects.fahad.com.bingo.request.MultipartRequest;

public class NewGameWaitingService extends IntentService {
    private static final String SERVICE_NAME = NewGameWaitingService.class.getSimpleName();

    public NewGameWaitingService() {
        super(SERVICE_NAME);
    }
    /**
     * Returns true only when the reply's success is 0, its tag is one of the two handled here and
     * its game id equals original_game_id; every other reply returns false. A true result means
     * the updates were handed to AddToDatabaseService, not that they have finished.
     */
    private boolean processResponse(String response, long original_game_id){
        //catch all the exception under this
        try{
            JSONObject json_msg = new JSONObject(response);
            int success = json_msg.getInt("success");
            // Code 500 is saved before the tag is checked, so the deprecated flag is kept even
            // when the method then returns false.
            if (success == 500){
                //the app version is deprecated, remember it in preferences
                SharedPreferences sharedPreferences =
                        this.getSharedPreferences("USERPREFERENCE", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("appdeprecated", true);
                editor.commit();
            }

            String tag = json_msg.getString("tag");
            if (tag.equals("newgamewaitingaction")){
                if(success == 0){
                    int user_id = json_msg.getInt("id");
                    // The id is read with getInt and widened to long before it is compared with
                    // original_game_id; a reply for any other game writes nothing.
                    long game_id = json_msg.getInt("game_id");
                    //make sure the response belongs to the requested game
                    if (game_id == original_game_id) {
                        int action = json_msg.getInt("new_game_action");
                        String game_numbers = json_msg.getString("new_game_numbers");
                        int game_status = json_msg.getInt("game_status");
                        //update the local database, with the new changes
                        //first player update which is easy
                        Uri gameplayer_uri = BingoContract.GamePlayersContract.buildUriWithGameAndUser(game_id, user_id);
                        ContentValues values = new ContentValues();
                        values.put("user_status", action);
                        values.put("game_numbers", game_numbers);

                        Intent insertplayintent = new Intent(this, AddToDatabaseService.class);
                        insertplayintent.putExtra("add_uri", gameplayer_uri);
                        insertplayintent.putExtra("add_values", values);
                        insertplayintent.putExtra("update_db", true);
                        this.startService(insertplayintent);
                        //now update game status
                        Uri game_uri = BingoContract.GameContract.buildUriWithId(game_id);
                        ContentValues game_values = new ContentValues();
                        game_values.put("game_status", game_status);

                        Intent insertgameintent = new Intent(this, AddToDatabaseService.class);
                        insertgameintent.putExtra("add_uri", game_uri);
                        insertgameintent.putExtra("add_values", game_values);
                        insertgameintent.putExtra("update_db", true);
                        this.startService(insertgameintent);

                        return true;
                    }
                }
            }
            else if(tag.equals("newgamewaitingrefresh")){
                if (success == 0){
                    //that means we will get all game players info and compare their action and update
                    //accordingly
                    long game_id = json_msg.getInt("game_id");
                    if (game_id == original_game_id) {
                        int game_status = json_msg.getInt("game_status");
                        //update game status first
                        Uri game_uri = BingoContract.GameContract.buildUriWithId(game_id);
                        ContentValues game_values = new ContentValues();
                        game_values.put("game_status", game_status);

                        Intent insertgameintent = new Intent(this, AddToDatabaseService.class);
                        insertgameintent.putExtra("add_uri", game_uri);
                        insertgameintent.putExtra("add_values", game_values);
                        insertgameintent.putExtra("update_db", true);
                        this.startService(insertgameintent);

                        //now get all game players
                        JSONArray users_json_array = json_msg.getJSONArray("user_gcm");
                        for (int i = 0; i < users_json_array.length(); i++) {
                            JSONObject json_object = users_json_array.getJSONObject(i);
                            int user_id = json_object.getInt("id");
                            int user_status = json_object.getInt("user_status");
                            //now update in the player table
                            Uri gameplayer_uri = BingoContract.GamePlayersContract.buildUriWithGameAndUser(game_id, user_id);
                            ContentValues values = new ContentValues();
                            values.put("user_status", user_status);

                            Intent insertplayintent = new Intent(this, AddToDatabaseService.class);
                            insertplayintent.putExtra("add_uri", gameplayer_uri);
                            insertplayintent.putExtra("add_values", values);
                            insertplayintent.putExtra("update_db", true);
                            this.startService(insertplayintent);
                        }
                        return true;
                    }
                }
            }

        }
        catch (Exception ignore){

        }
        // Reached after any exception, which is dropped without logging, or after any reply that
        // fails one of the checks above.
        return false;
    }
    @Override
    protected void onHandleIntent(Intent workIntent) {
        String request_tag = workIntent.getStringExtra("request_tag");
        ContentValues values = workIntent.getParcelableExtra("request_content_values");
        // 0 is used when no game id is passed, so a reply then matches only if its own game id is
        // also 0.
        long game_id = workIntent.getLongExtra("game_id", 0);
        // The network call runs on this service's worker thread, not on the main thread.
        String response = MultipartRequest.postMultipart(values);
        //convert the response to a response for successful and unsuccessful
        Intent intent = new Intent("new_game_waiting_intent");
        // The raw reply is not passed on: listeners get 0 for success and 2 for anything else.
        intent.putExtra("request_tag", request_tag);
        //here instead of returning response string, we will first process the response string
        //here itself and return a success or failure message
        if (processResponse(response, game_id))
            intent.putExtra("success", 0);
        else
            intent.putExtra("success", 2);
        // LocalBroadcastManager delivers only to receivers registered inside this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


}
