// Stand-in for a game's server, which this project does not hold. It makes a session, prints the
// join text that its QR code would carry, lets pads join that session and prints what they send.
// Start: mvn -q compile exec:java -Dexec.mainClass=gameserver.GameServer -Dexec.args=PORT -Dexec.classpathScope=compile
package gameserver;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class GameServer extends WebSocketServer {

    public final String sessionID = UUID.randomUUID().toString();
    /**
     * Every line that the server printed, in order.
     */
    public final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private int pads;

    public GameServer(int port) {
        super(new InetSocketAddress("localhost", port));
        setReuseAddr(true);
    }

    /**
     * The text of the session's QR code, once the server listens.
     */
    public String joinText() throws InterruptedException, JSONException {
        started.await();
        return new JSONObject().put("url", "ws://localhost:" + getPort()).put("sessionID", sessionID).toString();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        try {
            JSONObject m = new JSONObject(message);
            switch (m.getString("c")) {
                case "JOIN":
                    if (!sessionID.equals(m.optString("sessionID"))) {
                        conn.close(CloseFrame.POLICY_VALIDATION, "Unknown session");
                        return;
                    }
                    pads++;
                    conn.send(new JSONObject().put("padID", pads).toString());
                    print("pad " + pads + " joined");
                    break;
                case "D":
                case "U":
                    print("pad " + m.getInt("padID") + (m.getString("c").equals("D") ? " keydown " : " keyup ") + m.getInt("k"));
                    break;
                case "QR":
                    print("QR " + joinText());
                    break;
                case "CLOSEGAME":
                    print("CLOSEGAME: the game closed");
                    break;
            }
        } catch (JSONException | InterruptedException e) {
            print("bad message " + message);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println(ex);
    }

    private void print(String line) {
        System.out.println(line);
        printed.add(line);
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(Integer.parseInt(args[0]));
        server.start();
        server.print(server.joinText());
    }
}
