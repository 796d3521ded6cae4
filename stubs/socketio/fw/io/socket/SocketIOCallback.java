// Stand-in replacement for the socket.io 0.9 client library (fw.io.socket), which can't be had
// here: a small client of our own that speaks the xhr-polling transport.
package fw.io.socket;

import org.json.JSONObject;

/**
 * Receives what arrives on a connection. Every method runs on the connection's own dispatch
 * thread, one at a time, in the order the frames arrived.
 */
public interface SocketIOCallback {

	/** A JSON message frame (type 4). */
	void onMessage(JSONObject json, Acknowledge ack);

	/** A plain message frame (type 3). */
	void onMessage(String data, Acknowledge ack);

	/** An error frame (type 7) or a failed poll. */
	void onError(SocketIOException socketIOException);

	/** The server closed the connection (type 0), or a poll failed. */
	void onDisconnect();

	/** The server confirmed the connection (type 1). */
	void onConnect();

	/** An event frame (type 5); args are org.json objects, arrays or plain values. */
	void on(String event, Acknowledge ack, Object... args);

}
