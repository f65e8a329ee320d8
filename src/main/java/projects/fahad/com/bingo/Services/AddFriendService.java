/*
 * Posts a friend action to the server on a worker thread, then mirrors the friends in the reply
 * into the local friends table and tells the UI. onHandleIntent reads the request values and flags
 * from the intent, cancels any notification the caller named, blocks on
 * MultipartRequest.postMultipart, and parses the JSON reply. With update_db set, only each listed
 * friend's status column is rewritten. Otherwise each friend is inserted or updated by id, subject
 * to the status rules in the switch. Approvals (status 1) raise a notification through
 * showNotification only when a notification id was passed, and the raw reply is broadcast on
 * friend_intent at the end.
 */
package projects.fahad.com.bingo.Services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

import projects.fahad.com.bingo.GameActivity;
import projects.fahad.com.bingo.Providers.BingoContract.FriendsContract;
import projects.fahad.com.bingo.R;
import projects.fahad.com.bingo.request.MultipartRequest;

//THIS SERVICE Responsible for adding, approving, declining and receiving friend requests.
public class AddFriendService extends IntentService {
    private final static String TAG = AddFriendService.class.getSimpleName();

    /**
     * IntentService needs a name for its worker thread, and the class's simple name is used;
     * queued intents are handled one at a time in arrival order.
     */
    public AddFriendService() {
        super(TAG);
    }

