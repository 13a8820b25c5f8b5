/*
 * Stand-in for the parent's server, which commands the child's phone and so is not rebuilt here.
 * It runs on Java-WebSocket's own server class: when the app connects it sends a groups message,
 * read from a JSON file, and an apps request; it prints each message that passes and keeps those
 * that the app sends.
 */
package parent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class ParentServer extends WebSocketServer {

    /** What the app has sent, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final String groupsJson;
    private final CountDownLatch started = new CountDownLatch(1);

    /** Listens on 127.0.0.1 at the given port (0 for any free one); groupsFile holds the groups' JSON array. */
    public ParentServer(int port, Path groupsFile) throws IOException {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        groupsJson = new String(Files.readAllBytes(groupsFile), StandardCharsets.UTF_8);
    }

    /** Starts listening and waits until the socket is bound. */
    public void startAndWait() throws InterruptedException {
        start();
        started.await(10, TimeUnit.SECONDS);
    }

    @Override
    public void onStart() {
        System.out.println("parent: listening on " + getAddress().getHostString() + ":" + getPort());
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("parent: app connected");
        send(conn, "{\"type\":\"groups\",\"data\":" + groupsJson + "}");
        send(conn, "{\"type\":\"apps\"}");
    }

    private void send(WebSocket conn, String message) {
        System.out.println("parent -> app: " + message);
        conn.send(message);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("app -> parent: " + message);
        received.add(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("parent: app disconnected (" + code + ")");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("parent: error " + ex);
    }
}
