/*
 * Drives RtcSdk from one Robolectric test against a signalling server that is already running,
 * waiting on UnityMessages for each reply before the next call.
 */
package com.torlarex.mutiaudiortc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays a Unity scene's part against the signalling server: starts the SDK, joins a room, stays
 * for a while so others can join, mutes and unmutes, turns the speaker on and leaves. Not part of
 * the test run; see the README for how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void playScene() throws Exception {
        ShadowLog.stream = System.out;
        UnityMessages.listen();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String host = System.getProperty("host", "127.0.0.1");

        RtcSdk.initSDK(activity, new JSONObject().put("host", host).put("port", System.getProperty("port", "8080"))
                .put("iceServers", new JSONArray().put("stun:" + host + ":3478")).toString());
        UnityMessages.await("OnRtcInitSdk");
        RtcSdk.joinRoom(new JSONObject().put("room", System.getProperty("room", "lobby")).toString());
        UnityMessages.await("OnRtcJoinRoom");

        // The scene runs on; the clock moves with it, so the socket's heartbeat runs too.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 20);
        // Each pass moves the main looper's clock 100 ms and sleeps 100 ms of real time, so
        // scheduled work keeps pace with the wall clock.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        // The mute and speaker calls are not awaited; OnRtcLeaveRoom is the only reply waited for
        // after the loop.
        RtcSdk.mute("{\"mute\":0}");
        RtcSdk.mute("{\"mute\":1}");
        RtcSdk.enableSpeaker("{\"mute\":1}");
        RtcSdk.leaveRoom("{}");
        UnityMessages.await("OnRtcLeaveRoom");
    }
}
