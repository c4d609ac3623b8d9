/*
 * Tests MODHeader.findMODHeader on byte arrays and files. A header is "$MOD$", a date, a version
 * and a module name, ended by a control character that must lie within MAX_MODULE_HEADER_LENGTH.
 * The tests accept 6 and 8 digit dates and versions with an optional dotted part, reject a 7 digit
 * date, a 5 digit version, a 9 digit undotted version and a missing terminator, return an empty
 * array for null, find a header between other bytes of a file, and reject a missing file with
 * IllegalArgumentException.
 */
package com.wn.retail.jpos113base.usb.dfux;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MODHeaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static MODHeader[] find(final String text) {
		return MODHeader.findMODHeader(text.getBytes());
	}

	private static String repeat(final char c, final int count) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; ++i)
			sb.append(c);
		return sb.toString();
	}

	@Test
	public void findsHeadersWithBothDateAndVersionForms() {
		// One header ends with NUL and one with a newline; toString returns the header text
		// without its terminator.
		final MODHeader[] headers = find("xx$MOD$ 120101 0102 Mod A\0yy$MOD$ 20120101 0102.0003 Mod B\n");
		assertEquals(2, headers.length);
		assertEquals("120101", headers[0].getDate());
		assertEquals("0102", headers[0].getVersion());
		assertEquals("Mod A", headers[0].getModuleName());
		assertEquals("$MOD$ 20120101 0102.0003 Mod B", headers[1].toString());
	}

	@Test
	public void rejectsMalformedHeaders() {
		assertEquals(0, find("$MOD$ 1201011 0102 Mod\n").length);
		assertEquals(0, find("$MOD$ 120101 01023 Mod\n").length);
		assertEquals(0, find("$MOD$ 120101 010200003 Mod\n").length);
		assertEquals(0, find("$MOD$ 120101 0102 Mod").length);
		assertEquals(0, MODHeader.findMODHeader((byte[]) null).length);
	}

	@Test
	public void controlCharacterMustLieWithinMaximumLength() {
		// The prefix has 18 characters, so textLength - 12 = MAX - 18 m's make the header text
		// exactly MAX characters and put the newline at offset MAX from '$'; one more m moves it
		// to MAX + 1 and no header is found.
		final int textLength = MODHeader.MAX_MODULE_HEADER_LENGTH - 6;
		final String prefix = "$MOD$ 120101 0102 ";
		assertEquals(1, find(prefix + repeat('m', textLength - 12) + "\n").length);
		assertEquals(0, find(prefix + repeat('m', textLength - 11) + "\n").length);
	}

	@Test
	public void findsHeaderInFile() throws Exception {
		final File file = folder.newFile("fw.bin");
		final FileOutputStream out = new FileOutputStream(file);
		// Bytes before and after the header check that the search starts anywhere and the NUL ends
		// the name.
		out.write("\1\2$MOD$ 20120101 0102 Firmware\0\3".getBytes());
		out.close();
		final MODHeader[] headers = MODHeader.findMODHeader(file.getPath());
		assertEquals(1, headers.length);
		assertEquals("Firmware", headers[0].getModuleName());
	}

	@Test(expected = IllegalArgumentException.class)
	public void missingFileIsRejected() {
		MODHeader.findMODHeader(new File(folder.getRoot(), "missing.bin").getPath());
	}
}
