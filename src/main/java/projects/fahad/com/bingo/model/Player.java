/*
 * Plain holder for one player's id, name and image; selected starts false until set.
 */
package projects.fahad.com.bingo.model;

/**
 * A player of the open game; selected marks the one whose turn it is.
 */
public final class Player {

    public int id;
    public String name;
    public String imageUrl;
    public boolean selected;

    public Player(int id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }
}
