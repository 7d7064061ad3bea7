/*
 * Starts a MeetingServer before each test, from stubs/server/meetingserver/meetings.json and the
 * keystore named by the keystore system property, and closes it after each test. Every helper that
 * reads routerPort() or the log must therefore run between those two steps. The helpers idle
 * Robolectric's main looper by hand in real time: await polls a condition, and join launches the
 * app on a meeting link and waits for its local tile. offer and sending build the signalling SDP a
 * test feeds in. Peer is a second participant that asks the router for a route, connects its
 * WebSocket, logs in and keeps each message it receives.
 */
package org.telvafen.webmeeting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import meetingserver.MeetingServer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

/** Runs the stand-in meeting server for each test, and joins meetings on it. */
public abstract class MeetingTestBase {
    MeetingServer server;

    /**
     * Two receive-only m-sections with mids audio and video. An offer built from them carries no
     * stream of its own, so the app's answer may send on both sections where it has tracks.
     */
    static final String OWN = "m=audio 9 RTP/SAVPF 111\r\na=mid:audio\r\na=recvonly\r\nm=video 9 RTP/SAVPF 96\r\na=mid:video\r\na=recvonly\r\n";
    /**
     * The PeerConnection stub sets ICE to CONNECTED after setLocalDescription only when the remote
     * description holds an a=candidate line, and to FAILED otherwise, so an offer needs this line
     * appended to connect.
     */
    static final String CANDIDATE = "a=candidate:1 1 udp 1 127.0.0.1 9 typ host\r\n";

    /**
     * Wraps the given m-sections in a minimal session header and the signalling envelope with
     * action sdp and reconnect false. For example, offer(OWN + CANDIDATE) is an offer the stub
     * will answer and connect on.
     */
    static String offer(String sections) throws Exception {
        return new JSONObject().put("action", "sdp").put("details", new JSONObject().put("reconnect", false)
                .put("value", new JSONObject().put("sdp", "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" + sections))).toString();
    }

    /**
     * Builds a send-only video section whose msid carries the stream id and, as track id, the mid:
     * sending("v1", "s1") makes the PeerConnection stub report a new stream s1 holding one video
     * track v1.
     */
    static String sending(String mid, String streamId) {
        return "m=video 9 RTP/SAVPF 96\r\na=mid:" + mid + "\r\na=sendonly\r\na=msid:" + streamId + " " + mid + "\r\n";
    }

    @Before
    public void startServer() throws Exception {
        // A new server for every test, so no meeting state or log lines carry over; the meetings
        // file is read relative to the working directory.
        server = new MeetingServer(0, 0, new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/server/meetingserver/meetings.json")), StandardCharsets.UTF_8)),
                System.getProperty("keystore")).open();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        // The app handles the close within this test, not on the next test's main looper.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    String link(String meeting) {
        // Depends on startServer having run, since the port comes from the live server; this is
        // the link the app is launched with.
        return "https://localhost:" + server.routerPort() + "/meeting/" + meeting;
    }

    // Runs the main looper in real time until the condition holds, for ten seconds at most.
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep and 10 ms of looper time, about ten seconds. The
        // condition is read again in the assert, so one that turns true on the last round still
        // passes.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // idleFor also moves Robolectric's clock, so tasks the app posted with a delay come
            // due as real time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(what, condition.getAsBoolean());
    }

    long serverCount(String text) {
        // Lines are matched as substrings, so counting "join" also counts any line containing
        // "rejoin". The stream runs while holding the log's monitor, so writers locking the same
        // object wait.
        synchronized (server.log) {
            return server.log.stream().filter(line -> line.contains(text)).count();
        }
    }

    boolean serverLogged(String text) {
        return serverCount(text) > 0;
    }

    // The message of the alert on show, or "".
    static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Gives "" when no dialog was ever shown or the latest one has been dismissed, so a test
        // can compare against "" without a null check.
        return dialog == null || !dialog.isShowing() ? "" : shadowOf(dialog).getMessage().toString();
    }

    MeetingActivity join(String meeting) throws InterruptedException {
        // The app is started on the meeting link; reaching the local tile within await's ten
        // seconds counts as having joined, else the test fails here.
        MeetingActivity activity = AppStart.launch(link(meeting));
        await("joined with the local tile", () -> tile(activity, "local") != null);
        return activity;
    }

    // The tile acquired for a key ("local" for this client's own), or null.
    static VideoView tile(MeetingActivity activity, String key) {
        ConferenceLayout layout = activity.findViewById(R.id.conference_layout);
        // Null when the layout is not inflated yet, the key has no view, or the view exists but is
        // not acquired.
        VideoView view = layout == null ? null : layout.searchView(key);
        return view != null && view.isAcquired() ? view : null;
    }

    static String name(VideoView tile) {
        return ((TextView) tile.findViewById(R.id.video_username)).getText().toString();
    }

    /** Another participant: joins through the router and the signalling as the app does. */
    class Peer extends WebSocketClient {
        final String key;
        /**
         * Synchronized because Java-WebSocket delivers messages on its own thread while the test
         * reads the list.
         */
        final List<String> received = Collections.synchronizedList(new ArrayList<>());

        Peer(String meeting, String name) throws Exception {
            // Asks the router for a route to the meeting. The reply's link, a host and path
            // without scheme, becomes the wss URI, and its meetingserver value goes into the
            // login.
            this(new JSONObject(read(new URL("https://localhost:" + server.routerPort()
                    + "/router?reference=" + meeting + "&name=" + name))), name);
        }

        private Peer(JSONObject route, String name) throws Exception {
            super(new URI("wss://" + route.getString("link")));
            // The greedy pattern drops everything up to the last key=, so a link ending in
            // ?key=abc gives abc.
            key = route.getString("link").replaceAll(".*key=", "");
            // Waits for the handshake first, because Java-WebSocket refuses to send on a socket
            // that is not yet open.
            connectBlocking();
            send(WSCommandFactory.login(key, route.getString("meetingserver"), name));
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            received.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    private static String read(URL url) throws Exception {
        // Returns the whole response body as UTF-8 text; try-with-resources closes the stream even
        // when reading fails.
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
