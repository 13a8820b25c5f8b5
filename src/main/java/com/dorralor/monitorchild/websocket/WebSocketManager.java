/*
 * Keeps one process-wide WebSocket client connection to a configurable server address, passing its
 * events to a single listener and retrying with growing delays after the connection closes.
 * Callers get the shared instance, call init with the address and listener, optionally set a user
 * id, then call connect; sendMessage adds that id to each outgoing JSON object. Library callbacks
 * update isConnecting and reconnectAttempts and hand events to the notify methods, which post them
 * to the main thread. A close calls scheduleReconnect, whose delayed task calls connect again
 * while shouldReconnect stays set; disconnect and stopReconnect clear that flag to end the cycle.
 */
package com.dorralor.monitorchild.websocket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * WebSocket连接管理器
 * 负责管理WebSocket连接的建立、维护和重连
 */
public class WebSocketManager {
    private static final String TAG = "WebSocketManager";
    /**
     * Delay before the first retry; each later attempt doubles it, up to the cap below.
     */
    private static final long RECONNECT_DELAY_MS = 3000;  // 重连延迟3秒
    private static final long MAX_RECONNECT_DELAY_MS = 30000;  // 最大重连延迟30秒

    private static WebSocketManager instance;
    private WebSocketClient webSocketClient;
    private String serverUrl;
    private String userid;
    /**
     * Set from the moment connect starts a client until the library reports open, error or close;
     * while it is set, connect will not start a second client.
     */
    private AtomicBoolean isConnecting = new AtomicBoolean(false);
    /**
     * Read by the close callback and by each pending delayed retry, so clearing it also
     * cancels a retry already posted.
     */
    private AtomicBoolean shouldReconnect = new AtomicBoolean(true);
    /**
     * Retries since the last successful open or reset; it drives the backoff delay and is passed
     * to onReconnecting.
     */
    private AtomicInteger reconnectAttempts = new AtomicInteger(0);
    /**
     * Bound to the main looper, so listener callbacks and delayed retries run on the main thread
     * whichever thread raised them.
     */
    private Handler mainHandler;
    private WebSocketListener listener;

    // WebSocket事件监听接口
    public interface WebSocketListener {
        void onConnected();
        void onDisconnected(String reason);
        void onMessage(String message);
        void onError(String error);
        void onReconnecting(int attempt);
    }

    private WebSocketManager() {
        mainHandler = new Handler(Looper.getMainLooper());
        // Starts empty so sendMessage has a non-null value to add before setUserid is called.
        this.userid = "";
    }

    /**
     * Lazily creates the single instance; synchronized so two threads racing on first use cannot
     * create two managers.
     */
    public static synchronized WebSocketManager getInstance() {
        if (instance == null) {
            instance = new WebSocketManager();
        }
        return instance;
    }

