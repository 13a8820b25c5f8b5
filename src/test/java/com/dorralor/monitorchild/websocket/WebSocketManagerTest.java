package com.dorralor.monitorchild.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorralor.monitorchild.TestSupport;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import parent.ParentServer;

@RunWith(RobolectricTestRunner.class)
public class WebSocketManagerTest {

    /** The listener's events, each marked where it did not arrive on the main looper. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Comes from getInstance, and is a fresh instance in each test because resetSingletons runs
     * first.
     */
    private WebSocketManager manager;
    private ParentServer parent;

    private final WebSocketManager.WebSocketListener listener = new WebSocketManager.WebSocketListener() {
        private void record(String event) {
            // Looper.myLooper is null on a thread with no looper, which also counts as off the
            // main looper.
            events.add(Looper.myLooper() == Looper.getMainLooper() ? event : event + " off the main looper");
        }

        @Override public void onConnected() { record("connected"); }
        @Override public void onDisconnected(String reason) { record("disconnected"); }
        @Override public void onMessage(String message) {
            try {
                record("message " + new JSONObject(message).getString("type"));
            } catch (JSONException e) {
                // A message that is not JSON fails the test instead of being recorded.
                throw new AssertionError(e);
            }
        }
        @Override public void onError(String error) { record("error"); }
        @Override public void onReconnecting(int attempt) { record("reconnecting " + attempt); }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        manager = WebSocketManager.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        manager.disconnect();
        if (parent != null) parent.stop();
    }

    @Test
    public void connectsReceivesOnTheMainLooperSendsWithTheUserIdAndDisconnects() throws Exception {
        // Port 0 lets the server take any free port; getPort then gives it to the URL.
        parent = new ParentServer(0, Paths.get("stubs/groups.json"));
        parent.startAndWait();
        manager.init("ws://127.0.0.1:" + parent.getPort(), listener);
        assertEquals(-1, manager.getConnectionStatus());

        manager.connect();
        // On open the server sends a groups message and then an apps request, so three events are
        // expected, all unmarked, meaning they arrived on the main looper.
        TestSupport.idleUntil(() -> events.size() >= 3);
        assertEquals(List.of("connected", "message groups", "message apps"), events);
        assertEquals(1, manager.getConnectionStatus());

        manager.setUserid("child-1");
        manager.sendMessage(new JSONObject().put("type", "ping"));
        TestSupport.idleUntil(() -> !parent.received.isEmpty());
        JSONObject sent = new JSONObject(parent.received.get(0));
        assertEquals("ping", sent.getString("type"));
        // The user id set above is expected to be added to every outgoing message.
        assertEquals("child-1", sent.getString("userId"));

        // Passing the same URL still makes the manager reconnect, which shows up as a second
        // connected event.
        manager.updateServerUrl("ws://127.0.0.1:" + parent.getPort());
        TestSupport.idleUntil(() -> events.stream().filter("connected"::equals).count() == 2);
        assertEquals(1, manager.getConnectionStatus());

        manager.disconnect();
        assertEquals(-1, manager.getConnectionStatus());
        assertFalse(manager.isConnected());
    }

    @Test
    public void aRefusedConnectionRetriesAfterItsBackoffUntilReconnectingStops() throws Exception {
        int port;
        // Binding a socket and then closing it gives a port with no listener, so every connect
        // attempt is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        manager.init("ws://127.0.0.1:" + port, listener);
        manager.connect();
        TestSupport.idleUntil(() -> events.contains("reconnecting 1"));
        assertTrue(events.contains("error"));

        // The second retry must not come 3100 ms after the first one was reported, counting 2900
        // ms of looper time plus 200 ms of real time for background work to post. It comes after
        // another 100 ms of looper time, so the backoff here is about 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_900));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("reconnecting 2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestSupport.idleUntil(() -> events.contains("reconnecting 2"));

        // After stopReconnect, 6000 ms passes with no third attempt and the count stays at 2;
        // startReconnect resumes with attempt 3.
        manager.stopReconnect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6_000));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, manager.getReconnectAttempts());
        assertFalse(events.contains("reconnecting 3"));
        manager.startReconnect();
        TestSupport.idleUntil(() -> events.contains("reconnecting 3"));
        // No callback along the failure and retry path ran off the main looper.
        assertFalse(events.stream().anyMatch(e -> e.endsWith("main looper")));
    }
}
