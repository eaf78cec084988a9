/*
 * Bridges JSON command strings to a WebRtcClient audio session and reports session events back
 * through RtcSdk's static callbacks. initSDK starts a dedicated HandlerThread, then on that thread
 * parses host, port and ICE servers and builds the client. createRoom, joinRoom, leaveRoom and
 * headset events later post their work to the same thread, so initSDK must run first. The client
 * calls back through the RtcListener methods, which set the isConnected and isJoinedRoom flags
 * that gate joining and leaving. Audio moves between speaker and earpiece on headset-plug
 * broadcasts, explicit enableSpeaker calls, and ICE reaching CONNECTED.
 */
package com.torlarex.mutiaudiortc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class RtcMedium implements WebRtcClient.RtcListener {
    private static final String TAG = RtcMedium.class.getName();

    private HandlerThread handlerThread;

    /**
     * Set by onConnected and cleared on leave or Destroy; _joinRoom sends a join only while this
     * is true.
     */
    private boolean isConnected = false;
    private String roomName = "test_room";
    /**
     * True from onJoinedRoom until a leave or Destroy; headset broadcasts are ignored while it is
     * false, and so is leaveRoom unless leaveAbnormally is set.
     */
    private boolean isJoinedRoom = false;
    /**
     * Set when onLeaveRoom arrives while joined, so a later leaveRoom still reaches Destroy even
     * though isJoinedRoom is already false; Destroy clears it again.
     */
    private boolean leaveAbnormally = false;

    /**
     * Keyed by the store id given to onAddRemoteStream; the first stream for an id is kept, and
     * later ones with the same id are ignored.
     */
    private HashMap<String, MediaStream> _remoteStreams = new HashMap<>();
    private MediaStream _localStream;

    /**
     * Stays false in the shown code, so _initSDK builds the client at once and init requests
     * audio-only parameters.
     */
    private boolean _enableVideo = false;

    private Activity _activity;
    private WebRtcClient rtcClient;
    private String mSocketAddress;
    private String[] iceServers;

    private GLSurfaceView vsv;
    private VideoRenderer.Callbacks localRender;
    private VideoRenderer.Callbacks remoteRender;

    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String AUDIO_CODEC_OPUS = "opus";

    /**
     * 耳机插拔监听
     */
    public class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The broadcast arrives on the main thread; the work moves to the rtc handler thread
            // so that isJoinedRoom is read and routing changed on the same thread as the join and
            // leave steps.
            new Handler(handlerThread.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(!isJoinedRoom) {
                        return;
                    }
                    if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                        // Values other than 0 and 1, such as the -1 default when the extra is
                        // absent, are stored but change no routing.
                        int state = intent.getIntExtra("state", -1);// 获取耳机状态，0代表拔出，1为插入。

                        intent.getIntExtra("microphone", -1);// 耳机是否有麦克风，0为没有，1为有。
                        // onStatusChanged also reads headsetState, so a plugged headset stops ICE
                        // connection from forcing the speaker on.
                        headsetState = state;
                        if (headsetState == 0)// 拔出，视为手机外放
                        {
                            // 关闭听筒，手机外放
                            setSpeakerOn(true);
                        } else if (headsetState == 1)// 插入
                        {
                            // 开启听筒
                            setSpeakerOn(false);

                        }
                    }
                }
            });
        }
    }

    /**
     * 静音键监听
     */
    private class MyVolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (audioManager == null) {
                audioManager = (AudioManager) _activity.getSystemService(Context.AUDIO_SERVICE);
            }
            // Any volume change re-checks the voice-call stream: at level 0 every local and remote
            // track is disabled, microphone included, and any other level re-enables them all.
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                if (currVolume == 0) {
                    activeAllStream(false);
                } else {
                    activeAllStream(true);
                }
            }
        }
    }

    private MyVolumeReceiver mVolumeReceiver = null;
    // Local preview screen position before call is connected.
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    // Local preview screen position after call is connected.
    private static final int LOCAL_X_CONNECTED = 72;
    private static final int LOCAL_Y_CONNECTED = 72;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;
    // Remote video screen position
    private static int REMOTE_X = 0;
    private static int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 25;
    private static final int REMOTE_HEIGHT = 25;
    private AudioManager audioManager;
    private HeadsetPlugReceiver headsetRecev;
    /**
     * Starts at 0, so until a plug broadcast is handled the code treats the device as having no
     * headset.
     */
    private int headsetState = 0;

    /**
     * The volume receiver is registered here, before initSDK; the headset receiver waits until a
     * join is sent.
     */
    public RtcMedium(Activity context) {
        _activity = context;
        registerRTCMuteReceiver();
    }

    private void logThread()
    {
        Log.d(TAG, "myTid = " +android.os.Process.myTid());
        Log.d(TAG, "currentThread = " +Thread.currentThread().getId());
        Log.d(TAG, "mainThread = " +Looper.getMainLooper().getThread().getId());
    }


    @Override
    public void onConnected(String callId) {
        // Reaching the signalling server, not parsing the config in initSDK, is what reports init
        // to the game and what allows _joinRoom to send.
        Log.d("RTCTest", "onConnected: callId = " + callId);
        isConnected = true;
        RtcSdk.onInitSDK(callId);
    }

    @Override
    public void onJoinedRoom(String jsonData) {
        isJoinedRoom = true;
        RtcSdk.onJoinRoom(jsonData);
    }

    public void sendMsg(String content) {
    }

    @Override
    public void onLeaveRoom(String returnMsg) {
        // A leave that arrives while joined removes the peers and clears the flags but keeps the
        // client and thread; leaveAbnormally then lets a later leaveRoom reach Destroy. When not
        // joined, the event is only forwarded.
        if (isJoinedRoom) {
            leaveAbnormally = true;
            rtcClient.removePeers();
            isJoinedRoom = false;
            isConnected = false;
        }
        RtcSdk.onLeaveRoom(returnMsg);
    }

    @Override
    public void onStatusChanged(PeerConnection.IceConnectionState state, String returnMsg) {
        // Only CONNECTED is reported; with a nonzero headsetState routing is left alone, otherwise
        // audio goes to the speaker.
        if (state == PeerConnection.IceConnectionState.CONNECTED) {
            RtcSdk.onConnectRemote(returnMsg);
            if (headsetState != 0) {
                return;
            }
            // 外接的耳机具有优先级，未插耳机时切换到远端用户模式时外放。
            setSpeakerOn(true);
        }
    }

    @Override
    public void onLocalStream(MediaStream localStream, boolean bError) {
        // Stored even when bError is true, so the mute calls can still reach its tracks; only a
        // stream without error is reported to the game.
        _localStream = localStream;
        if (bError == false) {
            RtcSdk.onLocalAudioReady("");
        }
    }

    @Override
    public void onAddRemoteStream(MediaStream remoteStream, String storeid, boolean bError) {
        if (_remoteStreams.containsKey(storeid) == false) {
            _remoteStreams.put(storeid, remoteStream);
        }

        //添加远端视频流，有数据即可播放视频
        if (bError == true) {
            remoteStream.videoTracks.get(0).addRenderer(new VideoRenderer(remoteRender));
            REMOTE_X = REMOTE_X + 50;
        }
    }

    @Override
    public void onRemoveRemoteStream(String storeId, boolean bError) {
        // Removing an id that was never added leaves the map unchanged.
        _remoteStreams.remove(storeId);
    }

    public void initSDK(final String msg) {
        Log.d(TAG, "initSDK msg = " + msg);
        // A new thread is started on each initSDK call; the room calls post to its looper, so they
        // depend on initSDK having run first.
        handlerThread = new HandlerThread("rtc-handler-thread");
        handlerThread.start();

        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                _initSDK(msg);
            }
        });
    }

    private void _initSDK(final String msg) {
        JSONObject returnObj = null;
        try {
            returnObj = new JSONObject(msg);
            String ip = returnObj.getString("host");
            String port = returnObj.getString("port");
            JSONArray iceServerArray = returnObj.getJSONArray("iceServers");
            mSocketAddress = "http://" + ip;
            mSocketAddress += (":" + port + "/");
            iceServers = new String[iceServerArray.length()];
            for (int i = 0; i < iceServerArray.length(); i++) {
                iceServers[i] = iceServerArray.getString(i);
            }
            Log.d(TAG, "_initSDK: mSocketAddress = " + mSocketAddress);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (_enableVideo == false)
            init();
    }

    public void createRoom(final String msg) {
        Log.d(TAG, "CreateRoom");
        // Creating and joining both go through _joinRoom and send the same __join message.
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                _joinRoom(msg);
            }
        });
    }

    public void joinRoom(final String msg) {
        Log.d(TAG, "JoinRoom");

        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                _joinRoom(msg);
            }
        });
    }

    private void _joinRoom(String msg) {
        try {
            // A join is sent only after onConnected and before onJoinedRoom; a repeat call in that
            // window sends another __join, since isJoinedRoom changes only when the reply arrives.
            if (isConnected && !isJoinedRoom) {
                // Registered only with a join that is sent, as only a joined room unregisters it.
                // The null check keeps it to a single receiver.
                registerHeadsetReceiver();
                JSONObject joinMsgObj = new JSONObject(msg);
                // A missing room key throws here, after the headset receiver is registered but
                // before anything is sent; otherwise the whole JSON object is forwarded unchanged.
                roomName = joinMsgObj.getString("room");
                rtcClient.sendMessage("__join", joinMsgObj);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public void leaveRoom(String msg) {
        Log.d(TAG, "LeaveRoom");
        // Checked on the caller's thread, so a leave with neither flag set returns without
        // touching the handler thread.
        if (isJoinedRoom == false && leaveAbnormally == false)
            return;
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Destroy ends by quitting this handler thread, so any room call after it needs a
                // new initSDK.
                Destroy();
            }
        });
    }

    public void enableLocalMS(String msg) {
        Log.d(TAG, "enableLocalMS");
        try {
            JSONObject muteObj = new JSONObject(msg);
            // A nonzero mute value enables the local tracks and 0 disables them.
            activeLocalStream(muteObj.getInt("mute") != 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void enableRemoteMS(String msg) {
        Log.d(TAG, "enableRemoteAudio");
        try {
            JSONObject muteObj = new JSONObject(msg);
            // A nonzero mute value enables every remote track and 0 disables them.
            activeRemoteStream(muteObj.getInt("mute") != 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void mute(final String msg) {
        Log.d(TAG, "Mute");
        try {
            JSONObject muteObj = new JSONObject(msg);
            if (muteObj.getInt("mute") == 1) {
                Resume();
            } else {
                Pause();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void enableSpeaker(final String msg) {
        Log.d(TAG, "enableSpeaker");
        try {
            JSONObject muteObj = new JSONObject(msg);
            // A nonzero mute value routes audio to the speaker, 0 to the earpiece.
            setSpeakerOn(muteObj.getInt("mute") != 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void destroyRoom(String msg) {
        Log.d(TAG, "DestroyRoom");
    }

    private void init() {
        Point displaySize = new Point(100, 100);
        PeerConnectionParameters params = new PeerConnectionParameters(
                _enableVideo, false, displaySize.x, displaySize.y, 30, 1, VIDEO_CODEC_VP9, true, 1, AUDIO_CODEC_OPUS, true);
        // The client is built only once; a later init keeps the existing client even if the
        // address or ICE servers changed.
        if (rtcClient == null) {
            rtcClient = new WebRtcClient(_activity, this, mSocketAddress, iceServers, params, null);
        }
    }

    public void Pause() {
        if (vsv != null) {
            vsv.onPause();
        }
        if (rtcClient != null) {
            rtcClient.onPause();
        }

        // Tracks are disabled rather than removed, so Resume can re-enable the same ones.
        activeAllStream(false);

    }

    public void Resume() {
        if (vsv != null) {
            vsv.onResume();
        }
        if (rtcClient != null) {
            rtcClient.onResume();
        }

        activeAllStream(true);
    }

    public void Destroy() {
        // Clearing the flags resets the gates in _joinRoom and leaveRoom; the headset receiver is
        // unregistered here, which is why it is registered again on the next join.
        isJoinedRoom = false;
        isConnected = false;
        leaveAbnormally = false;
        if (rtcClient != null) {
            rtcClient.Destroy();
            rtcClient = null;
        }
        if (localRender != null) {
            localRender = null;
        }
        if (remoteRender != null) {
            remoteRender = null;
        }
        unregisterHeadsetReceiver();
        if (handlerThread != null) {
            // quit drops any posts still queued behind this Destroy on the thread.
            handlerThread.quit();
            handlerThread = null;
        }
    }

    private void activeLocalStream(boolean active) {
        activeStream(_localStream, active);
    }

    private void activeRemoteStream(boolean active) {
        for (MediaStream ms : _remoteStreams.values()) {
            if (ms != null) {
                activeStream(ms, active);
            }
        }
    }

    private void activeAllStream(boolean active) {
        activeLocalStream(active);
        activeRemoteStream(active);
    }

    private void activeStream(MediaStream mediaStream, boolean active) {
        // A local stream that has not arrived yet is skipped.
        if (mediaStream == null) return;

        for (int i = 0; i < mediaStream.videoTracks.size(); i++) {
            VideoTrack vt = mediaStream.videoTracks.get(i);
            //Check prev state
            if (active == vt.enabled()) {
                continue;
            }
            //Set new state
            vt.setEnabled(active);
        }
        for (int i = 0; i < mediaStream.audioTracks.size(); i++) {
            AudioTrack at = mediaStream.audioTracks.get(i);
            //Check prev state
            if (active == at.enabled()) {
                continue;
            }
            //Set new state
            at.setEnabled(active);
        }
    }

    /**
     * 通过反射的方式更改扬声器和听筒
     * 
     * @param speaker
     *            当等于真时，打开扬声器；当等于假时，打开听筒
     */
    private void setSpeakerphoneOn(boolean speaker) {
        try {
            AudioManager mAudioManager = (AudioManager) _activity.getSystemService(Context.AUDIO_SERVICE);
            if (mAudioManager.isSpeakerphoneOn() == speaker) {
                return;
            }
            _activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            Method setForceUse = Class.forName("android.media.AudioSystem").getMethod("setForceUse", int.class, int.class);
            if (speaker) {
                mAudioManager.setMicrophoneMute(false);
                mAudioManager.setSpeakerphoneOn(true);
                mAudioManager.setMode(AudioManager.MODE_NORMAL);// MODE_NORMAL
            } else {
                mAudioManager.setSpeakerphoneOn(false);
                mAudioManager.setMode(AudioManager.MODE_NORMAL);// MODE_NORMAL
                setForceUse.invoke(null, 0, 0);
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);// MODE_IN_COMMUNICATION
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSpeakerOn(boolean status) {
        Log.d(TAG, "setSpeakerOn " + status);
        if (audioManager == null) {
            audioManager = (AudioManager) _activity.getSystemService(Context.AUDIO_SERVICE);
        }
        // Returning when isSpeakerphoneOn already matches also skips the mode and volume changes
        // below.
        if (audioManager.isSpeakerphoneOn() == status)//防重复设置
            return;
        if (status) {
            //耳机有优先权，如果当前耳机插入，外放不生效。
            if (audioManager.isWiredHeadsetOn()) {
                Log.i(TAG, "Headset has heen plugin");
                return;
            }
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Writes STREAM_MUSIC back at its own current level with no flags, so the level stays
            // the same.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
        } else {
            audioManager.setSpeakerphoneOn(false);
            // From Lollipop on, the earpiece path uses MODE_IN_COMMUNICATION, before it
            // MODE_IN_CALL; both raise the voice-call stream to its maximum.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);
            }
        }
    }

    /**
     * 监听静音键
     */
    private void registerRTCMuteReceiver() {
        mVolumeReceiver = new MyVolumeReceiver();
        IntentFilter filter = new IntentFilter();
        // 监听系统音量
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        _activity.registerReceiver(mVolumeReceiver, filter);
    }

    private void registerHeadsetReceiver() {
        // The null check allows a single registration; unregisterHeadsetReceiver resets it to null
        // so the next join can register again.
        if (headsetRecev == null) {
            headsetRecev = new HeadsetPlugReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
            _activity.registerReceiver(headsetRecev, filter);
        }
    }

    private void unregisterHeadsetReceiver()
    {
        if (headsetRecev != null) {
            _activity.unregisterReceiver(headsetRecev);
            headsetRecev = null;
        }
    }
}
