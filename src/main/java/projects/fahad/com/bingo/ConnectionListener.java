/*
 * Two callbacks, without arguments, that bracket one request's time in flight.
 */
package projects.fahad.com.bingo;

/**
 * Told by the play screen when a request starts and when its reply has arrived.
 */
public interface ConnectionListener {
    void onConnected();

    void onDisconnected();
}
