package com.wn.retail.jpos113base.usb.dfux;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * A MODHeader instance reflects a MOD header string as used by ZIP/DFUX file.
 * <p>
 * One of the static {@code findMODHeader} methods should be invoked to obtain
 * instances of this class.
 */
public final class MODHeader {
	/**
	 * Maximum length of a {@code $MOD$} header. A header is only recognized if
	 * its terminating control character lies within this many bytes of the
	 * header start.
	 */
	public static final int MAX_MODULE_HEADER_LENGTH = 120;

	/** Date part of a $MOD$ header string. */
	private final String date;
	/** Version part of a $MOD$ header string. */
	private final String version;
	/** ModuleName part of a $MOD$ header string. */
	private final String moduleName;

	/**
	 * Constructor. Hidden, so that only the static methods in this class can
	 * create instances.
	 * 
	 * @see #findMODHeader(byte[])
	 * @see #findMODHeader(String)
	 */
	private MODHeader(final String date, final String version, final String moduleName) {
		this.date = date;
		this.version = version;
		this.moduleName = moduleName;
	}

	/**
	 * Returns the date part of the MOD header.
	 * 
	 * @return {@code date} passed to the constructor
	 */
	public final String getDate() {
		return date;
	}

	/** Returns the version part of the MOD header. */
	public final String getVersion() {
		return version;
	}

	/** Returns the module name part of the MOD header. */
	public final String getModuleName() {
		return moduleName;
	}

	/** Returns the MOD header as string in the format $MOD$ date version moduleName */
	@Override
	public final String toString() {
		return new StringBuffer("$MOD$ ").append(date).append(" ").append(version).append(" ").append(moduleName)
				.toString();
	}

	/**
	 * @return a hash code value for this object, based on the {@code Date},
	 *         {@code Version} and {@code ModuleName} fields
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		result = prime * result + ((moduleName == null) ? 0 : moduleName.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}

	/**
	 * @return {@code true} if the {@code Date}, {@code Version} and
	 *         {@code ModuleName} fields are equal
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final MODHeader other = (MODHeader) obj;
		if (date == null) {
			if (other.date != null)
				return false;
		} else if (!date.equals(other.date))
			return false;
		if (moduleName == null) {
			if (other.moduleName != null)
				return false;
		} else if (!moduleName.equals(other.moduleName))
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		return true;
	}

	/**
	 * Recognizes all {@code "$MOD$ "} headers contained in {@code byteArray}
	 * which are terminated by a control character within
	 * {@code MAX_MODULE_HEADER_LENGTH} bytes and returns the recognized headers
	 * as array of {@code MODHeader}.
	 * 
	 * @param byteArray
	 *            the array to be analyzed for the contained {@code $MOD$}
	 *            strings
	 * @return a possibly empty array of MOD headers found in
	 *         {@code byteArray}
	 * 
	 * @see #findMODHeader(String)
	 */
	public static final MODHeader[] findMODHeader(final byte[] byteArray) {
		List retList = new ArrayList();

		// A null array gives an empty result rather than an exception.
		if (byteArray != null)
			for (int i = 6; i < byteArray.length; ++i)
				if (byteArray[i - 6] == '$' && byteArray[i - 5] == 'M' && byteArray[i - 4] == 'O' && byteArray[i - 3] == 'D'
						&& byteArray[i - 2] == '$' && byteArray[i - 1] == ' ') {
					// i is the first byte after "$MOD$ ", so the header text runs from i up to the
					// next control character.
					int index = findNextControlChar(i, byteArray);
					// control character must not be beyond
					// MAX_MODULE_HEADER_LENGTH to be recognized
					if (index < 0 || index >= (i + MAX_MODULE_HEADER_LENGTH - 6 + 1))
						continue;
					// Builds the String with the platform default charset.
					String tmp = new String(byteArray, i, index - i);
					// the separating space between date and version must be
					// at position 6 or 8
					index = tmp.indexOf(" ");
					// A date field of 6 or 8 characters is accepted; any other first-space
					// position drops this header silently.
					if (index == 6 || index == 8) {
						String tmpDate = tmp.substring(0, index);
						tmp = tmp.substring(index + 1);
						// the version is 4 characters long, or 9 with a dot
						// at position 4
						index = tmp.indexOf(" ");
						// Version "0102" gives space index 4, "0102.0003" gives 9 with a dot at 4;
						// everything after the next space is the module name and may itself
						// contain spaces.
						if (index == 4 || (index == 9 && tmp.charAt(4) == '.')) {
							String tmpVersion = tmp.substring(0, index);
							String tmpModuleName = tmp.substring(index + 1);
							retList.add(new MODHeader(tmpDate, tmpVersion, tmpModuleName));
						}
					}
				}

		return (MODHeader[]) retList.toArray(new MODHeader[0]);
	}

	/**
	 * @return the first index within {@code array} greater than or equal to
	 *         {@code offset} which is a control character (unsigned value
	 *         below 32), or {@code -1} if no such character exists within
	 *         {@code array}
	 */
	private static final int findNextControlChar(int offset, byte[] array) {
		// Bytes are masked to unsigned so values 0x80 and above are not taken as negative and
		// mistaken for control characters.
		for (int i = offset; i < array.length; ++i)
			if ((0xFF & array[i]) < 0x20)
				return i;
		return -1;
	}

	/**
	 * Recognizes all {@code "$MOD$ "} headers contained in the container file
	 * {@code filename} and returns the recognized headers as array of
	 * {@code MODHeader}.
	 * 
	 * @param filename
	 *            the name of the container file to be searched
	 * @return a possibly empty array of MOD headers found in the container
	 *         file {@code filename}
	 * 
	 * @throws IllegalArgumentException
	 *             if {@code filename} is {@code null}, not found, or if it can
	 *             not be opened or read
	 * 
	 * @see #findMODHeader(byte[])
	 */
	public static final MODHeader[] findMODHeader(final String filename) throws IllegalArgumentException {
		if (filename == null)
			throw new IllegalArgumentException("filename must not be null");

		byte[] fileContent = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filename);
			// The whole file is loaded into memory before scanning.
			fileContent = DfuxFile.getFileContent(fis);
		} catch (final IllegalArgumentException ex) {
			// Rethrown unchanged so it is not wrapped by the FileNotFoundException handling.
			throw ex;
		} catch (final FileNotFoundException ex) {
			throw new IllegalArgumentException("file with name specified does not exist", ex);
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (Exception ex) {
				// ignore
			}
		}

		return findMODHeader(fileContent);
	}

}
