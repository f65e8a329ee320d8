/*
 * One callback taking ready-built ContentValues; the row builds them and the implementer sends
 * them.
 */
package projects.fahad.com.bingo;

import android.content.ContentValues;

/**
 * Sends a friend action (add, accept, decline) built by a list row.
 */
public interface FriendRequestListener {
    void sendFriendRequest(ContentValues values);
}
