/*
 * Single callback; its argument is a player id, not a list position.
 */
package projects.fahad.com.bingo;

/**
 * Gets the player id of a tapped row.
 */
public interface PositionClickListener {
    void onPositionClick(int playerId);
}
