/*
 * Turns a move broadcast into a fixed-text "Play your Move" notification. It opens
 * PlayGameActivity for "game_id" and passes the clicked number along as "number_clicked". The
 * notification appears only when the game-notification preference is on. It is posted with id 0,
 * replacing any other id-0 notification from these receivers. abortBroadcast runs either way.
 */
package projects.fahad.com.bingo.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;

import projects.fahad.com.bingo.PlayGameActivity;
import projects.fahad.com.bingo.R;
import projects.fahad.com.bingo.util.Preferences;

public class SendNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing "game_id" becomes 0, and a missing "number_clicked" is passed on as null.
        long game_id = intent.getLongExtra("game_id", 0);
        String number_clicked = intent.getStringExtra("number_clicked");

        Intent newIntent = new Intent(context, PlayGameActivity.class);
        newIntent.putExtra("game_id",game_id);
        newIntent.putExtra("number_clicked",number_clicked);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Preferences.getBooleanPreference(context, context.getString(R.string.pref_game_notifications))) {

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(newIntent);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
            // PlayGameActivity, so its game and number extras are overwritten by the latest move.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.bingo_logo_small);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_small).setColor(ContextCompat.getColor(context, R.color.colorPrimary)).setLargeIcon(largeIcon)
                    .setContentTitle("Play your Move")
                    .setContentText("Your friend just made a move")
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(resultPendingIntent);

            Notification notification = notificationBuilder.build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(0, notification);

        }
        // When the broadcast is ordered, this stops lower-priority receivers whether or not a
        // notification was shown.
        abortBroadcast();
    }
}
