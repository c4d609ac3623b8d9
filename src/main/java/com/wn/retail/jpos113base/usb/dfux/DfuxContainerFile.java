package com.wn.retail.jpos113base.usb.dfux;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Instances of this class provide access to ZIP and DFUX files used by DFU
 * devices to store their firmware images.
 */
public class DfuxContainerFile {

	/** Name of this container file. */
	private final String filename;
	/** $MOD$ header of this container file. */
	private final MODHeader modHeader;
	/** Manifest within this container file. */
	private final Manifest jarFileManifest;
	/** Names of (ZIPped) files in this container file. */
	private final List zipEntryNames;
	/**
	 * Names of files within the META-INF folder in the the zip entries of this
	 * container file.
	 */
	private final List metaEntryNames;

	/**
	 * Constructor.
	 * <p>
	 * Opens a connection to the named container file and retrieves various
	 * information about the file. Subsequently this instance can be used to
	 * obtain information about the container file.
	 * 
	 * @param filename
	 *            name of container file to be opened an analyzed
	 * 
	 * @throws IllegalArgumentException
	 *             if the file does not contain exactly one valid $MOD$ header
	 *             or if it could not be opened or read
	 */
	public DfuxContainerFile(final String filename)
			throws IllegalArgumentException {
		// === read and validate MOD header ===
		MODHeader[] modHeaders = MODHeader.findMODHeader(filename);
		// The whole file is scanned for headers, so a ZIP holding several modules with their own
		// $MOD$ strings is rejected here even if each entry is valid.
		if (modHeaders == null || modHeaders.length == 0)
			throw new IllegalArgumentException(
					"invalid file, no valid $MOD$ header found");
		else if (modHeaders.length > 1)
			throw new IllegalArgumentException(
					"invalid file, multiple $MOD$ header found");
		else
			modHeader = modHeaders[0];

		// === retrieve manifest ===
		this.filename = filename;

		// The manifest is optional: any failure while opening or reading it leaves the manifest
		// null instead of rejecting the file.
		JarFile tempJarFile = null;
		Manifest tempManifest = null;
		try {
			tempJarFile = new JarFile(filename);
			tempManifest = tempJarFile.getManifest();
		} catch (final Exception ex) {
			// no or invalid manifest is OK
		} finally {
			// remember constructed manifest
			jarFileManifest = tempManifest;
			// The JarFile is closed at once; only the parsed Manifest object is kept, so no file
			// handle stays open after construction.
			if (tempJarFile != null)
				try {
					tempJarFile.close();
				} catch (final Exception ex) {
					// ignore
				}
		}

		// === retrieve zip entry names ===
		ZipFile tempZipFile = null;
		// Unlike the manifest, the entry list is mandatory: a file that passed the $MOD$ check but
		// is not a readable ZIP fails here with IllegalArgumentException.
		try {
			tempZipFile = new ZipFile(filename);
			zipEntryNames = new ArrayList();
			metaEntryNames = new ArrayList();
			final Enumeration e = tempZipFile.entries();
			while (e.hasMoreElements()) {
				final ZipEntry zipEntry = (ZipEntry) e.nextElement();

				// skip directories
				if (zipEntry.isDirectory())
					continue;

				// Both separators are accepted because entries written with backslashes would
				// otherwise be counted as ordinary zipped files.
				if (zipEntry.getName().startsWith("META-INF\\")
						|| zipEntry.getName().startsWith("META-INF/"))
					metaEntryNames.add(zipEntry.getName());
				else
					zipEntryNames.add(zipEntry.getName());
			}
		} catch (final Exception ex) {
			throw new IllegalArgumentException("read file failed: "
					+ ex.getMessage(), ex);
		} finally {
			if (tempZipFile != null)
				try {
					tempZipFile.close();
				} catch (final Exception ex) {
					// ignore
				}
		}
	}

	/**
	 * @return the MOD header of the container file represented by this class
	 */
	public MODHeader getMODHeader() {
		return modHeader;
	}

	/**
	 * @return the name of the container file represented by this class
	 */
	public String getName() {
		return filename;
	}

	/**
	 * @return the manifest which was retrieved from the container file
	 *         represented by this class, or {@code null} if the file did not
	 *         contain a manifest
	 */
	public Manifest getManifest() {
		return jarFileManifest;
	}

	/**
	 * @return the names of (ZIPped) files in the container file represented by
	 *         this class
	 */
	public List getZippedFilenames() {
		return zipEntryNames;
	}

	/**
	 * @return the names of files in the META-INF directory of the container
	 *         file represented by this class
	 */
	public List getMetaInfoFilenames() {
		return metaEntryNames;
	}

