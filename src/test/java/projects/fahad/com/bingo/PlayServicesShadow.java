/*
 * Stands in for GoogleApiAvailability in Robolectric so that Play services checks in the app
 * answer with whatever the shared static field holds.
 */
package projects.fahad.com.bingo;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Tells Robolectric whether the device's Play services app is present (registered in
 * robolectric.properties); missing unless a test says otherwise.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesShadow {
    /**
     * Shared by every test in the run: a test that sets another code must set it back, or later
     * tests see it too.
     */
    static int result = ConnectionResult.SERVICE_MISSING;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return result;
    }
}
