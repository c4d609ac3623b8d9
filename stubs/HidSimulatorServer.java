/*
 * Stand-in for the HID device simulator server that HIDUSBSimulator connects
 * to. It is not the real simulator: it serves one simulated HID device on the
 * loopback address, one client at a time, with the line protocol described in
 * HIDUSBSimulator's class comment.
 *
 * Run: java stubs/HidSimulatorServer.java [port]   (the default port is 32000)
 *
 * The device echoes each 'w' line as an 'r' line, answers the string
 * descriptor and report length queries, and sends every line typed on standard
 * input to the client as it is ('c' and 'C' unplug and plug in the device,
 * 'r...' sends input). Every line received is printed.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class HidSimulatorServer {

	private static final String[] STRINGS = { "Stand-in", "HID simulator stand-in", "0001" };
	private static final int REPORT_LENGTH = 64;

	/** The connected client's stream, null while there is none. */
	private static OutputStream client;

	public static void main(final String[] args) throws IOException {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 32000;
		final ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		System.out.println("HID simulator stand-in listening on " + server.getLocalSocketAddress());

		final Thread keyboard = new Thread(() -> {
			final BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
			try {
				for (String line; (line = typed.readLine()) != null;)
					send(line);
			} catch (final IOException ex) {
				System.out.println("standard input: " + ex.getMessage());
			}
		});
		keyboard.setDaemon(true);
		keyboard.start();

		for (;;) {
			try (Socket socket = server.accept()) {
				System.out.println("client connected: " + socket.getRemoteSocketAddress());
				synchronized (HidSimulatorServer.class) {
					client = socket.getOutputStream();
				}
				final BufferedReader in = new BufferedReader(
						new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
				for (String line; (line = in.readLine()) != null;) {
					System.out.println("received: " + line);
					if (line.startsWith("w")) {
						send("r" + line.substring(1));
					} else if (line.startsWith("gS")) {
						final String[] query = line.substring(2).trim().split(" +");
						int index = 0;
						try {
							index = Integer.parseInt(query[0]);
						} catch (final NumberFormatException ex) {
							// answered with an empty string
						}
						send("gS" + (index >= 1 && index <= STRINGS.length ? STRINGS[index - 1] : ""));
					} else if (line.equals("gI") || line.equals("gO")) {
						send(line + REPORT_LENGTH);
					}
				}
			} catch (final IOException ex) {
				System.out.println("connection: " + ex.getMessage());
			} finally {
				synchronized (HidSimulatorServer.class) {
					client = null;
				}
			}
			System.out.println("client disconnected");
		}
	}

	/** Sends one line to the client, if there is one. */
	private static synchronized void send(final String line) {
		if (client == null) {
			System.out.println("no client for: " + line);
			return;
		}
		try {
			client.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
			client.flush();
		} catch (final IOException ex) {
			System.out.println("sending " + line + ": " + ex.getMessage());
		}
	}
}
