/*
 * Runs one WebSocket signaling session, with every state change done in tasks on a single looper
 * executor thread. login splits the mcu string into a wss URL and a key and connects; when the
 * socket opens a login command is sent, and the first reply's join result either moves the state
 * to LOGINED, stores the meeting data and starts keep-alive pings, or disconnects. After that,
 * incoming messages go to the SignalingEvents listener, except keep-alive replies, which refill a
 * counter that the pings drain. Errors and closes move the state to CLOSED. logout clears the
 * listener, queues the disconnect, blocks until the executor has run it, then stops the executor.
 */
package org.telvafen.webmeeting;

import android.util.Log;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.telvafen.webmeeting.util.LooperExecutor;

public class Transport {
    /**
     * LOGINED is reached only after the server accepts the join; send forwards messages only in
     * that state.
     */
    public enum WebSocketConnectionState { NEW, CONNECTED, LOGINED, CLOSED };

    private SignalingEvents events;
    private WebSocketConnection ws;
    private WebSocketObserver wsObserver;
    private WebSocketConnectionState state;
    private final LooperExecutor executor;
    private String mcuURL;
    private String key; //just to store incoming param here
    /**
     * Delay in milliseconds between keep-alive pings, replaced by the server's keepalive value
     * after join; zero or less turns pings off.
     */
    private int keepAliveInterval = 5000;
    private String status = ""; //to store login failed status if JOIN is not accepted
    private boolean closeEvent = false;
    /**
     * With three, three unanswered pings bring alive from 3 down to 0, and the fourth tick calls
     * logout instead of pinging again.
     */
    private int alive_count = 3;
    private int alive = alive_count; //reply when greater than zero, when 0 - close connection

    public Transport(final SignalingEvents events) {
        this.events = events;
        this.state = WebSocketConnectionState.NEW;
        this.executor = new LooperExecutor();
        // Start the executor thread.
        executor.requestStart();
    }

