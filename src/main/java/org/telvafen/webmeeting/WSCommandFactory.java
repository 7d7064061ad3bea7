/*
 * Builds the JSON signaling messages a web meeting client sends over its websocket and returns
 * each as a serialized string. Every message is a top-level object with an "action" and, in most
 * builders, "from", "to" and a nested "details" object describing the operation. The
 * connection-failure event pulls its session id and IP from the shared meeting info held by
 * WebMeetingInfo, so that info should be set before the event is built.
 */
package org.telvafen.webmeeting;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

public class WSCommandFactory {

    /**
     * Join request: carries the meeting key, server and display name, and the device object always
     * announces both video and audio as true.
     */
    public static String login(String key, String server, String name) {
        JSONObject o = new JSONObject();
        try {
            o.put("action","tcxwc:join");
            o.put("key", key);
            o.put("server", server);
            JSONObject d = new JSONObject();
            d.put("video", true);
            d.put("audio", true);
            o.put("device", d);
            o.put("name", name);
        } catch (JSONException e) {
            // On JSONException the trace is printed and the partly filled object is still
            // serialized, so callers get a possibly incomplete message instead of an exception;
            // the other builders handle it the same way.
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Reports a failed UDP connection as a warning-level event, and the sender id is repeated as
     * the details key.
     */
    public static String sendNetConnectionFailure(String from, String to) {
        JSONObject o = new JSONObject();
        try {
            o.put("action", "event");
            o.put("from", from);
            o.put("to", to);
            JSONObject d = new JSONObject();
            d.put("type", "connection");
            d.put("result", false);
            d.put("transport", "udp");
            d.put("message", "fail");
            d.put("severity", "warning");
            // Session id and IP are looked up by key in WebMeetingInfo, whose getString returns an
            // empty string when the key is absent.
            d.put("sessionid", WebMeetingInfo.getString("session"));
            d.put("key", from);
            d.put("ip", WebMeetingInfo.getString("ip"));
            o.put("details", d);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o.toString();
    }

    /**
     * Keepalive is a system operation addressed from the sender back to the sender.
     */
    public static String keepAlive(String from) {
        JSONObject o = new JSONObject();
        try {
            o.put("action", "system");
            JSONObject d = new JSONObject();
            d.put("operation", "keepalive");
            o.put("details", d);
            o.put("from", from);
            o.put("to", from);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o.toString();
    }

    public static String udpFailed(String from, String to, String reason, String transport, String ip) {

        return null;
    }

    public static String udpOK(String from, String to, String reason, String transport, String ip) {
        return null;
    }

    /**
     * Wraps the SDP text as an answer inside details.value, passes the given mid object through
     * unchanged, and sets both from and to to the sender.
     */
    public static String sdp(String from, String sdp, JSONObject mid) {
        JSONObject o = new JSONObject();
        try {
            o.put("action", "sdp");
            o.put("from", from);
            o.put("to", from);
            JSONObject d = new JSONObject();
            JSONObject value = new JSONObject();
            value.put("sdp", sdp);
            value.put("type", "answer");
            d.put("value", value);
            d.put("mid", mid);
            o.put("details", d);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Forwards a local ICE candidate under the operation "remote"; the candidate's sdpMid appears
     * both as details.type and inside the value object.
     */
    public static String ICE(String from, String to, IceCandidate candidate) {
        JSONObject o = new JSONObject();
        try {
            o.put("action","ice");
            o.put("from", from);
            o.put("to", to);
            JSONObject d = new JSONObject();
            d.put("operation","remote");
            d.put("type", candidate.sdpMid);
            JSONObject v = new JSONObject();
            v.put("candidate", candidate.sdp);
            // The line index is sent as a string, so index 0 becomes "0" rather than a JSON
            // number.
            v.put("sdpMLineIndex", String.valueOf(candidate.sdpMLineIndex));
            v.put("sdpMid", candidate.sdpMid);
            d.put("value",v);
            o.put("details", d);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    public static String chatMessage(String from, String to, String message) {
        return null;
    }

    public static String react(String from, String to, String message) {
        return null;
    }

    /**
     * Moderation request to switch the target's video on or off.
     */
    public static String enableVideo(String from, String to, boolean enabled) {
        JSONObject o = new JSONObject();
        try {
            o.put("action","moderate");
            o.put("from", from);
            o.put("to", to);
            JSONObject d = new JSONObject();
            d.put("operation","enable");
            d.put("type", "video");
            // The flag is sent as an integer: true gives 1, false gives 0.
            int i = 0;
            if (enabled) {
                i = 1;
            }
            d.put("value", i);
            o.put("details", d);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Same message shape as enableVideo, with type "audio".
     */
    public static String enableAudio(String from, String to, boolean enabled) {
        JSONObject o = new JSONObject();
        try {
            o.put("action","moderate");
            o.put("from", from);
            o.put("to", to);
            JSONObject d = new JSONObject();
            d.put("operation","enable");
            d.put("type", "audio");
            int i = 0;
            if (enabled) {
                i = 1;
            }
            d.put("value", i);
            o.put("details", d);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    public static String enableChat(String from, String to, boolean enabled) {
        return null;
    }

    public static String enableModerator(String from, String to, boolean enabled) {
        return null;
    }
}
