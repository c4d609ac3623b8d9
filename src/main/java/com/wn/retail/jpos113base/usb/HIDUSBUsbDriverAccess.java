package com.wn.retail.jpos113base.usb;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Access to USB/HID devices through the native library WNUsbHidHelper
 * (WNUsbHidHelper_x64 on amd64).
 * <p>
 * Multiple USB device Interface classes can be implemented by use of this
 * class.
 * <p>
 * This class also implements a main method with a command line interface
 * (a command interpreter) allowing to call all the native methods stand alone
 * with some limited error checking from within a console.
 */

public class HIDUSBUsbDriverAccess {

    public static final String SVN_REVISION   = "$Revision: 13834 $";
    public static final String SVN_DATE       = "$LastChangedDate:: 2013-12-05 10:51:14#$";
    

    private static int verbose = 0;

    static {
        // The library suffix depends on os.arch only. Any architecture other than "amd64" loads
        // the plain library name.
        String archDataModel = System.getProperty("os.arch");// returns amd64 for AMD64, x86 for Intel....
        String LibraryName;
        if (archDataModel.equals("amd64")) {
            LibraryName = "WNUsbHidHelper_x64";
        } else {
            LibraryName = "WNUsbHidHelper";
        }
        // A failed load is only printed, so the class still initializes. The first native call
        // then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary(LibraryName);
        } catch (SecurityException se) {
            System.out.println("SecurityException : " + archDataModel + " model - cannot load library " + LibraryName + ", " + se.getMessage());
        } catch (UnsatisfiedLinkError ule) {
            System.out.println("UnsatisfiedLinkError : " + archDataModel + " model - cannot load library " + LibraryName + ", " + ule.getMessage());
        }

