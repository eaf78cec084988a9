/*
 * Runs RtcSdk's static calls against a real signalling server on a loopback port, reading the
 * replies that UnityMessages collects from printed output. setUp starts the server and an
 * activity; tearDown takes RtcSdk's kept RtcMedium by reflection, destroys every medium and
 * socket, stops the server and waits for the client read threads to end so no socket outlives its
 * test. Timers are driven by idling Robolectric's main looper, so heartbeat tests control time to
 * the millisecond. The later tests cover calls made too early, twice or after the server drops the
 * socket.
 */
package com.torlarex.mutiaudiortc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import signalling.SignallingServer;

/**
 * Each call of the library made as Unity makes it, against the signalling server on a free
 * loopback port, then the error paths the calls rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcSdkTest {
    private static final String ROOM = "{\"room\":\"lobby\"}";

    /**
     * The signalling server, keeping each frame it receives. It can hold handshakes, and leaves
     * the heartbeat's pings for the test to answer.
     */
    static class Server extends SignallingServer {
        /**
         * The server's threads add while the test thread reads, hence the synchronized list.
         */
        final List<String> received = Collections.synchronizedList(new ArrayList<>());
        /**
         * Counts sockets opened, so a reconnect shows up as a second opening.
         */
        final AtomicInteger opened = new AtomicInteger();
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * A latch at zero lets await return at once; a test that swaps in a latch of one holds
         * every handshake until it counts down, and volatile lets the server thread see the swap.
         */
        volatile CountDownLatch handshake = new CountDownLatch(0);

        Server() {
            // Port 0 lets the system pick a free port, which getPort later reports.
            super(0);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(
                WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
            try {
                handshake.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            opened.incrementAndGet();
            super.onOpen(conn, handshake);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            received.add(message);
            // A ping is recorded but not passed on, so the server never answers it itself; tests
            // send the replies they need.
            if (!message.equals("_heratbeat")) {
                super.onMessage(conn, message);
            }
        }

        /** Frames that are the given string, or whose eventName is it. */
        long count(String frame) {
            synchronized (received) {
                // Iterating a synchronized list needs its lock. Example: count("__offer") matches
                // {"eventName":"__offer",...} through the quoted name, while count("_heratbeat")
                // matches only the bare "_heratbeat" frame, since "__heratbeat" is neither equal
                // nor quoted.
                return received.stream().filter(f -> f.equals(frame) || f.contains("\"" + frame + "\"")).count();
            }
        }
    }

    private final List<RtcMedium> media = new ArrayList<>();
    private Server server;
    private Activity activity;
    private AudioManager audio;
    private RtcWebSocket socket;

    @Before
    public void setUp() throws Exception {
        // Clears earlier output, so messages from a previous test cannot satisfy this one's
        // awaits.
        UnityMessages.listen();
        server = new Server();
        server.start();
        // Waiting for onStart makes sure the port is bound before config reads it.
        server.started.await();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        // RtcSdk keeps one RtcMedium for the process; each test starts as a new process would.
        Field sdkMedium = RtcSdk.class.getDeclaredField("rtcMedium");
        sdkMedium.setAccessible(true);
        if (sdkMedium.get(null) != null) {
            media.add((RtcMedium) sdkMedium.get(null));
            sdkMedium.set(null, null);
        }
        for (RtcMedium medium : media) {
            medium.Destroy();
        }
        if (socket != null) {
            socket.close();
        }
        server.stop(1000);
        // Stopping the server closes its side; the loop waits until no thread named
        // WebSocketConnectReadThread is left on the client side.
        UnityMessages.until("the sockets' threads to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("WebSocketConnectReadThread")));
    }

    private String config() throws Exception {
        return new JSONObject().put("host", "127.0.0.1").put("port", server.getPort())
                .put("iceServers", new JSONArray().put("stun:127.0.0.1:3478")).toString();
    }

    private RtcMedium initSdk() throws Exception {
        RtcSdk.initSDK(activity, config());
        UnityMessages.await("OnRtcInitSdk");
        // Once OnRtcInitSdk has arrived, RtcSdk's static field holds the medium the calls went to.
        return field(RtcSdk.class, null, "rtcMedium");
    }

    private static JSONObject join() throws Exception {
        RtcSdk.joinRoom(ROOM);
        return new JSONObject(UnityMessages.await("OnRtcJoinRoom"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Map<String, MediaStream> remoteStreams(RtcMedium medium) {
        return field(RtcMedium.class, medium, "_remoteStreams");
    }

    /** A stream with one audio track, built as WebRtcClient builds the local one. */
    private static MediaStream stream() {
        // No initializeAndroidGlobals call is made here, so this relies on the globals
        // WebRtcClient set while initSdk ran.
        PeerConnectionFactory factory = new PeerConnectionFactory();
        MediaStream stream = factory.createLocalMediaStream("stream");
        stream.addTrack(factory.createAudioTrack("audio", factory.createAudioSource(new MediaConstraints())));
        return stream;
    }

    /** Starts the SDK and hands RtcMedium a local and a remote stream, as WebRtcClient does. */
    private MediaStream[] initSdkWithStreams() throws Exception {
        RtcMedium medium = initSdk();
        MediaStream[] streams = {stream(), stream()};
        medium.onLocalStream(streams[0], false);
        // The remote stream is registered under the id "peer9", as if a member with that id had
        // connected.
        medium.onAddRemoteStream(streams[1], "peer9", false);
        return streams;
    }

    private static boolean enabled(MediaStream stream) {
        return stream.audioTracks.get(0).enabled();
    }

    private void plug(int state) {
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        // State 0 is an unplugged headset and 1 a plugged one; one turn lets the receiver run on
        // the main looper.
        UnityMessages.turn(0);
    }

    private static List<Looper> rtcLoopers() {
        List<Looper> loopers = new ArrayList<>();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only live threads named "rtc-handler-thread" count, so an empty list means
            // RtcMedium's thread has quit.
            if (looper.getThread().getName().equals("rtc-handler-thread") && looper.getThread().isAlive()) {
                loopers.add(looper);
            }
        }
        return loopers;
    }

    /** Waits until RtcMedium's handler threads have run what was posted to them. */
    private static void idleRtcThreads() {
        for (Looper looper : rtcLoopers()) {
            shadowOf(looper).idle();
        }
    }

    private static boolean connectedTo(String id) {
        // The log line is written for each member whose connection comes up.
        return ShadowLog.getLogsForTag(RtcSdk.class.getName()).stream()
                .anyMatch(log -> log.msg.equals("onConnectRemote msg : " + id));
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void initSdkBuildsTheLocalStreamAndOpensTheSocket() throws Exception {
        RtcSdk.initSDK(activity, config());
        // OnLocalAudioReady arrives with empty text and before OnRtcInitSdk, and exactly one
        // socket is opened.
        assertEquals("", UnityMessages.await("OnLocalAudioReady"));
        assertEquals("101", UnityMessages.await("OnRtcInitSdk"));
        assertEquals(1, server.opened.get());
    }

    @Test
    public void createRoomJoinsTheNamedRoom() throws Exception {
        initSdk();
        RtcSdk.createRoom(ROOM);
        JSONObject peers = new JSONObject(UnityMessages.await("OnRtcJoinRoom"));
        // The first member in a room sees no connections and gets the id "peer1"; the server
        // receives one "__join" frame carrying the room JSON unchanged.
        assertEquals(0, peers.getJSONArray("connections").length());
        assertEquals("peer1", peers.getString("you"));
        assertEquals(1, server.count("{\"eventName\":\"__join\",\"data\":" + ROOM + "}"));
    }

    @Test
    public void membersTalkAndTheOneWhoLeavesIsRemoved() throws Exception {
        RtcMedium first = initSdk();
        String firstId = join().getString("you");
        Activity otherActivity = Robolectric.buildActivity(Activity.class).setup().get();
        RtcMedium second = new RtcMedium(otherActivity);
        media.add(second);
        second.initSDK(config());
        UnityMessages.await("OnRtcInitSdk");
        second.joinRoom(ROOM);
        JSONObject joined = new JSONObject(UnityMessages.await("OnRtcJoinRoom"));
        // The second member finds the first in "connections", so the second makes the offer.
        assertEquals(firstId, joined.getJSONArray("connections").getString(0));
        String secondId = joined.getString("you");

        UnityMessages.until("both connected, on the speaker", () -> connectedTo(secondId) && connectedTo(firstId)
                && audio.isSpeakerphoneOn());
        assertEquals(Set.of(secondId), remoteStreams(first).keySet());
        assertEquals(Set.of(firstId), remoteStreams(second).keySet());
        // Only the newcomer offers and the first answers; two candidate frames are counted between
        // them.
        assertEquals(1, server.count("__offer"));
        assertEquals(1, server.count("__answer"));
        assertEquals(2, server.count("__ice_candidate"));

        // The leaver's "_remove_peer" path must empty the first member's remote stream map.
        second.leaveRoom("{}");
        UnityMessages.until("the leaver's stream removed", () -> remoteStreams(first).isEmpty());
    }

    @Test
    public void leaveRoomTearsDownAndInitSdkComesBack() throws Exception {
        initSdk();
        join();
        RtcSdk.leaveRoom("{}");
        UnityMessages.await("OnRtcLeaveRoom");
        UnityMessages.until("the socket closed", () -> server.getConnections().isEmpty());
        RtcSdk.initSDK(activity, config());
        UnityMessages.await("OnRtcInitSdk");
        // After leaving, initSDK opens a second socket on the same server.
        assertEquals(2, server.opened.get());
    }

    @Test
    public void muteSwitchesEveryTrack() throws Exception {
        MediaStream[] streams = initSdkWithStreams();
        MediaStream local = streams[0];
        MediaStream remote = streams[1];
        // "mute":0 turns off both local and remote tracks and "mute":1 turns both on again.
        RtcSdk.mute("{\"mute\":0}");
        UnityMessages.turn(0);
        assertFalse(enabled(local) || enabled(remote));
        RtcSdk.mute("{\"mute\":1}");
        UnityMessages.turn(0);
        assertTrue(enabled(local) && enabled(remote));
    }

    @Test
    public void enableLocalAndRemoteSwitchTheirOwnTracksAndAMissingKeyChangesNothing() throws Exception {
        MediaStream[] streams = initSdkWithStreams();
        MediaStream local = streams[0];
        MediaStream remote = streams[1];
        RtcSdk.enableLocalMS("{\"mute\":0}");
        UnityMessages.turn(0);
        assertFalse(enabled(local));
        assertTrue(enabled(remote));
        RtcSdk.enableRemoteMS("{\"mute\":0}");
        UnityMessages.turn(0);
        assertFalse(enabled(remote));

        // Without a "mute" key none of the three calls changes a track, so both stay off.
        RtcSdk.enableLocalMS("{}");
        RtcSdk.enableRemoteMS("{}");
        RtcSdk.mute("{}");
        UnityMessages.turn(0);
        assertFalse(enabled(local) || enabled(remote));

        // A value of 2 turns the local track on just as 1 does.
        RtcSdk.enableLocalMS("{\"mute\":2}");
        RtcSdk.enableRemoteMS("{\"mute\":1}");
        UnityMessages.turn(0);
        assertTrue(enabled(local) && enabled(remote));
    }

    @Test
    public void enableSpeakerSwitchesSpeakerAndEarpiece() throws Exception {
        initSdk();
        RtcSdk.enableSpeaker("{\"mute\":1}");
        UnityMessages.turn(0);
        assertTrue(audio.isSpeakerphoneOn());
        RtcSdk.enableSpeaker("{\"mute\":0}");
        UnityMessages.turn(0);
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void headsetPlugSwitchesTheRouteWhileJoinedAndKeepsTheEarpieceWhenAMemberConnects() throws Exception {
        RtcMedium medium = initSdk();
        join();
        // Unplugging routes to the speaker and plugging routes to the earpiece, while joined.
        plug(0);
        UnityMessages.until("the speaker on", () -> audio.isSpeakerphoneOn());
        plug(1);
        UnityMessages.until("the earpiece on", () -> !audio.isSpeakerphoneOn());
        // A member connecting while the headset is in keeps the earpiece rather than switching to
        // the speaker.
        medium.onStatusChanged(PeerConnection.IceConnectionState.CONNECTED, "peer9");
        assertTrue(connectedTo("peer9"));
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void voiceCallVolumeZeroTurnsEveryTrackOff() throws Exception {
        MediaStream[] streams = initSdkWithStreams();
        // A voice call volume of 0 followed by the volume broadcast turns every track off; a
        // volume of 3 turns them back on.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        UnityMessages.turn(0);
        assertFalse(enabled(streams[0]) || enabled(streams[1]));
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        UnityMessages.turn(0);
        assertTrue(enabled(streams[0]) && enabled(streams[1]));
    }

    @Test
    public void heartbeatPingsFiveSecondsAfterEachAnswerAndAnswersTheServer() throws Exception {
        // A socket made directly, with no message handler, so only the heartbeat is exercised.
        socket = new RtcWebSocket("http://127.0.0.1:" + server.getPort() + "/", null);
        socket.initWebSocket();
        UnityMessages.until("the socket open", () -> server.getConnections().size() == 1);
        // No ping at 4999 ms, one at exactly 5000 ms after the socket opened.
        idleFor(4999);
        assertEquals(0, server.count("_heratbeat"));
        idleFor(1);
        UnityMessages.until("a ping", () -> server.count("_heratbeat") == 1);
        server.getConnections().iterator().next().send("__heratbeat");
        // The answer starts the timer again: the next ping is due in five seconds, no reconnect.
        UnityMessages.until("the answer", () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()
                .toMillis() == SystemClock.uptimeMillis() + 5000);
        idleFor(10000);
        UnityMessages.until("the next ping", () -> server.count("_heratbeat") == 2);
        // When the server sends "_heratbeat", the client replies with one "__heratbeat", and the
        // socket is never reopened.
        server.getConnections().iterator().next().send("_heratbeat");
        UnityMessages.until("the answer to the server", () -> server.count("__heratbeat") == 1);
        assertEquals(1, server.opened.get());
    }

    @Test
    public void heartbeatWithoutAnAnswerReconnectsTenSecondsLaterToASocketThatWorks() throws Exception {
        initSdk();
        idleFor(5000);
        UnityMessages.until("a ping", () -> server.count("_heratbeat") == 1);
        // No reply to the ping: at 9999 ms there is still one socket, and the next millisecond
        // brings the reconnect.
        idleFor(9999);
        UnityMessages.turn(100);
        assertEquals(1, server.opened.get());
        idleFor(1);
        UnityMessages.until("a reconnect", () -> server.opened.get() == 2);
        // The old socket's close leaves the new socket and the message handler in place.
        UnityMessages.await("OnRtcInitSdk");
        // The room can be joined on the new socket.
        join();
    }

    @Test
    public void commandsBeforeInitSdkAreDropped() {
        // Every call before initSDK is dropped; the speaker staying off shows enableSpeaker did
        // nothing.
        RtcSdk.createRoom(ROOM);
        RtcSdk.joinRoom(ROOM);
        RtcSdk.mute("{\"mute\":0}");
        RtcSdk.enableLocalMS("{\"mute\":0}");
        RtcSdk.enableRemoteMS("{\"mute\":0}");
        RtcSdk.enableSpeaker("{\"mute\":1}");
        RtcSdk.leaveRoom("{}");
        UnityMessages.turn(0);
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void joinsBeforeInitSdkOrWhileJoinedAndHeadsetBeforeTheJoinAreDropped() throws Exception {
        // The held handshake keeps the socket from opening, so OnLocalAudioReady arrives but
        // OnRtcInitSdk does not yet.
        server.handshake = new CountDownLatch(1);
        RtcSdk.initSDK(activity, config());
        UnityMessages.await("OnLocalAudioReady");
        // A join before the socket opens is dropped, and so is a headset change before any join;
        // idling the rtc threads makes sure nothing posted is still waiting.
        RtcSdk.joinRoom(ROOM);
        UnityMessages.turn(0);
        idleRtcThreads();
        plug(0);
        idleRtcThreads();
        assertFalse(audio.isSpeakerphoneOn());

        server.handshake.countDown();
        UnityMessages.await("OnRtcInitSdk");
        join();
        // A second join while joined is dropped, so the server counts one "__join" in all.
        RtcSdk.joinRoom(ROOM);
        RtcSdk.leaveRoom("{}");
        UnityMessages.await("OnRtcLeaveRoom");
        assertEquals(1, server.count("__join"));
    }

    @Test
    public void aSocketTheServerDropsLeavesTheRoomAndLeaveRoomStillTearsDown() throws Exception {
        initSdk();
        join();
        // The server closing the socket makes the client report OnRtcLeaveRoom; a leaveRoom
        // afterwards must still end the rtc thread.
        server.getConnections().iterator().next().close();
        UnityMessages.await("OnRtcLeaveRoom");
        RtcSdk.leaveRoom("{}");
        UnityMessages.until("the rtc thread to quit", () -> rtcLoopers().isEmpty());
    }
}
