// Stand-in for the autobahn WebSocket library, which no registry here serves.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
    public WebSocketException(String message) {
        super(message);
    }
}
