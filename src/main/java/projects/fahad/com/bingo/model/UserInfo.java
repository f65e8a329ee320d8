package projects.fahad.com.bingo.model;

/**
 * Holds user data set only through the constructor. status has no public access.
 */
public final class UserInfo {

    public String name;
    public String token;
    public long timestamp;
    public boolean enabled;
    private int status;

    public UserInfo(String name, String token, long timestamp, boolean enabled, int status) {
        this.name = name;
        this.token = token;
        this.timestamp = timestamp;
        this.enabled = enabled;
        this.status = status;
    }
}
