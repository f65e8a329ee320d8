// Stand-in for the Play services GCM client (play-services-gcm), which is not served here.
// GcmListenerService: starting it with a push message's extras stands for GCM delivering that
// message; onStartCommand hands the extras, and their "from" value, to onMessageReceived
// directly, then stops.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any start with extras counts as a message here, while the real service handles only GCM
        // receive intents.
        Bundle data = intent != null ? intent.getExtras() : null;
        if (data != null) {
            onMessageReceived(data.getString("from"), data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