    /**
     * 初始化WebSocket管理器
     */
    public void init(String serverUrl, WebSocketListener listener) {
        // Only records configuration and re-enables retries with a fresh backoff; nothing is
        // opened, so connect must follow.
        this.serverUrl = serverUrl;
        this.listener = listener;
        this.shouldReconnect.set(true);
        this.reconnectAttempts.set(0);
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    /**
     * 更新服务器地址
     */
    public void updateServerUrl(String newUrl) {
        this.serverUrl = newUrl;
        Log.i(TAG, "\u670d\u52a1\u5668\u5730\u5740\u5df2\u66f4\u65b0\u4e3a: " + newUrl);

        // 如果已连接，断开并重新连接
        if (webSocketClient != null && webSocketClient.isOpen()) {
            disconnect();
            // disconnect cleared the retry flag, so it must be restored before connecting or later
            // drops would not be retried.
            shouldReconnect.set(true);
            reconnectAttempts.set(0);
            connect();
        }
    }

    /**
     * 连接WebSocket服务器
     */
    public void connect() {
        // Without an address from init or updateServerUrl, the call reports through onError and
        // returns, scheduling no retry.
        if (serverUrl == null || serverUrl.isEmpty()) {
            Log.e(TAG, "\u670d\u52a1\u5668\u5730\u5740\u4e0d\u80fd\u4e3a\u7a7a");
            notifyError("\u670d\u52a1\u5668\u5730\u5740\u4e0d\u80fd\u4e3a\u7a7a");
            return;
        }

        // 避免重复连接
        if (isConnecting.get()) {
            Log.d(TAG, "\u6b63\u5728\u8fde\u63a5\u4e2d\uff0c\u5ffd\u7565\u91cd\u590d\u8fde\u63a5\u8bf7\u6c42");
            return;
        }

        if (webSocketClient != null && webSocketClient.isOpen()) {
            Log.d(TAG, "WebSocket\u5df2\u8fde\u63a5");
            return;
        }

        // Set before the client is built so that a second connect arriving meanwhile, such as a
        // pending retry, returns early.
        isConnecting.set(true);
        
        try {
            // URI.create throws IllegalArgumentException on a malformed address, which lands in
            // the catch below and schedules a retry while retries are enabled.
            URI uri = URI.create(serverUrl);
            webSocketClient = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    Log.i(TAG, "WebSocket\u8fde\u63a5\u6210\u529f");
                    isConnecting.set(false);
                    // A successful open restarts the backoff, so the next drop waits only the base
                    // delay again.
                    reconnectAttempts.set(0);
                    notifyConnected();
                }

                @Override
                public void onMessage(String message) {
                    Log.d(TAG, "\u6536\u5230\u6d88\u606f: " + message);
                    notifyMessage(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.w(TAG, "WebSocket\u8fde\u63a5\u5173\u95ed: code=" + code + ", reason=" + reason + ", remote=" + remote);
                    // A client that updateServerUrl has replaced leaves the new one's state alone.
                    if (webSocketClient != null && webSocketClient != this) return;
                    isConnecting.set(false);
                    notifyDisconnected(reason);
                    
                    // 自动重连
                    if (shouldReconnect.get()) {
                        scheduleReconnect();
                    }
                }

                @Override
                public void onError(Exception ex) {
                    Log.e(TAG, "WebSocket\u9519\u8bef: " + ex.getMessage(), ex);
                    isConnecting.set(false);
                    notifyError(ex.getMessage());
                    // An error that ends the connection, a refused one included, is followed by
                    // onClose, which schedules the reconnect; scheduling here too retried twice.
                }

                @Override
                public void onWebsocketPing(WebSocket conn, Framedata f) {
                    // Calling super keeps the library's default ping handling, which answers with
                    // a pong; the override only adds console output.
                    super.onWebsocketPing(conn, f);
                    System.out.println("Received ping: " + f);
                }

                @Override
                public void onWebsocketPong(WebSocket conn, Framedata f) {
                    super.onWebsocketPong(conn, f);
                    System.out.println("Received pong: " + f);
                }

            };
            // Enables the library's debug output through a system property, which affects the
            // whole process.
            System.setProperty("org.java_websocket.DEBUG", "true");
            // Interval in seconds for the library's ping-based check that closes a connection
            // whose peer stops answering; that close then runs onClose and its retry.
            webSocketClient.setConnectionLostTimeout(30);
            // Returns at once; the handshake runs on the library's own thread and its outcome
            // arrives through the callbacks above.
            webSocketClient.connect();
            
        } catch (Exception e) {
            Log.e(TAG, "\u521b\u5efaWebSocket\u8fde\u63a5\u5931\u8d25: " + e.getMessage(), e);
            isConnecting.set(false);
            notifyError("\u521b\u5efa\u8fde\u63a5\u5931\u8d25: " + e.getMessage());
            
            if (shouldReconnect.get()) {
                scheduleReconnect();
            }
        }
    }

    /**
     * 发送消息
     */
    public void sendMessage(JSONObject message) {
        if (webSocketClient != null && webSocketClient.isOpen()) {
            try {
                // Adds or overwrites the userId key on the caller's own object, so the object
                // still carries it after the call.
                message.put("userId", userid);
                webSocketClient.send(message.toString());
                Log.d(TAG, "\u53d1\u9001\u6d88\u606f: " + message);
            } catch (Exception e) {
                Log.e(TAG, "\u53d1\u9001\u6d88\u606f\u5931\u8d25: " + e.getMessage(), e);
            }
        } else {
            // Messages sent while not connected are dropped, not queued.
            Log.w(TAG, "WebSocket\u672a\u8fde\u63a5\uff0c\u65e0\u6cd5\u53d1\u9001\u6d88\u606f");
        }
    }

