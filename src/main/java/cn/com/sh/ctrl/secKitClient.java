/*
 * WebSocket client that turns asynchronous text messages into a blocking request/reply. call
 * clears the stored reply, sends, and waits on this object's monitor for up to 3 s. onMessage
 * stores the incoming text and wakes the waiter. Open, close and binary events are ignored, and
 * errors are logged.
 */
package cn.com.sh.ctrl;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;

import org.apache.log4j.Logger;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

public class secKitClient extends WebSocketClient {
	private static final Logger logger = Logger.getLogger(secKitClient.class);

	/**
	 * Latest text reply, written by the socket thread in onMessage and read by call; null means
	 * nothing arrived yet.
	 */
	private String message;
	/**
	 * Reply wait in milliseconds (3 s).
	 */
	private long timeOut = 3000;

	public secKitClient(URI serverUri, Draft draft) {
		super(serverUri, draft);
	}

	public secKitClient(URI serverURI) {
		super(serverURI);
	}

	@Override
	public void onOpen(ServerHandshake handshakedata) {
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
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
	}

	@Override
	public void onError(Exception ex) {
		logger.error("an error occurred:" + ex);
	}

	/**
	 * Returns the reply to this text, or null when none came within the 3 s timeout.
	 */
	public String call(String text) throws NotYetConnectedException {
		synchronized (this) {
			this.message = null;
			super.send(text);
			try {
				// wait releases the monitor so onMessage can enter; any text message that arrives
				// during the wait is taken as the reply, with no matching to the request.
				this.wait(timeOut);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return message;
	}
}
