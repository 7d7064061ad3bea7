// Stand-in for the WebRTC engine, whose native code no JVM here loads: the members the app calls.
package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    final String kind;
    String mid;
    private RtpTransceiverDirection direction;
    private final RtpSender sender = new RtpSender();

    RtpTransceiver(String kind, String mid, RtpTransceiverDirection direction) {
        this.kind = kind;
        this.mid = mid;
        this.direction = direction;
    }

    public RtpSender getSender() {
        return sender;
    }

    public String getMid() {
        return mid;
    }

    public RtpTransceiverDirection getDirection() {
        return direction;
    }

    public boolean setDirection(RtpTransceiverDirection direction) {
        this.direction = direction;
        return true;
    }
}
