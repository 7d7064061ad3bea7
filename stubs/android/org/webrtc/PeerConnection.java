// Stand-in for the WebRTC engine, whose native code no JVM here loads: the members the app calls.
// It negotiates Unified Plan descriptions for real but carries no media: ICE counts as connected
// when the remote description offers a candidate.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class PeerConnection {
    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum KeyType { RSA, ECDSA }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum SignalingState { STABLE, HAVE_REMOTE_OFFER }

    public enum IceConnectionState { NEW, CONNECTED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    // No media flows, so no server is asked.
    public static class IceServer {
        public IceServer(String uri, String username, String password) {
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public KeyType keyType = KeyType.ECDSA;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    // One m-section of a description.
    private static class Section {
        String mLine, kind, mid, streamId, trackId;
        String direction = "sendrecv";

        boolean remoteSends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean remoteReceives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }

    private static final Pattern CANDIDATE = Pattern.compile("^a=candidate:", Pattern.MULTILINE);
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private SessionDescription remoteDescription;
    private SessionDescription localDescription;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private int version = 0;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    private static List<Section> sections(String description) {
        List<Section> list = new ArrayList<>();
        Section section = null;
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                section = new Section();
                section.mLine = line;
                section.kind = line.substring(2).split(" ")[0];
                section.mid = String.valueOf(list.size());
                list.add(section);
            } else if (section != null && line.startsWith("a=mid:")) {
                section.mid = line.substring(6);
            } else if (section != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                section.direction = line.substring(2);
            } else if (section != null && line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                section.streamId = ids[0];
                section.trackId = ids.length > 1 ? ids[1] : ids[0];
            }
        }
        return list;
    }

    private RtpTransceiver transceiver(String mid) {
        for (RtpTransceiver transceiver : transceivers)
            if (mid.equals(transceiver.mid))
                return transceiver;
        return null;
    }

    // The track goes on the first transceiver of its kind that has none, else on a new one.
    public RtpSender addTrack(MediaStreamTrack track) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.kind.equals(track.kind()) && transceiver.getSender().track() == null) {
                transceiver.getSender().setTrack(track, false);
                transceiver.setDirection(transceiver.getDirection() == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                        ? RtpTransceiver.RtpTransceiverDirection.SEND_RECV : RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
                return transceiver.getSender();
            }
        }
        RtpTransceiver transceiver = new RtpTransceiver(track.kind(), null, RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
        transceiver.getSender().setTrack(track, false);
        transceivers.add(transceiver);
        return transceiver.getSender();
    }

    public List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    // Each m-section gets a transceiver by its mid; the streams the remote side sends are compared
    // with the ones it sent before, and the observer hears of those added and removed.
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        List<Section> offered = sections(sdp.description);
        if (offered.isEmpty()) {
            sdpObserver.onSetFailure("the session description has no media section");
            return;
        }
        remoteDescription = sdp;
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        for (Section section : offered) {
            RtpTransceiver transceiver = transceiver(section.mid);
            if (transceiver == null) {
                transceiver = new RtpTransceiver(section.kind, section.mid, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
                transceivers.add(transceiver);
            }
            if (!section.remoteSends() || section.streamId == null)
                continue;
            MediaStream stream = streams.computeIfAbsent(section.streamId, id -> remoteStreams.getOrDefault(id, new MediaStream(id)));
            // A stream already known keeps its old tracks, so a track newly offered on it is not
            // added, unlike WebRTC.
            if (!remoteStreams.containsKey(section.streamId)) {
                if (section.kind.equals("video"))
                    stream.videoTracks.add(new VideoTrack(section.trackId));
                else
                    stream.audioTracks.add(new AudioTrack(section.trackId));
            }
        }
        // Observers are called at once on the caller's thread, before this method returns, whereas
        // WebRTC calls them later on its own signalling thread.
        observer.onSignalingChange(SignalingState.HAVE_REMOTE_OFFER);
        for (String id : new ArrayList<>(remoteStreams.keySet()))
            if (!streams.containsKey(id))
                observer.onRemoveStream(remoteStreams.remove(id));
        // Only onAddStream and onRemoveStream report remote media; onAddTrack is never called
        // here, though WebRTC calls it for each new receiver.
        for (MediaStream stream : streams.values())
            if (remoteStreams.put(stream.getId(), stream) == null)
                observer.onAddStream(stream);
        sdpObserver.onSetSuccess();
    }

    // Answers each offered m-section with its mid, sending where a track and both sides allow it.
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null) {
            sdpObserver.onCreateFailure("no remote description to answer");
            return;
        }
        // The answer carries only m-lines, mids, directions and msids; WebRTC's would also hold
        // codecs, ICE credentials and a DTLS fingerprint.
        StringBuilder answer = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " " + (++version)
                + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (Section section : sections(remoteDescription.description)) {
            RtpTransceiver transceiver = transceiver(section.mid);
            RtpTransceiver.RtpTransceiverDirection direction = transceiver.getDirection();
            MediaStreamTrack track = transceiver.getSender().track();
            boolean send = track != null && section.remoteReceives()
                    && (direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
            boolean receive = section.remoteSends()
                    && (direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
            answer.append(section.mLine).append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(section.mid).append("\r\na=")
                    .append(send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive")).append("\r\n");
            if (send)
                answer.append("a=msid:- ").append(track.id()).append("\r\n");
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answer.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // No ICE gathering happens: onIceGatheringChange and onIceCandidate are never called,
        // while WebRTC starts gathering local candidates here and reports each one.
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        observer.onSignalingChange(SignalingState.STABLE);
        // ICE jumps from NEW straight to CONNECTED or FAILED with no checking step. WebRTC would
        // check connectivity first and, with no remote candidate yet, wait for candidates added
        // later.
        setIceState(CANDIDATE.matcher(remoteDescription.description).find()
                ? IceConnectionState.CONNECTED : IceConnectionState.FAILED);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    private void setIceState(IceConnectionState state) {
        if (state != iceState) {
            iceState = state;
            observer.onIceConnectionChange(state);
        }
    }

    public void dispose() {
        transceivers.clear();
        remoteStreams.clear();
        setIceState(IceConnectionState.CLOSED);
    }
}
