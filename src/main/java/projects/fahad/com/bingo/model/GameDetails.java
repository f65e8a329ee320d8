/*
 * Plain holder for a game's players list together with its status, dateModified, gameId,
 * initiateId, startingId and messages values. All fields are public and are assigned directly from
 * the constructor arguments.
 */
package projects.fahad.com.bingo.model;

import java.util.ArrayList;

/**
 * Keeps the players list by reference.
 */
public final class GameDetails {

    public ArrayList<GamePlayer> players;
    public int status;
    public long dateModified;
    public long gameId;
    public long initiateId;
    public int startingId;
    public int messages;

    public GameDetails(ArrayList<GamePlayer> players, int status, long dateModified, long gameId, long initiateId, int startingId, int messages) {
        this.players = players;
        this.status = status;
        this.dateModified = dateModified;
        this.gameId = gameId;
        this.initiateId = initiateId;
        this.startingId = startingId;
        this.messages = messages;
    }
}
