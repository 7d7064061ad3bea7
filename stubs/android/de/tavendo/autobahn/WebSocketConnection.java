// Stand-in for the autobahn WebSocket library, which no registry here serves: a client socket
// that hands on to Java-WebSocket and reports to the observer on Java-WebSocket's thread.
package de.tavendo.autobahn;

import java.net.URI;
import java.util.Collections;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import de.tavendo.autobahn.WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification;

public class WebSocketConnection implements WebSocket {
    private WebSocketClient client;

    public void connect(URI uri, final WebSocketConnectionObserver observer, String userAgent) throws WebSocketException {
        if (!"wss".equals(uri.getScheme()) && !"ws".equals(uri.getScheme()))
            throw new WebSocketException("unsupported scheme: " + uri.getScheme());
        client = new WebSocketClient(uri, Collections.singletonMap("User-Agent", userAgent)) {
            private String error;

            @Override
            public void onOpen(ServerHandshake handshake) {
                observer.onOpen();
            }

            // Binary frames never reach onBinaryMessage in this stub, because WebSocketClient's
            // ByteBuffer onMessage is left as Java-WebSocket's empty default, unlike autobahn,
            // which hands binary frames to the observer.
            @Override
            public void onMessage(String message) {
                observer.onTextMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (code == CloseFrame.NEVER_CONNECTED)
                    observer.onClose(WebSocketCloseNotification.CANNOT_CONNECT, error != null ? error : reason);
                else if (code == CloseFrame.NORMAL)
                    observer.onClose(WebSocketCloseNotification.NORMAL, reason);
                else
                    observer.onClose(WebSocketCloseNotification.CONNECTION_LOST, reason);
            }

            @Override
            public void onError(Exception ex) {
                error = String.valueOf(ex.getMessage());
            }
        };
        client.connect();
    }

    public void sendTextMessage(String payload) {
        if (client != null && client.isOpen())
            client.send(payload);
    }

    public void disconnect() {
        if (client != null)
            client.close();
    }
}
