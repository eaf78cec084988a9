/*
 * Turns signalling frames into WebRTC calls and WebRTC callbacks back into frames, with one Peer
 * per remote member. The constructor prepares the factory, the ICE server list, the shared
 * constraints and the local audio stream, and only then opens the socket whose RtcMessageHandler
 * feeds onMessage. onMessage routes each frame by eventName and looks up or creates the Peer in
 * the peers map through getPeer. Each Peer is both SdpObserver and PeerConnection.Observer, so
 * descriptions and candidates it produces go back out through sendMessage tagged with its
 * socketId. Destroy closes every connection before the socket.
 */
package com.torlarex.mutiaudiortc;

import android.app.Activity;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Speaks the signalling protocol over RtcWebSocket and keeps one PeerConnection per other member
 * of the room, keyed by the id the server gave it. Frames are {"eventName": ..., "data": ...};
 * the client sends names starting with "__" and the server answers with names starting with "_".
 * The newcomer makes the offers. Results go to the RtcListener.
 */
public class WebRtcClient {
    private static final String TAG = WebRtcClient.class.getName();

    public interface RtcListener {
        void onConnected(String callId);

        void onJoinedRoom(String jsonData);

        void onLeaveRoom(String returnMsg);

        void onStatusChanged(PeerConnection.IceConnectionState state, String returnMsg);

        void onLocalStream(MediaStream localStream, boolean bError);

        void onAddRemoteStream(MediaStream remoteStream, String storeid, boolean bError);

        void onRemoveRemoteStream(String storeId, boolean bError);
    }

    private final RtcListener mListener;
    private final PeerConnectionFactory factory;
    /**
     * Filled once in the constructor and then shared by every PeerConnection that getPeer creates.
     */
    private final LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
    /**
     * The same constraints create each PeerConnection and are passed to every createOffer and
     * createAnswer.
     */
    private final MediaConstraints pcConstraints = new MediaConstraints();
    private final MediaStream localMS;
    /**
     * Keyed by the socketId the server assigned; iteration over a ConcurrentHashMap does not throw
     * ConcurrentModificationException, so removePeers can walk it while a message adds a peer.
     */
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    private final RtcWebSocket socket;

