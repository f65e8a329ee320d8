/*
 * Turns game broadcasts into notifications, picking the screen to open from the "tag" extra. For
 * tag "friend", the bundle's "status" decides the kind. A status of 1 gives a plain notification.
 * Any other status gives a friend-request notification whose Accept and Decline actions start
 * AddFriendService; that path loads the friend's image through Picasso first, so the notification
 * is posted later from a callback. Other tags get a plain notification opening
 * NewGameWaitingActivity or GameActivity. Plain notifications share id 0, while friend requests
 * take a rising id kept in "USERPREFERENCE" so that several can be shown at once.
 */
package projects.fahad.com.bingo.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import projects.fahad.com.bingo.CustomViews.ProfileImageTransformation;
import projects.fahad.com.bingo.GameActivity;
import projects.fahad.com.bingo.NewGameWaitingActivity;
import projects.fahad.com.bingo.R;
import projects.fahad.com.bingo.request.MultipartRequest;
import projects.fahad.com.bingo.util.Preferences;

public class SendNormalNotificationReceiver extends BroadcastReceiver {
    // Picasso holds a Target only weakly: each one is kept here until its image has loaded or failed.
    private static final java.util.Set<Target> loading = new java.util.HashSet<>();

    /**
     * Wraps newIntent in a one-entry back stack and posts it under the fixed id 0, so each call
     * replaces the previous id-0 notification.
     */
    private static void showNotification(Context context,String message,String title,Intent newIntent){
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(newIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.bingo_logo_small);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_small).setColor(ContextCompat.getColor(context, R.color.colorPrimary)).setLargeIcon(largeIcon)
                .setSound(defaultSoundUri)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent);

        Notification notification = notificationBuilder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);
    }
    /**
     * Builds the Accept and Decline requests for one friend request and posts them as actions
     * under a fresh notification id. Both service intents carry that id as "id", together with
     * "update_db" set to true.
     */
    static void showFriendRequestNotification(Context context, Bitmap largeIcon, PendingIntent resultPendingIntent, String message, String title, Uri defaultSoundUri, String username,String email,int id,String image){
        SharedPreferences sharedPreferences = context.getSharedPreferences("USERPREFERENCE", Context.MODE_PRIVATE);
        // The id is read, incremented and stored before use, so the stored value is always the
        // newest id handed out. With nothing stored, the first id is 1.
        int notificationId = sharedPreferences.getInt("notification_last_id",0);
        notificationId++;
        // Reaching Integer.MAX_VALUE wraps the counter back to 0.
        if(notificationId == Integer.MAX_VALUE){
            notificationId = 0;
        }
        sharedPreferences.edit().putInt("notification_last_id",notificationId).apply();
        SharedPreferences preferences = context.getSharedPreferences("USERPREFERENCE",Context.MODE_PRIVATE);
        String friendaction = "friendaction";
        String[] tags = {"tag","id","friendid","user_status","adapterpos","username","email","gcmtoken","image_url"};
        // The values line up index by index with tags. A missing user id is sent as "0" and a
        // missing token as "".
        String[] values = {friendaction,String.valueOf(preferences.getInt("id",0)), String.valueOf(id),"1","0",username,email,preferences.getString("tokenreceived",""),image};
        ContentValues content_values_accept = MultipartRequest.buildContentValues(tags,values);
        Intent accept_intent = new Intent(context,AddFriendService.class);
        accept_intent.putExtra("request_tag","requestfriendaction");
        accept_intent.putExtra("request_content_values",content_values_accept);
        accept_intent.putExtra("id", notificationId);
        accept_intent.putExtra("update_db", true);


        // Differs from the accept values only at user_status: "2" here against "1" there.
        String[] values_decline = {friendaction,String.valueOf(preferences.getInt("id",0)), String.valueOf(id),"2","0",username,email,preferences.getString("tokenreceived",""),image};
        ContentValues content_values_decline = MultipartRequest.buildContentValues(tags,values_decline);
        Intent decline_intent = new Intent(context,AddFriendService.class);
        decline_intent.putExtra("request_tag","requestfriendaction");
        decline_intent.putExtra("request_content_values",content_values_decline);
        decline_intent.putExtra("id", notificationId);
        decline_intent.putExtra("update_db",true);

        // Request codes differ per notification so each one keeps its own extras.
        PendingIntent accept_pending = PendingIntent.getService(context,notificationId * 2 + 1,accept_intent,PendingIntent.FLAG_UPDATE_CURRENT);
        // For notificationId 3 the codes are 7 and 8, and id 4 then uses 9 and 10, so consecutive
        // notifications never share a code.
        PendingIntent decline_pending = PendingIntent.getService(context,notificationId * 2 + 2,decline_intent,PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_small).setColor(ContextCompat.getColor(context, R.color.colorPrimary)).setLargeIcon(largeIcon)
                .setSound(defaultSoundUri)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .addAction(R.drawable.notification_accept, "Accept", accept_pending)
                .addAction(R.drawable.notification_decline, "Decline", decline_pending);

        Notification notification = notificationBuilder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Using notificationId rather than 0 keeps each friend request as its own notification.
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Adds the target to the static set and returns it so it can be passed inline to into(); the
     * callbacks remove it again.
     */
    private static Target hold(Target target) {
        loading.add(target);
        return target;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        final String message = intent.getStringExtra("message");
        final String title = intent.getStringExtra("title");

        Intent newIntent = null;
        String tag_intent = intent.getStringExtra("tag");
        if(tag_intent.equals("friend")){
            newIntent = new Intent(context, GameActivity.class);
            newIntent.putExtra("friend_tab",true);
            Bundle bundle = intent.getBundleExtra("bundle");
            newIntent.putExtra("bundle",bundle);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // getInt returns 0 when "status" is absent, which sends the request down the
            // friend-request branch.
            int status = bundle.getInt("status");
            if(status == 1){
                if (Preferences.getBooleanPreference(context, context.getString(R.string.pref_game_notifications))) {
                    showNotification(context,message,title,newIntent);
                }
            }else{
                final String image = bundle.getString("image");
                final String username = bundle.getString("username");
                final String email = bundle.getString("email");
                final int id = bundle.getInt("id");
                if (Preferences.getBooleanPreference(context, context.getString(R.string.pref_game_notifications))) {

                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addNextIntent(newIntent);

                    // These are final because the Picasso callback uses them after onReceive has
                    // returned.
                    final PendingIntent resultPendingIntent =
                            stackBuilder.getPendingIntent(
                                    0,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    final Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    // Decoded up front so both the failure callback and the catch below can fall
                    // back to the logo.
                    final Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.bingo_logo_small);
                    // Only exceptions thrown while starting the load land in this catch; failures
                    // during loading arrive through onBitmapFailed.
                    try{
                        // The friend's image becomes the large icon; the app logo is used if it fails to load.
                        Picasso.with(context).load(image).transform(new ProfileImageTransformation()).into(hold(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                // Each callback removes its target before posting, so the set
                                // holds only loads still pending.
                                loading.remove(this);
                                showFriendRequestNotification(context,bitmap,resultPendingIntent,message,title,defaultSoundUri,username,email,id,image);
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                loading.remove(this);
                                showFriendRequestNotification(context,largeIcon,resultPendingIntent,message,title,defaultSoundUri,username,email,id,image);
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        }));
                    }catch(Exception e){
                        e.printStackTrace();
                        showFriendRequestNotification(context,largeIcon,resultPendingIntent,message,title,defaultSoundUri,username,email,id,image);
                    }
                }
            }
        }
        else {
            // "newgame" and "newgamewaiting" both open NewGameWaitingActivity, and every other tag
            // opens GameActivity.
            if(intent.getStringExtra("tag").equals("newgame")){
                newIntent = new Intent(context, NewGameWaitingActivity.class);

            }else if(intent.getStringExtra("tag").equals("newgamewaiting")){
                newIntent = new Intent(context, NewGameWaitingActivity.class);

            }
            else if(intent.getStringExtra("tag").equals("friend")){
                newIntent = new Intent(context, GameActivity.class);
                newIntent.putExtra("friend_tab",true);
            }
            else{
                newIntent = new Intent(context, GameActivity.class);

            }
            // The incoming bundle, which may be null, is forwarded as it is.
            newIntent.putExtra("bundle",intent.getBundleExtra("bundle"));
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Preferences.getBooleanPreference(context, context.getString(R.string.pref_game_notifications))) {

                showNotification(context,message,title,newIntent);
            }
        }
        // Runs on every path, including before the Picasso callback has posted a friend-request
        // notification. When the broadcast is ordered, lower-priority receivers do not get it.
        abortBroadcast();
    }
}
