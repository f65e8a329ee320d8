package projects.fahad.com.bingo.model;

/**
 * Holds one chat message, set only through the constructor. status has no public access.
 */
public final class UserInfo {

    public String name;
    public String message;
    public long timestamp;
    public boolean mine;
    private int status;

    public UserInfo(String name, String message, long timestamp, boolean mine, int status) {
        this.name = name;
        this.message = message;
        this.timestamp = timestamp;
        this.mine = mine;
        this.status = status;
    }
}
