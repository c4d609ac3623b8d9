/*
 * Tests HIDUSBUsbDriverAccess through its console main, driven by ConsoleDriver, and through its
 * open methods called directly. In the console test each await must match text printed after the
 * previous match, so the commands and expected outputs are checked in order. The direct test opens
 * by vendor, product and serial pattern, checks claim states while another object holds a device,
 * opens by vendor id alone, and expects every failing open to throw IOException and leave the
 * object closed.
 */
package com.wn.retail.jpos113base.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class HIDUSBUsbDriverAccessTest {

	@Test
	public void consoleTalksToTheDisplay() throws Exception {
		final ConsoleDriver console = new ConsoleDriver(new Runnable() {
			public void run() {
				HIDUSBUsbDriverAccess.main(new String[] { "0", "2", "0x4B00", "0" });
			}
		});
		// Typed before "o" opens the device, so this read result is the one printed for an
		// unopened device.
		console.type("r 100");
		console.await("read returns : ret=-2");
		console.type("S 0x2400");
		console.type("o");
		console.type("v");
		console.await("getVendorProductId() returns \"0x1234:0x2400:0100:0\"");
		console.type("T 3 1033");
		// "T 3 1033" requests string descriptor 3 with language 1033; the device answers with the
		// serial D-1.
		console.await("String is 'D-1'");
		console.type("ww 02 00 05 31 32");
		console.await("write returns with 5");
		console.type("r 1000");
		console.await("read returns : ret=5");
		console.await("0x0: 2 0 5 31 32");
		console.type("Fs 01 02 03");
		console.await("0x0: 1 2 3");
		console.type("Fg 00 00 00");
		console.await("read returns : ret=3");
		console.await("0x0: 1 2 3");
		console.type("t");
		console.await("ISCLAIMED returns ret=" + HIDUSBUsbDriverAccess.CLAIMED_YES);
		console.type("c");
		console.type("s");
		console.await("device isOpened():false");
		console.end();
	}

	@Test
	public void openByPatternSearchesTheInstances() throws Exception {
		final HIDUSBUsbDriverAccess hid = new HIDUSBUsbDriverAccess();
		// The serial "D-2" selects the second device instance, so instanceNumber is 1.
		hid.open(0x2400, 0xFF45, "0x1234", "0x2400", "D-2");
		assertEquals(1, hid.instanceNumber);
		hid.close();

		final HIDUSBUsbDriverAccess other = new HIDUSBUsbDriverAccess();
		other.setDeviceParams(0, 0x2400);
		// other now holds instance 0, opened by device parameters rather than by pattern.
		assertEquals(0, other.open());
		try {
			// With instance 0 held by other, this open without a serial is expected to reach the
			// D-2 device and report it claimed by this object.
			hid.open(0x2400, 0xFF45, "0x1234", "0x24.0");
			assertEquals("D-2", hid.getSerialString());
			assertEquals(HIDUSBUsbDriverAccess.CLAIMED_YES, hid.isClaimed());
			hid.close();
			hid.setDeviceParams(0, 0x2400);
			// After closing, hid points at instance 0 again, which other still holds, so it
			// reports claimed by another object.
			assertEquals(HIDUSBUsbDriverAccess.CLAIMED_YES_OTHERWISE, hid.isClaimed());
		} finally {
			other.close();
		}

		hid.openVendorIdSpecific(0x4B00, 0xFF45, "0x1234");
		assertEquals("Scanner stand-in", hid.getProductName());
		hid.close();

		// A wrong vendor with an empty serial, and the right vendor with the unknown serial D-3.
		final String[][] misses = { { "0x4321", "" }, { "0x1234", "D-3" } };
		for (int i = 0; i < misses.length; ++i)
			try {
				hid.open(0x2400, 0xFF45, misses[i][0], "0x2400", misses[i][1]);
				fail("opened " + misses[i][0] + " " + misses[i][1]);
			} catch (final IOException expected) {
				assertTrue(!hid.isOpened());
			}
	}
}
