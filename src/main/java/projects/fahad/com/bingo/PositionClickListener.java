package projects.fahad.com.bingo;

/**
 * Gets the list position of a tapped row.
 */
public interface PositionClickListener {
    void onPositionClick(int position);
}
