// Stand-in replacement for the socket.io 0.9 client library (fw.io.socket), which can't be had
// here: a small client of our own that speaks the xhr-polling transport.
package fw.io.socket;

/**
 * A failed handshake, a broken poll or an error frame from the server.
 */
public class SocketIOException extends Exception {

	private static final long serialVersionUID = 1L;

	public SocketIOException(String message) {
		super(message);
	}

	public SocketIOException(String message, Throwable cause) {
		super(message, cause);
	}

}
