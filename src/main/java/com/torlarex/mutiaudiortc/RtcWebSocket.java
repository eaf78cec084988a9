/*
 * Wraps a WebSocket client that relays its open, message, close and error events to the handler's
 * rtcEmitter and keeps the link alive with a heartbeat. initWebSocket must run first: it builds
 * and connects the client and starts a HeartCheck. When a heartbeat goes unanswered, HeartCheck
 * emits "reconnect", which this class answers by dropping the old client and heartbeat and calling
 * initWebSocket again. Heartbeat frames are consumed here and restart the timer, while all other
 * text goes to the handler as "message". A normal close of the current client stops the heartbeat
 * and releases the handler.
 */
package com.torlarex.mutiaudiortc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class RtcWebSocket {

    private static final String TAG = RtcWebSocket.class.getName();

    private URI uri;

    private WebSocketClient client;

    /**
     * One per connected client; replaced on each reconnect and nulled by close, reconnect and
     * destroy.
     */
    private HeartCheck heartCheck;

    private Boolean opened = false;

    private Boolean working = false;


    public WebRtcClient.RtcMessageHandler rtcMessageHandler;

    /**
     * Registered on every new HeartCheck; it runs on that HeartCheck's handler thread when the
     * timeout fires.
     */
    private Emitter.Listener reconnection = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            reconnect();
        }
    };

    /**
     * On a malformed url the exception is only printed and uri stays null.
     */
    public RtcWebSocket(String url, WebRtcClient.RtcMessageHandler rtcMessageHandler){
        this.rtcMessageHandler = rtcMessageHandler;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * connect() returns before the handshake, so onOpen arrives later on the library's thread.
     * HeartCheck builds its Handler on the calling thread, so that thread needs a Looper.
     */
    public void initWebSocket(){
        working = true;
        client = createSocket(uri);
        try{
            client.connect();
            heartCheck = new HeartCheck(client);
            heartCheck.on("reconnect",reconnection);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private WebSocketClient createSocket(URI uri) {
        return new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.d(TAG,"onOpen");
                if(rtcMessageHandler != null){
                    rtcMessageHandler.rtcEmitter.emit("connected",serverHandshake.getHttpStatus());
                }
                opened = true;
            }

            @Override
            public void onMessage(String s) {
                // A probe from the peer gets the reply string back, and both a probe and a reply
                // count as proof of life and restart the heartbeat cycle. Both branches return
                // early while no HeartCheck exists, as after close.
                if (s.equals("_heratbeat")){
                    sendMessage("__heratbeat");
                    if(heartCheck == null){
                        Log.i(TAG,"heartCheck is null");
                        return;
                    }
                    heartCheck.reset();
                }else if (s.equals("__heratbeat")){
                    if(heartCheck == null){
                        Log.i(TAG,"heartCheck is null");
                        return;
                    }
                    heartCheck.reset();
                }else{
                    if(rtcMessageHandler != null){
                        rtcMessageHandler.rtcEmitter.emit("message",s);
                    }
                }
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                Log.d(TAG, "onClose arg0 = "+ i +" arg1 = "+s);
                if(rtcMessageHandler != null){
                    rtcMessageHandler.rtcEmitter.emit("close",i, s, b);
                }
                // Only a normal closure (1000) of the current client tears everything down; a
                // client that a reconnect replaced leaves the new one alone. For other codes the
                // state is kept, and recovery relies on the heartbeat timeout.
                if(i == CloseFrame.NORMAL && this == client){
                    opened = false;
                    destroy();
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "onError msg = "+e);
                if(rtcMessageHandler != null){
                    rtcMessageHandler.rtcEmitter.emit("error", e);
                }
            }
        };
    }

    /**
     * Failures, including a null client before initWebSocket or after destroy, are printed and
     * swallowed.
     */
    public void sendMessage(String msg){
        try{
            client.send(msg);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends {"eventName": eventName, "data": data}; unlike the one-argument overload, failures
     * from send reach the caller.
     */
    public void sendMessage(String eventName, JSONObject data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("eventName", eventName);
        json.put("data", data);
        client.send(json.toString());
    }

    /**
     * The heartbeat is stopped before the client closes, so a pending timeout cannot start a
     * reconnect during a requested shutdown.
     */
    public void close(){
        try{
            if(heartCheck != null){
                heartCheck.destroy();
                heartCheck = null;
            }
            opened = false;
            working = false;
            client.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The old heartbeat goes first so its queued runnables and listener cannot fire again. The
     * client field is nulled before initWebSocket assigns a new one, so late callbacks from the
     * old socket no longer match client.
     */
    private void reconnect(){
        try{
            if(heartCheck != null){
                heartCheck.destroy();
                heartCheck = null;
            }
            if(client != null){
                client.close();
                client = null;
            }
            initWebSocket();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * After this, client and rtcMessageHandler are null, so events stop being forwarded and sends
     * fail until initWebSocket runs again.
     */
    private void destroy(){
        Log.d(TAG, "destroy...");
        try{
            // The heartbeat is stopped too, so its timeout cannot reconnect a torn-down session.
            if(heartCheck != null){
                heartCheck.destroy();
                heartCheck = null;
            }
            client = null;
            if(rtcMessageHandler != null){
                rtcMessageHandler.destroy();
                rtcMessageHandler = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void logThread(){
        Log.d(TAG, "myTid = " + android.os.Process.myTid());
        Log.d(TAG, "currentThread = " + Thread.currentThread().getId());
        Log.d(TAG, "mainThread = " + Looper.getMainLooper().getThread().getId());
    }

    /**
     * Drives the heartbeat on a Handler bound to the thread that built it. Five seconds after
     * start or reset, a probe is sent and a ten-second timeout is queued. A reply calls reset and
     * cancels both; otherwise "reconnect" is emitted about fifteen seconds after the last reset.
     * heartRunnable does not repost itself, so the cycle continues only through reset.
     */
    private class HeartCheck extends Emitter {

        private final int TIMEOUT_RATE = 10 * 1000;//time to wait for a heartbeat reply before reconnecting

        private final int HEART_BEAT_RATE = 5 * 1000;//delay before the next heartbeat is sent

        /**
         * Held weakly, so this helper by itself does not keep a replaced client reachable.
         */
        WeakReference<WebSocketClient> wsClient;

        private Handler heartHandler;

        public HeartCheck(WebSocketClient client){
            heartHandler = new Handler();
            wsClient = new WeakReference<WebSocketClient>(client);
            start();
        }

        private void start(){
            if (heartHandler != null) {
                heartHandler.postDelayed(heartRunnable, HEART_BEAT_RATE);
            }
        }

        public void reset(){
            heartHandler.removeCallbacks(heartRunnable);
            heartHandler.removeCallbacks(timeoutRunnable);
            start();
        }

        /**
         * off() removes every listener, so nothing emitted afterwards reaches the outer reconnect.
         * The socket is then closed if it is still open.
         */
        public void destroy(){
            off();
            if (heartHandler != null) {
                heartHandler.removeCallbacks(heartRunnable);
                heartHandler.removeCallbacks(timeoutRunnable);
                heartHandler = null;
            }
            releaseLastSocket(wsClient);
        }

        private void reconnect(){
            emit("reconnect");
        }

        /**
         * Sends only when the socket is OPEN. heartRunnable ignores the result, so the timeout is
         * armed either way, and a socket that never opens is reconnected once it expires.
         */
        private boolean sendHeart(String str) {
            Boolean flag = false;
            if(wsClient == null || wsClient.get() == null){
                return false;
            }
            WebSocketClient webSocketClient = wsClient.get();
            if (webSocketClient != null) {
                try{
                    if (webSocketClient.getReadyState() == WebSocket.READYSTATE.OPEN){
                        webSocketClient.send(str);
                        flag = true;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            return flag;
        }

        /**
         * Only an OPEN socket is closed; sockets in other states are left as they are, and errors
         * are printed.
         */
        private void releaseLastSocket(WeakReference<WebSocketClient> wsClient) {
            try {
                if (null != wsClient) {
                    WebSocketClient mSocket = wsClient.get();
                    if (mSocket.getReadyState() == WebSocket.READYSTATE.OPEN){
                        mSocket.close();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Runnable heartRunnable = new Runnable() {
            @Override
            public void run(){
                sendHeart("_heratbeat");
                // Armed after every probe; only reset, called from onMessage, or destroy removes
                // it.
                heartHandler.postDelayed(timeoutRunnable, TIMEOUT_RATE);
            }
        };

        private Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the heartbeat handler's thread, so the reconnect and the next HeartCheck
                // are set up there too.
                reconnect();
            }
        };
    }
}
