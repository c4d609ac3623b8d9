/*
 * Tests DfuxContainerFile and DfuxFile.readFile on ZIP files built by DfuxTestFiles. container
 * writes a ZIP whose comment carries the MOD header and whose entries are a manifest, two valid
 * DFU files, one with a broken CRC and one without signature. The first test checks the header
 * from the comment, the manifest, the entry names split into META-INF and other names, that only
 * the two valid DFU files become DfuxFile objects, and raw entry streams. The others reject
 * comments with zero or two headers and check the message readFile gives for each suffix fault.
 */
package com.wn.retail.jpos113base.usb.dfux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DfuxContainerFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File container(final String comment) throws Exception {
		final byte[] badCrc = DfuxTestFiles.dfu("BAD".getBytes(), 0x1234, 0x5678);
		// Flipping the lowest bit of the last byte changes the stored CRC, so the CRC check fails.
		badCrc[badCrc.length - 1] ^= 1;
		final byte[] noSignature = DfuxTestFiles.dfu("NOSIG".getBytes(), 0x1234, 0x5678);
		// length - 7 holds the 'F' of the 'U','F','D' signature, so the signature check fails
		// before the CRC is read.
		noSignature[noSignature.length - 7] = 'X';
		return DfuxTestFiles.zip(folder.newFile(), comment, new Object[] {
				"META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nFirmware-Name: stand-in\n".getBytes(),
				"a.dfu", DfuxTestFiles.dfu("AAAA".getBytes(), 0x1234, 0x5678),
				"b.dfu", DfuxTestFiles.dfu("BB".getBytes(), 0x1234, 0xFFFF),
				"crc.dfu", badCrc, "nosig.dfu", noSignature });
	}

	@Test
	public void readsHeaderManifestEntriesAndDfuxFiles() throws Exception {
		final DfuxContainerFile file = new DfuxContainerFile(container("$MOD$ 20120101 0102 Container\n").getPath());
		assertEquals("Container", file.getMODHeader().getModuleName());
		assertEquals("stand-in", file.getManifest().getMainAttributes().getValue("Firmware-Name"));
		// The invalid DFU files still appear among the zipped names; only the manifest is listed
		// as META-INF.
		assertEquals(Arrays.asList(new String[] { "a.dfu", "b.dfu", "crc.dfu", "nosig.dfu" }), file.getZippedFilenames());
		assertEquals(Arrays.asList(new String[] { "META-INF/MANIFEST.MF" }), file.getMetaInfoFilenames());

		final List dfuxFiles = file.getDfuxFiles();
		// Four DFU entries, but crc.dfu and nosig.dfu fail validation and are left out without an
		// exception.
		assertEquals(2, dfuxFiles.size());
		final DfuxFile a = (DfuxFile) dfuxFiles.get(0);
		final DfuxFile b = (DfuxFile) dfuxFiles.get(1);
		assertEquals("a.dfu", a.getFile().getName());
		assertEquals(0x1234, a.getVendorID());
		assertEquals(0x5678, a.getProductID());
		assertArrayEquals("AAAA".getBytes(), a.getFileDataExcludingSuffix());
		assertEquals(4, a.getFileDataLength());
		assertEquals(0xFFFF, b.getProductID());
		assertArrayEquals("BB".getBytes(), b.getFileDataExcludingSuffix());

		final InputStream in = file.getInputStream("b.dfu");
		// getInputStream returns the raw entry, suffix included, so it equals the bytes written
		// into the ZIP.
		assertArrayEquals(DfuxTestFiles.dfu("BB".getBytes(), 0x1234, 0xFFFF), DfuxFile.getFileContent(in));
		in.close();
		try {
			file.getInputStream("c.dfu");
			fail("unknown entry accepted");
		} catch (final IllegalArgumentException expected) {
		}
	}

	@Test
	public void fileWithoutOrWithTwoHeadersIsRejected() throws Exception {
		// One comment has no header line and the other two, and both must throw
		// IllegalArgumentException.
		final String[] comments = { "no header\n", "$MOD$ 20120101 0102 One\n$MOD$ 20120101 0102 Two\n" };
		for (int i = 0; i < comments.length; ++i)
			try {
				new DfuxContainerFile(container(comments[i]).getPath());
				fail("accepted: " + comments[i]);
			} catch (final IllegalArgumentException expected) {
			}
	}

	@Test
	public void invalidSuffixesAreNamed() {
		final byte[] valid = DfuxTestFiles.dfu("DATA".getBytes(), 0x1234, 0x5678);
		final byte[] shortLength = (byte[]) valid.clone();
		// The suffix length byte sits at length - 5; 15 is below the minimum of 16 and 21 exceeds
		// the 20 byte file (4 data bytes + 16 suffix bytes), and both fail the length check, which
		// runs before the CRC check.
		shortLength[shortLength.length - 5] = 15;
		final byte[] longLength = (byte[]) valid.clone();
		longLength[longLength.length - 5] = 21;
		// 15 zero bytes are shorter than the 16 byte minimum, so readFile stops at "too short".
		final byte[][] files = { new byte[15], shortLength, longLength };
		final String[] faults = { "too short", "bad suffix length", "bad suffix length" };
		for (int i = 0; i < files.length; ++i)
			try {
				DfuxFile.readFile(new ByteArrayInputStream(files[i]), "f.dfu");
				fail("accepted: " + faults[i]);
			} catch (final DfuxException expected) {
				// The test requires indexOf > 0 rather than >= 0, because each message begins with
				// "invalid DFU file" and the fault text follows it.
				assertEquals(true, expected.getMessage().indexOf(faults[i]) > 0);
			}
	}
}
