/*
 * Wraps one WebRTC peer connection that answers remote offers and sends the local camera and
 * microphone. Almost all work runs as tasks on one single-thread executor, so factory setup,
 * configuration, connection creation, SDP handling and teardown run in the order they were posted.
 * The constructor posts factory setup and login posts the configuration, so both must come before
 * the first setSDP, which reads the factory and the configuration. Each remote description goes
 * through the same steps: queue, set remote, start local media, create answer, set local, report
 * the SDP and transceiver mids to the listener, then apply the next queued one. logout detaches
 * the listener and blocks until the executor has released everything.
 */
package org.telvafen.webmeeting;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Peer connections severs one user (this) to another user (remote)
 * user -> user
 */
public class PeerConnectionClient implements PeerConnection.Observer {
    /**
     * Listener for connection results; every call made to it here is wrapped in synchronized on
     * the listener object, and calls come either from the executor thread or from WebRTC's own
     * callback threads.
     */
    public interface PeerConnectionEvents {
        /**
         * Callback fired once peer connection is created and local description is ready.
         */
        void onLocalSDP(String sdp, JSONObject media);
        /**
         * Callback fired once ICE connected
         */
        void onICEConnected();
        /**
         * Callback fired once ICE disconnected
         */
        void onICEDisconnected();
        /**
         * Callback fired once ICE failed
         */
        void onICEFailed();
        /**
         * Callback fired once get a remote stream
         */
        void onAddStream(String streamId, VideoTrack track);
        /**
         * Callback fired once a remote steam removed
         */
        void onRemoveStream(String streamId);
        /**
         * Callback fired once a peerconnection error happen
         */
        void onPeerConnectionError(String info);
    }

    /**
     * HD is chosen by login only when VP8 hardware encoding is reported, otherwise SD; both use 30
     * fps.
     */
    private static final int HD_VIDEO_WIDTH = 1280;
    private static final int HD_VIDEO_HEIGHT = 720;
    private static final int SD_VIDEO_WIDTH = 640;
    private static final int SD_VIDEO_HEIGHT = 480;
    private static final int VIDEO_FPS = 30;
    /**
     * Used as the track ids of the local audio and video tracks created in startLocalVideo.
     */
    public final static String TRACK_LABEL_AUDIO = "label_audio_track";
    public final static String TRACK_LABEL_VIDEO = "label_video_track";

    // from constructor
    private Context _appContext = null;
    private PeerConnection _peerConnection = null;          // peerconnection to render video
    private PeerConnectionEvents _events = null;            // peerconnection events

    /**
     * Built by the constructor's executor task, so it is null until that task has run and again
     * after logout.
     */
    private PeerConnectionFactory _factory = null;
    private PeerConnectionFactory.Options _options = null;
    /**
     * Set by login's executor task and read by setSDP when it creates a connection.
     */
    private PeerConnection.RTCConfiguration _rtc_conf;      // rtc conifuration

    /**
     * Recreated together with each new connection; the local observer handles both createAnswer
     * and setLocalDescription results.
     */
    private LocalSdpObserver _sdp_local;
    private RemoteSdpObserver _sdp_remote;
    /**
     * Keyed by the sender track's kind, "audio" or "video", so a later startLocalVideo can
     * reattach a track to an existing transceiver instead of calling addTrack again.
     */
    private HashMap<String, RtpTransceiver> _transceivers = null;
    /**
     * Keyed "audio" and "video"; a missing or null value means no local track of that kind is
     * being sent.
     */
    private HashMap<String, MediaStreamTrack> _tracks = null;
    /**
     * Wanted state per kind, both false until login or enableTrack change them; startLocalVideo
     * compares it with the tracks map.
     */
    private HashMap<String, Boolean> _enabled;

    private CameraEnumerator _cameraEnumerator = null;
    /**
     * Created on the first video start and kept until logout, so stopping and restarting video
     * reuses the same camera.
     */
    private VideoCapturer _videoCapturer = null;
    private VideoSource _videoSource;
    /**
     * Pairs each startCapture with one stopCapture; the start and stop helpers check it so
     * repeated calls do nothing.
     */
    private boolean _videoSourceStarted = false;
    /**
     * SD by default; login may raise these to HD before capture starts.
     */
    private int _videoWidth = SD_VIDEO_WIDTH;
    private int _videoHeight = SD_VIDEO_HEIGHT;
    private int _videoFPS = VIDEO_FPS;