	/**
	 * @return all entries in the container file represented by this class which
	 *         contain a valid DFUX file
	 * @see DfuxFile
	 */
	public List getDfuxFiles() {
		// The file is reopened on each call, so the result reflects the file on disk now, but only
		// entries listed at construction are looked at.
		final List ret = new ArrayList();

		ZipFile zipFile = null;
		InputStream inputStream = null;
		try {
			zipFile = new ZipFile(filename);
			// Each entry is tried on its own; an unreadable or invalid entry is skipped and the
			// rest are still collected.
			for (final Iterator iterator = zipEntryNames.iterator(); iterator
					.hasNext();)
				try {
					final ZipEntry entry = zipFile
							.getEntry((String) iterator.next());
					// The same variable holds each entry's stream in turn; the inner finally
					// closes it before the next entry is opened.
					inputStream = zipFile.getInputStream(entry);
					// The label joins the ZIP name and the entry name with the platform separator,
					// e.g. "fw.dfux" and "a.bin" give "fw.dfux\a.bin" on Windows.
					ret.add(DfuxFile.readFile(inputStream,
							zipFile.getName() + File.separator + entry.getName()));
				} catch (final Exception ex) {
					// skip this file, no valid zip entry or invalid content
				} finally {
					try {
						if (inputStream != null)
							inputStream.close();
					} catch (Exception ex1) {
						// ignore
					}
				}
		} catch (final Exception ex) {
			// return the files collected so far
		} finally {
			try {
				if (zipFile != null)
					zipFile.close();
			} catch (Exception ex1) {
				// ignore
			}
		}

		// May be empty if no entry holds a valid DFUX file or the container can no longer be
		// opened; never null.
		return ret;
	}

	/**
	 * Opens an InputStream to access the file named by the specified entry in
	 * the container file represented by this class.
	 * <p>
	 * The returned InputStream holds an open connection to its underlying zip
	 * file. The underlying zip file can be closed by closing the InputStream.
	 * <p>
	 * The InputStream can be used normally to read the contents of the file
	 * named by the specified entry in the container file represented by this
	 * class.
	 * 
	 * @param entryName
	 *            name of the entry to be shown via the InputStream
	 * 
	 * @return the opened InputStream to access the file named by the specified
	 *         entry in the container file represented by this class
	 * 
	 * @throws IllegalArgumentException
	 *             if {@code entryName} is {@code null} or if there is no entry
	 *             with the specified name contained in the container file
	 * 
	 * @see ZipFile#getInputStream(java.util.zip.ZipEntry)
	 */
	public InputStream getInputStream(final String entryName)
			throws IllegalArgumentException {
		if (entryName == null)
			throw new IllegalArgumentException("entryName must not be null");

		// Only names from the non-META-INF list pass, so META-INF entries cannot be opened through
		// this method.
		if (!zipEntryNames.contains(entryName))
			throw new IllegalArgumentException("entryName = \"" + entryName
					+ "\" not found");

		// The caller owns the returned stream and must close it to release the ZIP file handle.
		return new EntryInputStream(filename, entryName);
	}

	/**
	 * Keeps open references to the ZipFile and to the (raw) InputStream of the
	 * file named by the entry in ZipFile; closing it closes both.
	 */
	private final class EntryInputStream extends InputStream {
		private final ZipFile zipFile;
		private final InputStream inputStream;

		/**
		 * Constructor: creates an {@code InputStream} to access the file named
		 * by {@code entryName} in the ZIP file identified by {@code zipFileName}
		 * .
		 * <p>
		 * The {@code ZipFile} and the contained/returned {@code InputStream}
		 * object keep open references to the underlying file. The streams can
		 * be closed by closing the {@code EntryInputStream}.
		 * 
		 * @throws IllegalArgumentException
		 *             if the zip file or the entry could not be opened
		 */
		private EntryInputStream(final String zipFileName,
				final String entryName) throws IllegalArgumentException {
			ZipFile tempZipFile = null;
			InputStream tempInputStream = null;
			// If getEntry returns null, getInputStream throws and the catch below closes whatever
			// was opened before rethrowing.
			try {
				tempZipFile = new ZipFile(zipFileName);
				tempInputStream = tempZipFile.getInputStream(tempZipFile
						.getEntry(entryName));
			} catch (final Exception ex) {
				// On failure both handles are released here, because no EntryInputStream exists
				// for the caller to close.
				try {
					if (tempInputStream != null)
						tempInputStream.close();
				} catch (final Exception inEx) {
					// ignore
				}
				try {
					if (tempZipFile != null)
						tempZipFile.close();
				} catch (final Exception zfEx) {
					// ignore
				}
				throw new IllegalArgumentException(
						"create InputStream failed: " + ex.getMessage(), ex);
			}
			// Fields are set only after both opens succeed, so a constructed instance always holds
			// two open resources.
			zipFile = tempZipFile;
			inputStream = tempInputStream;
		}

		@Override
		public int read() throws IOException {
			return inputStream.read();
		}

		/**
		 * closes the input stream as well as the underlying zip file
		 */
		@Override
		public void close() throws IOException {
			// If closing the entry stream throws, the ZipFile is not closed by this call.
			inputStream.close();
			zipFile.close();
		}

		// === remaining methods are delegated to contained (raw) input stream
		// ===

		@Override
		public int available() throws IOException {
			return inputStream.available();
		}

		@Override
		public synchronized void mark(int readLimit) {
			inputStream.mark(readLimit);
		}

		@Override
		public boolean markSupported() {
			return inputStream.markSupported();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return inputStream.read(b, off, len);
		}

		@Override
		public int read(byte[] b) throws IOException {
			return inputStream.read(b);
		}

		@Override
		public synchronized void reset() throws IOException {
			inputStream.reset();
		}

		@Override
		public long skip(long n) throws IOException {
			return inputStream.skip(n);
		}
	}
}
