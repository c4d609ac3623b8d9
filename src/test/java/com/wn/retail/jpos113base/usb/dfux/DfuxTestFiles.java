package com.wn.retail.jpos113base.usb.dfux;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds DFU files and container files for the tests. */
public final class DfuxTestFiles {

	private DfuxTestFiles() {
	}

	/** Returns {@code data} followed by a valid 16 byte DFU suffix. */
	public static byte[] dfu(final byte[] data, final int vendorId, final int productId) {
		final byte[] file = new byte[data.length + 16];
		System.arraycopy(data, 0, file, 0, data.length);
		final int s = data.length;
		// bcdDevice, idProduct, idVendor and bcdDFU are each written as two little-endian bytes.
		final int[] words = { 0x0100, productId, vendorId, 0x0100 };
		for (int i = 0; i < words.length; ++i) {
			file[s + 2 * i] = (byte) words[i];
			file[s + 2 * i + 1] = (byte) (words[i] >> 8);
		}
		file[s + 8] = 'U';
		file[s + 9] = 'F';
		file[s + 10] = 'D';
		// bLength 16, the minimum that DfuxFile accepts.
		file[s + 11] = 16;
		final CRC32 crc32 = new CRC32();
		crc32.update(file, 0, file.length - 4);
		// DFU stores the CRC-32 inverted. Only its low 32 bits are written below, little-endian.
		final long crc = ~crc32.getValue();
		for (int i = 0; i < 4; ++i)
			file[file.length - 4 + i] = (byte) (crc >> (8 * i));
		return file;
	}

	/**
	 * Writes a ZIP file with the given comment and deflated entries, given as
	 * pairs of name and content.
	 */
	public static File zip(final File file, final String comment, final Object[] entries) throws IOException {
		final ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.setComment(comment);
		// Entries alternate name and content, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry((String) entries[i]));
			zip.write((byte[]) entries[i + 1]);
			zip.closeEntry();
		}
		zip.close();
		return file;
	}
}