    /**
     * Created in the constructor task; supplies the capture thread and textures when the capturer
     * is initialized.
     */
    private SurfaceTextureHelper _surfaceTextureHelper ;
    /**
     * Set by logout's teardown task; logout's wait loop polls it.
     */
    private boolean _closeEvent = false;

    /**
     * FIFO of remote descriptions; the head is the one currently being set or answered and is
     * removed only once it is answered or fails.
     */
    private ArrayList<SessionDescription> _sdpList = null;

    // Single executor thread used for all peer connection API calls.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * create the peer connection factory for this client
     * @param context application context
     * @param eglBase EGL context used for capture and codecs
     * @param events peerconnection events
     */
    PeerConnectionClient(Context context, EglBase eglBase, PeerConnectionEvents events) {
        // The maps are created here, on the caller's thread, because login writes the enabled map
        // directly before any executor task runs.
        _appContext = context;
        _events = events;
        _enabled = new HashMap<String, Boolean>();
        _enabled.put("audio", false);
        _enabled.put("video", false);
        _sdpList = new ArrayList<SessionDescription>();
        _transceivers = new HashMap<String, RtpTransceiver>();
        _tracks = new HashMap<String, MediaStreamTrack>();
        _cameraEnumerator = new Camera2Enumerator(context);

        // Factory setup runs on the executor so the constructor returns at once; because the
        // executor has one thread, tasks posted later by login or setSDP run after it.
        executor.execute(() -> {
            // background thread, init peer connection factory
            PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(context)
                    .setEnableInternalTracer(true)
                    .createInitializationOptions();
            // Global WebRTC initialization has to run before the factory builder is used below.
            PeerConnectionFactory.initialize(initializationOptions);
            AudioDeviceModule audioDeviceModule = createAudioDeviceModule(context);
            _surfaceTextureHelper  = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());

            // A zero ignore mask leaves every network adapter type usable.
            _options = new PeerConnectionFactory.Options();
            _options.networkIgnoreMask = 0;
            _options.disableNetworkMonitor = true;

            // Create peer connection factory.
            _factory = PeerConnectionFactory.builder()
                    .setOptions(_options)
                    .setAudioDeviceModule(audioDeviceModule)
                    .setVideoEncoderFactory(
                            new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, false))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                    .createPeerConnectionFactory();
            // The factory built above encodes and decodes video through the shared EGL context,
            // with Intel VP8 encoding enabled and H.264 High profile off; once the factory is
            // built, the local reference to the audio device module is released.
            audioDeviceModule.release();
            Log.d("org.telvafen.webmeeting", "Peer connection factory created.");

            // Starts the tracing enabled in the initialization options; logout stops it and shuts
            // the tracer down.
            PeerConnectionFactory.startInternalTracingCapture("logcat:");
            Logging.enableLogToDebugOutput(Logging.Severity.LS_INFO);
        });
    }

    /**
     * Builds the Java audio device module with the hardware echo canceller and noise suppressor
     * requested; each record and playback error callback is routed to reportError, which forwards
     * it to the listener if one is still attached.
     */
    AudioDeviceModule createAudioDeviceModule(Context context) {
        final JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                reportError("onWebRtcAudioRecordInitError: " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(
                    JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                reportError("onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                reportError("onWebRtcAudioRecordError: " + errorMessage);
            }
        };

        final JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {
            @Override
            public void onWebRtcAudioTrackInitError(String errorMessage) {
                reportError("onWebRtcAudioTrackInitError: " + errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackStartError(
                    JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
                reportError("onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackError(String errorMessage) {
                reportError("onWebRtcAudioTrackError: " + errorMessage);
            }
        };

        return JavaAudioDeviceModule.builder(context)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .setAudioRecordErrorCallback(audioRecordErrorCallback)
                .setAudioTrackErrorCallback(audioTrackErrorCallback)
                .createAudioDeviceModule();
    }

    /**
     * With dispose false the connection is only forgotten, not closed; callers on the executor
     * pass true.
     */
    public void destroyPeerConnection(boolean dispose) {
        if (_peerConnection != null) {
            if (dispose) {
                _peerConnection.dispose();
            }

            _peerConnection= null;
        }
    }

    /**
     * Candidates are only logged; nothing here passes individual candidates to the listener, which
     * receives only the local SDP text.
     */
    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        Log.i("org.telvafen.webmeeting", "onIceCandidate:");
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Log.i("org.telvafen.webmeeting", "onSignalingChange: " + signalingState);
    }

    /**
     * CONNECTED, FAILED, and both DISCONNECTED and CLOSED each reach the listener; NEW, CHECKING,
     * COMPLETED and any other state are only logged.
     */
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.i("org.telvafen.webmeeting", "onIceConnectionChange: " + iceConnectionState);
        switch (iceConnectionState) {
            case CONNECTED:
                if (_events != null) {
                    synchronized (_events) {
                        _events.onICEConnected();
                    }
                }
                break;
            case DISCONNECTED:
            case CLOSED:
                if (_events != null) {
                    synchronized (_events) {
                        _events.onICEDisconnected();
                    }
                }
                break;
            case FAILED:
                if (_events != null) {
                    synchronized (_events) {
                        _events.onICEFailed();
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.w("org.telvafen.webmeeting", "onIceGatheringChange: " + iceGatheringState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        Log.w("org.telvafen.webmeeting", "onIceConnectionReceivingChange: " + b);
    }

    /**
     * Only the first video track of a remote stream is enabled and reported; a stream without
     * video tracks is logged and ignored.
     */
    @Override
    public void onAddStream(MediaStream mediaStream) {
        // add media receiver to view and start playing
        Log.w("org.telvafen.webmeeting", "onAddStream " + mediaStream.getId() + " videoTracks.size: " + mediaStream.videoTracks.size());
        if (mediaStream.videoTracks.size() >= 1) {
            mediaStream.videoTracks.get(0).setEnabled(true);
            if (_events != null) {
                synchronized (_events) {
                    _events.onAddStream(mediaStream.getId(),  mediaStream.videoTracks.get(0));
                }
            }
        }

    }

    /**
     * Removal is reported only when the stream still holds a video track, matching what
     * onAddStream reported.
     */
    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        Log.w("org.telvafen.webmeeting", "onRemoveStream " + mediaStream.getId() + " videoTracks.size: " + mediaStream.videoTracks.size());
        if (mediaStream.videoTracks.size() >= 1) {
            if (_events != null) {
                synchronized (_events) {
                    _events.onRemoveStream(mediaStream.getId());
                }
            }
        }
    }

    /**
     * Data channels, renegotiation requests, per-track additions and removed candidates are not
     * acted on.
     */
    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    /**
     * The enabled flags are written on the caller's thread at once; the configuration and
     * resolution are set on the executor.
     */
    public void login(ArrayList<PeerConnection.IceServer> iceServerList, boolean video, boolean audio) {
        _enabled.put("audio", audio);
        _enabled.put("video", video);

        executor.execute(() -> {
            // configuration used for peer connections created later
            _rtc_conf = new PeerConnection.RTCConfiguration(iceServerList);

            // Disables TCP candidates, bundles all media on one transport, requires RTCP
            // multiplexing and uses ECDSA certificates; Unified Plan is what makes the transceiver
            // calls in startLocalVideo and stopTrack available.
            _rtc_conf.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
            _rtc_conf.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            _rtc_conf.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
            _rtc_conf.keyType = PeerConnection.KeyType.ECDSA;
            _rtc_conf.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            Log.i("org.telvafen.webmeeting", "RTCConfiguration: " + _rtc_conf.toString());

            // Reset to SD first so a repeated login on hardware without VP8 encoding does not keep
            // an earlier HD choice.
            _videoWidth = SD_VIDEO_WIDTH;
            _videoHeight = SD_VIDEO_HEIGHT;
            if (MediaCodecVideoEncoder.isVp8HwSupported()) {
                // HD when VP8 hardware encoding is available
                _videoWidth = HD_VIDEO_WIDTH;
                _videoHeight = HD_VIDEO_HEIGHT;
            }
        });
    }

    /**
     * Blocks the caller until the executor has released the connection, camera capturer, video
     * source, factory and texture helper.
     * _events is cleared first, so nothing raised during teardown reaches the listener.
     */
    public void logout()
    {
        // Lock object local to this call, used only to wake the wait loop below.
        final Object closeLock = new Object();
        // The listener is cleared on the caller's thread before teardown is posted, so no teardown
        // callback or later error reaches it.
        if (_events != null) {
            synchronized (_events) {
                _events = null;
            }
        }

        // The connection is released first, then capture is stopped and the capturer, video
        // source, factory and texture helper are disposed.
        executor.execute(() -> {
            Log.w("org.telvafen.webmeeting", "Closing peer connection");

            // destroy remote connection
            destroyPeerConnection(true);

            // destroy localvideo
            doStopVideoCapturer();
            if (_videoCapturer != null) {
                _videoCapturer.dispose();
                _videoCapturer = null;
            }
            if (_videoSource != null) {
                _videoSource.dispose();
                _videoSource = null;
            }
            if (_factory != null) {
                _factory.dispose();
                _factory = null;
            }
            if (_surfaceTextureHelper != null) {
                _surfaceTextureHelper.dispose();
                _surfaceTextureHelper = null;
            }
            // Ends the logcat tracing started in the constructor task.
            PeerConnectionFactory.stopInternalTracingCapture();
            PeerConnectionFactory.shutdownInternalTracer();
            Log.w("org.telvafen.webmeeting", "Closing peer connection done.");

            // Sets the flag under the same lock the caller waits on and wakes it.
            synchronized (closeLock) {
                _closeEvent = true;
                closeLock.notify();
            }
        });

        // wait until closing
        synchronized (closeLock) {
            // The 100 ms timeout rechecks the flag even if notify ran before the caller began
            // waiting; an interrupt is logged and waiting resumes.
            while (!_closeEvent) {
                try {
                    Log.w("org.telvafen.webmeeting","waiting peerConnectionClient close");
                    closeLock.wait(100);
                } catch (InterruptedException e) {
                    Log.e("org.telvafen.webmeeting", "PeerConnection Wait error: " + e.toString());
                }
            }
        }
    }

    /**
     * The listener is copied to a local first, so if logout clears the field between the check and
     * the call, the call still goes to a non-null object.
     */
    private void reportError(final String errorMessage) {
        Log.e("org.telvafen.webmeeting", "PeerconnectionClient reportError > " + errorMessage);
        PeerConnectionEvents events = _events;
        if (events == null)
            return;

        synchronized (events) {
            events.onPeerConnectionError(errorMessage);
        }
    }

    /**
     * Tries front cameras before others and returns the first capturer that can be created, or
     * null if none can; for devices [back, front] the front one is returned.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d("org.telvafen.webmeeting", "Looking for front facing cameras.");
        // createCapturer can return null for a listed device, in which case the search continues
        // with the next name.
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d("org.telvafen.webmeeting", "Creating front facing camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d("org.telvafen.webmeeting", "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d("org.telvafen.webmeeting", "Creating other camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Runs on the executor after each remote description is set; it brings the local tracks in
     * line with the enabled flags and needs both the factory and a connection, returning early
     * without either.
     */
    private void startLocalVideo() {
        boolean restart = false;

        if (_factory == null) {
            Log.e("org.telvafen.webmeeting", "peerConnectionFactory not created");
            return;
        }

        if (_peerConnection == null) {
            Log.e("org.telvafen.webmeeting", "peerConnection not created");
            return;
        }

        // Restart when a kind's wanted state and track presence disagree: audio enabled with no
        // track, or disabled with a track, restarts; when both kinds agree nothing changes. &&
        // binds tighter than ||, so each side is one of those two cases.
        if (_enabled.get("audio") && _tracks.get("audio") == null || !_enabled.get("audio") && _tracks.get("audio") != null) {
            restart = true;
        }
        if (!restart) {
            if (_enabled.get("video") && _tracks.get("video") == null || !_enabled.get("video") && _tracks.get("video") != null) {
                restart = true;
            }
        }
        if (!restart)
            return;

        // stop local video
        stopLocalVideo();

        // All tracks and capture have just been stopped, even a kind that already matched; with
        // both kinds disabled nothing is added back and the listener has only been told that
        // "local" was removed.
        if (!_enabled.get("audio") && !_enabled.get("video"))
            return;

        // Set when addTrack created a new transceiver, which then has to be found and recorded
        // below.
        boolean bAdd = false;
        if (_enabled.get("audio")) {
            // audio
            if (_tracks.get("audio") == null)
                _tracks.put("audio", _factory.createAudioTrack(TRACK_LABEL_AUDIO, _factory.createAudioSource(new MediaConstraints())));

            // add the audio track, or reuse the existing transceiver
            if (_transceivers.get("audio") == null) {
                // The first time audio is sent, addTrack creates the transceiver that is looked up
                // after both kinds are handled.
                _peerConnection.addTrack(_tracks.get("audio"));
                bAdd = true;
            } else {
                // On reuse the track goes back on the existing sender without handing it
                // ownership, and the direction returns to SEND_ONLY after stopTrack set it
                // INACTIVE.
                _transceivers.get("audio").getSender().setTrack(_tracks.get("audio"), false);
                _transceivers.get("audio").setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
            }
        }

        // video, create localvideo source and its track
        if (_enabled.get("video") && _cameraEnumerator.getDeviceNames().length > 0) {
            // Video starts only when the enumerator lists at least one camera; the capturer is
            // created on first use.
            if (_videoCapturer == null)
                _videoCapturer = createCameraCapturer(_cameraEnumerator);
            if (_videoCapturer != null) {
                // The source is created and the capturer initialized with its observer only once;
                // later restarts reuse both.
                if (_videoSource == null) {
                    _videoSource = _factory.createVideoSource(_videoCapturer.isScreencast());
                    _videoCapturer.initialize(_surfaceTextureHelper, _appContext, _videoSource.getCapturerObserver());
                }
                // Does nothing if capture is already running.
                doStartVideoCapturer();
            }

            // When no capturer could be created the source stays null, so no video track is added
            // while audio still goes ahead.
            if (_videoSource != null) {
                if (_tracks.get("video") == null)
                    _tracks.put("video", _factory.createVideoTrack(TRACK_LABEL_VIDEO, _videoSource));

                // Same add-or-reuse choice as for audio: a new transceiver on first use, otherwise
                // the old one is set back to SEND_ONLY.
                if (_transceivers.get("video") == null) {
                    // add the video track to the peer connection
                    _peerConnection.addTrack(_tracks.get("video"));
                    bAdd = true;
                } else {
                    _transceivers.get("video").getSender().setTrack(_tracks.get("video"), false);
                    _transceivers.get("video").setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
                }
            }
        }

        // save tranceiver
        if (bAdd) {
            // Records each transceiver by the kind of its sender's track; senders with no track
            // are skipped, so entries stored earlier are kept, and if two senders have the same
            // kind the later one in the list is kept.
            for (RtpTransceiver transceiver : _peerConnection.getTransceivers()) {
                if (transceiver != null && transceiver.getSender() != null) {
                    MediaStreamTrack track = transceiver.getSender().track();
                    if (track != null) {
                        Log.w("org.telvafen.webmeeting", "add transceiver: " + track.kind());
                        _transceivers.put(track.kind(), transceiver);
                    }
                }
            }
        }

        // add to view
        if (_events != null) {
            // The local video track is reported under the id "local"; it is null when video is
            // disabled or no camera was found, and the listener receives that null.
            synchronized (_events) {
                _events.onAddStream("local", (VideoTrack) _tracks.get("video"));
            }
        }
    }

    /**
     * Detaches the track from the sender and makes the transceiver INACTIVE, but keeps the
     * transceiver in the map for reuse; the track entry is set to null rather than removed, and
     * startLocalVideo treats both the same.
     */
    private void stopTrack(String trackname) {
        RtpTransceiver transceiver = _transceivers.get(trackname);
        if (transceiver != null) {
            // detach the track and deactivate the transceiver
            transceiver.getSender().setTrack(null, true);
            transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.INACTIVE);
        }
        _tracks.put(trackname, null);
    }

    /**
     * Stops both kinds and the camera, then tells the listener the "local" stream is gone; it
     * always returns true.
     */
    private boolean stopLocalVideo() {
        stopTrack("audio");
        stopTrack("video");
        doStopVideoCapturer();

        if (_events != null) {
            synchronized (_events) {
                _events.onRemoveStream("local");
            }
        }

        return true;
    }

    /**
     * Only records the wish; it takes effect at the next startLocalVideo, which runs after the
     * next remote description is set. Posting to the executor keeps it ordered with that call.
     */
    public void enableTrack(String trackname, boolean bEnable)
    {
        executor.execute(() -> {
            _enabled.put(trackname, bEnable);
        });
    }

    /**
     * Pauses or resumes the camera only; tracks, sources and transceivers are left as they are.
     */
    public void stopVideoCapturer() {
        executor.execute(() -> {
            doStopVideoCapturer();
        });
    }

    private void doStopVideoCapturer() {
        if (_videoCapturer != null && _videoSourceStarted) {
            try {
                // An interrupt while stopping is ignored and the started flag is cleared anyway.
                _videoCapturer.stopCapture();
            } catch (InterruptedException e) {}
            _videoSourceStarted = false;
        }
    }

    public void startVideoCapturer() {
        executor.execute(() -> {
            doStartVideoCapturer();
        });
    }

    private void doStartVideoCapturer() {
        if (_videoCapturer != null && !_videoSourceStarted) {
            // Uses the resolution chosen by login, so a change only applies the next time capture
            // starts.
            _videoCapturer.startCapture(_videoWidth, _videoHeight, _videoFPS);
            _videoSourceStarted = true;
        }
    }

    /**
     * Switches only when the capturer is a camera capturer; in the else branch the result handler
     * is not called.
     */
    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler resultHandler) {
        executor.execute(() -> {
            if (_videoCapturer instanceof CameraVideoCapturer) {
                Log.d("org.telvafen.webmeeting", "Switch camera");
                CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) _videoCapturer;
                cameraVideoCapturer.switchCamera(resultHandler);
            } else {
                Log.d("org.telvafen.webmeeting", "Will not switch camera, video caputurer is not a camera");
            }
        });
    }

    /**
     * Posts the work so it runs after setup and login; a null description is ignored.
     */
    public void setSDP(SessionDescription sdp, boolean needCreateConnection) {
        executor.execute(() -> {
            if (sdp == null)
                return;

            // create peer connection
            if (needCreateConnection) {
                // With needCreateConnection true the old connection is disposed and both maps
                // cleared, so the next startLocalVideo adds fresh tracks and transceivers to the
                // new one.
                destroyPeerConnection(true);
                // the new connection gets its own tracks and transceivers
                _transceivers.clear();
                _tracks.clear();
            }

            if (_peerConnection == null) {
                // Creates the connection with this client as observer and fresh SDP observers; it
                // reads the factory and configuration set by earlier tasks.
                _peerConnection = _factory.createPeerConnection(_rtc_conf, this);
                _sdp_remote = new RemoteSdpObserver();
                _sdp_local = new LocalSdpObserver();
            }

            // add to sdp list, and process it
            _sdpList.add(sdp);
            // Remote descriptions are applied one at a time in arrival order. Only the first
            // queued one is applied here; each later one waits until the answer for the one before
            // it has been set locally, or has failed. A duplicate SDP is queued and applied again.
            if (_sdpList.size() == 1) {
                // Example: A arrives with an empty queue, so the queue becomes [A] and A is set; B
                // arrives while A is in progress, so the queue becomes [A, B] and B waits until
                // LocalSdpObserver removes A.
                _peerConnection.setRemoteDescription(_sdp_remote, sdp);
            }
        });
    }

    // Drops the remote SDP that could not be answered and applies the next queued one, if any.
    private void skipRemoteSDP() {
        // Runs on the executor because the SDP observers call it from WebRTC threads; it removes
        // the head and sets the new head, so an empty queue is left empty.
        executor.execute(() -> {
            if (_sdpList.size() > 0)
                _sdpList.remove(0);
            if (_sdpList.size() > 0)
                _peerConnection.setRemoteDescription(_sdp_remote, _sdpList.get(0));
        });
    }

    //
    // peerconnection implementations
    //
    private class RemoteSdpObserver implements SdpObserver {
        /**
         * Used only for setRemoteDescription, so the create callbacks are left empty.
         */
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {

        }

        @Override
        public void onSetSuccess() {
            Log.i("org.telvafen.webmeeting", "SetRemoteDescription ok");
            // Local tracks are set up before the answer is created so the answer includes them;
            // posting keeps both steps ordered with other executor tasks.
            executor.execute(() -> {
                // show local video
                startLocalVideo();

                // The connection may have been destroyed by logout or a new setSDP before this
                // task runs.
                if (_peerConnection != null)
                    _peerConnection.createAnswer(_sdp_local, new MediaConstraints());
            });
        }

        @Override
        public void onCreateFailure(String s) {
        }

        /**
         * A remote description that cannot be set is reported and dropped so the queue moves on.
         */
        @Override
        public void onSetFailure(String s) {
            reportError("SetRemoteDescription error: " + s);
            skipRemoteSDP();
        }
    }

    /**
     * Handles both the answer produced by createAnswer and the result of setLocalDescription, so
     * the on-create and on-set callbacks belong to different steps.
     */
    private class LocalSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            // set local SDP; it is sent to the remote peer once set
            if (_peerConnection == null)
                return;
            Log.i("org.telvafen.webmeeting", "CreateAnswer ok");
            Log.i("org.telvafen.webmeeting", "setLocalDescription");
            // Uses the same observer, so success continues in onSetSuccess below.
            _peerConnection.setLocalDescription(_sdp_local, sessionDescription);

        }

        @Override
        public void onSetSuccess() {
            Log.i("org.telvafen.webmeeting", "SetLocalDescription ok");
            if (_events != null) {
                synchronized (_events) {
                    // Returning here also skips the queue advance at the end, so with no
                    // connection the head stays in the queue.
                    if (_peerConnection == null)
                        return;

                    // transiver info
                    JSONObject media = new JSONObject();
                    // The mids of the recorded audio and video transceivers are reported under
                    // "audio" and "video"; a key is left out when no transceiver of that kind is
                    // recorded.
                    if (_transceivers.get("audio") != null) {
                        try {
                            media.put("audio", _transceivers.get("audio").getMid());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (_transceivers.get("video") != null) {
                        try {
                            media.put("video", _transceivers.get("video").getMid());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // "screen" is always present with an empty string.
                    try {
                        media.put("screen", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Sends the full local SDP text together with the media map.
                    _events.onLocalSDP(_peerConnection.getLocalDescription().description, media);
                }
            }

            // remove the processed remote SDP from the list and apply the next queued one, if any
            executor.execute(() -> {
                // Drops the answered head; if more remain, the next one is set and the cycle
                // starts again through RemoteSdpObserver.
                if (_sdpList.size() > 0) {
                    _sdpList.remove(0);
                    if (_sdpList.size() > 0) {
                        Log.w("org.telvafen.webmeeting", "There are other remote SDPs available, list size=" + _sdpList.size());
                        _peerConnection.setRemoteDescription(_sdp_remote, _sdpList.get(0));
                    }
                }
            });
        }

        /**
         * A failed answer is reported and the remote description it was for is dropped.
         */
        @Override
        public void onCreateFailure(String s) {
            reportError("CreateAnswer error: " + s);
            skipRemoteSDP();
        }

        /**
         * Failing to set the answer is handled the same way: the error is reported and the queue
         * moves on.
         */
        @Override
        public void onSetFailure(String s) {
            reportError("SetLocalDescription error: " + s);
            skipRemoteSDP();
        }
    }
}
