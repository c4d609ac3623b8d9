package com.wn.retail.jpos113base.usb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

/**
 * Runs a console program's main method on its own thread, types lines into
 * its standard input and reads what it prints.
 */
final class ConsoleDriver {
	/**
	 * The standard streams are captured at construction and put back by end().
	 */
	private final InputStream oldIn = System.in;
	private final PrintStream oldOut = System.out;
	private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
	private final PipedOutputStream keys = new PipedOutputStream();
	private final Thread program;
	private int seen = 0;

	ConsoleDriver(final Runnable main) throws IOException {
		// This replaces System.in and System.out for the whole JVM until end(), so two drivers
		// must not run at the same time.
		System.setIn(new PipedInputStream(keys));
		System.setOut(new PrintStream(screen, true));
		program = new Thread(main);
		program.start();
	}

	/** Types one line. */
	void type(final String line) throws IOException {
		keys.write((line + "\n").getBytes());
		keys.flush();
	}

	/** Waits until the program has printed {@code text} after what was awaited before. */
	void await(final String text) throws InterruptedException {
		// 200 tries of 50 ms wait about 10 seconds before failing.
		for (int i = 0; i < 200; ++i) {
			final String shown = screen.toString();
			// The search starts after the last awaited text, so the same text printed twice needs
			// two awaits.
			final int at = shown.indexOf(text, seen);
			if (at >= 0) {
				seen = at + text.length();
				return;
			}
			Thread.sleep(50);
		}
		// end() puts the standard streams back before the test fails.
		end();
		fail("console did not print '" + text + "' in:\n" + screen.toString());
	}

	/** Ends the input and waits until the program ends; it must end by itself. */
	void end() throws InterruptedException {
		try {
			// Closing the pipe gives the program the end of its input.
			keys.close();
		} catch (final IOException ex) {
			// the program has ended already
		}
		program.join(10000);
		System.setIn(oldIn);
		System.setOut(oldOut);
		assertFalse("console did not end at the end of its input", program.isAlive());
	}
}
