/*
 * Performs a full account sync in the background. It posts the given request, and when the JSON
 * reply has tag "new_sync", success 0 and the same user id as the intent, it refreshes the user's
 * own image, the friend rows and the game-player images in the content provider. Preference
 * changes are collected on one editor. The stored image and the "sync" flag of 1 are only saved by
 * the apply() that follows both array loops. A local "response_intent" broadcast with just the
 * request tag ends the run, even when parsing failed.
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

import projects.fahad.com.bingo.Providers.BingoContract.FriendsContract;
import projects.fahad.com.bingo.Providers.BingoContract.GamePlayersContract;
import projects.fahad.com.bingo.request.MultipartRequest;

public class SyncService extends IntentService {
    private static final String TAG = SyncService.class.getSimpleName();

    public SyncService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Request values we were given
        ContentValues values = intent.getParcelableExtra("request_content_values");
        String requestTag = intent.getStringExtra("request_tag");
        // The account being synced. It is 0 when the extra is missing, and it must still match the
        // reply's id for anything to be written.
        int id = intent.getIntExtra("id", 0);

        // Post the request and read the server's response
        String response = MultipartRequest.postMultipart(values);
        int success = 1;

        try {
            JSONObject jObj = new JSONObject(response);
            success = jObj.getInt("success");

            SharedPreferences prefs = getSharedPreferences(
                    "USERPREFERENCE", Context.MODE_PRIVATE);
            // One editor is shared. The deprecation flag is committed at once, while the image and
            // sync values wait for apply() at the end of a fully handled reply.
            SharedPreferences.Editor edit = prefs.edit();

            // our appversion is deprecated
            if (success == 500) {
                edit.putBoolean("appdeprecated", true);
                edit.commit();
            }

            String tag = jObj.getString("tag");
            if (tag.equals("new_sync")) {
                if (success == 0) {
                    // Guards against applying a reply that belongs to another account.
                    if (id == jObj.getInt("id")) {
                        String image = jObj.getString("image");

                        // update the main user's image in db
                        Uri uri = FriendsContract.buildFriendUri(id);
                        ContentValues newValues = new ContentValues();
                        newValues.put("image", image);
                        getContentResolver().update(uri, newValues, null, null);

                        edit.putString("image", image);

                        // friends and their request status
                        JSONArray fFriends = jObj.getJSONArray("friends");
                        for (int i = 0; i < fFriends.length(); i++) {
                            JSONObject object = fFriends.getJSONObject(i);

                            int uId = object.getInt("id");
                            String username = object.getString("username");
                            String email = object.getString("email");
                            String cover = object.getString("image");
                            int status = object.getInt("user_status");
                            int requester = object.getInt("user_action_id");

                            // Status 1 or 2 is always written. Status 0 is written only when the
                            // requester differs from this user, because case 0 falls through to
                            // case 1's break. Any other status is skipped. Example: status 0 with
                            // requester 3 and id 3 is skipped; status 0 with requester 7 and id 3
                            // is written.
                            switch (status) {
                                case 0:
                                    if (requester == id) {
                                        continue;
                                    }
                                case 1:
                                    break;
                                case 2:
                                    break;
                                default:
                                    continue;
                            }

                            uri = FriendsContract.buildFriendUri(uId);
                            // A fresh ContentValues per friend keeps one row's columns from
                            // carrying over into the next update.
                            newValues = new ContentValues();
                            newValues.put("status", status);
                            newValues.put("image", cover);
                            getContentResolver().update(uri, newValues, null, null);
                        }

                        // update player images in the user's games
                        JSONArray games = jObj.getJSONArray("games");
                        for (int i = 0; i < games.length(); i++) {
                            JSONObject object = games.getJSONObject(i);
                            newValues = new ContentValues();
                            long gameId = object.getLong("game_id");
                            long userId = object.getLong("id");

                            String cover = object.getString("image");

                            newValues.put("image", cover);

                            uri = GamePlayersContract.buildUriWithGameAndUser(gameId, userId);
                            getContentResolver().update(uri, newValues, null, null);
                        }

                        // The flag is set only after both arrays parsed and every row was updated.
                        // If anything throws earlier, neither the image preference nor this flag
                        // is saved.
                        edit.putInt("sync", 1);
                        edit.apply();
                    }
                }
            }
        } catch (Exception e) {
            // Parse and update failures are printed and swallowed, so the broadcast still follows.
            e.printStackTrace();
        }

        // Unlike the play sync, this broadcast carries no response body, only the request tag.
        Intent sendIntent = new Intent("response_intent");
        sendIntent.putExtra("request_tag", requestTag);
        LocalBroadcastManager.getInstance(SyncService.this).sendBroadcast(sendIntent);
    }
}