        // SecurityManager might not allow property access
        try {
            // Boolean.getBoolean reads the system property and is true only for the text "true",
            // ignoring case. It sets verbose to 2 unless the command-line test run overrides it.
            boolean debug = Boolean.getBoolean("WNJavaPOS.debug.usb");
            if (debug)
                verbose = 2;
        } catch (SecurityException e) {
        }
    }

    protected int outLength = -1; // output length
    protected int inLength = -1; // length of input bytes...
    protected int usbVendorID = -1;
    protected int usbProductID = -1;
    protected int usbBcdValue = -1;
    /**
     * isOpened() tests only this field, so it reflects whatever the native open and close write
     * here.
     */
    private volatile int nativeData = 0; // 0==not opened, otherwise used by the native code
    protected volatile int instanceNumber = 0; // number of instance
    protected volatile int usageNumber = 0; // usage number of device to look
                                            // for...
    protected volatile int usagePage = 0xFF45; // usage PAGE number of device
                                                // to look for...
    private int maxInstanceNumber = 9; //max device instance  for open automatism... 
    /**
     * This value is passed to the native side as 0 or 1, as documented in the setters. It has no
     * effect in Java.
     */
    protected volatile int useWinAPITransparently = 0; //0==no,1==yes,  subsidiary switch for Windows 
    

    /* Serializes the search for a matching device instance in open(...). */
    private final Object usbDeviceOpening = new Object();

    /** USB device type for table top scanner: 0x4A00. */
    public static final int TYPE_SCANNER_TABLE = 0x4A00;
    /** USB device type for hand held scanner: 0x4B00. */
    public static final int TYPE_SCANNER_HANDHELD = 0x4B00;
    /** USB device type for display: 0x2400 . */
    public static final int TYPE_DISPLAY = 0x2400;
    /** return code of {@link #isClaimed()}  nobody claimed the device, it can be used anyway. */
    public static final int CLAIMED_NO = 0;
    /** return code of {@link #isClaimed()}  the device is claimed by this class instance. */
    public static final int CLAIMED_YES = 1;
    /** return code of {@link #isClaimed()}  the device is claimed by another process. */
    public static final int CLAIMED_YES_OTHERWISE = 2; // being used by another
                                                        // application

    // returncodes from native methods
    /** return code from native methods, timeout during operation. */
    public static final int RET_TIMEOUT = -1; // timeout during operation	
    /** return code from native methods, read or write error. */
    public static final int RET_ERR_RW = -2; // read or write error
    /** return code from native methods, no memory error. */
    public static final int RET_NOMEM = -3; // no memory error
    /** return code from native methods, device not connected. */
    public static final int RET_DISCONNECTED = -10; // device not connected


    /**
     *  Set the device parameters for the USB-connected devices..
     *  <P>
     *  Predefined types are 
     * {@link #TYPE_SCANNER_HANDHELD},
     * {@link #TYPE_SCANNER_TABLE},
     * {@link #TYPE_DISPLAY}.
     * 
     * @param instance    the instance of the device siblings, with values>=0
     * @param usage    is the USB usage of the device,  e.g. 0x2400 (display)
     */
    public void setDeviceParams(int instance, int usage) {
        this.instanceNumber = instance;
        this.usageNumber = usage;
    }

    /**
     *  Set the device parameters for the USB-connected devices..,
     *  see {@link #setDeviceParams(int , int)}
     * @param instance    the instance of the device siblings, with values>=0
     * @param usage    is the USB usage of the device,  e.g. 0x2400 (display)
     * @param usagePage is the USB usage page  of the device (e.g. 0xFF45)
     * 
     */
    public void setDeviceParams(int instance, int usage, int usagePage) {
        this.instanceNumber = instance;
        this.usageNumber = usage;
        this.usagePage = usagePage;
    }

    /**
     *  Set the device parameters for the USB-connected devices..,
     *  see {@link #setDeviceParams(int , int)}
     * @param instance    the instance of the device siblings, with values>=0
     * @param usage    is the USB usage of the device,  e.g. 0x2400 (display)
     * @param usagePage is the USB usage page  of the device (e.g. 0xFF45)
     * @param useWinAPITransparently 0 or 1
     * 
     */
    public void setDeviceParams(int instance, int usage, int usagePage, int useWinAPITransparently) {
        this.instanceNumber = instance;
        this.usageNumber = usage;
        this.usagePage = usagePage;
        this.useWinAPITransparently = useWinAPITransparently;
    }

    /** 
     * Set whether operating on windows the WinApi may be used transparently.
     * @param newValue 0 (never use WinApi), 1 always use WinAPI TRANSPARENTLY
     */
	public void setUseWinAPITransparently(int newValue) {
		 useWinAPITransparently= newValue; 
	}


    
    /** configure the number of instances to be checked by {@link #open(String, String)} and its variants.
     * @throws IllegalArgumentException if the value is negative
     */
    public void setMaxInstanceNumber(int newValue) throws IllegalArgumentException {
    	// Zero is accepted. With 0, the open search still tries instance 0 once, because the loop
    	// checks its condition only at the end.
    	if (newValue < 0)
    		throw  new IllegalArgumentException("MaxInstanceNumber must not be negative");
    	this.maxInstanceNumber = newValue;
    }
    
    /**
     * Opens the device defined by the current usage, usage page and instance number.
     * 
     * @return a negative value on error, e.g. {@link #RET_DISCONNECTED}
     * @see #setDeviceParams(int, int, int)
     */

    public native int open();

    
    /**
     * Tries to open one instance ov a USB device, identified by its usage, usagePage (defining the usage class),  vendor id pattern (the manufacturer) and product id pattern
     * (and optionally the serial number). 
     * <p>
     * The serial number must be set to null or an empty string if no serial number shall be compared.
     * <p>
     * The instances 0 up to the configured maximum instance number are tried one after another.
     * <p>
     * The serial number may be used to identify an
     * USB device exactly by checking the USB string descriptor number #3.
     * 
     * @param usage  USB class number (e.g. for scanners/displays)
     * @param usagePage   USB usage page (e.g. 0xFF45)
     * @param vendorIdPattern regular expression for the vendorID (e.g. "0x04b3", <B>note lower case</B>)
     * @param productIdPattern regular expression for the productID (e.g. "0x1363", <B>note lower case</B>)
     * @param serialNo the serialNo of the device (<B>note: the serial number is case sensitive </B>) 
     * @throws IOException if device couldn't be connected due to device not present, not accessable etc.
     *  
     * @see #open(java.lang.String, java.lang.String) 
     */
    public void open(int usage, int usagePage, String vendorIdPattern, String productIdPattern, String serialNo) throws IOException {
    	// The search rewrites the shared usage, usage page and instance fields and opens and
    	// closes the device again and again. Two concurrent searches on the same object would
    	// otherwise change each other's parameters in the middle of a search.
    	synchronized (usbDeviceOpening) 
    	{
    		this.usageNumber = usage;
    		this.usagePage = usagePage;
    		int theInstance = 0;
    		boolean foundOpen = false; 
    		do {
    			// The native open() reads instanceNumber, usageNumber and usagePage from the
    			// fields. They must therefore be set before every call, and they keep the values
    			// of the last attempt once the loop ends.
    			instanceNumber =  theInstance; 
    			int ret = open(); 
    			if (ret < 0) {
    				
    				// RET_DISCONNECTED ends the whole search at once. Any other negative code, for
    				// example a device that cannot be opened right now, only skips to the next
    				// instance number.
    				if (ret == HIDUSBUsbDriverAccess.RET_DISCONNECTED) {
    					// not connected at all - just stop here with error....
    					break;  // 
    				}
    			}
    			else 
    			{
    				// The string split here has the form "0xVVVV:0xPPPP:BBBB[:instance]", so
    				// element 0 is the vendor ID and element 1 the product ID, each with its "0x"
    				// prefix kept. This is why the callers' patterns must include "0x", as in
    				// "0x04b3".
    				String vpidConnected[] = getVendorProductId().split(":");
    				// Both IDs are lower-cased before matching, so a pattern with upper-case hex
    				// digits such as "0x04B3" never matches. String.matches needs the whole value
    				// to match, not just a part of it.
    				String conVID = vpidConnected[0].trim().toLowerCase();
    				String conPID = vpidConnected[1].trim().toLowerCase();
    				String conSerNo=  getSerialString(); // via USB string no 3
    						
    				// A null or empty serialNo turns serial checking off. The shorter open
    				// overloads pass "" so that only the vendor and product patterns are compared.
    				if (serialNo == null || serialNo.isEmpty())
    				{
    					if (conVID.matches(vendorIdPattern) && conPID.matches(productIdPattern)) 
    					{
    						// vendor and PID identical => device already open
    						foundOpen = true;
    						break;  // ok 
    					}
    				}
    				else {
    					// With a serial number given, the serial must be exactly equal as well.
    					// The comparison is case sensitive, so "ab12" and "AB12" are different
    					// devices; a device without a serial string does not match.
    					if (conVID.matches(vendorIdPattern) && conPID.matches(productIdPattern) && serialNo.equals(conSerNo)) 
    					{
    						// vendor,PID and serial number identical => device already open
    						foundOpen = true;
    						break;  // opened
    					}
    				}
    					
    			}
    			// next trial...
    			close(); // be sure to release resource again....  (error in case vendor, PID or serNo do not match or device is blocked)
				theInstance = theInstance + 1;
    		} while ( (foundOpen != true) && (theInstance < maxInstanceNumber)); 
    		  
    			// not found => error , error if device cannot be opened by instance...
			if (foundOpen != true)
    			throw new IOException(
    					"cannot connect to device! Device with USB usage number "
    					+ toHexString(usage) + ", usage page "
    					+ toHexString(usagePage) + ", vendor ID pattern '"
    					+ vendorIdPattern + "', product ID pattern '"
    					+ productIdPattern + "', serialNo '"+(serialNo)+"' could not be found or opening failed!)"
    				 );
		}
    }
        
    /**
     * Tries to open one instance ov a USB device, identified by its usage, usagePage (defining the usage class),  vendor id pattern (the manufacturer) and product id pattern
     * 
     * @param usage  USB class number (e.g. for scanners/displays)
     * @param usagePage   USB usage page (e.g. 0xFF45)
     * @param vendorIdPattern regular expression for the vendorID (e.g. "0x04b3")
     * @param productIdPattern regular expression for the productID (e.g. "0x1363")
     * @throws IOException if device couldn't be connected
     * 
     *  @see #open(int, int, String, String, String)  and  
     *  @see #openVendorIdSpecific(int, int, String)  
     */
    public void open(int usage, int usagePage, String vendorIdPattern, String productIdPattern) throws IOException {
		// delegate 
		open(usage, usagePage, vendorIdPattern, productIdPattern, "");
    }

    private final static String toHexString(int number) {
		
		// The value is zero-padded to at least 4 upper-case hex digits: 0xFF45 gives "0xFF45" and
		// 0x24 gives "0x0024". Longer values, including negative numbers in two's-complement form
		// such as "0xFFFFFFFF", keep all of their digits.
		String s = Integer.toHexString(number).toUpperCase();
		switch(s.length()) {
			case 1: {
				return "0x000"+s;
			}
			case 2: {
				return "0x00"+s;
			}
			case 3: {
				return "0x0"+s;
			}
		}
		return "0x"+s;
	}

	/**
     * Tries to open one instance ov a USB device, identified by its vendor id pattern (the manufacturer) and product id pattern
     * 
     * @param vendorIdPattern regular expression for the vendorID (e.g. "0x04b3")
     * @param productIdPattern regular expression for the productID (e.g. "0x1363")
     * @throws IOException if device couldn't be connected
     * 
     *  @see #open(int, int, String, String)  and  
     *  @see #open(int, int,  String, String, String) method with serial number given to implement the serial number addressing of (USB string number #3)
     *  @see #openVendorIdSpecific(int, int, String)  
     */
    public void open(String vendorIdPattern, String productIdPattern) throws IOException {
		// delegate 
		open(usageNumber, usagePage, vendorIdPattern, productIdPattern);
    }

    /**
     * Tries to open one instance ov a USB device, identified by its vendor id pattern (the manufacturer) 
     * 
     * @param vendorIdPattern regular expression for the vendorID (e.g. "0x04b3") 
     * @throws IOException if device couldn't be connected
     * 
     * @see #open(int, int, String, String) 
     */
    public void openVendorIdSpecific(int usage, int usagePage, String vendorIdPattern) throws IOException {
		// delegate 
		open(usage, usagePage, vendorIdPattern, "0x....");
    }

    /**
     * Check if the USB device is claimed by a process. 
     * 
     * @return  the state, currently it uses the return codes {@link #CLAIMED_NO},{@link #CLAIMED_YES} and {@link #CLAIMED_YES_OTHERWISE} or error codes
     * 
     * @see #CLAIMED_NO
     * @see #CLAIMED_YES
     * @see #CLAIMED_YES_OTHERWISE
     * @see #open()
     */
    public native int isClaimed();

    
    /**
     * Retrieve a String from a USB connected device.
     * 
     * @param nStringID  is normally     1 (Manufacturer String)
     *                                   2 (Product String)
     *                                   3 (Serial Number)         
     *                                   
     * @param langID is normally 1033 (for English)
     * @return the String or null. 
     * @see #getManufacturerName() 
     * @see #getProductName() 
     * @see #getSerialString() 
     * @see #getVendorProductId() 
     */
    public native String getStringDescriptor(int nStringID,  int langID); 

    
    /**
     * Retrieve the manufacturer name (the USB String Descriptor no 1)
     * from a USB connected device. 
     * 
     * @return the String or null. 
     * 
     * @see #getStringDescriptor(int,int)
     * @see #getProductName() 
     * @see #getSerialString() 
     * @see #getVendorProductId() 
     */
    public String getManufacturerName() {
    	// LangID 0x0409 is decimal 1033, English (United States).
    	return getStringDescriptor(1, 0x0409);  // LangID: 1033=USA
    }

    /**
     * Retrieve the product name (the USB String Descriptor no 2)
     * for a USB connected device. 
     * 
     * @return the String or null. 
     * 
     * @see #getStringDescriptor(int,int)
     * @see #getManufacturerName() 
     * @see #getSerialString() 
     * @see #getVendorProductId()  
     */
    public String getProductName() {
    	return getStringDescriptor(2, 0x0409);  // LangID: 1033=USA
    }

    /**
     * Retrieve the serial String of a USB connected device. The Serial number uses the USB string no 3. 
     * 
     * @return the String or null. 
     * 
     * @see #getStringDescriptor(int,int)
     * @see #getVendorProductId() 
     * @see #getManufacturerName() 
     * @see #getProductName() 
     */
    public String getSerialString() {
    	return getStringDescriptor(3, 0x0409);  // LangID: 1033=USA
    }

    /**
     * Gets a String with VendorID:ProductID:bcdValue of the connected device.
     * 
     * @return String in the format "0xVVVV:0xPPPP:BBBB" with lower case hex values.
     *         In case a instance number is set (>=0) then this is appended
     *         as ":instance". If the device is not opened an empty String ""
     *         is returned.
     * @see #getSerialString() 
     */
    public String getVendorProductId() {
        // A closed device gives "" rather than null. The 'v' command's null check therefore does
        // not fire for a closed device.
        if (!isOpened()) {
            return "";
        }
        
        // Prepending four zeros and keeping the last four characters pads to exactly 4 hex digits.
        // For example, 0x4b3 becomes "04b3". A value wider than 16 bits keeps only its lowest 4
        // digits, and -1 (never set) becomes "ffff".
        String sVID = "0000"+Integer.toHexString(this.usbVendorID); sVID = sVID.substring(sVID.length()-4);
        String sPID = "0000"+Integer.toHexString(this.usbProductID); sPID = sPID.substring(sPID.length()-4);
        String sV = "0000"+Integer.toHexString(this.usbBcdValue); sV = sV.substring(sV.length()-4);

        // identify by VID :PID:bcd:instance
        String sRet = "0x" + sVID  + ":0x" + sPID + ":"+sV;
        // The instance number is always >= 0 after open(int, int, String, String, String), so the
        // suffix is then always appended. Only element 0 and element 1 of the split are read
        // there, so the suffix does not affect the matching.
        if (instanceNumber >= 0) {
            sRet += ":" + instanceNumber;
        }
        return sRet;
    }

    /**
     * Closes the USB device.
     * 
     * @return int a negative value on error
     */
    public native int close();

    /**
     * Writes byte data to USB device.
     * 
     * @param buff
     *            byte[] data array
     * @param len
     *            = number of bytes of buff to be written
     * @param timeout
     *            = timeout in milliseconds for the value to be sent down the
     *            wire.
     * @return int RET_ERR_RW or length of data sent
     */
    public native int write(byte[] buff, int len, int timeout);

    /**
     * Writes byte data to USB device.
     * 
     * @param buff
     *            byte[] data array
     * @param timeout
     *            = timeout in milliseconds for the value to be sent down the
     *            wire.
     * @return int RET_ERR_RW or length of data sent
     */
    public int write(byte[] buff, int timeout) {
        // This writes the whole array. The length passed to the native call is buff.length.
        return write(buff, buff.length, timeout);
    }

    /**
     * Reads data from USB device.
     * 
     * @param buff
     *            byte array to read data into
     * @param len
     *            = number of bytes to be read into buff
     * @param timeout
     *            = timeout in milliseconds. If no data arrives during timeout
     *            period, then the function returns RET_TIMEOUT.
     * @return int RET_ERR_RW, RET_TIMEOUT or length of data read
     */
    public native int read(byte[] buff, int len, int timeout);

    /**
     * This reads up to the whole array, since the length passed is buff.length.
     */
    public int read(byte[] buff, int timeout) {
        return read(buff, buff.length, timeout);
    }

    public boolean isOpened() {
        return nativeData != 0;
    }


    public int getOutputLength() {
        return outLength;
    }

    public int getInputLength() {
        return inLength;
    }

    // ----------------------------------------------------------------------
    public static int string2Int(String s, int defaultValue) {
        // A string starting with "0x" is parsed as hex and anything else as decimal, so "0x2400"
        // gives 9216 and "2400" gives 2400. Upper-case "0X" is parsed as decimal, fails, and gives
        // the default. A null string throws NullPointerException, which is not caught.
        int ret = defaultValue;
        try {
            if (s.startsWith("0x")) {
                ret = Integer.parseInt(s.substring(2), 16);
            } else {
                ret = Integer.parseInt(s, 10);
            }
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    public static String[] tokenizeString(String s) {
        // Tokens are split on white space, so repeated blanks give no empty tokens, and an empty
        // line gives an empty array.
        StringTokenizer st = new StringTokenizer(s);
        Vector v = new Vector();
        while (st.hasMoreTokens()) {
            v.addElement(st.nextToken());
        }

        String[] sRet = new String[v.size()];
        v.copyInto(sRet);
        return sRet;
    }

    /**
     * kind of testrun for this class...
     */
    public static void main(String[] argv) {
        // Usage is: verbose level, mode, usage number, instance number. Only mode "2" starts the
        // interactive loop, and any other mode ends at once.
        if (argv.length < 2) {
            System.out.println("calling error:");
            System.out
                    .println("call with  <verboselevel> 2 <usageNo> <instanceNo=0> \n\t to enter interactive mode");
            System.out.println("e.g. call <name> 2 2 0x2400 0           for displays");
            System.out.println("e.g. call <name> 2 2 0x4B00 0           for hand held scanners");
            System.out.println("e.g. call <name> 2 2 0x4A00 0           for table top scanners");
            System.exit(1);
        }

        // -----------------------------------------------------------------
        try {
            verbose = Integer.parseInt(argv[0]);
        } catch (NumberFormatException e) {
        }
        if (argv[1].equals("1")) {// nothing todo
        }
        if (argv[1].equals("2")) {// interactive mode tryout
            int theUsageNo = 0x4B00;
            int theInstanceNo = 0;
            int theUsagePage = 0xFF45;
            int theTranspMode = 0;

            // The usage and instance come from the command line, while the usage page keeps its
            // field default of 0xFF45.
            if (argv.length > 2)
                theUsageNo = string2Int(argv[2], theUsageNo);
            if (argv.length > 3)
                theInstanceNo = string2Int(argv[3], theInstanceNo);

            HIDUSBUsbDriverAccess d = new HIDUSBUsbDriverAccess();
            d.setDeviceParams(theInstanceNo, theUsageNo);
            // mainly interactive loop
            String LL = "";
            for (;;) {
                boolean isEnd = false;
                System.out.print("command>");
                System.out.flush();
                // read a line of input
                StringBuffer line = new StringBuffer(300);
                line.setLength(0);
                try {
                    int ch;
                    // Characters are read byte by byte up to '\n'. A '\r' from Windows line
                    // endings is removed later by trim().
                    while ((ch = System.in.read()) != -1 && ch != '\n') {
                        line.append((char) ch);
                    }
                    if (ch == -1)
                        isEnd = true;
                } catch (IOException ioe) {
                    // An I/O error or the end of input still lets the partial line be processed,
                    // and the loop ends after this command.
                    isEnd = true;
                }
                // process the line
                LL = line.toString();
                LL = LL.trim();
                String[] LLargs = tokenizeString(LL);
                // Blank lines are skipped before charAt(0) could fail on an empty string.
                if (LL.length() < 1 && isEnd)
                    break;
                if (LL.length() < 1)
                    continue;
                switch (LL.charAt(0)) {
                case 'h':
                case '?':
                    System.out
                            .println("S <usageNo> {<usage=0xFF45>] [<instanceNo=0>] [<transp=0>] set USB values");
                    System.out
                            .println("             use usageNo=0x2400 for display");
                    System.out
                            .println("             use usageNo=0x4B00 for hand held scanner");
                    System.out
                            .println("             use usageNo=0x4A00 for table scanner");
                    System.out.println("o                       open device");
                    System.out.println("v                       getVendorProductId");
                    System.out.println("c                       close device");
                    System.out.println("t                       test if claimed");
                    System.out
                            .println("C         <not impl>    check if connected");
                    System.out
                            .println("T <idx> [<langID>]      get String Descriptor (text) with idx and lang ID");
                    System.out
                            .println("                        0 Manufacturer String (as defined by usb standard)");
                    System.out
                            .println("                        1 Product String (as defined by usb standard)");
                    System.out
                            .println("                        2 Serial Number (as defined by usb standard)");
                    System.out.println("s                       show status");
                    System.out.println("wB|wb                   write beep enable/disable");
                    System.out.println("we                      write enable");
                    System.out.println("wd                      write disable");
                    System.out.println("wR                      write reset");
                    System.out.println("wr                      write report config");
                    System.out
                            .println("ww xx xx xx xx xx       writes a number of hex values to the device...\n");
                    System.out
                            .println("                        e.g. ww 02 00 05 31 32 33 34 35  (to write in display)\n");
                    System.out.println("wt                      write self-test");
                    System.out.println("ws                      write send status");
                    System.out
                            .println("r   <timeout> [<length>]          read and wait");
                    System.out.println("Fs xx xx xx xx xx       set feature report");
                    System.out.println("Fg xx xx xx xx xx       get feature report");
                    break;
                case 'S':
                    // set device by usage and instance
                    theTranspMode = theUsageNo = 0;
                    theUsagePage = 0xFF45;
                    theInstanceNo = 0;
                    if (LLargs.length > 1)
                        theUsageNo = string2Int(LLargs[1], theUsageNo);
                    if (LLargs.length > 2)
                        theUsagePage = string2Int(LLargs[2], theUsagePage);
                    if (LLargs.length > 3)
                        theInstanceNo = string2Int(LLargs[3], theInstanceNo);

                    if (LLargs.length > 4)
                        theTranspMode = string2Int(LLargs[4], theTranspMode);
                    System.out.println("usage#       is  0x"
                            + Integer.toHexString(theUsageNo));
                    System.out.println("usagePage#   is  0x"
                            + Integer.toHexString(theUsagePage));
                    System.out.println("transpMode#  is  0x"
                            + Integer.toHexString(theTranspMode));
                    System.out.println("instance#    is  0x"
                            + Integer.toHexString(theInstanceNo));
                    d.setDeviceParams(theInstanceNo, theUsageNo, theUsagePage,
                            theTranspMode);
                    System.out.println("current usage#        is 0x"
                            + Integer.toHexString(d.usageNumber));
                    System.out.println("current usagePage#    is 0x"
                            + Integer.toHexString(d.usagePage));
                    System.out.println("current instance#     is 0x"
                            + Integer.toHexString(d.instanceNumber));
                    System.out.println("current transpMode#   is 0x"
                            + Integer.toHexString(d.useWinAPITransparently));
                    break;
                case 'v': {
                    System.out.println("try to getVendorProductId device:");
                    String S = d.getVendorProductId();
                    if (S == null) {
                        System.out
                                .println("getVendorProductId ERROR: null returned.");
                    } else {
                        System.out.println("getVendorProductId() returns \"" + S
                                + "\"");
                    }
                }
                    break;
                case 'o':
                    System.out.println("try to open device:");
                    {
                        int ret = d.open();
                        if (ret < 0)
                            System.out.println("OPEN ERROR: ret=" + ret);
                    }
                    break;
                case 'c':
                    System.out.println("try to close device");
                    {
                        int ret = d.close();
                        if (ret < 0)
                            System.out.println("CLOSE ERROR: ret=" + ret);
                    }
                    break;
                case 'q':
                    isEnd = true;
                    break;
                case 'w': {
                    char what = 'i';
                    if (LL.length() > 1)
                        what = LL.charAt(1);
                    // The buffer is 512 bytes longer than the output report length, so it stays
                    // usable even while outLength is still -1 before an open.
                    byte[] data = new byte[d.getOutputLength() + 512];
                    // found set to false means the write has already been done, or the command was
                    // unknown, so the fixed-length write below is skipped.
                    boolean found = true;
                    for (int i = 0; i < data.length; i++)
                        data[i] = 0x00;
                    switch (what) {
                    case 'e':
                        data[0] = 0x11;
                        System.out.println("sending enable");
                        break;
                    case 'd':
                        data[0] = 0x12;
                        System.out.println("sending disable");
                        break;
                    case 'B':
                        data[0] = 0x14;
                        System.out.println("sending beep enable");
                        break;
                    case 'b':
                        data[0] = 0x18;
                        System.out.println("sending beep disable");
                        break;
                    case 't':
                        data[0] = 0x00;
                        data[1] = 0x10;
                        System.out.println("sending test");
                        break;
                    case 's':
                        data[0] = 0x00;
                        data[1] = 0x20;
                        System.out.println("sending status");
                        break;
                    case 'R':
                        data[0] = 0x00;
                        data[1] = 0x40;
                        System.out.println("sending reset");
                        break;
                    case 'r':
                        data[0] = 0x21;
                        System.out.println("sending report config");
                        break;
                    case 'w': {
                        int wwi = 1;
                        int dLength = 0;
                        for (wwi = 1; wwi < LLargs.length; wwi++) {
                            try {
                                // "ww" writes the hex bytes as typed. After a bad token the loop
                                // stops, but dLength still counts every argument, so the bytes
                                // after the bad one stay zero.
                                data[wwi - 1] = (byte) ((Integer.parseInt(
                                        LLargs[wwi], 16)) & 0xFF);
                            } catch (NumberFormatException ne) {
                                System.out
                                        .println("error: wrong format number #"
                                                + wwi);
                                break;
                            }
                        }
                        dLength = LLargs.length - 1;
                        found = false;

                        {
                            int ret = d.write(data, dLength, 5000);
                            System.out.println("write returns with " + ret);
                        }

                    }
                        break;
                    default:
                        found = false;
                        break;
                    }

                    if (false == found)
                        break;
                    // The fixed commands send 11 bytes, with the rest of the buffer set to zero.
                    int dLength = 11;
                    if (dLength > data.length)
                        dLength = data.length;
                    {
                        int ret = d.write(data, dLength, 5000);
                        System.out.println("write returns with " + ret);
                    }
                }
                    break;
                case 'T': {
                    int idx = 0;
                    int langID = 0;

                    if (LLargs.length > 1)
                        idx = string2Int(LLargs[1], idx);
                    if (LLargs.length > 2)
                        langID = string2Int(LLargs[2], langID);
                    System.out.println("getting String descriptor with idx="
                            + idx + ", langID=" + langID);
                    String s = d.getStringDescriptor(idx, langID);
                    if (s == null) {
                        System.out.println("String is null (not found)");
                    } else {
                        System.out.println("String is '" + s + "'");
                    }
                }
                    break;
                case 'r': {
                    int timeout = 5000;
                    int readLength = 512;

                    if (LLargs.length > 1)
                        timeout = string2Int(LLargs[1], timeout);
                    if (LLargs.length > 2) {
                        readLength = string2Int(LLargs[2], readLength);
                    } else if (d.getInputLength() >= 0) {
                        // Without an explicit length, the read uses the device's input report
                        // length once it is known (it is -1 before), else the default length.
                        readLength = d.getInputLength();
                    }

                    System.out.println("try to read , timeout=" + timeout);
                    // The read runs in its own thread so the prompt stays responsive while read
                    // waits up to the timeout.
                    class ReadClass extends Thread {
                        HIDUSBUsbDriverAccess d;
                        byte[] buff = null;
                        int timeout;

                        ReadClass(HIDUSBUsbDriverAccess d, int len, int timeout) {
                            this.d = d;
                            this.buff = new byte[len];
                            this.timeout = timeout;
                        }

                        @Override
                        public void run() {
                            System.out.println("starting read of "
                                    + buff.length + " bytes");
                            int ret = this.d.read(buff, buff.length,
                                    this.timeout);
                            System.out.println("read returns : ret=" + ret);
                            // Negative return codes make this loop run zero times, so only the
                            // code itself is printed.
                            for (int j = 0; j < ret; j++) {
                                if (j % 16 == 0) {
                                    System.out.print("\n\t0x"
                                            + Integer.toHexString(j) + ":");
                                }
                                System.out.print(" "
                                        + Integer.toHexString(buff[j] & 0xFF));
                            }
                            System.out.println("");
                        }
                    }
                    ReadClass cl = new ReadClass(d, readLength,
                            timeout);
                    cl.start();

                }
                    break;
                case 'F': {
                    char what = 'i';
                    if (LL.length() > 1)
                        what = LL.charAt(1);
                    // The array size comes from the typed arguments: "Fg 01 02" gives a 2-byte
                    // buffer. A bare "F" gives an empty buffer.
                    byte[] data = new byte[LLargs.length - 1]; // skip command
                    // name
                    for (int i = 0; i < data.length; i++)
                        data[i] = 0x00;

                    int wwi = 1;
                    int dLength = 0;
                    for (wwi = 1; wwi < LLargs.length; wwi++) {
                        try {
                            data[wwi - 1] = (byte) ((Integer.parseInt(
                                    LLargs[wwi], 16)) & 0xFF);
                        } catch (NumberFormatException ne) {
                            System.out.println("error: wrong format number #"
                                    + wwi);
                            break;
                        }
                    }
                    dLength = LLargs.length - 1;
                    class ReadClass extends Thread {
                        HIDUSBUsbDriverAccess d;
                        byte[] buff = null;
                        boolean isGetter;

                        ReadClass(HIDUSBUsbDriverAccess d, byte[] param,
                                boolean get) {
                            this.d = d;
                            this.buff = param;
                            this.isGetter = get;
                        }

                        @Override
                        public void run() {
                            System.out.println("starting read of "
                                    + buff.length + " bytes");
                            int ret = 0;

                            // the length offset and timeout values select the feature report get/set in the native read
                            if (isGetter)
                                ret = this.d.read(buff, 123456 + buff.length,
                                        654321);
                            else
                                ret = this.d.read(buff, 123456 + buff.length,
                                        123456);

                            System.out.println("read returns : ret=" + ret);
                            for (int j = 0; j < ret; j++) {
                                if (j % 16 == 0) {
                                    System.out.print("\n\t0x"
                                            + Integer.toHexString(j) + ":");
                                }
                                System.out.print(" "
                                        + Integer.toHexString(buff[j] & 0xFF));
                            }
                            System.out.println("");
                        }
                    }

                    ReadClass cl = null;
                    switch (what) {
                    case 's':
                        System.out.println("try to Set Feature Report, "
                                + " dLength=" + dLength);
                        cl = new ReadClass(d, data, false);
                        cl.start();
                        break;
                    case 'g':
                        System.out.println("try to Get Feature Report, "
                                + " dLength=" + dLength);
                        cl = new ReadClass(d, data, true);
                        cl.start();
                        break;
                    }

                }
                    break;
                case 't':
                    System.out.println("check if device is claimed");
                    {
                        int ret = d.isClaimed();
                        if (ret < 0)
                            System.out.println("ISCLAIMED ERROR: ret=" + ret);
                        else
                            System.out
                                    .println("ISCLAIMED returns ret="
                                            + ret
                                            + " (0=not claimed,1=here claimed,2=claimed by another appl)");
                    }
                    break;
                case 's':
                    System.out.println("device status:");
                    System.out.println("device isOpened():" + d.isOpened());
                    break;

                default:
                    System.out.println("??");
                    break;
                }
                // The loop exits only here, after the current command has been handled, including
                // the I/O error case.
                if (isEnd)
                    break;
            }

            // interactive end
        }
    }

}
