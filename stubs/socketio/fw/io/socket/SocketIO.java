// Stand-in replacement for the socket.io 0.9 client library (fw.io.socket), which can't be had
// here: a small client of our own that speaks the xhr-polling transport.
package fw.io.socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One socket.io 0.9 connection over xhr-polling. connect() does the handshake
 * (GET /socket.io/1/?query, answered "sid:heartbeat:close:transports") and starts a thread that
 * long-polls /socket.io/1/xhr-polling/sid; frames are sent with POST to the same address. Frames
 * are handed to the callback on a dispatch thread of their own.
 */
public class SocketIO {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final char MARK = '\ufffd';
	private static final Acknowledge NO_ACK = new Acknowledge() {
	};

	private final URI uri;
	private final SocketIOCallback callback;
	private final AtomicBoolean closed = new AtomicBoolean(false);
	private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "socket.io-dispatch");
			t.setDaemon(true);
			return t;
		}
	});
	private String base;
	private int readTimeout = 60000;
	private volatile HttpURLConnection polling;

	public SocketIO(URI uri, SocketIOCallback callback) {
		this.uri = uri;
		this.callback = callback;
	}

	/**
	 * Handshakes on the URI's host and port, passing the URI's query. A refused or failed
	 * handshake throws, with the HTTP status in the message (e.g. "403").
	 */
	public void connect() throws SocketIOException {
		String root = uri.getScheme() + "://" + uri.getHost()
				+ (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + "/socket.io/1/";
		String query = uri.getRawQuery();
		String answer;
		try {
			HttpURLConnection c = open(root + (query == null ? "" : "?" + query));
			int code = c.getResponseCode();
			if (code != 200) {
				c.disconnect();
				throw new SocketIOException("handshake refused: HTTP " + code);
			}
			answer = read(c).trim();
		} catch (IOException e) {
			throw new SocketIOException("handshake failed: " + e.getMessage(), e);
		}
		String[] parts = answer.split(":");
		if (parts.length < 4 || !Arrays.asList(parts[3].split(",")).contains("xhr-polling")) {
			throw new SocketIOException("handshake answer not understood: " + answer);
		}
		try {
			int heartbeat = Integer.parseInt(parts[1]);
			if (heartbeat > 0) {
				readTimeout = (heartbeat + 10) * 1000;
			}
		} catch (NumberFormatException ignored) {
		}
		base = root + "xhr-polling/" + parts[0];
		Thread poller = new Thread(new Runnable() {
			@Override
			public void run() {
				poll();
			}
		}, "socket.io-poll");
		poller.setDaemon(true);
		poller.start();
	}

	/**
	 * Closes the connection and tells the server so. Calling it again does nothing; it never calls
	 * onDisconnect itself.
	 */
	public void disconnect() {
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		HttpURLConnection c = polling;
		if (c != null) {
			c.disconnect();
		}
		if (base != null) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						send("0::");
					} catch (IOException ignored) {
					}
				}
			}, "socket.io-close");
			t.setDaemon(true);
			t.start();
		}
		dispatcher.shutdown();
	}

	private void poll() {
		while (!closed.get()) {
			List<String> frames;
			try {
				HttpURLConnection c = open(base + "?t=" + System.currentTimeMillis());
				c.setReadTimeout(readTimeout);
				polling = c;
				int code = c.getResponseCode();
				if (code != 200) {
					throw new IOException("poll answered HTTP " + code);
				}
				frames = frames(read(c));
			} catch (IOException e) {
				fail(e);
				return;
			} finally {
				polling = null;
			}
			for (String frame : frames) {
				if (closed.get() || !handle(frame)) {
					return;
				}
			}
		}
	}

	/** Handles one frame "type:id:endpoint:data"; false ends the poll loop. */
	private boolean handle(String frame) {
		int typeEnd = frame.indexOf(':');
		if (typeEnd < 0) {
			return true;
		}
		String type = frame.substring(0, typeEnd);
		int idEnd = frame.indexOf(':', typeEnd + 1);
		int endpointEnd = idEnd < 0 ? -1 : frame.indexOf(':', idEnd + 1);
		// Only the frame's data is kept: the message id and endpoint are skipped, so frames for
		// every endpoint reach this one callback, whereas socket.io 0.9 clients route each frame
		// to the socket of its endpoint (namespace).
		final String data = endpointEnd < 0 ? "" : frame.substring(endpointEnd + 1);
		final Acknowledge ack = NO_ACK;
		try {
			if (type.equals("0")) {
				if (closed.compareAndSet(false, true)) {
					dispatch(new Runnable() {
						@Override
						public void run() {
							callback.onDisconnect();
						}
					});
					dispatcher.shutdown();
				}
				return false;
			} else if (type.equals("1")) {
				dispatch(new Runnable() {
					@Override
					public void run() {
						callback.onConnect();
					}
				});
			} else if (type.equals("2")) {
				// The stub answers a heartbeat only when the server sends one and keeps no timer
				// of its own; the poll's read timeout (heartbeat + 10 s, e.g. 25 becomes 35000 ms)
				// is what notices a silent server.
				send("2::");
			} else if (type.equals("3")) {
				dispatch(new Runnable() {
					@Override
					public void run() {
						callback.onMessage(data, ack);
					}
				});
			} else if (type.equals("4")) {
				final JSONObject json = new JSONObject(data);
				dispatch(new Runnable() {
					@Override
					public void run() {
						callback.onMessage(json, ack);
					}
				});
			} else if (type.equals("5")) {
				JSONObject event = new JSONObject(data);
				final String name = event.getString("name");
				JSONArray list = event.optJSONArray("args");
				final Object[] args = new Object[list == null ? 0 : list.length()];
				for (int i = 0; i < args.length; i++) {
					args[i] = list.get(i);
				}
				dispatch(new Runnable() {
					@Override
					public void run() {
						callback.on(name, ack, args);
					}
				});
			} else if (type.equals("7")) {
				dispatch(new Runnable() {
					@Override
					public void run() {
						callback.onError(new SocketIOException(data));
					}
				});
			}
			// 6 (ack) and 8 (noop) need nothing.
		} catch (JSONException e) {
			final SocketIOException error = new SocketIOException("bad frame: " + frame, e);
			dispatch(new Runnable() {
				@Override
				public void run() {
					callback.onError(error);
				}
			});
		} catch (IOException e) {
			fail(e);
			return false;
		}
		return true;
	}

	/** A broken poll or send: onError, then onDisconnect, unless disconnect() came first. */
	private void fail(IOException e) {
		// The first failed poll or send ends the connection for good: this stub never tries to
		// reconnect, where the socket.io 0.9 client retries by default.
		if (closed.compareAndSet(false, true)) {
			final SocketIOException error = new SocketIOException("connection lost: " + e.getMessage(), e);
			dispatch(new Runnable() {
				@Override
				public void run() {
					callback.onError(error);
					callback.onDisconnect();
				}
			});
			dispatcher.shutdown();
		}
	}

	private void dispatch(Runnable task) {
		try {
			dispatcher.execute(task);
		} catch (RejectedExecutionException ignored) {
			// closed meanwhile
		}
	}

	private synchronized void send(String frame) throws IOException {
		HttpURLConnection c = open(base);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
		OutputStream out = c.getOutputStream();
		out.write(frame.getBytes(UTF8));
		out.close();
		int code = c.getResponseCode();
		read(c);
		if (code != 200) {
			throw new IOException("send answered HTTP " + code);
		}
	}

	/** Splits a body into frames: one bare frame, or several framed as \ufffd len \ufffd frame. */
	private static List<String> frames(String body) throws IOException {
		List<String> out = new ArrayList<String>();
		if (body.length() == 0 || body.charAt(0) != MARK) {
			if (body.length() > 0) {
				out.add(body);
			}
			return out;
		}
		int i = 0;
		try {
			while (i < body.length()) {
				int j = body.indexOf(MARK, i + 1);
				int length = Integer.parseInt(body.substring(i + 1, j));
				out.add(body.substring(j + 1, j + 1 + length));
				i = j + 1 + length;
			}
		} catch (RuntimeException e) {
			throw new IOException("bad payload: " + body);
		}
		return out;
	}

	private static HttpURLConnection open(String address) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(30000);
		c.setUseCaches(false);
		return c;
	}

	private static String read(HttpURLConnection c) throws IOException {
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		if (in != null) {
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			in.close();
		}
		return new String(buffer.toByteArray(), UTF8);
	}

}
