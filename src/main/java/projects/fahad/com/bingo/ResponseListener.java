/*
 * Single callback; implementers must check the argument for null before parsing it.
 */
package projects.fahad.com.bingo;

/**
 * Gets the text of a finished web request, or null when it failed.
 */
public interface ResponseListener {
    void onResponse(String response);
}
