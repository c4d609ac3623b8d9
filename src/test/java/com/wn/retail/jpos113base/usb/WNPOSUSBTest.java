/*
 * Drives WNPOSUSB's console main through ConsoleDriver and checks claim states between two
 * WNPOSUSB objects. console starts main with the node number as second argument; node 16 is
 * expected to open and node 17 to fail. The main sequence selects a device with Z, opens it, reads
 * USB data and descriptors, sends control requests, writes bytes and reads them back, checks the
 * claim and closes. The last test needs no console: a second object opening a device that the
 * first holds gets RET_CLAIMED.
 */
package com.wn.retail.jpos113base.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WNPOSUSBTest {

	private static ConsoleDriver console(final String node) throws Exception {
		return new ConsoleDriver(new Runnable() {
			public void run() {
				WNPOSUSB.main(new String[] { "0", node });
			}
		});
	}

	@Test
	public void consoleTalksToTheDevice() throws Exception {
		final ConsoleDriver console = console("16");
		// Awaited before any input, since main prints it at start-up.
		console.await("found JavaPOS 1.13 license: false");
		console.type("Z 0x1234 0x5678 0 0");
		console.type("o");
		console.await("after open nodeNumber=16");
		console.type("s");
		console.await("device isOpened():true");
		console.type("G");
		console.await("USBData is:: '0x1234 0x5678 0100 0'");
		console.type("g");
		console.await("VendorID:productID:version is : '0x1234:0x5678:0100:0'");
		console.type("T 2 0x409");
		console.await("String is '42:3:DFUX device stand-in'");
		console.type("ar 0x80 6 0x300 0 4");
		console.await("Answer = 0 x04 x03 x09 x04");
		console.type("as 0x21 4 0 0 0");
		console.await("usbGenericSendRequest(33,4,0,0,0) returns = 0 byte(s)");
		// "/x0a" is typed as one byte 0a, so "abc/x0a" writes 4 bytes that read back as 61 62 63
		// 0a.
		console.type("w abc/x0a");
		console.await("write returns with 4");
		console.type("r 1000");
		console.await("read returns : ret=4");
		console.await("0x0: 61 62 63 0a");
		console.type("t");
		console.await("ISCLAIMED returns ret=" + WNPOSUSB.CLAIMED_YES);
		console.type("c");
		console.type("s");
		console.await("device isOpened():false");
		console.end();
	}

	@Test
	public void openingAMissingInstanceOrNodeFails() throws Exception {
		final ConsoleDriver console = console("17");
		console.type("o");
		console.await("before open nodeNumber=17");
		console.await("OPEN ERROR (RET_DISCONNECTED): ret=-10");
		// Instance 1 of the selected device also fails to open, with the same -10 result as the
		// missing node.
		console.type("Z 0x1234 0x5678 0 1");
		console.type("o");
		console.await("OPEN ERROR (RET_DISCONNECTED): ret=-10");
		console.end();
	}

	@Test
	public void heldDeviceIsClaimedForAnotherObject() {
		final WNPOSUSB first = new WNPOSUSB();
		final WNPOSUSB second = new WNPOSUSB();
		first.setDeviceParams2(0x1234, 0x5678, 0, 0);
		second.setDeviceParams2(0x1234, 0x5678, 0, 0);
		assertTrue(first.open() >= 0);
		try {
			// The second open fails while first holds the device; after second closes it still
			// sees the device claimed by another object, and only after first closes in finally
			// does it report CLAIMED_NO.
			assertEquals(WNPOSUSB.RET_CLAIMED, second.open());
			second.close();
			assertEquals(WNPOSUSB.CLAIMED_YES_OTHERWISE, second.isClaimed());
		} finally {
			first.close();
		}
		assertEquals(WNPOSUSB.CLAIMED_NO, second.isClaimed());
	}
}
