// Stand-in for the Play services GCM client (play-services-gcm), which is not served here.
// InstanceID.getToken gives each install its own token: a random one is made on the first call
// and kept in this stub's own shared preferences file, so later calls return the same token.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

public class InstanceID {
    private static final String PREFS_FILE = "com.google.android.gms.iid.stub";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new InstanceID(app != null ? app : context);
    }

    /**
     * This stub ignores every argument, contacts no server and never throws IOException, while the
     * real getToken asks GCM for a token per sender and scope.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        synchronized (InstanceID.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = new BigInteger(160, new SecureRandom()).toString(16);
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }
}
