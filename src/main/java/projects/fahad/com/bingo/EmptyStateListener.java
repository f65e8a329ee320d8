/*
 * One boolean callback; the implementer decides what the flag shows.
 */
package projects.fahad.com.bingo;

/**
 * Told by the friend list whether a quick selection is pending.
 */
public interface EmptyStateListener {
    void setEmptyState(boolean b);
}
