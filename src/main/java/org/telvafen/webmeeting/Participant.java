/*
 * Holds one meeting member read from a join message's details: key, whether it is the local
 * client, name, audio, chat and video flags, feedback, role flags, new flag and id. isMe is fixed
 * at construction, while moderation messages change the public flags later.
 */
package org.telvafen.webmeeting;

import org.json.JSONException;
import org.json.JSONObject;

public class Participant {

  /**
   * Fields are read in order, and a missing one stops parsing with the stack printed; that field
   * and later ones keep defaults, so without "feedback" the roles, new flag and id stay false or
   * 0.
   */
  public Participant(String key, JSONObject json) {
    this.key = key;
    this.isMe = WebMeetingInfo.getString("key").equals(key);
    JSONObject jo;
    try {
      this.name = json.getString("name");
      jo = json.getJSONObject("audio");
      this.isAudioEnabled = jo.getBoolean("enable");
      jo = json.getJSONObject("chat");
      this.isChatEnabled = jo.getBoolean("enable");
      jo = json.getJSONObject("video");
      this.isVideoEnabled = jo.getBoolean("enable");
      jo = json.getJSONObject("feedback");
      this.feedback = jo.getString("feedback");
      jo = json.getJSONObject("role");
      this.isModerator = jo.getBoolean("moderator");
      this.isOrganizer = jo.getBoolean("organizer");
      this.isNew = json.getBoolean("new");
      this.id = json.getInt("id");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public String key;
  public final boolean isMe;
  public String name;
  public boolean isAudioEnabled, isModerator, isVideoEnabled, isChatEnabled, isOrganizer, isNew;
  public String feedback;
  public int id;
}
