/*
 * Stand-in for the WebRTC media engine (io.pristine:libjingle:11139), whose native library runs
 * only on Android devices. Only the members that this library calls, with the real signatures.
 */
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