    /**
     * 断开WebSocket连接
     */
    public void disconnect() {
        // Cleared first so neither the onClose that close below triggers nor a retry already
        // posted reconnects.
        shouldReconnect.set(false);
        
        if (webSocketClient != null) {
            try {
                webSocketClient.close();
            } catch (Exception e) {
                Log.e(TAG, "\u5173\u95edWebSocket\u8fde\u63a5\u5931\u8d25: " + e.getMessage(), e);
            }
            // With the field null, getConnectionStatus reports -1 and isConnected reports false.
            webSocketClient = null;
        }
        
        isConnecting.set(false);
        reconnectAttempts.set(0);
        Log.i(TAG, "WebSocket\u8fde\u63a5\u5df2\u65ad\u5f00");
    }

    /**
     * 检查连接状态
     */
    public boolean isConnected() {
        return webSocketClient != null && webSocketClient.isOpen();
    }

    /**
     * 获取连接状态
     */
    public int getConnectionStatus() {
        // Order matters: a pending handshake reports 0 before isOpen is consulted, and a client
        // whose handshake failed reports 2.
        if (webSocketClient == null) {
            return -1; // 未初始化
        }
        if (isConnecting.get()) {
            return 0; // 连接中
        }
        if (webSocketClient.isOpen()) {
            return 1; // 已连接
        }
        return 2; // 已断开
    }

    /**
     * 计划重连
     */
    private void scheduleReconnect() {
        // The exponent stops at 4, so attempts 1 to 4 wait 3000, 6000, 12000 and 24000 ms; from
        // attempt 5 the raw 48000 ms is capped to 30000.
        int attempt = reconnectAttempts.incrementAndGet();
        
        // 计算延迟时间（指数退避）
        long delay = Math.min(
            RECONNECT_DELAY_MS * (long) Math.pow(2, Math.min(attempt - 1, 4)),
            MAX_RECONNECT_DELAY_MS
        );
        
        Log.i(TAG, "\u51c6\u5907\u7b2c " + attempt + " \u6b21\u91cd\u8fde\uff0c" + delay + "ms\u540e\u6267\u884c");
        // The listener hears of the attempt when it is scheduled, not when it fires.
        notifyReconnecting(attempt);
        
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shouldReconnect.get()) {
                    connect();
                }
            }
        }, delay);
    }

    /**
     * 重置重连配置
     */
    public void resetReconnectAttempts() {
        // Restarts the backoff at the base delay and re-enables retries, without connecting.
        reconnectAttempts.set(0);
        shouldReconnect.set(true);
    }

    /**
     * 停止自动重连
     * 用于防止在不需要时反复重连
     */
    public void stopReconnect() {
        // Leaves any open connection in place; only future retries stop, including one already
        // posted.
        shouldReconnect.set(false);
        Log.i(TAG, "\u5df2\u505c\u6b62\u81ea\u52a8\u91cd\u8fde");
    }

    /**
     * 启动自动重连
     */
    public void startReconnect() {
        shouldReconnect.set(true);
        Log.i(TAG, "\u5df2\u542f\u52a8\u81ea\u52a8\u91cd\u8fde");
        // 如果当前未连接，立即触发一次连接尝试
        if (webSocketClient == null || !webSocketClient.isOpen()) {
            connect();
        }
    }

    /**
     * 获取重连次数
     */
    public int getReconnectAttempts() {
        // Reads zero again after a successful open, a reset, init or disconnect.
        return reconnectAttempts.get();
    }

    /**
     * 获取服务器地址
     */
    public String getServerUrl() {
        return serverUrl;
    }

    // 通知方法（投递到主线程执行）
    private void notifyConnected() {
        // Each notify method checks the listener when posting; the task reads the field again when
        // it runs on the main thread.
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnected();
                }
            });
        }
    }

    private void notifyDisconnected(final String reason) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDisconnected(reason);
                }
            });
        }
    }

    private void notifyMessage(final String message) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMessage(message);
                }
            });
        }
    }

    /**
     * Called both from library callbacks and from connect itself, so every error reaches the
     * listener on the main thread.
     */
    private void notifyError(final String error) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(error);
                }
            });
        }
    }

    private void notifyReconnecting(final int attempt) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // attempt was captured when the retry was scheduled, so each notification
                    // carries its own number.
                    listener.onReconnecting(attempt);
                }
            });
        }
    }
}
