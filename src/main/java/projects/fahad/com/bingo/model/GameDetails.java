package projects.fahad.com.bingo.model;

import java.util.ArrayList;

/**
 * Keeps the players list by reference. Nothing checks players against maxPlayers or startTime
 * against endTime.
 */
public final class GameDetails {

    public ArrayList<GamePlayer> players;
    public int maxPlayers;
    public long gameId;
    public long startTime;
    public long endTime;
    public int round;
    public int score;

    public GameDetails(ArrayList<GamePlayer> players, int maxPlayers, long gameId, long startTime, long endTime, int round, int score) {
        this.players = players;
        this.maxPlayers = maxPlayers;
        this.gameId = gameId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.round = round;
        this.score = score;
    }
}
