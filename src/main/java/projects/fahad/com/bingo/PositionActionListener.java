/*
 * Two callbacks, each given only the row's list position, not its request.
 */
package projects.fahad.com.bingo;

/**
 * Gets the list position of a friend request that was accepted or declined.
 */
public interface PositionActionListener {
    void onPositionAccept(int position);

    void onPositionDecline(int position);
}
