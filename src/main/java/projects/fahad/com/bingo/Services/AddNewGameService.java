/*
 * Fetches game data from the server and stores each returned game and its players in the local
 * game and game-player tables, then reports the outcome with a new_game_intent broadcast. When
 * check_game is set, the local table is first searched for game_id, and if a row is found nothing
 * is posted and nothing is broadcast. Otherwise the request is posted and blocked on. Each game in
 * the games array is inserted, then its players are bulk-inserted, and the broadcast carries
 * success 0 or 2. An exception also yields the success 2 broadcast.
 */
package projects.fahad.com.bingo.Services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import projects.fahad.com.bingo.Providers.BingoContract.GameContract;
import projects.fahad.com.bingo.Providers.BingoContract.GamePlayersContract;
import projects.fahad.com.bingo.request.MultipartRequest;

//THIS SERVICE POST REQUEST TO SERVER, FOR CREATING NEW GAME, GETTING GAME DATA AND FETCHING GAMES
public class AddNewGameService extends IntentService {
    private final static String TAG = AddNewGameService.class.getSimpleName();

    public AddNewGameService(){
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Holds the id of the last game processed. It stays 0 if the games array is empty, and
        // that 0 is what the broadcast then carries.
        long newgameid_server = 0;
        long newgameid_local = 0;
        String requestTag = intent.getStringExtra("request_tag");
        //SEND THE REQUEST TO WEB SERVER
        try {
            ContentValues requestValues = intent.getParcelableExtra("request_content_values");
            boolean check_if_game_exists = intent.getBooleanExtra("check_game",false);
            boolean db_insert_game = true;   // ASSUME WE NEED TO INSERT DATA INTO DATABSE
            if(check_if_game_exists){  //FOR THE CASE, WHEN WE JUST NEED THE GAME DATA AND WANT TO AVOID DUPLICATES
                Uri game_uri = GameContract.buildUriWithId(intent.getLongExtra("game_id",0));
                String[] game_projection = {
                        "_id",
                        "game_id"}; //PROJECTED CLAUSE
                Cursor c1 = getContentResolver().query(game_uri, game_projection, null, null, null);  // SEARCH IT
                // A null cursor counts as not found, so the request goes ahead.
                if(c1==null){
                }else{  // OBJECT CHECK
                    if(c1.getCount()!=0){   // THE GAME ALREADY EXISTS
                        db_insert_game = false;  // DO NOT INSERT THE DATA INTO TABLE
                    }
                    c1.close();
                }
            }
            // When the game already exists the method ends here, and listeners get no broadcast.
            if(db_insert_game) {
                String response = MultipartRequest.postMultipart(requestValues);
                final JSONObject gameJsonObj = new JSONObject(response);
                int success = gameJsonObj.getInt("success");
                // 500 sets the deprecated flag. Because 500 is not 0, it also ends in the failure
                // broadcast below.
                if(success==500){   //IF APP IS DEPRECATED
                    SharedPreferences sharedPref = getSharedPreferences("USERPREFERENCE", Context.MODE_PRIVATE);
                    SharedPreferences.Editor  appEditor = sharedPref.edit();
                    appEditor.putBoolean("appdeprecated", true);
                    appEditor.commit();
                }
                String tag = gameJsonObj.getString("tag");// EXTRACT THE TAG
                if (success == 0) { // SUCCESS
                    // These three tags share one reply shape. A success with any other tag stores
                    // nothing but still broadcasts success 0.
                    if (tag.equals("createnewgame") || tag.equals("getgamedata") || tag.equals("noncompletedgames")) { //NEW GAME CHECK
                        JSONArray newgamejson_array = gameJsonObj.getJSONArray("games");
                        for (int i = 0; i < newgamejson_array.length(); i++) {
                            JSONObject newgame = newgamejson_array.getJSONObject(i);
                            newgameid_server = newgame.getLong("game_id");
                            // Local and server game ids are the same value.
                            newgameid_local = newgameid_server;
                            int numplayers = newgame.getInt("num_users");
                            ContentValues newgame_cval = new ContentValues();  // CONTENT FOR GAME TABLE
                            newgame_cval.put("game_id", newgameid_local);
                            newgame_cval.put("no_of_players", numplayers);
                            newgame_cval.put("game_status", newgame.getInt("game_status"));
                            // winnerid may be missing or hold a JSON null, which getString returns
                            // as the text "null", and both store 0. Any other non-numeric text
                            // makes parseInt throw, which leads to the failure broadcast.
                            if (!newgame.has("winnerid")) {  // NO WINNER GIVEN
                                newgame_cval.put("winner_id", 0);
                            } else {
                                String valueWinner = newgame.getString("winnerid");
                                if (valueWinner.equals("null")) {  //  SOMETIME "null" comes
                                    newgame_cval.put("winner_id", 0);
                                } else {
                                    newgame_cval.put("winner_id", Integer.parseInt(valueWinner));
                                }
                            }
                            newgame_cval.put("initiate_id", newgame.getInt("game_initiate"));
                            newgame_cval.put("starting_id", newgame.getInt("new_game_startingID"));
                            long date_modified = newgame.getLong("date_modified");
                            // Server time is in seconds, so 1,500,000,000 becomes
                            // 1,500,000,000,000 milliseconds.
                            date_modified = date_modified * 1000L;  //CONVERT TO MILLISECONDS
                            Time date1 = new Time();
                            date1.setToNow();
                            // Rounds the time down to the start of its day. The Julian day is
                            // found with the device's current GMT offset, and setJulianDay returns
                            // the milliseconds for local midnight of that day, so any two times on
                            // the same day store the same value.
                            int tempJulDay = Time.getJulianDay(date_modified, date1.gmtoff);
                            date_modified = (new Time()).setJulianDay(tempJulDay);
                            newgame_cval.put("date_modified", date_modified);  //DATE
                            getContentResolver().insert(GameContract.CONTENT_URI, newgame_cval);  //INSERT THE GAME INTO OUR DB
                            Vector<ContentValues> gamePlayersVector = new Vector<>(numplayers);    //VECTOR TO HOLD EACH BOARDPLAYERS VALUE
                            JSONArray userGCMArray = newgame.getJSONArray("user_gcm");
                            for (int j = 0; j < userGCMArray.length(); j++) {
                                JSONObject useridgcm = userGCMArray.getJSONObject(j);
                                ContentValues newgameplayers_cval = new ContentValues();     //INFORMATION OF EACH PLAYER
                                newgameplayers_cval.put("game_id", newgameid_local);  // GAMEID
                                newgameplayers_cval.put("user_id", useridgcm.getInt("id"));  //USERID
                                newgameplayers_cval.put("username", useridgcm.getString("username"));  //USERNAME
                                newgameplayers_cval.put("image", useridgcm.getString("image")); //IMAGE
                                newgameplayers_cval.put("user_status",useridgcm.getInt("user_status")); //STATUS

                                // Only the player whose id equals the intent's id extra (0 if
                                // absent) gets game_numbers. Other players' rows leave that column
                                // unset.
                                if(useridgcm.getInt("id")==intent.getIntExtra("id",0)){ // CHECK IF WE HAVE NUMBERS THAT BELONG TO THIS USER
                                    newgameplayers_cval.put("game_numbers",useridgcm.getString("new_game_numbers")); //NUMBERS
                                }
                                gamePlayersVector.add(newgameplayers_cval);
                            }
                            // Players are written in one bulkInsert after their game row, and a
                            // game with an empty user_gcm array gets no player rows.
                            if (gamePlayersVector.size() > 0) {   // INSERT THE RECORDS
                                ContentValues[] bulkcval = new ContentValues[gamePlayersVector.size()];
                                gamePlayersVector.toArray(bulkcval);
                                getContentResolver().bulkInsert(GamePlayersContract.CONTENT_URI, bulkcval); //INSERT BOARDPLAYER RECORD INTO DB
                            }
                        }
                    }
                    Intent intent2 = new Intent("new_game_intent");
                    intent2.putExtra("request_tag", requestTag);
                    intent2.putExtra("success", 0);
                    // newgameid is added only for these two tags and is the id of the last game in
                    // the array.
                    if (tag.equals("createnewgame") || tag.equals("getgamedata")) {   //NEW GAME CHECK
                        intent2.putExtra("newgameid", newgameid_server);
                    }
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
                } else {  // REQUEST FAILED
                    Intent intent2 = new Intent("new_game_intent");
                    intent2.putExtra("request_tag", requestTag);
                    intent2.putExtra("success", 2);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
                }
            }
        }catch (Exception e){
            // An exception thrown after some games were inserted still results in a success 2
            // broadcast, and the rows already written remain.
            e.printStackTrace();
            Intent intent2 = new Intent("new_game_intent");
            intent2.putExtra("request_tag", requestTag);
            intent2.putExtra("success", 2);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
        }
    }
}
