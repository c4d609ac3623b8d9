package com.wn.retail.jpos113base.usb.dfux;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * A DfuxFile instance reflects a DFU(X) file: the data to be downloaded into
 * a DFU device followed by the standard DFU suffix.
 * <p>
 * The suffix is stored little-endian at the end of the file: bcdDevice(2),
 * idProduct(2), idVendor(2), bcdDFU(2), the signature 'U','F','D',
 * bLength(1) and dwCRC(4).
 * <p>
 * The static method {@code readFile} should be invoked to obtain instances of
 * this class.
 */
public final class DfuxFile {
	/** Minimum length of the DFU suffix. */
	private static final int MIN_SUFFIX_LENGTH = 16;

	/** The file this instance was read from. */
	private final File file;
	/** Data part of the file, i.e. the file content without the suffix. */
	private final byte[] fileData;
	/** idVendor of the suffix. */
	private final int vendorID;
	/** idProduct of the suffix. */
	private final int productID;

	/**
	 * Constructor. Hidden, so that only {@link #readFile(InputStream, String)}
	 * can create instances.
	 */
	private DfuxFile(final File file, final byte[] fileData, final int vendorID, final int productID) {
		// The data array is kept as given, without a copy.
		this.file = file;
		this.fileData = fileData;
		this.vendorID = vendorID;
		this.productID = productID;
	}

	/** Returns the vendor id of the suffix. */
	public final int getVendorID() {
		return vendorID;
	}

	/** Returns the product id of the suffix. */
	public final int getProductID() {
		return productID;
	}

	/** Returns the file with the name given to {@link #readFile(InputStream, String)}. */
	public final File getFile() {
		return file;
	}

	/** Returns the number of data bytes, i.e. without the suffix. */
	public final int getFileDataLength() {
		return fileData.length;
	}

	/** Returns the data bytes, i.e. the file content without the suffix. */
	public final byte[] getFileDataExcludingSuffix() {
		// Returns the stored array itself, so changes made by the caller show in this instance.
		return fileData;
	}

	/**
	 * Reads {@code inputStream} up to its end.
	 * 
	 * @param inputStream
	 *            the stream to be read
	 * @return the whole content of {@code inputStream}
	 * @throws IllegalArgumentException
	 *             if the stream can not be read
	 */
	public static final byte[] getFileContent(final InputStream inputStream) throws IllegalArgumentException {
		// The stream is not closed here; the caller owns it.
		final ByteArrayOutputStream content = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		try {
			int count;
			// read returns -1 only at the end of the stream. A count of 0 writes nothing and the
			// loop goes on.
			while ((count = inputStream.read(buffer)) >= 0)
				content.write(buffer, 0, count);
		} catch (final IOException ex) {
			// The IOException is wrapped so that callers only deal with unchecked exceptions and
			// DfuxException.
			throw new IllegalArgumentException("read file failed: " + ex.getMessage(), ex);
		}
		return content.toByteArray();
	}

	/**
	 * Reads a DFU(X) file from {@code inputStream} and validates its suffix.
	 * 
	 * @param inputStream
	 *            the stream holding the file content
	 * @param filename
	 *            the name of the file, returned by {@link #getFile()}
	 * @return the DfuxFile read
	 * @throws IllegalArgumentException
	 *             if the stream can not be read
	 * @throws DfuxException
	 *             if the content is not a valid DFU(X) file
	 */
	public static final DfuxFile readFile(final InputStream inputStream, final String filename)
			throws IllegalArgumentException, DfuxException {
		final byte[] content = getFileContent(inputStream);
		final int length = content.length;

		// At least 16 bytes are needed so that all suffix offsets, from length - 16 to length - 1,
		// lie inside the array.
		if (length < MIN_SUFFIX_LENGTH)
			throw new DfuxException("invalid DFU file " + filename + ": file too short");
		if (content[length - 8] != 'U' || content[length - 7] != 'F' || content[length - 6] != 'D')
			throw new DfuxException("invalid DFU file " + filename + ": no DFU signature");
		// Masking reads bLength as unsigned 0..255, so byte 0x80 gives 128 and not -128.
		final int suffixLength = 0xFF & content[length - 5];
		// A suffix longer than 16 bytes is allowed if it fits in the file. For a 20-byte file with
		// bLength 16, the data is 4 bytes.
		if (suffixLength < MIN_SUFFIX_LENGTH || suffixLength > length)
			throw new DfuxException("invalid DFU file " + filename + ": bad suffix length " + suffixLength);

		// the DFU CRC is the CRC-32 without its final inversion
		final CRC32 crc32 = new CRC32();
		// The CRC covers everything except its own last 4 bytes.
		crc32.update(content, 0, length - 4);
		// On a long, ~ also sets the upper 32 bits, so the mask is needed. For example, 0x12345678
		// becomes 0xEDCBA987.
		final long crc = ~crc32.getValue() & 0xFFFFFFFFL;
		if (crc != readLittleEndian(content, length - 4, 4))
			throw new DfuxException("invalid DFU file " + filename + ": CRC mismatch");

		final byte[] fileData = new byte[length - suffixLength];
		System.arraycopy(content, 0, fileData, 0, fileData.length);
		// idVendor is at length - 12 and idProduct at length - 14, as in the suffix layout above.
		return new DfuxFile(new File(filename), fileData, (int) readLittleEndian(content, length - 12, 2),
				(int) readLittleEndian(content, length - 14, 2));
	}

	/**
	 * @return the unsigned little-endian value of {@code count} bytes of
	 *         {@code array} starting at {@code offset}
	 */
	private static final long readLittleEndian(final byte[] array, final int offset, final int count) {
		long value = 0;
		// Runs from the highest byte down. Bytes 0x34, 0x12 give 0x1234.
		for (int i = count - 1; i >= 0; --i)
			value = (value << 8) | (0xFF & array[offset + i]);
		return value;
	}
}
