/*
 * Example for the firmware library: updates a device from a container file.
 *
 * Run on the built classes, numbers as WNPOSUSB.string2Int reads them (0x for hex):
 *   java -Djava.library.path=target/stubs -cp target/classes examples/FirmwareUpdate.java \
 *        <container file> <runtime vid:pid:interface> <download vid:pid:interface>
 */
import java.util.Iterator;
import java.util.List;

import com.wn.retail.jpos113base.usb.WNPOSUSB;
import com.wn.retail.jpos113base.usb.dfux.DfuxContainerFile;
import com.wn.retail.jpos113base.usb.dfux.DfuxException;
import com.wn.retail.jpos113base.usb.dfux.DfuxFile;
import com.wn.retail.jpos113base.usb.dfux.DfuxFirmwareLoader;
import com.wn.retail.jpos113base.usb.dfux.MODHeader;

public class FirmwareUpdate {

	public static void main(final String[] args) {
		// Exactly three arguments are required; any other count prints the usage line and exits
		// with status 1 before the container is touched.
		if (args.length != 3) {
			System.out.println("call with <container file> <runtime vid:pid:interface> <download vid:pid:interface>");
			System.exit(1);
		}
		try {
			// The container is opened from the first argument; a container the library rejects
			// ends in the IllegalArgumentException handler below, as the container tests expect
			// for a missing or doubled MOD header.
			final DfuxContainerFile container = new DfuxContainerFile(args[0]);
			System.out.println("container " + container.getName() + ": " + container.getMODHeader());
			// The list is untyped, so each element is cast to DfuxFile; entries whose DFU suffix
			// fails validation are not in it, so a broken CRC or signature drops a file silently
			// instead of failing here.
			final List<?> files = container.getDfuxFiles();
			for (final Iterator<?> iterator = files.iterator(); iterator.hasNext();) {
				final DfuxFile file = (DfuxFile) iterator.next();
				// Vendor and product come from the DFU suffix and are printed in hex; the data
				// length excludes the suffix, so a 20 byte file with a 16 byte suffix shows 4 data
				// bytes.
				System.out.println("  DFUX file " + file.getFile().getName() + ": vendor 0x" + Integer.toHexString(file.getVendorID())
						+ ", product 0x" + Integer.toHexString(file.getProductID()) + ", " + file.getFileDataLength() + " data bytes");
			}

			// The first descriptor is the device in runtime mode and the second the same device in
			// download mode, both parsed by descriptor; the logger prints every message, with the
			// throwable or DfuxException appended.
			final DfuxFirmwareLoader loader = new DfuxFirmwareLoader(descriptor(args[1]), descriptor(args[2]),
					new DfuxFirmwareLoader.ILogger() {
						public void log(final CharSequence chars) {
							System.out.println("log: " + chars);
						}

						public void log(final CharSequence chars, final Throwable throwable) {
							System.out.println("log: " + chars + ": " + throwable);
						}

						public void log(final CharSequence chars, final DfuxException de) {
							System.out.println("log: " + chars + ": " + de);
						}
					});
			loader.addProgressListener(new DfuxFirmwareLoader.ProgressListener() {
				public void onProgressUpdate(final DfuxFirmwareLoader.ProgressEvent evt) {
					System.out.println("progress: " + evt);
				}

				public void onFlashProgramming(final long time) {
					System.out.println("progress: device programs its flash for " + time + " ms");
				}
			});

			// Passing a zero-length DfuxFile array makes toArray return a typed array, which the
			// cast needs; loadFiles throws IllegalArgumentException for a null or empty array or a
			// file whose vendor does not match.
			loader.loadFiles((DfuxFile[]) files.toArray(new DfuxFile[0]));

			// Only reached after a successful load; these are the MOD headers the loader reports
			// for the device's modules.
			final MODHeader[] modules = loader.getLoadedModules();
			System.out.println("loaded modules:");
			for (int i = 0; i < modules.length; ++i)
				System.out.println("  " + modules[i]);
		} catch (final IllegalArgumentException ex) {
			System.out.println("error: " + ex.getMessage());
		} catch (final DfuxException ex) {
			System.out.println("error: " + ex.getMessage());
		}
	}

	/** Reads "vid:pid:interface". */
	private static DfuxFirmwareLoader.ConfigDescriptor descriptor(final String text) {
		final String[] parts = text.split(":");
		if (parts.length != 3)
			throw new IllegalArgumentException("expected vid:pid:interface, got " + text);
		// For "0x1234:0x5678:0" the split gives three parts; each part is read by
		// WNPOSUSB.string2Int with -1 as its second argument, and any other part count was already
		// rejected above.
		return new DfuxFirmwareLoader.ConfigDescriptor(WNPOSUSB.string2Int(parts[0], -1),
				WNPOSUSB.string2Int(parts[1], -1), WNPOSUSB.string2Int(parts[2], -1));
	}
}
