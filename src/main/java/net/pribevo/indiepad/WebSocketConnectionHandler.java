/*
 * Joins a game session and sends pad messages over a Java-WebSocket client. connect builds a fresh
 * client whose callbacks run on the library's own thread: onOpen sends the join, onMessage stores
 * the pad number and marks the join, and onClose records the reason. A latch lets connect block
 * until the first answer or close, or until JOIN_TIMEOUT seconds pass. After a join, a close posts
 * a 'connection lost' error to the main thread, but disconnect clears joined first, so a close the
 * app asks for reports nothing.
 */
package net.pribevo.indiepad;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Joins the game session at wsUrl over a WebSocket, and sends the pad's messages to it.
 */
class WebSocketConnectionHandler extends ConnectionHandler {

    private static final String TAG = "WebSocketConnection";
    /**
     * Seconds that connect waits for the server's answer to the join message.
     */
    static final int JOIN_TIMEOUT = 5;

    /**
     * The server's address and the session to join, as the game's QR code gives them.
     */
    String wsUrl;
    String wsSessionID;
    /**
     * The pad number that the server gave on joining.
     */
    int wsID;

    private WebSocketClient client;
    /**
     * Volatile because the client's thread writes it while connect's caller and disconnect read
     * it; it is true only from a received padID until the next close or disconnect.
     */
    private volatile boolean joined;
    private volatile String closeReason;

    /**
     * Sends {"c":"JOIN","sessionID":..} and waits for the server's {"padID":N}.
     */
    @Override
    void connect() throws ConnectionFailedException {
        final CountDownLatch answered = new CountDownLatch(1);
        joined = false;
        closeReason = null;
        try {
            client = new WebSocketClient(new URI(wsUrl)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    try {
                        JSONObject join = new JSONObject();
                        join.put("c", "JOIN");
                        join.put("sessionID", wsSessionID);
                        send(join.toString());
                    } catch (JSONException e) {
                        Log.e(TAG, "Error " + e.toString());
                    }
                }

                @Override
                public void onMessage(String message) {
                    try {
                        // A message without an integer padID throws before joined is set, so it
                        // still releases the latch but ends in a failed connect.
                        wsID = new JSONObject(message).getInt("padID");
                        joined = true;
                    } catch (JSONException e) {
                        Log.e(TAG, "Error " + e.toString());
                    }
                    answered.countDown();
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // Counting down here as well keeps connect from waiting out the full timeout
                    // when the server closes at once, as it does for an unknown session.
                    closeReason = reason;
                    answered.countDown();
                    // Only a joined connection that the app didn't close itself is reported.
                    if (joined) {
                        joined = false;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ConnectionProvider.showError(R.string.error_connection_lost);
                            }
                        });
                    }
                }

                @Override
                public void onError(Exception ex) {
                    Log.e(TAG, "Error " + ex.toString());
                }
            };
        } catch (URISyntaxException e) {
            throw new ConnectionFailedException(e.getMessage());
        }
        // Returns at once; the handshake and all callbacks happen on the client's own thread.
        client.connect();
        try {
            // The result of await is not checked: joined alone decides success, so a timeout and a
            // close without a join both fail below.
            answered.await(JOIN_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!joined) {
            client.close();
            // The reason is null when no close arrived before the timeout, and empty when the
            // close gave none.
            if (closeReason == null || closeReason.isEmpty())
                throw new ConnectionFailedException();
            throw new ConnectionFailedException(closeReason);
        }
    }

    @Override
    void disconnect() {
        // Cleared before close, so the resulting onClose reports no lost connection.
        joined = false;
        if (client != null)
            client.close();
    }

    @Override
    void send(JSONObject message) {
        // Messages are dropped, not queued, while there is no client or it is not open.
        if (client != null && client.isOpen())
            client.send(message.toString());
    }
}
