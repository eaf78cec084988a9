/*
 * Stand-in for the signalling server, which can't be had: a WebSocket server on this machine's
 * loopback that does the project's signalling protocol for real. It gives each
 * socket an id, keeps rooms by name, forwards offers, answers and ICE candidates between their
 * members, and answers the heartbeat. Start it with the port as its one argument.
 */
package signalling;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignallingServer extends WebSocketServer {
    private final Map<WebSocket, String> ids = new HashMap<>();
    private final Map<String, WebSocket> sockets = new HashMap<>();
    private final Map<String, Set<String>> rooms = new HashMap<>();
    private final Map<String, String> roomOf = new HashMap<>();
    private int lastId = 0;

    public SignallingServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        new SignallingServer(Integer.parseInt(args[0])).start();
    }

    @Override
    public void onStart() {
        System.out.println("signalling server on " + getAddress());
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        String id = "peer" + (++lastId);
        ids.put(conn, id);
        sockets.put(id, conn);
        System.out.println(id + " connected");
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        if (message.equals("_heratbeat")) {
            conn.send("__heratbeat");
            return;
        }
        String id = ids.get(conn);
        try {
            JSONObject frame = new JSONObject(message);
            String eventName = frame.getString("eventName");
            JSONObject data = frame.getJSONObject("data");
            if (eventName.equals("__join")) {
                join(id, data.getString("room"));
            } else if (eventName.equals("__offer") || eventName.equals("__answer")
                    || eventName.equals("__ice_candidate")) {
                WebSocket to = sockets.get(data.getString("socketId"));
                if (to != null) {
                    System.out.println(id + " -> " + data.getString("socketId") + " " + eventName.substring(1));
                    send(to, eventName.substring(1), data.put("socketId", id));
                }
            }
        } catch (JSONException e) {
            System.out.println(id + " sent a frame that is not understood: " + message);
        }
    }

    private void join(String id, String room) throws JSONException {
        leave(id);
        Set<String> members = rooms.computeIfAbsent(room, name -> new LinkedHashSet<>());
        for (String member : members) {
            send(sockets.get(member), "_new_peer", new JSONObject().put("socketId", id));
        }
        send(sockets.get(id), "_peers", new JSONObject().put("connections", new JSONArray(members)).put("you", id));
        System.out.println(id + " joined " + room + " with " + members);
        members.add(id);
        roomOf.put(id, room);
    }

    private void leave(String id) throws JSONException {
        String room = roomOf.remove(id);
        if (room == null) {
            return;
        }
        Set<String> members = rooms.get(room);
        members.remove(id);
        for (String member : members) {
            System.out.println(member + " <- _remove_peer " + id);
            send(sockets.get(member), "_remove_peer", new JSONObject().put("socketId", id));
        }
    }

    private static void send(WebSocket conn, String eventName, JSONObject data) throws JSONException {
        conn.send(new JSONObject().put("eventName", eventName).put("data", data).toString());
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String id = ids.remove(conn);
        sockets.remove(id);
        System.out.println(id + " closed (" + code + ")");
        try {
            leave(id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error: " + ex);
    }
}
