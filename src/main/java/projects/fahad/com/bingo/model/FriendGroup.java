/*
 * Groups a game's players with its gameId and winnerId, storing the given list itself.
 */
package projects.fahad.com.bingo.model;

import java.util.ArrayList;

public final class FriendGroup {

    public ArrayList<GamePlayer> players;
    public long gameId;
    public long winnerId;

    public FriendGroup(ArrayList<GamePlayer> players, long gameId, long winnerId) {
        this.players = players;
        this.gameId = gameId;
        this.winnerId = winnerId;
    }
}
