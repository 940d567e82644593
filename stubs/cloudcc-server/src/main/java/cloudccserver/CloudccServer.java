package cloudccserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the remote-support (CloudCC) service, which can't be had; it is not part of the app.
 * It plays the broker query service, the broker and the server that com.zalnolio.cloudcc speaks
 * to, on this machine:
 *
 * - the query service (HTTP POST .../query_broker) answers {"broker_ip", "broker_port"} with its
 *   own TCP address;
 * - on that TCP port (8080, which the client's code names for the server), each connection is told
 *   apart by its first message: a broker login (0x0200) is answered with the server's address
 *   (type 5, reason 1); a session login (0x0B01) is answered "logged in, waiting for a provider"
 *   (0x0002, result 4) and the session then carries the provider's commands (send) and keeps the
 *   client's messages; a video connection (0x0093) keeps the frames that follow (0x0094 screen
 *   frame, 0x0095 camera resolution, 0x0096 camera frame) and acknowledges camera frames (0x0097);
 *   a command channel (0x009D) carries the provider's key commands (0x009E, send);
 * - a connection that says nothing at first is the client reaching the provider it was given (the
 *   provider's address is this machine): it is answered "provider here" (0x00AB) and then keeps
 *   the client's voice.
 *
 * Messages are a 2-byte type, then for most a 4-byte length and the payload, big-endian.
 *
 * Start: java cloudccserver.CloudccServer [host [tcpPort [queryPort]]] (127.0.0.1 8080 8081).
 */
public class CloudccServer implements Closeable {

	public static final int TYPE_BROKER_LOGIN = 0x0200;
	public static final int TYPE_SESSION_LOGIN = 0x0B01;
	public static final int TYPE_SERVER_MESSAGE = 0x0030;
	public static final int TYPE_AUDIO_DETECT = 0x0009;
	public static final int TYPE_VIDEO_REQUEST = 0x0093;
	public static final int TYPE_SCREEN_FRAME = 0x0094;
	public static final int TYPE_CAMERA_FRAME = 0x0096;
	public static final int TYPE_FRAME_ACK = 0x0097;
	/** Kind of the provider leg, which starts with no message from the client. */
	public static final int KIND_PROVIDER = -1;

	/** How long a new connection may stay silent before it counts as the provider leg. */
	private static final int SILENT_MILLIS = 1500;

	/** A message from the client: its type and payload (without the length). */
	public static class Message {
		public final int type;
		public final byte[] payload;

		Message(int type, byte[] payload) {
			this.type = type;
			this.payload = payload;
		}
	}

	/** One connection from the client, after its first message. */
	public class Connection {
		public final int kind;
		public final Message first;
		private final Socket socket;
		private final DataOutputStream out;
		private final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
		private volatile boolean closed;

		Connection(int kind, Message first, Socket socket) throws IOException {
			this.kind = kind;
			this.first = first;
			this.socket = socket;
			this.out = new DataOutputStream(socket.getOutputStream());
		}

		/** A message with no length, such as 0x0050 (the provider left) or 0x0092 (send your device record). */
		public synchronized void send(int type) throws IOException {
			out.writeShort(type);
			out.flush();
		}

		/** A message with a length and payload, such as 0x004F (text for the focused input). */
		public synchronized void send(int type, byte[] payload) throws IOException {
			out.writeShort(type);
			out.writeInt(payload.length);
			out.write(payload);
			out.flush();
		}

		/**
		 * As the provider taking the call (session): the login answer 3 with the provider's name
		 * and address (this machine), the screenshot scheme and the provider's system.
		 */
		public void assignProvider(String name) throws IOException {
			byte[] payload = new byte[2 + 16 + 50 + 2 + 2 + 4];
			payload[1] = 3;
			byte[] n = name.getBytes(StandardCharsets.UTF_8);
			System.arraycopy(n, 0, payload, 2, Math.min(n.length, 16));
			byte[] ip = host.getBytes(StandardCharsets.UTF_8);
			System.arraycopy(ip, 0, payload, 19, Math.min(ip.length, 49));
			send(0x0002, payload);
		}

		/** As the provider asking to see the screen (session): support info, scale and largest side. */
		public void askScreen(int scale, int maxSize) throws IOException {
			send(0x004D, new byte[] {0, 0, (byte) (scale >> 8), (byte) scale,
					(byte) (maxSize >> 24), (byte) (maxSize >> 16), (byte) (maxSize >> 8), (byte) maxSize});
		}

		/** The next message the client sent, or null when none came in time. */
		public Message next(long timeoutMillis) throws InterruptedException {
			return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
		}

		public boolean isClosed() {
			return closed;
		}
	}

	private final String host;
	private final ServerSocket serverSocket;
	private final HttpServer queryServer;
	private final BlockingQueue<Connection> connections = new LinkedBlockingQueue<Connection>();
	private final List<Socket> sockets = new ArrayList<Socket>();

	public CloudccServer(String host, int tcpPort, int queryPort) throws IOException {
		this.host = host;
		InetAddress address = InetAddress.getByName(host);
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(address, tcpPort));
		queryServer = HttpServer.create(new InetSocketAddress(address, queryPort), 0);
		queryServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answerQuery(exchange);
			}
		});
	}

	public void start() {
		queryServer.start();
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, "cloudcc-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Where the app's query for the broker goes: the setting cloudcc.query. */
	public String queryUrl() {
		return "http://" + host + ":" + queryServer.getAddress().getPort() + "/index.php/Home/App/query_broker";
	}

	/** The next connection of that kind (its first message's type), or null when none came in time. */
	public Connection awaitConnection(int kind, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		List<Connection> others = new ArrayList<Connection>();
		try {
			while (System.currentTimeMillis() < end) {
				Connection c = connections.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (c == null) {
					return null;
				}
				if (c.kind == kind) {
					return c;
				}
				others.add(c);
			}
			return null;
		} finally {
			connections.addAll(others);
		}
	}

	@Override
	public void close() {
		queryServer.stop(0);
		try {
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		synchronized (sockets) {
			for (Socket s : sockets) {
				try {
					s.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void answerQuery(HttpExchange exchange) throws IOException {
		readAll(exchange.getRequestBody());
		int code = "POST".equals(exchange.getRequestMethod()) ? 200 : 405;
		byte[] body = ("{\"broker_ip\":\"" + host + "\",\"broker_port\":\"" + serverSocket.getLocalPort() + "\"}")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				synchronized (sockets) {
					sockets.add(socket);
				}
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				}, "cloudcc-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		Connection connection = null;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			Message first;
			socket.setSoTimeout(SILENT_MILLIS);
			try {
				first = read(in);
			} catch (SocketTimeoutException e) {
				first = null;
			}
			socket.setSoTimeout(0);
			int kind = first == null ? KIND_PROVIDER : first.type;
			connection = new Connection(kind, first, socket);
			if (kind == TYPE_BROKER_LOGIN) {
				// reason 1: the server's address, a family byte and 49 bytes of text
				byte[] answer = new byte[52];
				answer[1] = 1;
				byte[] ip = host.getBytes(StandardCharsets.UTF_8);
				System.arraycopy(ip, 0, answer, 3, Math.min(ip.length, 49));
				connection.send(5, answer);
			} else if (kind == TYPE_SESSION_LOGIN) {
				connection.send(0x0002, new byte[] {0, 4});
			} else if (kind == KIND_PROVIDER) {
				connection.send(0x00AB);
			}
			connections.add(connection);
			while (true) {
				Message m = read(in);
				connection.received.add(m);
				if (m.type == TYPE_CAMERA_FRAME && m.payload.length >= 16) {
					connection.send(TYPE_FRAME_ACK, java.util.Arrays.copyOfRange(m.payload, 12, 16));
				}
			}
		} catch (IOException e) {
			if (connection != null) {
				connection.closed = true;
			}
		}
	}

	private Message read(DataInputStream in) throws IOException {
		int type = in.readUnsignedShort();
		if (type == TYPE_AUDIO_DETECT) {
			// tag, result and two reserved bytes, with no length
			byte[] payload = new byte[4];
			in.readFully(payload);
			return new Message(type, payload);
		}
		int length = in.readInt();
		byte[] payload = new byte[length];
		in.readFully(payload);
		return new Message(type, payload);
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		int queryPort = args.length > 2 ? Integer.parseInt(args[2]) : 8081;
		CloudccServer server = new CloudccServer(host, tcpPort, queryPort);
		server.start();
		System.out.println("CloudCC stand-in on " + host + ":" + tcpPort + "; set -Dcloudcc.query=" + server.queryUrl());
		Thread.currentThread().join();
	}
}
