/*
 * Stand-in for the WebRTC media engine (io.pristine:libjingle:11139), whose native library runs
 * only on Android devices. Only the members that this library calls, with the real signatures.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Offers and answers are a minimal SDP with one audio section and one "a=msid:<stream label>
 * <track id>" line per audio track of the streams added here. Setting the remote description
 * hands those streams to the Observer. Each local description gives one host candidate on
 * 127.0.0.1, and the connection counts as CONNECTED once a local and a remote description and a
 * remote candidate are there.
 */
public class PeerConnection {
    private static final String MSID = "a=msid:";

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    /** No server is asked: connections here never leave this machine. */
    public static class IceServer {
        public IceServer(String uri) {
        }
    }

    private final Observer observer;
    private final List<MediaStream> streams = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceCandidate remoteCandidate;
    private boolean connected;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // Calls back at once on the caller's thread and ignores the constraints, unlike the real
        // engine, which reports later on its signalling thread.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
    }

    private String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=rtpmap:111 opus/48000/2\r\n");
        for (MediaStream stream : streams) {
            for (AudioTrack track : stream.audioTracks) {
                sdp.append(MSID).append(stream.label).append(' ').append(track.id).append("\r\n");
            }
        }
        return sdp.toString();
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        // Never reports onSetFailure, whatever the description holds; the real engine rejects
        // malformed SDP through it.
        sdpObserver.onSetSuccess();
        // Hands over its one candidate at once, with no gathering-state change, unlike the real
        // engine, which gathers candidates asynchronously.
        observer.onIceCandidate(new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        checkConnected();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith(MSID)) {
                String[] ids = line.substring(MSID.length()).split(" ");
                remoteStreams.computeIfAbsent(ids[0], MediaStream::new).addTrack(new AudioTrack(ids[1]));
            }
        }
        for (MediaStream stream : remoteStreams.values()) {
            observer.onAddStream(stream);
        }
        checkConnected();
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        // Keeps only the latest candidate; the real call hands each one to ICE.
        remoteCandidate = candidate;
        checkConnected();
        return true;
    }

    public synchronized boolean addStream(MediaStream stream) {
        return streams.add(stream);
    }

    public void close() {
        // Only reports CLOSED; the real close also shuts the native connection down.
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    private void checkConnected() {
        if (!connected && localDescription != null && remoteDescription != null && remoteCandidate != null) {
            connected = true;
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }
}
