/*
 * Wraps a Friend2 with a selected flag that starts out false.
 */
package projects.fahad.com.bingo.model;

public final class SelectableFriend {

    public Friend2 friend;
    public boolean selected;

    public SelectableFriend(Friend2 friend) {
        this.friend = friend;
        this.selected = false;
    }
}
