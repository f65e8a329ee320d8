// Stand-in for the Play services GCM client (play-services-gcm), which is not served here.
// InstanceIDListenerService: starting it stands for a token refresh from GCM; it calls
// onTokenRefresh() and stops.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start counts as a token refresh here, whatever the intent's action.
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