    // Asynchronously connect to an mcu
    public void login(final String mcu) {
        // The state check runs on the executor, so a second login queued behind the first sees
        // CONNECTED or CLOSED and returns.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.i("org.telvafen.webmeeting", "Login");
                if (state != WebSocketConnectionState.NEW) {
                    Log.w("org.telvafen.webmeeting", "WebSocket is already connected.");
                    return;
                }
                if (mcu == null) {
                    Log.e("org.telvafen.webmeeting", "mcu param not assigned. Cannot login");
                    return;
                }
                Pattern pattern = Pattern.compile("(.+)\\?key=(.+)");
                Matcher matcher = pattern.matcher(mcu);
                if (matcher.find()) {
                    mcuURL = "wss://" + matcher.group(1);
                    key = matcher.group(2);
                } else {
                    reportError("URI error: no key in " + mcu);
                    return;
                }
                status = "";
                Log.i("org.telvafen.webmeeting", "Connecting WebSocket to: " + mcuURL);
                ws =  new WebSocketConnection();
                wsObserver = new WebSocketObserver();
                try {
                    // Failures here pass through reportError, which moves the state to CLOSED so
                    // later socket callbacks stop reaching the listener.
                    ws.connect(new URI(mcuURL), wsObserver, WebMeetingInfo.getInstance().ua);
                } catch (URISyntaxException e) {
                    reportError("URI error: " + e.getMessage());
                } catch (WebSocketException e) {
                    reportError("WebSocket connection error: " + e.getMessage());
                }
            }
        });
    }

    // Disconnect and wait until the executor has processed the disconnect.
    public void logout() {
        // A fresh lock per call, shared only with the task queued below.
        final Object closeEventLock = new Object();
        // Clearing events first stops any callback that has not read it yet from reaching the
        // listener. Locking the old object first waits for a callback that is already running,
        // because callbacks hold the same lock.
        if(events != null) {
            synchronized (events) {
                events = null;
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.i("org.telvafen.webmeeting", "Disconnect. state: " + state);
                // A session still in NEW never opened a socket, so there is nothing to close and
                // its state is left unchanged.
                if (state != WebSocketConnectionState.NEW) {
                    state = WebSocketConnectionState.CLOSED;
                    // Close WebSocket once it was opened, also after an error closed the state.
                    if(ws != null) {
                        ws.disconnect();
                    }
                }
                synchronized (closeEventLock) {
                    closeEvent = true;
                    closeEventLock.notify();
                }
            }
        });
        // The 100 ms timeout re-checks the flag, so a notify sent before this wait starts is not
        // missed; an interrupt is logged and waiting continues.
        synchronized (closeEventLock) {
            while (!closeEvent) {
                try {
                    Log.w("org.telvafen.webmeeting", "waiting transport logout");
                    closeEventLock.wait(100);
                } catch (InterruptedException e) {
                    Log.e("org.telvafen.webmeeting", "Transport Wait error: " + e.toString());
                }
            }
        }
        // Cleared only after the queued disconnect has run, so that task still sees the socket.
        ws = null;
        executor.requestStop();
    }

    // Send message to the WebSocket connection
    public void send(final String message) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Outside LOGINED the message is logged and dropped, not queued for later.
                switch (state) {
                    case LOGINED:
                        Log.i("org.telvafen.webmeeting", "WebSocket send(): " + message);
                        if(ws != null) {
                            ws.sendTextMessage(message);
                        }
                        break;
                    case CONNECTED:
                    case NEW:
                    case CLOSED:
                        Log.e("org.telvafen.webmeeting", "WebSocket send() in error or closed state : "
                                + message +
                                " " + state);
                }
            }
        });
    }

    // Logs the error, closes the state and reports the error to the listener once.
    private void reportError(final String errorMessage) {
        // The log is written at once, while the state change is queued behind tasks already on the
        // executor.
        Log.e("org.telvafen.webmeeting", errorMessage);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Once CLOSED, later errors are not reported, and onClose also skips onWSClose.
                if (state != WebSocketConnectionState.CLOSED) {
                    state = WebSocketConnectionState.CLOSED;
                    // A local copy keeps the null check and the call on the same object even if
                    // logout clears the field meanwhile; holding its lock lets logout wait for
                    // this call.
                    SignalingEvents listener = events;
                    if(listener != null) {
                        synchronized (listener) {
                            listener.onWSError(errorMessage);
                        }
                    }
                }
            }
        });
    }

    /**
     * Callback interface for messages delivered on WebSocket.
     * All callbacks are invoked from the looper executor thread.
     */
    interface SignalingEvents {
        /**
         * Fired on the executor after the server accepts the join and the meeting data has been
         * stored.
         */
        void onWSLogin();
        /**
         * Callback fired once the login's WebSocket connection is closed.
         */
        void onWSClose();

        /**
         * Callback fired once the login's WebSocket message received.
         */
        void onWSMessage(JSONObject message);

        /**
         * Callback fired once the WebSocket connection error happens.
         */
        void onWSError(String description);
    }

    /**
     * Each socket callback re-posts its work to the executor so it runs in order with login, send
     * and logout tasks.
     */
    private class WebSocketObserver implements WebSocket.WebSocketConnectionObserver {
        @Override
        public void onOpen() {
            Log.i("org.telvafen.webmeeting", "WebSocket connection opened to: " + mcuURL);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    state = WebSocketConnectionState.CONNECTED;
                    //send login message
                    String message = WSCommandFactory.login(key, WebMeetingInfo.getInstance().meetingServer, WebMeetingInfo.getInstance().guestname);
                    Log.i("org.telvafen.webmeeting", "C->WSS: " + message);
                    if(ws != null) {
                        ws.sendTextMessage(message);
                    }
                }
            });
        }

        @Override
        public void onClose(final WebSocketCloseNotification code, final String reason) {
            Log.w("org.telvafen.webmeeting", "WebSocket connection closed. Code: " + code
                    + ". Reason: " + reason + ". State: "
                    + state);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // A failed connect also passes the reason to reportError, which logs it at
                    // once.
                    if(code.equals(WebSocketCloseNotification.CANNOT_CONNECT)) {
                        reportError(reason);
                    }
                    // Skipped when logout or an error already set CLOSED, so the listener gets at
                    // most one close or error report this way.
                    if (state != WebSocketConnectionState.CLOSED) {
                        state = WebSocketConnectionState.CLOSED;
                        Log.w("org.telvafen.webmeeting", "WebSocket connection closed. trigger onWSClose");
                        SignalingEvents listener = events;
                        if (listener != null) {
                            synchronized (listener) {
                                listener.onWSClose();
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onTextMessage(final String msg) {
            Log.i("org.telvafen.webmeeting", "WebSocket onTextMessage(): " + msg);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // In CONNECTED the first reply must hold the join result; messages arriving in
                    // NEW or CLOSED are ignored.
                    switch (state) {
                        case CONNECTED:
                            try {
                                JSONObject joJSON = new JSONObject(msg);
                                JSONObject joJoin = joJSON.getJSONObject("join");
                                if(joJoin.getBoolean("result")) {
                                    state = WebSocketConnectionState.LOGINED;
                                    //save values from message here
                                    WebMeetingInfo.getInstance().setMeeting(joJSON);
                                    try {
                                        // A keepalive value that parseInt rejects falls back to
                                        // 5000 ms.
                                        keepAliveInterval = Integer.parseInt(WebMeetingInfo.getString("keepalive"));
                                    } catch(NumberFormatException nfe) {
                                        keepAliveInterval = 5000;
                                    }
                                    // The counter restarts full for the new session.
                                    alive = alive_count;
                                    SignalingEvents listener = events;
                                    if(listener != null) {
                                        synchronized (listener) {
                                            listener.onWSLogin();
                                        }
                                    }
                                    // The first ping goes out one interval after login, not at
                                    // once.
                                    if( keepAliveInterval > 0) {
                                        executor.executeDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                keepAlive();
                                            }
                                        }, keepAliveInterval);
                                    }
                                } else {
                                    Log.e("org.telvafen.webmeeting", "JOIN FAILED");
                                    // The rejected join closes the socket, and onClose then
                                    // reports onWSClose to the listener.
                                    status = joJoin.getJSONObject("reason").getString("status");
                                    if(ws != null) {
                                        ws.disconnect();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A reply without a "join" object also ends here and closes the
                                // state.
                                reportError("WebSocket message JSON parsing error: " + e.toString());
                            }
                            break;
                        case LOGINED:
                            try {
                                JSONObject joJSON = new JSONObject(msg);
                                // A keep-alive reply is recognized by action "system" with
                                // operation "keepalive"; a message lacking "action" throws and
                                // goes to the error path.
                                if(joJSON.getString("action").equals("system") &&
                                        joJSON.getJSONObject("details").getString("operation").equals("keepalive")) {
                                    // Each reply buys one more unanswered ping before logout.
                                    alive++;
                                } else {
                                    SignalingEvents listener = events;
                                    if (listener != null) {
                                        synchronized (listener) {
                                            listener.onWSMessage(joJSON);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                reportError(
                                        "WebSocket message JSON parsing error: " + e.toString());
                            }
                            break;
                    }
                }
            });
        }


        /**
         * Runs on the executor via executeDelayed and reschedules itself each time; the chain ends
         * once the state leaves LOGINED or logout is reached.
         */
        public void keepAlive() {
            if(state != WebSocketConnectionState.LOGINED) {
                Log.w("org.telvafen.webmeeting", "WebSocket keep-alive() in state " + state);
                return;
            }
            if(alive == 0) { //close connection (send logout)
                Log.w("org.telvafen.webmeeting", "alive count reached 0, the client will be disconnected");
                logout();
            } else {
                // The guard keeps alive from going below zero.
                if(alive > 0) {--alive; }
                Log.i("org.telvafen.webmeeting", "send Keep-Alive alive=" + alive);
                // The key for pings comes from WebMeetingInfo, not from the key parsed in login.
                String message = WSCommandFactory.keepAlive(WebMeetingInfo.getString("key"));
                if(ws != null) {
                    ws.sendTextMessage(message);
                }
                if(keepAliveInterval > 0) {
                    executor.executeDelayed(new Runnable() {
                        @Override
                        public void run() {
                            keepAlive();
                        }
                    }, keepAliveInterval);
                }
            }
        }

        @Override
        public void onRawTextMessage(byte[] payload) {
        }

        @Override
        public void onBinaryMessage(byte[] payload) {
        }
    }
}
