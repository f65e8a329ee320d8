/*
 * Callback through which a list row reports its clicked position to its host.
 */
package projects.fahad.com.bingo.adapter;

public interface FriendClickListener {
    void onItemClick(int position);
}
