/*
 * Tests DfuxFirmwareLoader with a device whose vendor is 0x1234, product 0x5678 in runtime mode
 * and 0x5679 in download mode, interface 0, and no logger. A full load of a container's two files
 * must report overall progress from 0 to 10000 and list both image headers among the loaded
 * modules. An image without MOD header must throw DfuxException and leave the runtime device
 * openable, and a null, empty or wrong-vendor array must throw IllegalArgumentException.
 */
package com.wn.retail.jpos113base.usb.dfux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.wn.retail.jpos113base.usb.WNPOSUSB;

public class DfuxFirmwareLoaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final DfuxFirmwareLoader loader = new DfuxFirmwareLoader(
			new DfuxFirmwareLoader.ConfigDescriptor(0x1234, 0x5678, 0),
			new DfuxFirmwareLoader.ConfigDescriptor(0x1234, 0x5679, 0), null);

	private static byte[] image(final String header, final int size) {
		// Header bytes at the start, zeros after; header.length() serves as byte count because the
		// headers are ASCII, and the header must not be longer than size.
		final byte[] image = new byte[size];
		System.arraycopy(header.getBytes(), 0, image, 0, header.length());
		return image;
	}

	@Test(timeout = 60000)
	public void loadsFilesOfAContainerAndReportsTheLoadedModules() throws Exception {
		// The headers use both the 8 and 6 digit date forms and a dotted and plain version; A ends
		// with NUL and B with CRLF, the control characters that end a header.
		final String headerA = "$MOD$ 20260101 0102.0003 Loader test A";
		final String headerB = "$MOD$ 260101 0201 Loader test B";
		final DfuxContainerFile container = new DfuxContainerFile(DfuxTestFiles.zip(folder.newFile(),
				"$MOD$ 20260101 0100 Loader test\n", new Object[] {
						"a.dfu", DfuxTestFiles.dfu(image(headerA + "\0", 1500), 0x1234, 0x5678),
						"b.dfu", DfuxTestFiles.dfu(image(headerB + "\r\n", 300), 0x1234, 0xFFFF) }).getPath());
		final List progress = new ArrayList();
		loader.addProgressListener(new DfuxFirmwareLoader.ProgressListener() {
			public void onProgressUpdate(final DfuxFirmwareLoader.ProgressEvent evt) {
				progress.add(Integer.valueOf(evt.getProgressAllFiles()));
			}

			public void onFlashProgramming(final long time) {
			}
		});
		loader.addProgressListener(new DfuxFirmwareLoader.ProgressListener() {
			public void onProgressUpdate(final DfuxFirmwareLoader.ProgressEvent evt) {
				// Removing itself inside its own callback must not disturb the loop that notifies
				// the listeners.
				loader.removeProgressListener(this); // a listener may leave in its callback
			}

			public void onFlashProgramming(final long time) {
			}
		});

		loader.loadFiles((DfuxFile[]) container.getDfuxFiles().toArray(new DfuxFile[0]));

		// The first recorded overall progress is 0 and the last 10000.
		assertEquals(Integer.valueOf(0), progress.get(0));
		assertEquals(Integer.valueOf(10000), progress.get(progress.size() - 1));
		final List loaded = Arrays.asList(loader.getLoadedModules());
		// Both headers, each ended by NUL, are parsed in one call to get the expected objects;
		// containsAll allows further loaded modules.
		assertTrue(loaded.toString(), loaded.containsAll(Arrays.asList(MODHeader.findMODHeader((headerA + "\0" + headerB + "\0").getBytes()))));
	}

	@Test
	public void imageWithoutHeaderFailsAndLeavesTheDeviceRunning() throws Exception {
		final DfuxFile file = DfuxFile.readFile(new java.io.ByteArrayInputStream(
				DfuxTestFiles.dfu(image("no header", 100), 0x1234, 0x5678)), "bad.dfu");
		try {
			loader.loadFiles(new DfuxFile[] { file });
			fail("image without header loaded");
		} catch (final DfuxException expected) {
		}
		final WNPOSUSB usb = new WNPOSUSB();
		usb.setDeviceParams2(0x1234, 0x5678, 0, 0);
		// After the failed load the device must open again under the runtime descriptor.
		assertTrue(usb.open() >= 0);
		usb.close();
	}

	@Test
	public void invalidFileArraysAreRejected() throws Exception {
		final DfuxFile otherVendor = DfuxFile.readFile(new java.io.ByteArrayInputStream(
				DfuxTestFiles.dfu(new byte[10], 0x4321, 0x5678)), "other.dfu");
		// A null array, an empty array and a file whose vendor 0x4321 differs from the loader's
		// 0x1234.
		final DfuxFile[][] arrays = { null, new DfuxFile[0], { otherVendor } };
		for (int i = 0; i < arrays.length; ++i)
			try {
				loader.loadFiles(arrays[i]);
				fail("accepted array " + i);
			} catch (final IllegalArgumentException expected) {
			}
	}
}