    //This method shows a Notification when Service fetches a approved friend response from the Server.
    private void showNotification(String Body, String Title, Intent intent) {
        // The intent is wrapped in a one-entry back stack. Request code 0 with FLAG_UPDATE_CURRENT
        // makes each new notification reuse the same PendingIntent and replace its extras.
        PendingIntent pendingIntent = TaskStackBuilder.create(this).addNextIntent(intent).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.bingo_logo_small);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        notificationBuilder.setLargeIcon(icon);
        notificationBuilder = notificationBuilder
                .setSmallIcon(R.drawable.ic_notification_small)
                .setSound(defaultSoundUri)
                .setContentTitle(Title)
                .setContentText(Body)
                .setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 means a newer friend notification replaces one still on screen instead of
        // stacking, and setAutoCancel above removes it when tapped.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Intent contract: request_tag is echoed in the broadcast, request_content_values is the
        // POST body, and update_db picks the status-only path below. The id extra is the
        // notification to dismiss; -1 means none and also turns off the approval notification.
        String updateTag = intent.getStringExtra("request_tag");
        ContentValues requestValues = intent.getParcelableExtra("request_content_values");
        boolean updateDB = intent.getBooleanExtra("update_db", false);
        int id_not = intent.getIntExtra("id", -1);
        // Cancel the notification with the given id
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Dismisses the notification the user acted on before the network call, so it goes away
        // even if the request later fails.
        notificationManager.cancel(id_not);
        //Post the Request, block and RECEIVE response IS BLOCKING
        String response = MultipartRequest.postMultipart(requestValues);
        try {
            final JSONObject resp = new JSONObject(response);
            int success = resp.getInt("success"); //WAS REQUEST SUCCESSFUL?
            SharedPreferences sharedPref = getSharedPreferences("USERPREFERENCE", Context.MODE_PRIVATE);
            // The user's own id, 0 when not stored, used to hide pending requests this user sent.
            int myid = sharedPref.getInt("id", 0);
            // 500 sets the deprecated flag. The reply is still parsed below, but since 500 is not
            // 0 no friend rows are touched.
            if (success == 500) {
                SharedPreferences.Editor appEditor = sharedPref.edit();
                appEditor.putBoolean("appdeprecated", true);
                appEditor.commit();
            }
            String tag = resp.getString("tag");  // REQUEST TAG
            // Only these two tags carry a friend array; any other tag skips straight to the
            // broadcast.
            if (tag.equals("friendaction") || tag.equals("remainingfriends")) {
                if (success == 0) { //FRIEND REQUEST SUCCESSFUL
                    JSONArray userFriend = resp.getJSONArray("friend");
                    // A missing key in any entry throws and jumps to the catch, abandoning the
                    // remaining entries while rows written for earlier entries stay.
                    for (int i = 0; i < userFriend.length(); i++) {
                        JSONObject newfriend = userFriend.getJSONObject(i);
                        int newFriendID = newfriend.getInt("id");
                        String newFriendName = newfriend.getString("username");
                        String newFriendEmail = newfriend.getString("email");
                        String newfriendimage = newfriend.getString("image");
                        newfriend.getInt("adapterpos");
                        int userStatus = newfriend.getInt("user_status");  //  EXTRACT FRIENDS STATUS
                        int user_status_actionID = newfriend.getInt("user_action_id");
                        // Status-only path: no lookup is done and nothing is inserted, so a friend
                        // without a local row gets no new row.
                        if (updateDB) { //UPDATE DATABASE WITH NEW STATUS
                            Uri friendUri = FriendsContract.buildFriendUri(newFriendID);
                            ContentValues upVal = new ContentValues();
                            upVal.put("status", userStatus);
                            getContentResolver().update(friendUri, upVal, null, null);
                            if (id_not != -1) { //ONLY IF ID NOT IS NOT -1, WE NEED TO TELL THE USER TOO
                                if (userStatus == 1) {
                                    Intent intentNoti = new Intent(this, GameActivity.class);
                                    intentNoti.putExtra("friend_tab", true);
                                    intentNoti.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    String friendMessage = "You are now friends with " + newFriendName;
                                    showNotification(friendMessage, "Great!", intentNoti);
                                }
                            }
                        } else  //INSERT OR UPDATE THE FRIEND IN THE FRIENDS TABLE
                        {
                            // Statuses other than 0, 1 and 2 are ignored. A status-0 request whose
                            // action was taken by this user (user_action_id equals myid) is
                            // skipped. Any other status-0 request falls through into the 1/2
                            // handling, so the other side gets the row.
                            switch (userStatus) {
                                case 0:
                                    if (user_status_actionID == myid) { //THE ADDER SHOULD NOT SEE THE FRIEND REQUEST HERE
                                        break;
                                    }
                                case 1:
                                case 2:
                                    Uri builtUri = FriendsContract.buildFriendUri(newFriendID);
                                    //Check if record exists or not,then Insert/Update
                                    Cursor valCursor = getContentResolver().query(builtUri,
                                            new String[]{"_id"},
                                            null, null, null);  //Projected clause
                                    // A null cursor is treated like an empty one, so the friend is
                                    // inserted with all fields. An existing row only has its
                                    // status changed, and the stored name, email and image are
                                    // kept.
                                    if (valCursor == null || valCursor.getCount() == 0) { //DID NOT EXIST, INSERT
                                        if (valCursor != null) {
                                            valCursor.close();
                                        }
                                        ContentValues cVal = new ContentValues();
                                        cVal.put("friendid", newFriendID);
                                        cVal.put("email", newFriendEmail);
                                        cVal.put("username", newFriendName);
                                        cVal.put("status", userStatus);
                                        cVal.put("image", newfriendimage);
                                        getContentResolver().insert(FriendsContract.CONTENT_URI, cVal); // NOW INSERT DATA
                                    } else { // THIS FRIEND EXISTED BEFORE, SO UPDATE WITH CURRENT STATUS
                                        valCursor.close();
                                        ContentValues cVal = new ContentValues();
                                        cVal.put("status", userStatus);
                                        getContentResolver().update(builtUri, cVal, null, null);
                                    }
                                    // Same rule as the update_db path: only approvals notify, and
                                    // only when the caller supplied a notification id.
                                    if (id_not != -1) { //ONLY IF ID NOT IS NOT -1, WE NEED TO TELL THE USER TOO
                                        if (userStatus == 1) {
                                            Intent intentNoti = new Intent(this, GameActivity.class);
                                            intentNoti.putExtra("friend_tab", true);
                                            intentNoti.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            String friendMessage = "You are now friends with " + newFriendName;
                                            showNotification(friendMessage, "Great!", intentNoti);
                                        }
                                    }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Parse or database failures are only printed. The broadcast below still runs with the
            // raw response so listeners can inspect it.
            e.printStackTrace();
        }
        // SEND THE RESPONSE BACK TO THE LISTENERS
        Intent intent2 = new Intent("friend_intent");
        intent2.putExtra("request_tag", updateTag);
        intent2.putExtra("response_string", response);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
    }
}
