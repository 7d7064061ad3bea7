/*
 * Keeps the meeting's configuration as a lazily created singleton whose JSON object lives in a
 * static field shared by every caller. setMeeting stores that object and appends its ICE servers
 * to the instance list. getBool and getString then read values by dotted paths through the stored
 * object.
 */
package org.telvafen.webmeeting;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class WebMeetingInfo {
    public static final String TAG = "org.telvafen.webmeeting";
    private static  WebMeetingInfo instance = null;
    private static JSONObject info;
    /**
     * Servers accumulate: each setMeeting call appends to this list without clearing it.
     */
    ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
    public String meetingServer;
    public String mcu;
    public String version;
    public String ua;
    public String guestname;

    private WebMeetingInfo() {

    }

    public static WebMeetingInfo getInstance() {
        if (instance == null) {
            instance = new WebMeetingInfo();
        }

        return instance;
    }

    /**
     * Walks the dotted path, for example "a.b.c" reads object a, then object b, then boolean c; a
     * missing key or wrong type prints the trace and returns false.
     */
    public static Boolean getBool(String keystring) {
        try {
            // A limit of -1 keeps trailing empty segments, so "a." looks up an empty key and fails
            // instead of reading "a".
            String[] keys = keystring.split("\\.", -1);
            WebMeetingInfo.getInstance();
            JSONObject result = info;
            for (int i = 0; i < keys.length; i++) {
                if (i == keys.length - 1) {
                    return result.getBoolean(keys[i]);
                } else {
                    result = result.getJSONObject(keys[i]);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same traversal as getBool, but returns an empty string when any step fails.
     */
    public static String getString(String keystring) {
        try {
            String[] keys = keystring.split("\\.", -1);
            WebMeetingInfo.getInstance();
            JSONObject result = info;
            for (int i = 0; i < keys.length; i++) {
                if (i == keys.length - 1) {
                    return result.getString(keys[i]);
                } else {
                    result = result.getJSONObject(keys[i]);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    public void setMeeting(JSONObject info) {
        // The object is stored statically, so every static getter sees it immediately.
        WebMeetingInfo.info = info;

        if (WebMeetingInfo.info != null) {
            //TODO: check if iceserver are already set and update them

            //process ice servers
            JSONArray ices = WebMeetingInfo.info.optJSONArray("iceservers");
            // When "iceservers" is absent the list is left unchanged.
            if (ices != null) {
                try {
                    for (int i = 0; i < ices.length(); i++) {
                        JSONObject ob = ices.getJSONObject(i);
                        // Each entry needs string urls, username and credential; the first entry
                        // missing one ends the loop, and servers added before it stay in the list.
                        iceServers.add(new PeerConnection.IceServer(ob.getString("urls"), ob.getString("username"), ob.getString("credential")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
