/*
 * Plain holder for a request's sender; loading starts false and is the only field the constructor
 * does not set.
 */
package projects.fahad.com.bingo.model;

/**
 * A friend request received by the user; loading is set while its answer is being sent.
 */
public final class FriendRequest {

    public int id;
    public String username;
    public String email;
    public String imageUrl;
    public boolean loading;

    public FriendRequest(int id, String username, String email, String imageUrl) {
        this.id = id;
        this.username = username;
        this.email = email;
        this.imageUrl = imageUrl;
    }
}
