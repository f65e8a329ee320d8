package projects.fahad.com.bingo.model;

import java.util.ArrayList;

/**
 * Stores the passed list itself, so later changes to it show here.
 */
public final class FriendGroup {

    public ArrayList<GamePlayer> friends;
    public long roomId;
    public long createdAt;

    public FriendGroup(ArrayList<GamePlayer> friends, long roomId, long createdAt) {
        this.friends = friends;
        this.roomId = roomId;
        this.createdAt = createdAt;
    }
}
