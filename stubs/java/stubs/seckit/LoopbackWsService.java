package stubs.seckit;

/*
 * STAND-IN support: the loopback WebSocket listener shared by the two local security service stand-ins
 * (SecCtrlService, ws://127.0.0.1:9002, and SecKitService, ws://127.0.0.1:18454). One text frame in, at most
 * one text frame back on the same connection; a frame the service does not answer gets no reply.
 */

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

final class LoopbackWsService extends WebSocketServer {

    private final BiFunction<WebSocket, String, String> handler;

    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    /** handler: the reply to one request frame on its connection, or null for none. */
    LoopbackWsService(int port, BiFunction<WebSocket, String, String> handler) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.handler = handler;
        setReuseAddr(true);
    }

    /** Starts listening and waits until the port is bound. */
    void begin() throws IOException {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) {
                throw new IOException("service did not start on port " + getPort());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        if (failure != null) {
            throw new IOException("cannot listen on port " + getPort() + ": " + failure.getMessage(), failure);
        }
    }

    void end() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        String reply = handler.apply(conn, text);
        if (reply != null && conn.isOpen()) {
            conn.send(reply);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        }
    }
}
