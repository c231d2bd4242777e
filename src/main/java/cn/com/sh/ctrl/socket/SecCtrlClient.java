/*
 * WebSocket client offering a blocking request/reply over text messages with a 60 s wait. call
 * clears the stored reply, sends, and waits on the object's monitor; onMessage stores each
 * incoming text and notifies. When the handshake completes it sends a fixed greeting and logs.
 * Close events and binary messages are only logged, and errors go to standard error.
 */
package cn.com.sh.ctrl.socket;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;

import org.apache.log4j.Logger;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

public class SecCtrlClient extends WebSocketClient {
	private static final Logger logger = Logger.getLogger(SecCtrlClient.class);

	/**
	 * Last received text, shared between the socket thread and call under this object's monitor.
	 */
	private String message;
	/**
	 * 60000 ms, so call can block for up to a minute.
	 */
	private long timeOut = 60000;

	public SecCtrlClient(URI serverUri, Draft draft) {
		super(serverUri, draft);
	}

	public SecCtrlClient(URI serverURI) {
		super(serverURI);
	}

	@Override
	public void onOpen(ServerHandshake handshakedata) {
		// Sent on every successful handshake, before any call.
		send("Hello, it is me. Mario :)");
		logger.info("new connection opened");
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		logger.info("closed with exit code " + code + " additional info: "
				+ reason);
	}

	@Override
	public void onMessage(String message) {
		synchronized (this) {
			this.message = message;
			this.notifyAll();
		}
	}

	@Override
	public void onMessage(ByteBuffer message) {
		logger.info("received ByteBuffer");
	}

	@Override
	public void onError(Exception ex) {
		System.err.println("an error occurred:" + ex);
	}

	/**
	 * Returns the reply to this text, or null when none came within the timeout.
	 */
	public String call(String text) throws NotYetConnectedException {
		synchronized (this) {
			this.message = null;
			super.send(text);
			try {
				// Returns early when onMessage notifies, otherwise after the full timeout with
				// message still null.
				this.wait(timeOut);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return message;
	}
}
