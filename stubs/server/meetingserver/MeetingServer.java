// Stand-in for the meeting server that the app joins, which can't be had here: an HTTPS router
// and WSS signalling on localhost, doing only what the app's messages need. Meetings come from
// meetings.json beside this file; each line typed on standard input goes to every participant.
package meetingserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingServer extends WebSocketServer {

    static class Participant {
        String key, name, meeting;
        int id;
        boolean audio, video, moderator, organizer;
        WebSocket socket;
    }

    private final JSONObject meetings;
    private final HttpsServer router;
    private final CountDownLatch started = new CountDownLatch(1);
    // Keys the router gave out and not yet used to join, with the meeting and name they are for.
    private final Map<String, String[]> issued = new HashMap<>();
    private final List<Participant> participants = new ArrayList<>();
    private int lastId = 0;
    // Every line the server logs, in order.
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public MeetingServer(int routerPort, int wsPort, JSONObject meetings, String keystore) throws Exception {
        super(new InetSocketAddress("localhost", wsPort));
        this.meetings = meetings;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(keystore), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        setReuseAddr(true);
        router = HttpsServer.create(new InetSocketAddress("localhost", routerPort), 0);
        router.setHttpsConfigurator(new HttpsConfigurator(ssl));
        router.createContext("/router", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            byte[] body = route(query.get("reference"), query.get("name")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    // Starts the router and the signalling, and returns once both take connections.
    public MeetingServer open() throws InterruptedException {
        router.start();
        start();
        started.await();
        log("router on https://localhost:" + routerPort() + ", signalling on wss://localhost:" + getPort());
        return this;
    }

    public void close() throws InterruptedException {
        router.stop(0);
        stop(1000);
    }

    public int routerPort() {
        return router.getAddress().getPort();
    }

    private void log(String line) {
        log.add(line);
        System.out.println("[server] " + line);
    }

    private synchronized String route(String reference, String name) {
        log("router reference=" + reference + " name=" + name);
        JSONObject reply = new JSONObject();
        try {
            if (!meetings.has(reference)) {
                reply.put("result", false).put("error", "The meeting " + reference + " does not exist");
            } else {
                String key = UUID.randomUUID().toString().substring(0, 8);
                issued.put(key, new String[] {reference, name});
                reply.put("result", true).put("meetingserver", "localhost:" + getPort())
                        .put("link", "localhost:" + getPort() + "/meeting/" + reference + "?key=" + key);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return reply.toString();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        log("open from " + handshake.getFieldValue("User-Agent"));
    }

    @Override
    public synchronized void onMessage(WebSocket socket, String message) {
        log("received " + message);
        try {
            JSONObject json = new JSONObject(message);
            Participant from = socket.getAttachment();
            switch (json.getString("action")) {
                case "tcxwc:join":
                    join(socket, json.getString("key"));
                    break;
                case "system":
                    if (from != null && meetings.getJSONObject(from.meeting).optBoolean("keepalivereply", true))
                        socket.send(new JSONObject().put("action", "system")
                                .put("details", new JSONObject().put("operation", "keepalive")).toString());
                    break;
                case "moderate":
                    moderate(from, json);
                    break;
            }
        } catch (JSONException e) {
            log("bad message: " + e.getMessage());
        }
    }

    private void join(WebSocket socket, String key) throws JSONException {
        String[] ticket = issued.remove(key);
        JSONObject meeting = ticket == null ? null : meetings.getJSONObject(ticket[0]);
        if (meeting == null || meeting.optBoolean("locked")) {
            String status = meeting == null ? "unknown key" : "locked";
            socket.send(new JSONObject().put("join", new JSONObject().put("result", false)
                    .put("reason", new JSONObject().put("status", status))).toString());
            return;
        }
        Participant p = new Participant();
        p.key = key;
        p.name = ticket[1];
        p.meeting = ticket[0];
        p.id = ++lastId;
        p.audio = meeting.getJSONObject("audio").getBoolean("enable");
        p.video = meeting.getJSONObject("video").getBoolean("enable");
        p.organizer = others(p).isEmpty();
        p.socket = socket;
        socket.setAttachment(p);
        JSONObject reply = new JSONObject(meeting.toString()).put("join", new JSONObject().put("result", true))
                .put("key", key).put("meeting", p.meeting).put("session", "s" + p.id)
                .put("ip", socket.getRemoteSocketAddress().getAddress().getHostAddress());
        socket.send(reply.toString());
        participants.add(p);
        for (Participant other : others(p)) {
            socket.send(joinMessage(other, false));
            other.socket.send(joinMessage(p, true));
        }
        socket.send(joinMessage(p, true));
        offers(p.meeting);
    }

    private List<Participant> others(Participant p) {
        List<Participant> list = new ArrayList<>();
        for (Participant other : participants)
            if (other != p && other.meeting.equals(p.meeting))
                list.add(other);
        return list;
    }

    private static String joinMessage(Participant p, boolean isNew) throws JSONException {
        return new JSONObject().put("action", "join").put("from", p.key).put("details", new JSONObject()
                .put("name", p.name)
                .put("audio", new JSONObject().put("enable", p.audio))
                .put("chat", new JSONObject().put("enable", true))
                .put("video", new JSONObject().put("enable", p.video))
                .put("feedback", new JSONObject().put("feedback", ""))
                .put("role", new JSONObject().put("moderator", p.moderator).put("organizer", p.organizer))
                .put("new", isNew).put("id", p.id)).toString();
    }

    // Each participant of the meeting gets an offer: its own audio and video to send, and the
    // video of each other participant to receive, under that participant's key.
    private void offers(String meeting) throws JSONException {
        for (Participant p : participants) {
            if (!p.meeting.equals(meeting))
                continue;
            StringBuilder sdp = new StringBuilder("v=0\r\no=- " + p.id + " " + System.nanoTime()
                    + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
            sdp.append(section("audio", "audio", "recvonly", null)).append(section("video", "video", "recvonly", null));
            for (Participant other : others(p))
                sdp.append(section("video", "v" + other.id, "sendonly", other.key));
            sdp.append("a=candidate:1 1 udp 2122260223 127.0.0.1 ").append(getPort()).append(" typ host\r\n");
            p.socket.send(new JSONObject().put("action", "sdp").put("from", "server").put("to", p.key)
                    .put("details", new JSONObject().put("reconnect", false)
                            .put("value", new JSONObject().put("type", "offer").put("sdp", sdp.toString()))).toString());
        }
    }

    private static String section(String kind, String mid, String direction, String streamId) {
        return "m=" + kind + " 9 UDP/TLS/RTP/SAVPF " + (kind.equals("audio") ? "111" : "96") + "\r\nc=IN IP4 127.0.0.1\r\na=mid:" + mid
                + "\r\na=" + direction + "\r\n" + (streamId == null ? "" : "a=msid:" + streamId + " " + streamId + "-" + kind + "\r\n");
    }

    // Audio and video changes are kept for later joins and sent to the whole meeting, the value as a boolean.
    private void moderate(Participant from, JSONObject json) throws JSONException {
        JSONObject details = json.getJSONObject("details");
        boolean value = details.getInt("value") != 0;
        for (Participant p : participants) {
            if (!p.key.equals(json.getString("to")))
                continue;
            p.audio = details.getString("type").equals("audio") ? value : p.audio;
            p.video = details.getString("type").equals("video") ? value : p.video;
        }
        details.put("value", value);
        sendToMeeting(json.toString(), from.meeting);
    }

    private void sendToMeeting(String message, String meeting) {
        for (Participant p : participants)
            if (meeting == null || p.meeting.equals(meeting))
                p.socket.send(message);
    }

    // Sends a line to every participant, as it is.
    public synchronized void send(String line) {
        log("sending " + line);
        sendToMeeting(line, null);
    }

    @Override
    public synchronized void onClose(WebSocket socket, int code, String reason, boolean remote) {
        Participant p = socket.getAttachment();
        log("close " + (p == null ? "" : p.key) + " code " + code);
        if (p == null || !participants.remove(p))
            return;
        try {
            sendToMeeting(new JSONObject().put("action", "quit").put("from", p.key).toString(), p.meeting);
            offers(p.meeting);
        } catch (JSONException e) {
            log("bad message: " + e.getMessage());
        }
    }

    @Override
    public void onError(WebSocket socket, Exception ex) {
        log("error " + ex);
    }

    // Options: --router-port N (8443), --ws-port N (8444), --meetings FILE, --keystore FILE.
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2)
            options.put(args[i], args[i + 1]);
        JSONObject meetings = new JSONObject(new String(Files.readAllBytes(Paths.get(
                options.getOrDefault("--meetings", "stubs/server/meetingserver/meetings.json"))), StandardCharsets.UTF_8));
        MeetingServer server = new MeetingServer(Integer.parseInt(options.getOrDefault("--router-port", "8443")),
                Integer.parseInt(options.getOrDefault("--ws-port", "8444")), meetings,
                options.getOrDefault("--keystore", "target/localhost.p12")).open();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; )
            if (!line.trim().isEmpty())
                server.send(line);
        server.close();
    }
}
