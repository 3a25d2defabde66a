/*
 * Stand-in for de.tavendo.autobahn.WebSocketException (Autobahn|Android, not served by the registry).
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
    public WebSocketException(String message) {
        super(message);
    }
}
