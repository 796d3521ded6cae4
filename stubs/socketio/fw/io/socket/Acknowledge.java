// Stand-in replacement for the socket.io 0.9 client library (fw.io.socket), which can't be had
// here: a small client of our own that speaks the xhr-polling transport.
package fw.io.socket;

/**
 * Handed to the callback with each incoming frame. The app never acknowledges a frame, so this
 * stand-in sends no acknowledgements and the interface has no members.
 */
public interface Acknowledge {
}
