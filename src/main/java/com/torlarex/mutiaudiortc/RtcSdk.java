/*
 * Static entry points the game calls with JSON strings, plus static callbacks that pass session
 * events back to the game through UnitySendMessage. Each command is posted to the main looper and
 * forwarded to one shared RtcMedium, which initSDK creates on first use; commands handled before
 * that are dropped. Most callbacks pass their message text unchanged to the PlatformSDK object,
 * while sendMsg, destroyRoom and onConnectRemote only log.
 */
package com.torlarex.mutiaudiortc;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class RtcSdk {
    private static final String TAG = RtcSdk.class.getName();
    /**
     * Created once by initSDK and reused after that, so later initSDK calls keep the first
     * Activity.
     */
    private static RtcMedium rtcMedium = null;
    public static void initSDK(final Activity context, final String msg)
    {
        Log.e(TAG, "initSDK msg = " + msg);
        // Posting to the main looper makes the RtcMedium constructor register its receiver on the
        // main thread, and commands run in the order they were posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (rtcMedium == null)
                {
                    rtcMedium = new RtcMedium(context);
                }
                rtcMedium.initSDK(msg);
            }
        });
    }
    public static void createRoom(final String msg)
    {
        Log.d(TAG, "CreateRoom");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Null until the post from initSDK has run; because that post is queued on the
                // same looper first, a command sent right after initSDK still finds it.
                if (rtcMedium != null)
                {
                    rtcMedium.createRoom(msg);
                }
            }
        });
    }
    public static void joinRoom(final String msg)
    {
        Log.d(TAG, "JoinRoom");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (rtcMedium != null)
                {
                    rtcMedium.joinRoom(msg);
                }
            }
        });
    }
    public static void leaveRoom(final String msg)
    {
        Log.d(TAG, "LeaveRoom");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (rtcMedium != null)
                {
                    rtcMedium.leaveRoom(msg);
                }
            }
        });
    }
    public static void sendMsg(final String msg)
    {
        Log.d(TAG, "SendMsg");
    }
    public static void mute(final String msg)
    {
        Log.d(TAG, "Mute");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (rtcMedium != null)
                {
                    rtcMedium.mute(msg);
                }
            }
        });
    }



    public static void enableSpeaker(final String msg)
    {
        Log.d(TAG, "enableSpeaker");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (rtcMedium != null)
                {
                    rtcMedium.enableSpeaker(msg);
                }
            }
        });
    }

    public static void enableLocalMS(final String msg)
    {
        Log.d(TAG, "enableLocalMS");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (rtcMedium != null)
                {
                    rtcMedium.enableLocalMS(msg);
                }
            }
        });
    }

    public static void enableRemoteMS(final String msg)
    {
        Log.d(TAG, "enableRemoteMS");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (rtcMedium != null)
                {
                    rtcMedium.enableRemoteMS(msg);
                }
            }
        });
    }
    public static void destroyRoom(final String msg)
    {
        Log.d(TAG, "DestroyRoom");
    }

    public static void onInitSDK(final String msg)
    {
        Log.d(TAG, "onInitSDK msg : " + msg);
        // UnitySendMessage takes the receiving game object, the method to call on it, and one
        // string argument.
        UnityPlayer.UnitySendMessage("PlatformSDK", "OnRtcInitSdk", msg);
    }

    public static void onLocalAudioReady(final String msg)
    {
        Log.d(TAG, "onLocalAudioReady msg : " + msg);
        UnityPlayer.UnitySendMessage("PlatformSDK", "OnLocalAudioReady", msg);
    }

    public static void onJoinRoom(final String msg)
    {
        Log.d(TAG, "onJoinRoom msg : " + msg);
        UnityPlayer.UnitySendMessage("PlatformSDK", "OnRtcJoinRoom", msg);
    }

    public static void onConnectRemote(final String msg)
    {
        // Only logged; the game gets no message when a remote connection is made.
        Log.d(TAG, "onConnectRemote msg : " + msg);
    }

    public static void onLeaveRoom(final String msg)
    {
        Log.d(TAG, "onLeaveRoom msg : " + msg);
        UnityPlayer.UnitySendMessage("PlatformSDK", "OnRtcLeaveRoom", msg);
    }
}
