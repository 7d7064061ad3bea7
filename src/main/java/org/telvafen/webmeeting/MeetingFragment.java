/*
 * Runs a meeting screen: it builds the video views and control panel, logs into the signaling
 * transport, and reacts to its JSON messages, to peer-connection events and to control-panel
 * buttons. Transport and peer-connection callbacks that check the logouted flag ignore events
 * after teardown, and hop to the UI thread with runOnUiThread before touching views or the
 * participant list. A websocket login starts the peer connection and applies the sharing mode.
 * Join, quit, sharing, sdp and moderate messages then update participants, views and controls,
 * while stream events bind or free video views. logout tears everything down once, and onDestroy
 * calls it before releasing the views and the EGL base.
 */
package org.telvafen.webmeeting;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

public class MeetingFragment extends Fragment implements Transport.SignalingEvents, PeerConnectionClient.PeerConnectionEvents,
                                                  ControlFragment.OnCallEvents
{
  /**
   * Signaling channel, created in onCreateView and set to null in onDestroy, so methods that send
   * through it check it first.
   */
  private Transport transport;
  /**
   * Shared EGL context handed to both the conference views and the peer connection; released in
   * onDestroy after the views that render with it.
   */
  private EglBase rootEglBase;
  private ConferenceLayout conferenceLayout;
  /**
   * Found by tag among the layout's children: the sharing_video_view child shows the screen_stream
   * and the local_video_view child the local stream.
   */
  private VideoView screenView, localVideoView;
  private ControlFragment controlFragment;
  private AppRTCAudioManager audioManager = null;
  /**
   * Keys of remote streams seen by onAddStream, each mapped to itself; onRemoveStream frees a view
   * only for a key recorded here, and logout clears it.
   */
  Hashtable<String, String> remote_streams;
  private PeerConnectionClient peerConnectionClient = null;
  /**
   * Last sharing type and presenter applied by setSharing; onAddStream passes them to the layout
   * when it fills a participant's view.
   */
  private String sharingType, presenter;
  private ParticipantsManager participantManager = null;
  /**
   * Reset in onCreateView and set by onICEFailed, so at most one network failure report is sent
   * per meeting.
   */
  private boolean netSent; // to send udp only once
  /**
   * Set by the first logout call, after which logout returns at once and the callbacks that test
   * it do nothing.
   */
  private boolean logouted = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.fragment_meeting, container, false);
    conferenceLayout = (ConferenceLayout)view.findViewById(R.id.conference_layout);
    rootEglBase = EglBase.create();
    // Picks the screen and local views out of the layout's children by their tag strings; both
    // must be present, or the calls below fail on null.
    for (int i = 0; i < conferenceLayout.getChildCount(); i++) {
      VideoView vv = (VideoView)conferenceLayout.getChildAt(i);
      conferenceLayout.addView(vv);
      if (vv.getTag().equals("sharing_video_view"))
        this.screenView = vv;
      if (vv.getTag().equals("local_video_view"))
        this.localVideoView = vv;
    }

    // The screen view starts hidden with no status panel and with audio and video marked off; it
    // is filled only when a screen_stream arrives in onAddStream.
    this.screenView.hide(true);
    this.screenView.setVideoOn(true);
    this.screenView.setStatusPanelVisible(false);
    this.screenView.setAudioOn(false);
    this.screenView.setVideoOn(false);

    // The views get the same EGL context the peer connection is built with, so tracks from that
    // connection can be rendered into them.
    conferenceLayout.initViews(this.rootEglBase.getEglBaseContext());

    // add controls panel
    this.controlFragment = new ControlFragment();
    this.controlFragment.setEvents(this);
    FragmentManager fm = this.getActivity().getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.add(R.id.meeting_fragment, this.controlFragment);
    ft.commit();

    // Tapping any video view or the background shows or hides the control panel.
    View.OnClickListener ocl = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        controlFragment.toggleVisibility();
      }
    };
    for (int i = 0; i<conferenceLayout.viewCount(); i++)
      conferenceLayout.getView(i).setOnClickListener(ocl);
    view.setOnClickListener(ocl);
    this.netSent = false;
    this.participantManager = new ParticipantsManager();
    // The transport reports login, close, errors and messages back through the SignalingEvents
    // methods here.
    this.transport = new Transport(this);

    // start the audio manager
    audioManager = AppRTCAudioManager.create(getActivity().getApplicationContext());
    Log.d("org.telvafen.webmeeting","Starting the audio manager...");
    audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
      // This method will be called each time the number of available audio
      // devices has changed.
      @Override
      public void onAudioDeviceChanged(
          AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
          Log.d("org.telvafen.webmeeting","onAudioManagerDevicesChanged: " + availableAudioDevices + ", selected: " + audioDevice);
      }
    });
    // The peer connection is created before the transport login, so it exists when onWSLogin calls
    // its login.
    this.peerConnectionClient = new PeerConnectionClient(
            getActivity().getApplicationContext(), this.rootEglBase, this);
    // Logs in to the configured mcu; success comes back as onWSLogin, which starts the peer
    // connection.
    this.transport.login(WebMeetingInfo.getInstance().mcu);
    remote_streams = new Hashtable<>();
    return view;
  }

  /**
   * A meeting left without logout (the activity is destroyed) is logged out first. Views are
   * released before the EGL base they render with. With transport nulled, later callbacks that
   * check it send nothing.
   */
  @Override
  public void onDestroy() {
    logout();
    conferenceLayout.releaseViews();
    rootEglBase.release();
    rootEglBase = null;
    transport = null;
    super.onDestroy();
  }

  /**
   * Only camera capture stops while paused and restarts on resume; the peer connection and audio
   * stay up.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (this.peerConnectionClient != null)
      this.peerConnectionClient.stopVideoCapturer(); // disable local video
  }

  @Override
  public void onResume() {
    super.onResume();
    if (this.peerConnectionClient != null)
      this.peerConnectionClient.startVideoCapturer();
  }

  /**
   * One-time teardown. It drops stream keys, closes the peer connection, stops audio and closes
   * the transport, then pops the meeting and any screen above it off the back stack, unless the
   * activity is being destroyed. Repeated calls return at once.
   */
  public void logout() {
    if (this.logouted)
      return;
    this.logouted = true;
    this.remote_streams.clear();
    Log.i("org.telvafen.webmeeting","logout");
    if (peerConnectionClient != null)
      peerConnectionClient.logout();
    this.audioManager.stop();
    if (transport != null)
      transport.logout();
    FragmentManager fm = this.getActivity().getFragmentManager();
    if (!this.getActivity().isDestroyed())
      fm.popBackStack("MEETING", FragmentManager.POP_BACK_STACK_INCLUSIVE);
  }

  /**
   * Shows a dialog the user cannot cancel; its only button closes it and calls logout, so
   * confirming any transport or peer-connection error ends the meeting.
   */
  private void reportError(String message) {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity());
    alertDialog.setTitle(getText(R.string.channel_error_title));
    alertDialog.setMessage(message);
    alertDialog.setCancelable(false);
    alertDialog.setNeutralButton(R.string.ok,
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.cancel();
            logout();
          }
        });
    AlertDialog alert = alertDialog.create();
    alert.show();
  }

  /**
   * After the transport logs in, this empties the participant list so join messages fill it anew,
   * logs the peer connection in with the configured ICE servers and audio and video flags, and
   * applies the meeting's initial sharing mode.
   */
  @Override
  public void onWSLogin() {
    if (this.logouted)
      return;

    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (participantManager != null)
          participantManager.clear();
        if (peerConnectionClient != null) {
          peerConnectionClient.login(
                  WebMeetingInfo.getInstance().iceServers,
                  WebMeetingInfo.getBool("video.enable"),
                  WebMeetingInfo.getBool("audio.enable")
          );
        }

        setSharing(WebMeetingInfo.getString("sharing.type"), WebMeetingInfo.getString("sharing.presenter"));
      }});
  }

  /**
   * Stores type and presenter, then picks a layout: screen and assistance use the sharing layout
   * with the presenter, whiteboard uses the video layout and tells the user it is not supported,
   * and any other type uses the video layout. A null type throws in the switch.
   */
  private void setSharing(String type, String presenter) {
    this.sharingType = type;
    this.presenter = presenter;
    switch (this.sharingType) {
      case "screen":
      case "assistance":
        conferenceLayout.setSharingMode(this.sharingType, presenter);
        break;
      case "whiteboard":
        conferenceLayout.setVideoMode();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity());
        alertDialog.setTitle(getText(R.string.sharing_type_not_supported_document_title));
        alertDialog.setMessage(getText(R.string.sharing_type_not_supported_document_msg));
        alertDialog.setCancelable(false);
        alertDialog.setNeutralButton(R.string.ok,
                new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int id)
                  {
                    dialog.cancel();
                  }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
        // The texts are centered after show(), since the dialog's views are looked up only once it
        // is shown.
        TextView messageText = (TextView)alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // The title view is found by the platform id name alertTitle; if it is absent the title
        // keeps its default gravity.
        int resId = this.getActivity().getResources().getIdentifier("alertTitle", "id", "android");
        TextView alertTitle = (TextView)alert.findViewById(resId);
        if (alertTitle != null)
          alertTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        break;
      default:
        conferenceLayout.setVideoMode();
        break;
    }
  }

  /**
   * A closed socket ends the meeting at once, without an error dialog.
   */
  @Override
  public void onWSClose() {
    if (this.logouted)
      return;

    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        logout(); // go back to start
      }});
  }

  /**
   * Errors show the dialog; logout happens only when the user confirms it.
   */
  @Override
  public void onWSError(final String description) {
    if (this.logouted)
      return;
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        reportError(description); // go back to start
        }});
  }

  /**
   * Dispatches on the action field on the UI thread; sharing and assistance both go to onSharing.
   * Unknown actions return without the finished log, and a message without an action string is
   * only printed.
   */
  @Override
  public void onWSMessage(final JSONObject json) {
    if (this.logouted)
      return;
    this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            String action = json.getString("action");
            switch (action) {
              case "join":
                onJoin(json);
                break;
              case "quit":
                onQuit(json);
                break;
              case "sharing":
                onSharing(json);
                break;
              case "assistance":
                onSharing(json);
                break;
              case "sdp":
                onSDP(json);
                break;
              case "moderate":
                onModerate(json);
                break;
              default:
                return;
            }
            Log.i("org.telvafen.webmeeting", "COMMAND " + action + " FINISHED");
          } catch (JSONException e) {
            e.printStackTrace();
            return;
          }
          }
        });
  }

  /**
   * Builds the participant from the sender key and details and appends it. For the local user, the
   * control buttons follow the server's audio and video flags, and media changes are allowed when
   * attendees may change media or the user is moderator or organizer.
   */
  public void onJoin(JSONObject json) {
    Participant participant;
    try {
      participant = new Participant(
              json.getString("from"),
              json.getJSONObject("details"));
    } catch (JSONException e) {
      e.printStackTrace();
      return;
    }

    participantManager.addParticipant(participant);
    if (participant.isMe && this.controlFragment != null) {
      this.controlFragment.setAudioEnabled(participant.isAudioEnabled);
      this.controlFragment.setVideoEnabled(participant.isVideoEnabled);
      this.controlFragment.setChangeMediaEnabled(WebMeetingInfo.getBool("attendee.canchangemedia")
              || participant.isModerator || participant.isOrganizer);

    }
  }

  /**
   * Removes the sender from the list and frees any view that carries that participant's key.
   */
  public void onQuit(JSONObject json) {
    Participant participant;
    try {
      participant = participantManager.removeParticipant(json.getString("from"));
    } catch (JSONException e) {
      e.printStackTrace();
      return;
    }

      VideoView vv = this.conferenceLayout.searchView(participant.key);
      if (vv != null)
        vv.release(true);
  }

  /**
   * Only the operation "set" changes the sharing mode; other operations are ignored.
   */
  public void onSharing(JSONObject json) {
    try {
      String operation = json.getJSONObject("details").getString("operation");
      switch (operation) {
        case "set":
          setSharing(json.getJSONObject("details").getString("type"),
                  json.getJSONObject("details").getString("presenter")
          );
          break;
      }
    } catch (JSONException e) {
      e.printStackTrace();
      return;
    }
  }

  /**
   * Server SDP is always read as an offer and passed with the reconnect flag to the peer
   * connection, whose local SDP later goes back through onLocalSDP.
   */
  public void onSDP(JSONObject json) {
    SessionDescription sdp;
    boolean reconnect;
    try {
      sdp = new SessionDescription(SessionDescription.Type.OFFER,
              json.getJSONObject("details").getJSONObject("value").getString("sdp"));
      reconnect = json.getJSONObject("details").getBoolean("reconnect");
      Log.i("org.telvafen.webmeeting", "onRemoteDescription: " + sdp.description);
    } catch (JSONException e) {
      e.printStackTrace();
      return;
    }

    if (this.peerConnectionClient != null)
      this.peerConnectionClient.setSDP(sdp, reconnect);
  }

  /**
   * Applies a moderation change to the participant named in "to"; unknown targets are ignored. The
   * local user's view is found under "local", others under their key. Example: type audio, value
   * false for the local user sets isAudioEnabled false, turns the view's audio off, turns the
   * control button off and disables the outgoing audio track.
   */
  public void onModerate(JSONObject json) {
    String to;
    String moderationType;
    boolean moderationValue;
    try {
      to = json.getString("to");
      JSONObject details = json.getJSONObject("details");
      moderationType = details.getString("type");
      moderationValue = details.getBoolean("value");
    } catch (JSONException e) {
      e.printStackTrace();
      return;
    }
    Log.i("org.telvafen.webmeeting", "onModerate: " + moderationType + "=" + moderationValue);
    Participant participant = this.participantManager.getParticipant(to);
    if (participant == null)
      return;
    String vvId = participant.key;
    if (participant.isMe)
      vvId = "local";
    VideoView vv = this.conferenceLayout.searchView(vvId);

    switch (moderationType) {
      case "audio":
        participant.isAudioEnabled = moderationValue;
        if (vv != null)
          vv.setAudioOn(moderationValue);
        if (participant.isMe) {
          this.controlFragment.setAudioEnabled(moderationValue);
          if (this.peerConnectionClient != null)
            this.peerConnectionClient.enableTrack(moderationType, moderationValue);
        }
        break;
      case "video":
        participant.isVideoEnabled = moderationValue;
        if (participant.isMe) {
          this.controlFragment.setVideoEnabled(moderationValue);
          if (this.peerConnectionClient != null)
            this.peerConnectionClient.enableTrack(moderationType, moderationValue);
        }
        if (vv != null)
          vv.setVideoOn(moderationValue);
        break;
      // Role messages only set isModerator, true for moderator and false for presenter or
      // participant, then refresh the view's role and name.
      case "moderator":
        participant.isModerator = true;
        setModeratorProperties(participant, vv);
        break;
      case "presenter":
        participant.isModerator = false;
        setModeratorProperties(participant, vv);
        break;
      case "participant":
        participant.isModerator = false;
        setModeratorProperties(participant, vv);
        break;
    }
  }

  /**
   * Organizers keep their view as is. For others, the view shows the moderator or participant role
   * and a refreshed name; when the local user's role changes, all other view names are recomputed,
   * since hiding depends on the viewer's role, and the media-change permission is re-evaluated.
   */
  private void setModeratorProperties(Participant participant, VideoView vv) {
    if (participant == null)
      return;
    if (!participant.isOrganizer) {
      if (vv != null) {
        vv.setRole(participant.isModerator ? VideoView.Role.MODERATOR : VideoView.Role.PARTICIPANT);
        vv.setName(getVideoViewName(participant));
      }
      if (participant.isMe) {
        this.setVideoViewsName(participant);
        this.controlFragment.setChangeMediaEnabled(WebMeetingInfo.getBool("attendee.canchangemedia")
                || participant.isModerator || participant.isOrganizer);
      }
    }

  }

  /**
   * Sends the local SDP and its media description to the server under this client's key; once
   * onDestroy has nulled the transport nothing is sent.
   */
  @Override
  public void onLocalSDP(final String sdp, final JSONObject mid) {
    if (this.logouted)
      return;
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (transport != null) {
          Log.i("org.telvafen.webmeeting","onLocalDescription transport.sendAnswerSdp");
          transport.send(WSCommandFactory.sdp(WebMeetingInfo.getString("key"), sdp, mid));
        }
      }});
  }

  @Override
  public void onICEDisconnected() {}

  @Override
  public void onICEConnected() {
    if (this.logouted)
      return;

    // Only logs; a connected ICE state changes nothing else.
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.i("org.telvafen.webmeeting","onICEConnected ");
      }});
  }

  /**
   * Reports a network failure with the client key and meeting id at most once per meeting.
   */
  @Override
  public void onICEFailed() {
    if (this.logouted)
      return;

    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (transport != null && !netSent) {
          netSent = true; // send UDP once !
          Log.i("org.telvafen.webmeeting","onICEFailed transport.sendUDP");
          transport.send(WSCommandFactory.sendNetConnectionFailure(WebMeetingInfo.getString("key"),
                  WebMeetingInfo.getString("meeting")));
        }
      }});
  }

  /**
   * Chooses a view for the new track. screen_stream reuses the screen view after freeing it, local
   * uses the local view with the local participant, and any other key is recorded in
   * remote_streams and treated as a participant key, taking that participant's existing view or
   * else a free one.
   */
  @Override
  public void onAddStream(final String key, final VideoTrack vt) {
    if (this.logouted)
      return;
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.i("org.telvafen.webmeeting","onAddStream " + key);
        //screen
        VideoView vv = null;
        Participant p = null;
        if (key.equals("screen_stream")) {
          vv = screenView;
          screenView.release(true);
          screenView.acquire(key, true);
        }
        else if (key.equals("local")) {
          vv = localVideoView;
          p = participantManager.getMe();
        } else {
          remote_streams.put(key, key);
          p = participantManager.getParticipant(key);
          if (p != null) {
            vv = conferenceLayout.searchView(p.key);
            if (vv == null)
              vv = conferenceLayout.searchAvailableView();
            if (vv == null)
              Log.w("org.telvafen.webmeeting","number of participants overtakes the number of available video views");
          }
        }
        // Role, name, media states and presenter placement are set only when both a view and a
        // participant are found; the screen stream has no participant, so it only gets a renderer
        // below.
        if (vv != null && p != null) {
          VideoView.Role role;
          // Organizer wins over moderator, which wins over plain participant.
          if (p.isOrganizer)
            role = VideoView.Role.ORGANIZER;
          else if (p.isModerator)
            role = VideoView.Role.MODERATOR;
          else
            role = VideoView.Role.PARTICIPANT;
          vv.acquire(key, p.isVideoEnabled);
          final VideoView fvv = vv;
          final Participant fp = p;
          // This already runs on the UI thread, so runOnUiThread executes the inner block at once,
          // before the renderer is made.
          MeetingFragment.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              fvv.setRole(role);
              fvv.setName(getVideoViewName(fp)); // manage me
              fvv.setAudioOn(fp.isAudioEnabled);
              fvv.setVideoOn(fp.isVideoEnabled);
              conferenceLayout.setPresenterView(fvv, sharingType, presenter);
            }});
        }
        if (vv != null)
          vv.makeVideoRenderer(vt);
      }});
  }

  /**
   * The local and screen keys free their fixed views. A remote key frees its view only if
   * onAddStream recorded it, and the record is dropped, so a second removal of the same key does
   * nothing.
   */
  @Override
  public void onRemoveStream(final String key) {
    if (this.logouted)
      return;

    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.i("org.telvafen.webmeeting","onRemoveStream " + key);
        VideoView vv = null;
        if (key.equals("local"))
          vv = localVideoView;
        else if (key.equals("screen_stream"))
          vv= screenView;
        else {
          String value = remote_streams.get(key);
          if (value != null && value.equals(key)) {
            remote_streams.remove(key);
            vv = conferenceLayout.searchView(key);
          }
        }
        if (vv != null)
          vv.release(true);
      }});
  }


  // get the name to be displayed on videoView
  private String getVideoViewName(Participant participant) {
    // With attendee.hide on, a plain attendee sees other plain attendees as "Participant"; names
    // show when either side is organizer or moderator. Example: two plain attendees give
    // "Participant", but a moderator sees the same attendee's name. The local user sees "Me, "
    // followed by its own name.
    if (participant == null)
      return "";
    String name = "";
    Participant me = this.participantManager.getMe();
    if (WebMeetingInfo.getBool("attendee.hide")) {
      if (!participant.isOrganizer &&
              !participant.isModerator &&
              !me.isOrganizer &&
              !me.isModerator &&
              !participant.isMe)
        return "Participant"; // no name!
    }
    if (participant.isMe)
      name = "Me, ";
    name += participant.name;
    return name;
  }

  /**
   * Re-labels every other participant's view with the same hiding rule, skipping the given
   * participant by reference; with attendee.hide off no name is changed.
   */
  public void setVideoViewsName(Participant me) {
    if (me == null)
      return;
    if (WebMeetingInfo.getBool("attendee.hide")) {
      for (Participant participant : this.participantManager.getParticipants()) {
        VideoView vv = this.conferenceLayout.searchView(participant.key);
        if (vv != null && participant != me) {
          if (!participant.isOrganizer &&
                  !participant.isModerator &&
                  !me.isOrganizer &&
                  !me.isModerator)
            vv.setName("Participant"); // no name!
          else
            vv.setName(participant.name);
        }
      }
    }
  }

  @Override
  public void onPeerConnectionError(final String description) {
    if (this.logouted)
      return;
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        reportError(description);
      }
    });
  }

  /**
   * Only sends the request for the local participant; the local track changes in onModerate when
   * the matching moderate message arrives.
   */
  @Override
  public void onAudioActive(boolean enable) { // advice server
    if (this.transport != null)
      transport.send(WSCommandFactory.enableAudio(WebMeetingInfo.getString("key"),
              this.participantManager.getMe().key, enable));
  }

  @Override
  public void onVideoActive(boolean enable) {
    if (this.transport != null)
      transport.send(WSCommandFactory.enableVideo(WebMeetingInfo.getString("key"),
              this.participantManager.getMe().key, enable));
  }

  /**
   * Asks the hosting MeetingActivity to show its settings view; the cast fails in any other
   * activity.
   */
  @Override
  public void onSettings() {
    ((MeetingActivity)this.getActivity()).setView("settings");
  }

  @Override
  public void onReact() {
  }

  @Override
  public void onInfo() {
  }

  /**
   * Routes audio to or from the speakerphone and mirrors that state on the control button.
   */
  @Override
  public void onSpeakerActive(boolean enable) {
    if (this.logouted)
      return;

    this.audioManager.setSpeakerphoneOn(enable);
    this.controlFragment.setSpeakerEnabled(enable);
  }

  @Override
  public void onSwitchCamera() {
    if (this.peerConnectionClient != null)
      this.peerConnectionClient.switchCamera(this.controlFragment);
  }

  /**
   * The logout button uses the same one-time teardown as errors and a closed socket.
   */
  @Override
  public void onLogout() {
    this.logout();
  }
}
