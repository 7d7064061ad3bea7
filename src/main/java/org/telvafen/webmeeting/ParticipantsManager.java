/*
 * Keeps the meeting's participants in join order, with lookup and removal by key where the first
 * match wins. getMe caches the first participant it finds with isMe set, and getParticipants
 * returns the live list, so callers see later changes.
 */
package org.telvafen.webmeeting;

import android.util.Log;

import java.util.ArrayList;

public class ParticipantsManager {

  public ParticipantsManager() {
    this.participants = new ArrayList<>();
    this.me = null;
  }

  public ArrayList<Participant> getParticipants() {
    return this.participants;
  }

  public void addParticipant(Participant p) {
    Log.i("org.telvafen.webmeeting","ParticipantsManager::addParticipant " + p.name + "#" + p.key + " " + participants.size());
    this.participants.add(p);
  }

  public Participant getParticipant(String key) {
    for (Participant p : participants) {
      if (p.key.equals(key))
        return p;
    }
    return null;
  }

  /**
   * Later calls return the cached entry without scanning; clear and removeParticipant leave that
   * cache as it is.
   */
  public Participant getMe() {
    if (this.me != null)
      return this.me;
    for (Participant p: participants) {
      if (p.isMe) {
        this.me = p;
        return p;
      }
    }
    return null;
  }

  /**
   * Removing by index inside the loop is done only for the first match, which is returned at once,
   * so the shifted indexes never matter.
   */
  public Participant removeParticipant(String key) {
    for (int i = 0; i<participants.size(); i++) {
      Participant p = participants.get(i);
      if (p.key.equals(key)) {
        participants.remove(i);
        return p;
      }
    }
    return null;
  }


  public void clear() {
    this.participants.clear();
  }

  private ArrayList<Participant> participants;
  private Participant me;

}
