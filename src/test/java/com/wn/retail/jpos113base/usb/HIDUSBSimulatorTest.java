/*
 * Tests HIDUSBSimulator by playing the device side of its line protocol on a loopback
 * ServerSocket. Setup binds a free port, opens the simulator on it (open must return 1) and
 * accepts that connection as peer; teardown closes simulator, peer and server in that order. The
 * main test runs a thread that records every line from the simulator and answers like a device,
 * then checks write, read, the string descriptor and report lengths, the "c" line and that the
 * reading thread ends on close. The other tests cover close after a failed open and the reader
 * ending when the peer drops.
 */
package com.wn.retail.jpos113base.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The test plays the simulated device on a loopback server socket. */
public class HIDUSBSimulatorTest {

	private ServerSocket server;
	private HIDUSBSimulator simulator;
	private Socket peer;

	@Before
	public void connect() throws IOException {
		// Port 0 lets the system choose a free port and backlog 1 is enough for the single client;
		// accept only runs after open, because the connection waits in the backlog until then.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		simulator = new HIDUSBSimulator("localhost:" + server.getLocalPort());
		assertEquals(1, simulator.open());
		peer = server.accept();
	}

	@After
	public void disconnect() throws IOException {
		simulator.close();
		peer.close();
		server.close();
	}

	/**
	 * Both the test thread and the answering thread write to the peer's stream, so the lock keeps
	 * each line whole.
	 */
	private void send(final String line) throws IOException {
		final OutputStream out = peer.getOutputStream();
		synchronized (out) {
			out.write((line + "\n").getBytes());
			out.flush();
		}
	}

	@Test
	public void talksToTheDeviceOverTheSocket() throws Exception {
		// Synchronized because the answering thread adds lines while the test thread reads them.
		final List received = Collections.synchronizedList(new ArrayList());
		new Thread() {
			public void run() {
				try {
					final BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), "ISO-8859-1"));
					for (String line; (line = in.readLine()) != null;) {
						received.add(line);
						// Each "w" line is echoed back as an "r" line, which is how the read below
						// receives the two bytes just written.
						if (line.startsWith("w"))
							send("r" + line.substring(1));
						else if (line.equals("gS 2 1033"))
							send("gSHID device");
						else if (line.equals("gI") || line.equals("gO"))
							send(line + (line.equals("gI") ? "48" : "32"));
					}
				} catch (final IOException ex) {
					// the connection is closed
				}
			}
		}.start();

		assertEquals(2, simulator.write(new byte[] { (byte) 0xA5, 0x01 }, 2, 1000));
		final byte[] buffer = new byte[10];
		assertEquals(2, simulator.read(buffer, buffer.length, 5000));
		assertArrayEquals(new byte[] { (byte) 0xA5, 0x01 }, new byte[] { buffer[0], buffer[1] });
		// Pins the exact line the simulator sends for the two bytes written above.
		assertEquals("w:501", received.get(0));
		assertEquals("HID device", simulator.getStringDescriptor(2, 1033));
		assertEquals(48, simulator.getInputLength());
		assertEquals(32, simulator.getOutputLength());

		send("c");
		// The simulator handles "c" on its own reading thread, so writes are polled up to 100
		// times, 20 ms apart, until one returns -10.
		for (int i = 0; i < 100 && simulator.write(buffer, 1, 100) != -10; ++i)
			Thread.sleep(20);
		assertEquals(-10, simulator.write(buffer, 1, 100));
		assertEquals(-10, simulator.read(buffer, 1, 100));

		assertEquals(0, simulator.close());
		// syncReadThread is reachable from the test package; the bounded join keeps a thread that
		// never ends from hanging the test.
		simulator.syncReadThread.join(2000);
		assertFalse(simulator.syncReadThread.isAlive());
	}

	@Test(timeout = 10000)
	public void closeAfterAFailedOpenReturns() throws Exception {
		// Binding and then closing a socket gives a port where nothing listens, so open returns
		// -1; close must still return 0, and the timeout catches a close that blocks.
		final ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final HIDUSBSimulator unreachable = new HIDUSBSimulator("localhost:" + gone.getLocalPort());
		gone.close();
		assertEquals(-1, unreachable.open());
		assertEquals(0, unreachable.close());
	}

	@Test
	public void readerEndsWhenTheServerGoesAway() throws Exception {
		// Closing the device side alone must end the simulator's reading thread.
		peer.close();
		simulator.syncReadThread.join(5000);
		assertFalse(simulator.syncReadThread.isAlive());
	}
}
