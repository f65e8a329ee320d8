/*
 * Reads a boolean from the app's default shared preferences, treating a missing key as true.
 */
package projects.fahad.com.bingo.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Preference helper methods
 */

public final class Preferences {
    public static boolean getBooleanPreference (Context context, String preferance) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(preferance, true);
    }

}