    /**
     * Builds the local stream with one audio track and reports it, then opens the signalling
     * socket at host.
     */
    public WebRtcClient(Activity activity, RtcListener listener, String host, String[] iceServerUris,
                        PeerConnectionParameters params, EglBase.Context eglContext) {
        mListener = listener;
        // Must run before the PeerConnectionFactory is constructed; video support in the globals
        // follows videoCallEnabled.
        PeerConnectionFactory.initializeAndroidGlobals(activity, true, params.videoCallEnabled,
                params.videoCodecHwAcceleration);
        factory = new PeerConnectionFactory();
        factory.setVideoHwAccelerationOptions(eglContext, eglContext);
        for (String uri : iceServerUris) {
            iceServers.add(new PeerConnection.IceServer(uri));
        }
        // Both constraints are mandatory; with videoCallEnabled false the second reads "false", so
        // only audio is asked for.
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                String.valueOf(params.videoCallEnabled)));

        localMS = factory.createLocalMediaStream("ARDAMS");
        AudioSource audioSource = factory.createAudioSource(new MediaConstraints());
        // addTrack reports success, so bError is true only when the track could not be added; the
        // stream is reported to the listener either way.
        boolean added = localMS.addTrack(factory.createAudioTrack("ARDAMSa0", audioSource));
        mListener.onLocalStream(localMS, !added);

        // The socket opens last, so localMS already holds its track before any frame can create a
        // Peer that adds it.
        socket = new RtcWebSocket(host, new RtcMessageHandler());
        socket.initWebSocket();
    }

    /**
     * Receives what RtcWebSocket emits: "connected", "message", "close" and "error".
     */
    public class RtcMessageHandler {
        /**
         * Public so RtcWebSocket can emit into it; listeners registered here stay until destroy
         * calls off.
         */
        public Emitter rtcEmitter = new Emitter();

        RtcMessageHandler() {
            rtcEmitter.on("connected", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // String.valueOf accepts any argument type and turns null into the text
                    // "null".
                    mListener.onConnected(String.valueOf(args[0]));
                }
            });
            rtcEmitter.on("message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    onMessage((String) args[0]);
                }
            });
            rtcEmitter.on("close", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Only the second argument is read, so every "close" emit must carry at least
                    // two arguments.
                    mListener.onLeaveRoom(String.valueOf(args[1]));
                }
            });
            rtcEmitter.on("error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "socket error: " + args[0]);
                }
            });
        }

        public void destroy() {
            // off with no arguments drops every listener registered in the constructor.
            rtcEmitter.off();
        }
    }

    /**
     * Example: {"eventName":"_peers","data":{"connections":["peer1"],"you":"peer2"}} creates a
     * Peer for peer1, sends it an offer, then hands the whole data object as text to onJoinedRoom;
     * "_peers" is handled first because it carries no socketId.
     */
    private void onMessage(String text) {
        try {
            JSONObject json = new JSONObject(text);
            String eventName = json.getString("eventName");
            JSONObject data = json.getJSONObject("data");
            Log.d(TAG, "onMessage " + eventName);
            if (eventName.equals("_peers")) {
                JSONArray connections = data.getJSONArray("connections");
                for (int i = 0; i < connections.length(); i++) {
                    Peer peer = getPeer(connections.getString(i));
                    peer.pc.createOffer(peer, pcConstraints);
                }
                mListener.onJoinedRoom(data.toString());
                return;
            }
            // getString throws when socketId is missing, so any other event without one ends in
            // the catch below and reaches no listener.
            String id = data.getString("socketId");
            if (eventName.equals("_remove_peer")) {
                // The listener hears onRemoveRemoteStream even for an id that had no Peer.
                Peer peer = peers.remove(id);
                if (peer != null) {
                    peer.pc.close();
                }
                mListener.onRemoveRemoteStream(id, false);
                return;
            }
            // A message from an id not yet known makes its peer, as "_new_peer" does.
            Peer peer = getPeer(id);
            if (eventName.equals("_offer") || eventName.equals("_answer")) {
                JSONObject sdp = data.getJSONObject("sdp");
                // fromCanonicalForm maps the lowercase type text to the enum; the answer for an
                // "_offer" is created only after the remote description call is issued, and its
                // result arrives in onCreateSuccess.
                peer.pc.setRemoteDescription(peer, new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(sdp.getString("type")), sdp.getString("sdp")));
                if (eventName.equals("_offer")) {
                    peer.pc.createAnswer(peer, pcConstraints);
                }
            } else if (eventName.equals("_ice_candidate")) {
                // The keys match what Peer.onIceCandidate sends: "id" carries sdpMid and "label"
                // sdpMLineIndex.
                peer.pc.addIceCandidate(new IceCandidate(data.getString("id"), data.getInt("label"),
                        data.getString("candidate")));
            }
        } catch (JSONException e) {
            // A malformed frame is only printed; no listener is called for it.
            e.printStackTrace();
        }
    }

    /**
     * Creating a Peer builds its PeerConnection and adds the local stream, so the first frame from
     * an unknown id is enough to set up the connection.
     */
    private Peer getPeer(String id) {
        Peer peer = peers.get(id);
        if (peer == null) {
            peer = new Peer(id);
            peers.put(id, peer);
        }
        return peer;
    }

    public void sendMessage(String eventName, JSONObject data) throws JSONException {
        socket.sendMessage(eventName, data);
    }

    public void removePeers() {
        // The listener is not told of these removals, unlike the "_remove_peer" path.
        for (Peer peer : peers.values()) {
            peer.pc.close();
        }
        peers.clear();
    }

    public void onPause() {
        // Audio only: nothing is held here to pause; RtcMedium switches the tracks itself.
    }

    public void onResume() {
        // Audio only: nothing is held here to resume; RtcMedium switches the tracks itself.
    }

    /**
     * The socket's "close" event still reaches onLeaveRoom, so the listeners stay until
     * RtcWebSocket destroys the handler after that.
     */
    public void Destroy() {
        // Peers close first, while the socket is still open; the socket's later "close" event then
        // reaches onLeaveRoom.
        removePeers();
        socket.close();
    }

    /**
     * One member of the room: the SdpObserver and the PeerConnection.Observer of its connection.
     */
    private class Peer implements SdpObserver, PeerConnection.Observer {
        private final String id;
        private final PeerConnection pc;

        Peer(String id) {
            this.id = id;
            // The Peer is its own observer, so ICE, stream and SDP callbacks for this connection
            // all come back to this object.
            pc = factory.createPeerConnection(iceServers, pcConstraints, this);
            pc.addStream(localMS);
        }

        private void send(String eventName, JSONObject data) throws JSONException {
            // put adds socketId to the caller's object and returns it, so every outgoing frame
            // names the member it is for.
            sendMessage(eventName, data.put("socketId", id));
        }

        /**
         * The description is sent before it is set as local, so it reaches the other member
         * ahead of the candidates that setting it gathers.
         */
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            try {
                JSONObject description = new JSONObject();
                description.put("type", sdp.type.canonicalForm());
                description.put("sdp", sdp.description);
                // Anything that is not an OFFER goes out as "__answer"; here only createOffer and
                // createAnswer lead to this callback.
                boolean offer = sdp.type == SessionDescription.Type.OFFER;
                send(offer ? "__offer" : "__answer", new JSONObject().put("sdp", description));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The outcome of setting it arrives in onSetSuccess or onSetFailure, and a failure is
            // only logged.
            pc.setLocalDescription(this, sdp);
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Log.e(TAG, "onCreateFailure " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.e(TAG, "onSetFailure " + error);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            // The member's id travels as returnMsg, which is how RtcSdkTest finds "onConnectRemote
            // msg : <id>" in the log.
            mListener.onStatusChanged(newState, id);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            try {
                JSONObject data = new JSONObject();
                // These three keys are the ones onMessage reads for "_ice_candidate" on the other
                // side.
                data.put("id", candidate.sdpMid);
                data.put("label", candidate.sdpMLineIndex);
                data.put("candidate", candidate.sdp);
                send("__ice_candidate", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // The id is this Peer's socketId, the key the listener uses to store the remote
            // stream.
            mListener.onAddRemoteStream(stream, id, false);
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            // Reported by id only; the stream argument itself is not passed on.
            mListener.onRemoveRemoteStream(id, false);
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }
}
