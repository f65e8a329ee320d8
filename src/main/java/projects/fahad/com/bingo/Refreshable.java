/*
 * One callback without arguments; the implementer chooses what refreshing means.
 */
package projects.fahad.com.bingo;

/**
 * Implemented by the activities that host the game and friend fragments; called when a reply
 * shows the user is logged on elsewhere.
 */
public interface Refreshable {
    void refresh();
}
