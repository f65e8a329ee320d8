/*
 * Responds to an instance ID token refresh by starting RegistrationIntentService with an empty
 * intent; this service keeps no state of its own.
 */
package projects.fahad.com.bingo.Services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {
    public MyInstanceIDListenerService() {
    }

    @Override
    public final void onTokenRefresh() {
        // let the registration service handle the refreshed token
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
