/*
 * Posts a register or login request on a background thread. On a successful reply it saves the
 * user's id, name, email and optional image to "USERPREFERENCE" and stores the user as a row in
 * the friends table with status 99. The raw reply is then broadcast locally on "response_intent"
 * with the caller's request tag, so the screen that sent the request decides what to show.
 */
package projects.fahad.com.bingo.Services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

import projects.fahad.com.bingo.Providers.BingoContract;
import projects.fahad.com.bingo.request.MultipartRequest;

public class RegisterService extends IntentService {

    private static final String SERVICE_NAME = RegisterService.class.getSimpleName();

    public RegisterService() {
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        String request_tag = workIntent.getStringExtra("request_tag");
        ContentValues values = workIntent.getParcelableExtra("request_content_values");
        String response = MultipartRequest.postMultipart(values);
        //before sending response, first add to database if given response is successfull
        if (response != null) {
            try {
                JSONObject json_msg = new JSONObject(response);
                int success = json_msg.getInt("success");
                String tag = json_msg.getString("tag");
                if (tag.equals("register") || tag.equals("login")) {
                    if (success == 0) {
                        // getJSONObject throws when "user" is missing, and the catch below then
                        // skips every write, preferences included.
                        JSONObject user_json = json_msg.getJSONObject("user");
                        //store in preference, user id, username, user email
                        int user_id = user_json.getInt("id");
                        String username = user_json.getString("username");
                        String email = user_json.getString("email");
                        SharedPreferences sharedPreferences =
                                this.getSharedPreferences("USERPREFERENCE", Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("id", user_id);
                        editor.putString("username", username);
                        editor.putString("email", email);

                        //now add the user's own profile to the friends table
                        ContentValues mContentvalues = new ContentValues();
                        mContentvalues.put("friendid", user_id);
                        mContentvalues.put("username", username);
                        mContentvalues.put("email", email);
                        // The user's own profile goes into the friends table with status 99, so
                        // code reading that table can pick it out by that value.
                        mContentvalues.put("status", 99);
                        // image is optional; without it, neither the preferences nor the row get
                        // an image value.
                        if (user_json.has("image")) {
                            String image_url = user_json.getString("image");
                            editor.putString("image", image_url);
                            mContentvalues.put("image", image_url);
                        }
                        //user is valid now
                        editor.putInt("user_registered", 1);
                        // A successful register or login clears any deprecated flag saved earlier
                        // by another service.
                        editor.putBoolean("appdeprecated", false);

                        // isLogin records which request succeeded: false after register, true
                        // after login.
                        if (tag.equals("register"))
                            editor.putBoolean("isLogin", false);
                        else
                            editor.putBoolean("isLogin", true);

                        // apply saves the preferences in the background, but the new values can be
                        // read at once; the friends row is inserted only after this.
                        editor.apply();
                        ContentResolver mContentResolver = this.getContentResolver();
                        mContentResolver.insert(BingoContract.FriendsContract.CONTENT_URI, mContentvalues);
                    }
                }
            }catch (Exception ignore){

            }
        }
        //now send response
        Intent intent = new Intent("response_intent");
        intent.putExtra("request_tag", request_tag);
        intent.putExtra("response_string", response);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }
}
