// Stand-in replacement for the socket.io 0.9 client library (fw.io.socket), which can't be had
// here: a small client of our own that speaks the xhr-polling transport.
package fw.io.socket;

/**
 * Handed to the callback with each incoming frame. Calling ack answers the frame when the server
 * asked for an acknowledgement; otherwise it does nothing.
 */
public interface Acknowledge {

	void ack(Object... args);

}
