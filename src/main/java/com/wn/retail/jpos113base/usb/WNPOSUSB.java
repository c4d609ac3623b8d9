package com.wn.retail.jpos113base.usb;

/**
 * Static and native information needed for accessing USB devices using the libusb library.
 */
public class WNPOSUSB
{

    /**
     * Access to SVN data (Revision) of this file after checkin.
     */
    public static final String SVN_REVISION = "$Revision: 13747 $";

  /** Access to SVN data (Date) of this file after checkin. */
  public static final String SVN_DATE = "$LastChangedDate:: 2013-11-27 11:43:56#$";

  private static int verbose = 0;   

/*
 * license types
 */
    /**
     * JPOS 1.5 license
     */
    public static final int LICENSE_TYPE_JPOS_15 = 0;

    /**
     * JPOS 1.7 license
     */
  public static final int LICENSE_TYPE_JPOS_17 = 1;

  /**
   * JPOS 1.13 license
   */
  public static final int LICENSE_TYPE_JPOS_113 = 2;
  
    /**
     * PBR 1.0 license
     */
    public static final int LICENSE_TYPE_PBR_10 = 3;
    /**
     * PBR 1.1 license
     */
  public static final int LICENSE_TYPE_PBR_11 = 4;

    /**
     * OPOS 1.6 license
     */
    public static final int LICENSE_TYPE_OPOS_16 = 5;

    /**
     * RDI 1.1 license
     */
    public static final int LICENSE_TYPE_RDI_11 = 6;

    /**
     * RDI 1.2 license
     */
    public static final int LICENSE_TYPE_RDI_12 = 7;

/*
 * return codes
 */
    public static final int RET_TIMEOUT = -1;
    public static final int RET_ERR_RW = -2;
    public static final int RET_NOMEM = -3;
    public static final int RET_ADMIN = -4;
    public static final int RET_CLAIMED = -5;
    public static final int RET_DISCONNECTED = -10;


/**
 * is the license present on the cpu ? 
 * @param licenseType LICENSE_TYPE_JPOS_15 or LICENSE_TYPE_JPOS_17
 * @return true if license is found, otherwise not.
 * @exception none
 */
public static final boolean getIsLicensePresent(int licenseType)
{
 // Only the known license ids reach native code; any other value returns false at once.
 switch(licenseType)
 {
  case LICENSE_TYPE_JPOS_15:
  case LICENSE_TYPE_JPOS_17:
  case LICENSE_TYPE_JPOS_113:
  case LICENSE_TYPE_PBR_10:
  case LICENSE_TYPE_PBR_11:
    case LICENSE_TYPE_OPOS_16:
    case LICENSE_TYPE_RDI_11:
    case LICENSE_TYPE_RDI_12:
   try {
       return NgetIsLicensePresent(licenseType);
   } catch(UnsatisfiedLinkError ule) {
       return false;
   }
  
  default: 
   return false;
 }
}
/**
 * is the license present on the CPU ?
 * @param licenseType LICENSE_TYPE_JPOS_15 or LICENSE_TYPE_JPOS_17
 * @return true if license is found, otherwise not.
 * @exception none
 */
private static native boolean NgetIsLicensePresent(int licenseType);

    /**
     * Get version.
     * @return the version of this class.
     */    
public static String getVersion() {
    return "VERSION  " + WNPOSUSB.SVN_REVISION + " from " +  WNPOSUSB.SVN_DATE;   
}


private Object syncOpenClose = new Object();
static {
 String LibraryName;
 String archDataModel = System.getProperty("os.arch");
 // Only "amd64" picks the 64-bit library; every other os.arch value loads the 32-bit name.
 if (archDataModel.equals("amd64")) {
  LibraryName = "WNPOSUSB_x64";  
 } 
 else {
  LibraryName = "WNPOSUSB";  // Means: 386
 }

 // A load failure is only printed, so the class still initializes, and each native call later
 // throws UnsatisfiedLinkError.
 try{ 
     System.loadLibrary(LibraryName);
 } catch(SecurityException se) {
     // cannot load library
  System.out.println("SecurityException : "+archDataModel + " model - cannot load library "+LibraryName + ", " + se.getMessage());
 } catch(UnsatisfiedLinkError ule) {
     // cannot load library
  System.out.println("UnsatisfiedLinkError : "+archDataModel + " model - cannot load library "+LibraryName + ", " + ule.getMessage());
 }
 
  try {
      // Boolean.getBoolean reads a system property, not an environment variable; only the value
      // "true", in any case, turns on verbose level 2.
      boolean debug = Boolean.getBoolean("WNJavaPOS.debug.usb");
      if(debug) {
          verbose = 2;
          System.out.println("WNPOSUSB: verbose is set to " + verbose + " per ENV WNJavaPOS.debug.usb");
      }          
  } catch( SecurityException e) {
  } 
 }

private int nativeData =0;


    /**
   * open the USB device. <br>
   * If a device with given parameters was set, the node name is analyzed automatically
   * and checked with given parameter set (itVendorID, itProductID etc.)
   * @return status ok if  >=0, syserror if <0
   */
public int open()
{
    int ret;
    // The check, the probing and the static-string update below all run under one lock, so two
    // threads on this object cannot both scan or claim slots at once.
    synchronized(syncOpenClose) {
        // A second open on the same object is refused instead of reopening the device.
        if(isOpened())
     return RET_ADMIN;   // already opened
 
      // If any of vid, pid, interface or instance is negative, the scan is skipped and the slot in
      // nodeNumber is opened as it stands, with no check of which device it holds.
      if( vendorID<0 || productID <0 
    || interfaceNo<0 || instanceNumber<0){
          // call direct open
          return Nopen();   // call free standing
      }
      
    
      boolean isfound = false;
      int currentInstanceNo = instanceNumber;
    // Probes node slots 16 through 31 in order; nodeNumber is left at the slot that matched, or at
    // 32 when none did, so a later close() acts on that slot.
    for(nodeNumber=16;nodeNumber < 32;nodeNumber++){
     ret = Nopen();  // open free standing
     if(ret >=0)  {
      // open was ok
      // now we have to compare vendor product id and interface number
      // to the instance number
 
      int lvid = -1;
      int lpid = -1;
      int lino = -1;
      String s1 = getUSBData();
      if(s1==null){
          // A slot whose data cannot be read is closed and skipped rather than counted as an
          // instance.
          Nclose();
          continue;
      }
      String [] sa = tokenizeString(s1);
      if(sa.length >0 ) lvid = string2Int(sa[0],-1);
      if(sa.length >1 ) lpid = string2Int(sa[1],-1);
      // getUSBData() yields the interface number as its fourth token, index 3, while the static
      // string written below keeps it at index 2.
      if(sa.length >3 ) lino = string2Int(sa[3],-1);
                    if(    lvid == vendorID && lpid == productID 
               && lino == interfaceNo ) {
         // vid,pid,ino accepted, check instance       
          if(verbose>0)System.out.println("WNPOSUSB.java: Nopen() = OK: currentInstanceNo is " + currentInstanceNo);
          // Post-decrement: the check uses the count before decrementing, so instanceNumber 0
          // takes the first matching slot, 1 the second, and so on.
          if(currentInstanceNo--<=0) {
           // device found_!
           String s;
           // Records "vid pid ino instance" for this slot so another process whose own Nopen() on
           // the same slot fails can still see which device holds it.
           setStaticString(nodeNumber, s  = "" + lvid + " " + lpid + " " + lino + " " + instanceNumber);
           if(verbose>0)System.out.println("WNPOSUSB.java: Instance found, setStaticString(nn="+nodeNumber+","+s+") ");
             return ret; 
              }
              else{
               // instance check nok, close device
               Nclose();
              }     
                    }
                    else{
                     // did not fit or not opened, close device again.
                     Nclose();
                    }
     continue;
        }
        else{
         // open failed, perhaps another instance has called open(nodeNumber), check nodeNumber and compare
         String s1 = getStaticString(nodeNumber);
         if(s1 !=null){
          String [] sa = tokenizeString(s1);
          int lvid = -1;
          int lpid = -1;
          int lino = -1;
          int inst = -1;
          if(sa.length >0 ) {lvid = string2Int(sa[0],-1);}
          if(sa.length >1 ) {lpid = string2Int(sa[1],-1);}
          if(sa.length >2 ) {lino = string2Int(sa[2],-1);}
          if(sa.length >3 ) {inst = string2Int(sa[3],-1);}
                     if(    lvid == vendorID && lpid == productID 
                         && lino == interfaceNo  ) {
         // vid,pid,ino accepted, check instance
          if(currentInstanceNo--<=0) {
           // device found but claimed_!
              if(verbose>0)System.out.println("WNPOSUSB.java: Instance found, but claimed!");
              // Stops the scan here, so slots after the claimed instance are never probed.
              isfound = true;
              break;
                   }
                    }
        }
     }
    }
    
    // RET_CLAIMED means the requested instance exists but is held by someone else;
    // RET_DISCONNECTED means no slot matched enough times.
    if(isfound){
     return RET_CLAIMED;
    } else {
     return RET_DISCONNECTED;  
    }
    } // synch
}


/**
 * open the USB device without any test or analyzing the node name <br>
 * - libusb open() wrapper
 * @return status ok if  >=0, syserror if <0
 */
private native int Nopen();

/**
 * Sets the values open() uses to scan for a device; pass any negative value to make open() use
 * nodeNumber directly instead.
 */
public void setDeviceParams2(int vid,int pid, int ino, int instance)
{
    vendorID = vid;
    productID= pid;
    interfaceNo =ino;
    instanceNumber = instance;    
}
/**
 * set device's parameters. This is normally done with the open free standing call, if vid,pid,ino and instance is unknown.
 */
public void setDeviceParams(int nn, int in)
{
    // in maps to slot 16+in; the range check only prints a warning, so nodeNumber is set even when
    // in is out of range, and nn is not used.
    nodeNumber = 16 + in;   
    if(in < 0 || in >32){
        System.out.println("WNPOSUSB.java:ERROR: illegal instance number "+ in +" given (should be 0<=  number<=32)");
    }
    
}
/**
 * set the node parameters, normally not used, because best is to use setDeviceParams, but for debugging free standing not to be avoided <br>
 *  - set the index for the shared memory, so that all instances of the servers are able to use the same data.
 *  
 */
public void setNodename(int nn)
{
    nodeNumber = nn;
}
int vendorID = -1;
int productID=-1;
int interfaceNo = -1;
int instanceNumber = -1; 

public static final int CLAIMED_NO = 0;
public static final int CLAIMED_YES = 1;
public static final int CLAIMED_YES_OTHERWISE = 2;  // other instance / node

/**
 * test if device is claimed.
 * @return  ok if  >0 , see CLAIMED_*, syserror <0
 */
public int isClaimed(){
    // An open on this object counts as claimed here; otherwise a trial open/close tells a free
    // device from one held elsewhere.
    if(isOpened()) return CLAIMED_YES;
    int ret;
    if((ret=open())>=0){
        close();
        return CLAIMED_NO;
    }
    if(ret==RET_CLAIMED) return CLAIMED_YES_OTHERWISE;
    // Every other open failure, timeout or disconnect included, is reported as CLAIMED_NO and not
    // as an error.
    return CLAIMED_NO;
}
/**
 * close the USB device <br>
 * - libusb close() wrapper.
 * @return status ok if  >0 , syserror <0
 */
public int close()
{
    int ret;
    synchronized(syncOpenClose) {
        boolean wasOpened = isOpened();
        ret = Nclose();
        // Clears the shared slot record so other processes no longer see this slot as claimed;
        // this runs even when Nclose() fails, but only when this object held the slot open, so a
        // close after a failed open keeps the record of the process holding it.
        if(wasOpened) setStaticString(nodeNumber,"");
    }   
 return ret;
}

    /**
     * close the USB device.
     * 
     * 
     * @return status ok if  >0 , syserror <void
     */
private native int Nclose();

/**
 * write data to the USB device
 * @param data byte array to be sent
 * @param numberOfBytesToWrite number of bytes to send
 * @param timeout timeout in ms. If 0 than use the device standard timeout. If -1 than wait infinite until end of write
 * @return status ok if  >0 , syserror <void (e.g. timeour -1)
 */
public native int write(byte [] data, int numberOfBytesToWrite,int timeout);
public int write(byte [] data, int timeout){
        return write(data,data.length,timeout);
}

public native  int read(byte [] data, int numberOfBytesToRead,int timeout);
public int read(byte [] data, int timeout){
    return read(data,data.length,timeout);
}

/**
 * the USB generic receive request is analyzed by the server and dispatched to the USB device.<br> 
 * @param bmRequestType
 * @param bRequest
 * @param wValue
 * @param wIndex
 * @param wLength
 * @param timeout
 * @param data
 * @return >=0,a double word for the status
 */
public native  int usbGenericReceiveRequest(int bmRequestType, int bRequest, int wValue, int wIndex, int wLength, int timeout, byte [] data);
/**
 * the USB generic send request is analyzed by the server and dispatched to the USB device.<br> 
 * @param bmRequestType
 * @param bRequest
 * @param wValue
 * @param wIndex
 * @param wLength
 * @param timeout
 * @param data
 * @return >=0,a double word for the status
 */
public native  int usbGenericSendRequest(int bmRequestType, int bRequest, int wValue, int wIndex, int wLength, int timeout, byte [] data);

/**
 * for debug purpose
 * @return string with original node name
 */
public native String getUSBData();


    /**
     * @param nn this node´s index (USB's node)
     * @return string is concatination of vendor ID, product ID, interface number and instance number as "vvvv pppp iiii"
     */
    public static native String getStaticString(int nn);
public static native int setStaticString(int nn, String val);

int nodeNumber = 0;

    /**
     * check if device is open.
     * @return true if device
     */
public boolean isOpened()
{
 // nativeData is set by the native side; any non-zero value means a handle is open.
 if(nativeData != 0)
 {
  return true;
 }
 else
 {
  return false;
 }
}  
/**
 * get string with vendor id, product id and version (from device descriptor)
 * @return null if descriptor can not be read
 */
public String getVendorProductId() {
      byte [] standardDeviceDescriptor = new byte[512];
      int idx = 0;
    // A standard GET_DESCRIPTOR request: bmRequestType 0x80 (device-to-host, standard, device),
    // bRequest 6, wValue 0x0100 for the device descriptor at index 0, with a 5000 ms timeout.
    int ret = usbGenericReceiveRequest((1<<7)+(0<<5), 0x6 , 0x100 | (idx &0xff), 0, standardDeviceDescriptor.length, 5000, standardDeviceDescriptor );
    if( ret>2 ) {
        int len = standardDeviceDescriptor[0]&0xff;
        // Needs at least bytes 0 to 13 so that idVendor, idProduct and bcdDevice can all be read.
        if(len<14) return null;
        // USB descriptor fields are little-endian: bytes 8=0x6B and 9=0x04 give vid 0x046B.
        int vid = (standardDeviceDescriptor[8]&0xff) + (standardDeviceDescriptor[9]&0xff)*256;
        int pid = (standardDeviceDescriptor[10]&0xff) + (standardDeviceDescriptor[11]&0xff)*256;
        int v = (standardDeviceDescriptor[12]&0xff) + (standardDeviceDescriptor[13]&0xff)*256;
        // Left-pads to four hex digits, e.g. 0x4B becomes "004b".
        String sVID = "0000" + Integer.toHexString(vid);
        sVID = sVID.substring(sVID.length()-4);
        String sPID = "0000" + Integer.toHexString(pid);
        sPID = sPID.substring(sPID.length()-4);
        String sV = "0000" + Integer.toHexString(v);
        sV = sV.substring(sV.length()-4);
        String sRet = "0x" + sVID + ":0x" + sPID + ":" + sV ;
        if(interfaceNo>=0)
            sRet += ":" + interfaceNo;
        return sRet;
    }
    return null;
}

/**
 * retrieve String  with given index and language ID from device's descriptor.
 * @param idx index
 * @param langID language ID. Should be 1033 xor 0x0409 for primary, default language (comes from bLANGID_primary) and sublanguage (bLANGID_sub)
 * @return giving the parsed string with length:depending characters, e.g. "7:0:005:00F" is 4 bytes with length 7 and the byte 3 is 0x5 and 3 is 0xF
 */
public String getStringDescriptor(int idx,int langID) {
      byte [] by = new byte[512];
       // wValue 0x03xx asks for a string descriptor with index idx; langID goes in wIndex.
       int ret =usbGenericReceiveRequest((1<<7)+(0<<5), 0x6 , 0x300 | (idx &0xff), langID, by.length, 5000, by );
    if(ret >2 ) {
        // The count of UTF-16 code units including the 2-byte header, so the loops start at 1 to
        // skip bytes 0 and 1.
        int length = ret/2;
        // The prefix is bLength and bDescriptorType as signed decimal bytes.
        String s = "" + by[0] + ":" + by[1] + ":" ;
        // Index 0 holds the list of supported language IDs, each printed as a little-endian 16-bit
        // hex value, e.g. bytes 09 04 give "0x409".
        if(idx==0) {
             for(int i=1;i<length;i++){
              int val = (by[1+2*i]&0xff)<<8 |(by[0+2*i]&0xff);
              s+= "0x"+Integer.toHexString(val);
              if( i+1<length)s+=" ";
          }
        }
        else {
            for(int i=1;i<length;i++){
                // Keeps only the low byte of each UTF-16 unit, so only characters below 0x100 come
                // out right.
                s+= (char) by[2*i];
            }
        }
        return s;
    }
    
    return null;
}
/** get USB manufacturer name, considering units as 0x0409 language ID
 * 
 * @return name of manufacturer or null
 */
public String getManufacturerName() {
    // 0x0409 is the US English language ID; indices 1, 2 and 3 are fixed here, not read from the
    // device descriptor's iManufacturer, iProduct or iSerialNumber fields.
    return getStringDescriptor(1, 0x0409);  
}
/** get USB product name, considering units as 0x0409 language ID
 * 
 * @return name of product or null
 */
public String getProductName() {
    return getStringDescriptor(2, 0x0409);  
}
/** get USB serial string, considering units as 0x0409 language ID
 * 
 * @return name of serial string or null
 */
public String getSerialString() {
    return getStringDescriptor(3, 0x0409);  
}

public static void main(String argv[] )
{

 System.out.println("found JavaPOS 1.7 license: "+getIsLicensePresent(LICENSE_TYPE_JPOS_17));
 System.out.println("found JavaPOS 1.13 license: "+getIsLicensePresent(LICENSE_TYPE_JPOS_113));
 System.out.println("found JavaPOS PBR 1.0 license: "+getIsLicensePresent(LICENSE_TYPE_PBR_10));
 System.out.println("found JavaPOS PBR 1.1 license: "+getIsLicensePresent(LICENSE_TYPE_PBR_11));


  int theNodeNumber = 0;
  if(argv.length < 1){
System.out.println("calling error:");
System.out.println("call with  <verboselevel> <nodeNumber>\n\t to enter interactive mode");
   System.exit(1);
  }
  try{
   // On bad input the parse error is swallowed and the earlier values stay in place.
   verbose = Integer.parseInt(argv[0]);
      if(argv.length > 1)theNodeNumber = Integer.parseInt(argv[1]);
   }catch(NumberFormatException e){ }
  System.out.println("Verbose Level is "+ verbose + " nodeNumber=" + theNodeNumber);  
   WNPOSUSB d = new WNPOSUSB();
   d.setNodename(theNodeNumber);

     while(true){
      int ch;
      boolean isEnd = false;
      boolean isError = false;
      System.out.print("command>");
      System.out.flush();
      StringBuffer line = new StringBuffer(300);
      line.setLength(0);
      try{
       // Reads a line byte by byte up to LF; a CR before the LF is removed by trim() below.
       while((ch = System.in.read())!=-1){
        if(ch== 0x0a) break;
           line.append((char) ch);
       }
       if(ch==-1)isEnd = true;
      }catch(java.io.IOException ioe){
    isError = true;
      }
      if(isError)isEnd = true;
 
      String LL = line.toString().trim();
        String [] LLargs =  tokenizeString(LL.trim());
      // A blank line just prompts again; at end of input the loop ends, as with 'q'.
      if(LL.length()<1){if(isEnd)break;continue;}
    switch(LL.charAt(0)){
    case 'R':   {
          System.out.println("USB RESET device");
          int ret = d.usbGenericSendRequest(0xAA01, 0x55AE, 0, 0, 0, 0, null );
          System.out.println("USB RESET : returns " + ret);
    }
    break;
    case 't':       {
     System.out.println("check if device is claimed");
        int ret = d.isClaimed();
     if(ret <0)
      System.out.println("ISCLAIMED ERROR: ret="+ret);
     else
      System.out.println("ISCLAIMED returns ret="+ret);
    }
    break;
    case 'o':       {
     System.out.println("try to open device:");
    System.out.println("\t before open nodeNumber="+d.nodeNumber + "" );
     int ret = d.open();
    System.out.println("\t after open nodeNumber="+d.nodeNumber + "" );
     if(ret <0){
      if(ret == RET_TIMEOUT)
       System.out.println("OPEN ERROR (RET_TIMEOUT): ret="+ret);
      else if(ret == RET_ERR_RW)
       System.out.println("OPEN ERROR (RET_ERR_RW): ret="+ret);
      else if(ret == RET_ADMIN)
       System.out.println("OPEN ERROR (RET_ADMIN): ret="+ret);
      else if(ret == RET_CLAIMED)
       System.out.println("OPEN ERROR (RET_CLAIMED): ret="+ret);
      else if(ret == RET_DISCONNECTED)
       System.out.println("OPEN ERROR (RET_DISCONNECTED): ret="+ret);
      else
       System.out.println("OPEN ERROR: ret="+ret);
     }
    }
    break;
    case 'c':       {
     System.out.println("try to close device");
        int ret = d.close();
     if(ret <0)
      System.out.println("CLOSE ERROR: ret="+ret);
    }
    break;
    case 's':  
     System.out.println("device status:");
        System.out.println("device isOpened():"+d.isOpened());
    break;

    case 'Z':       {
     int vid = -1;
     int pid = -1;
     int ino = -1;
     int instanceNo = -1;
     if(LLargs.length >1){
      vid = string2Int(LLargs[1],-1);
     }
     if(LLargs.length >2){
      pid = string2Int(LLargs[2],-1);
     }
     if(LLargs.length >3){
      ino = string2Int(LLargs[3],-1);
     }
     if(LLargs.length >4){
      instanceNo = string2Int(LLargs[4],-1);
     }
     System.out.println("setDeviceParams2(vid=0x"+Integer.toHexString(vid)+", pid=0x"+Integer.toHexString(pid)+", interfaceNo=0x"+Integer.toHexString(ino)+", instanceNo=0x"+Integer.toHexString(instanceNo)+")");
     d.setDeviceParams2(vid,pid, ino, instanceNo);
    }
    break;
    
    case 'G':  {
     System.out.println("try to get the USB data  \"0xVVVV 0xPPPP vvvv I\" ");
     String s = d.getUSBData();
     if(s==null){
      System.out.println("ERROR getting USBData");
     }
     else {
      System.out.println("USBData is:: '"+s+"'");
     }   
    }
    break;
    case 'g':  {
     System.out.println("try to get vendor and product id");
        String s = d.getVendorProductId();
     if(s==null){
      System.out.println("ERROR getting vendor and product ID");
     }
     else {
      System.out.println("VendorID:productID:version is : '"+s+"'");
     }   
    }
    break;
    case 'T':    {
     int idx = 0;
     int langID = 0; /* (bLANGID_primary) and sublanguage (bLANGID_sub)  */
     if( LLargs.length > 1 )idx = string2Int(LLargs[1], idx);
     if( LLargs.length > 2 )langID = string2Int(LLargs[2], langID);
     System.out.println("getting String descriptor with idx="+idx+", langID="+langID+"( may be 0x0409 have to be assigned...)");
        String s = d.getStringDescriptor(idx, langID);
     if(s==null){
      System.out.println("String is null (not found)");
     }
     else {
      System.out.println("String is '"+s+"'");
     }           
    }
    break;
 case 'a': /* (Generic usb send/receive)  */
    {
        byte [] buffer = new byte[128]; 
        System.out.println("write USB Generic request called with " + LLargs.length +" arguments");
        if(LLargs.length >= 6){
        int BmRequest = string2Int(LLargs[1],0);
        int bRequest = string2Int(LLargs[2],0);
        int wValue = string2Int(LLargs[3],0);
        int wIndex = string2Int(LLargs[4],0);
        int wLength = string2Int(LLargs[5],0);
        int dLength;
        int ret = 0;
        String method ="";
        // The second character of the command picks the direction: "ar" receives, "as" sends; any
        // other character sends nothing and prints ret 0.
        char what = (LL.length() >1) ? LL.charAt(1) : 'g';
        switch(what){
        case 'r':  
                        ret = d.usbGenericReceiveRequest(BmRequest, bRequest, wValue, wIndex, wLength, 5000, buffer);
         method ="usbGenericReceiveRequest";
         break;
        case 's':
                        buffer = new byte[Math.max(128, LL.length())]; // room for the decoded payload
                        dLength =0;
         if(LLargs.length >= 7){
                            dLength = translateWriteString(LLargs[6],buffer); 
         }
                        // A send is refused unless the decoded payload length equals wLength
                        // exactly.
                        if( dLength != wLength){
              System.out.println("error ??? Given length parameter wLength is different from the buffer length");
                            break;
                        }
                        System.out.println("send buffer is:"+getHexStringOfBytesArray(buffer, dLength));
                        ret = d.usbGenericSendRequest(BmRequest, bRequest, wValue, wIndex, wLength, 5000, buffer );
         method ="usbGenericSendRequest";
        }
        System.out.println( method + "(" + BmRequest +"," + bRequest +"," + wValue +"," +wIndex+"," + wLength +") returns = "+ret + " byte(s)" );
        if( what == 'r'){
         if( ret >= wLength )
           System.out.println( "Answer = " + getHexStringOfBytesArray(buffer, ret) );
         else
           System.out.println("error ???");
        }
       }
       else{ 
        System.out.println("Missing arguments...");
       }
    }
    break;

       case 'w': {
     char what = (LL.length() >1) ? LL.charAt(1) : 'i';

     byte [] data = new byte[Math.max(400, LL.length())]; // room for the decoded string

     boolean found=true;
     // Fixed-code commands always send 11 bytes, the code byte(s) followed by zeros.
     int dLength=11;
     for(int i=0;i<data.length; i++){
      data[i] = 0;
     }
                switch(what){
                case 'R':   data[0] = 0; data[1] = 64;
                    System.out.println("sending reset");
                    break;

                case 'e':   data[0] = 0x11; // enable
                    System.out.println("sending enable");
                    break;

                case 'd':   data[0] = 0x12; // disable
                    System.out.println("sending disable");
                    break;
                    
                case 'r':   data[0] = 0x21; // report config
                    System.out.println("sending report config");
                    break;
    
                case 't':   data[0] = 0x00; data[1] = 0x10; // self test
                    System.out.println("sending test");
                    break;
  
                case 's':   data[0] = 0x00; data[1] = 0x20; // status 
                    System.out.println("sending status");
                    break;

                case 'B':   data[0] = 0x14; // Beep enable  
                    System.out.println("sending beep enable");
                    break;

                case 'b':   data[0] = 0x18; // Beep disable  reset
                    System.out.println("sending beep disable");
                    break;
    
                default:    if(LLargs.length < 2){
            System.out.println("Missing arguments...");
            found = false;
            break;
           }
           System.out.println("sending string");
           dLength = translateWriteString(LLargs[1],data); 
           System.out.println("sending string of length " + dLength + ".");
           break;
   }
   if(found){ 
     // Caps the length at the buffer size before the write; the buffer holds the decoded string.
     if(dLength > data.length)dLength = data.length;
                int ret = d.write(data,dLength,5000);
    System.out.println("write returns with "+ret);
   }
       }
    break;    
    /*
0 <string to write> [<waitTime before starting reading>}] [<timeout for read>] [<bufferlen for read>] write string (with /n/r/xXX etc e.g. /x1d/x05 /x1da/xff or /x43/x03/x10/x04/x61 (xiprint+), wait and read");
        */
    case '0':   
     if(LLargs.length < 2){ 
      System.out.println("Missing arguments...");
      break;
     }
    {
     byte [] data = new byte[Math.max(128, LL.length())]; // room for the decoded string
     int dLength = translateWriteString(LLargs[1],data); 
     System.out.println("sending string of length " + dLength + ".");
     if(dLength > data.length)dLength = data.length;
                int ret = d.write(data,dLength,1000);
     System.out.println("write returns with "+ret);
    int waitTime=0;
    if( LLargs.length > 2 )       waitTime = string2Int(LLargs[2],waitTime);
    try{
     Thread.sleep(waitTime);  // wait before starting to read
            }catch(InterruptedException e){}
    int ReadBufferSize = 256;
    int timeout = 250;  // timeout in ms
    int maxLen = ReadBufferSize;
    if( LLargs.length > 3)          timeout= string2Int(LLargs[3],timeout);
    if( LLargs.length > 4)    maxLen = string2Int(LLargs[4],maxLen);
    System.out.println("try to read , timeout="+timeout);

    // The read runs on its own thread so the prompt returns at once; its output can then mix with
    // the next prompt.
    class ReadClass extends Thread{
           WNPOSUSB d;
     byte [] buff = null;
           int timeout;
          
           ReadClass(WNPOSUSB d, int len, int timeout){ 
        this.d = d; 
        buff = new byte[len];
        this.timeout = timeout;
      }

           public void run() {
     System.out.println("starting read of "+buff.length+" bytes");
            int ret = d.read(buff,buff.length,timeout);
     System.out.println("read returns : ret="+ret);
     int j;
    
     // A negative ret prints no data bytes.
     for(j=0;j<ret; j++){
      if((j%16)==0){System.out.print("\n\t0x"+Integer.toHexString(j)+":" );
      }
      String s = Integer.toHexString(buff[j]&0xff);
      if(s.length()==1) s = "0"+s; 
      System.out.print(" "+ s);
     }
     System.out.println("");
    }
   }
    ReadClass cl = new ReadClass(d,maxLen,timeout);
    cl.start();
    }
    break;
   case 'r':   
    {
    int ReadBufferSize = 256;
    int timeout = 5000;  // timeout in ms
    int maxLen = ReadBufferSize;
    if( LLargs.length > 1 )       timeout= string2Int(LLargs[1],timeout);
    if( LLargs.length > 2 )              maxLen = string2Int(LLargs[2],maxLen);
    System.out.println("try to read , timeout="+timeout);
 
    class ReadClass extends Thread{
           WNPOSUSB d;
     byte [] buff = null;
           int timeout;
          
           ReadClass(WNPOSUSB d, int len, int timeout){ 
        this.d = d; 
        buff = new byte[len];
        this.timeout = timeout;
      }

           public void run() {
     System.out.println("starting read of "+buff.length+" bytes");
            int ret = d.read(buff,buff.length,timeout);
     System.out.println("read returns : ret="+ret);
     int j;
    
     for(j=0;j<ret; j++){
      if((j%16)==0){System.out.print("\n\t0x"+Integer.toHexString(j)+":" );
      }
      String s = Integer.toHexString(buff[j]&0xff);
      if(s.length()==1) s = "0"+s; 
      System.out.print(" "+ s);
     }
     System.out.println("");
    }
   }
    ReadClass cl = new ReadClass(d,maxLen,timeout);
    cl.start();
   }
   break;    
   case 'h':   
   case '?': System.out.println("S <nodeNumber> set USB <nodenumber>");
    System.out.println("             16=any POSPrinter, 17=XiPrint+ etc..32HCR330");
    System.out.println("Z <vid> <pid> <ino> <instance> - set USB data ");
    System.out.println("o                       open device");
    System.out.println("c                       close device");
    System.out.println("R                       USB reset Device");

    System.out.println("t                       test if claimed");
    System.out.println("C         <not impl>    check if connected");
    System.out.println("s                       show status");
    
    System.out.println("wB|wb                   write beep enable/disable");
    System.out.println("g                       get Vendor and product ID (per descriptor request");
    System.out.println("G                       get USBData");
    System.out.println("T <idx> [<langID>]      get String Descriptor (text) with idx and lang ID");
    
    System.out.println("we                      write enable");
    System.out.println("wd                      write disable");
    System.out.println("wR                      write reset");
    System.out.println("wr                      write report config");
    System.out.println("wt                      write self-test");
    System.out.println("ws                      write send status");
    System.out.println("w <string>              write string (with /n/r/xXX etc e.g.  /x1d/x05 /x1da/xff or /x43/x03/x10/x04/x61 (xiprint+)");
    System.out.println("ar <bmRequestType> <BRequest> <wValue> <wIndex> <wLength> write usb generic receive request"); 
    System.out.println("as <bmRequestType> <BRequest> <wValue> <wIndex> <wLength> write usb generic send request"); 
    System.out.println("0 <string to write> [<waitTime before starting reading>}] [<timeout for read>] [<bufferlen for read>]  write string (with /n/r/xXX etc e.g.  /x1d/x05 /x1da/xff or /x43/x03/x10/x04/x61 (xiprint+), wait and read");
    System.out.println("r   [<timeout> [<bufferlen>]]            read and wait");
   break;    
   case 'S': if(LLargs.length > 1) {
      theNodeNumber= string2Int(LLargs[1],theNodeNumber); 
      System.out.println("NodeName#    is set to 0x"+Integer.toHexString(theNodeNumber));
     }
     else {
      System.out.println("NodeName#    is  0x"+Integer.toHexString(theNodeNumber)+"="+theNodeNumber);
     }
     d.setNodename(theNodeNumber);
   break;    
   case 'q':  isEnd = true;
   break;    
   default: System.out.println("??");
   break;
         }
         if(isEnd)break;
  }
  
     
 }//main

 
/**
 * "0x" prefix parses as hex, any other string as decimal; null or unparsable input gives
 * defaultValue, e.g. "0x1F" gives 31 and "abc" gives the default.
 */
public static int string2Int(String s, int defaultValue)
{
 int ret = defaultValue;
 if(s == null)return(ret);
 try{
  if(s.startsWith("0x"))
  {         ret = Integer.parseInt(s.substring(2), 16);
  }
  else
  {  
   ret = Integer.parseInt(s, 10);
  }
 }catch(NumberFormatException e){
 }
 return(ret);
}


    /**
     * Splits on whitespace; an empty or blank string gives an empty array.
     */
    public static String[] tokenizeString(String tokenString)
    {
        java.util.StringTokenizer st = new java.util.StringTokenizer(tokenString);
        java.util.Vector v = new java.util.Vector();

        while(st.hasMoreTokens())
        {
            v.addElement(st.nextToken());
        }

        String sRet[] = new String[v.size()];
        v.copyInto(sRet);
        return(sRet);

    } 



/**
 * Decodes "\" or "/" escapes into bdest and returns the byte count: /n, /r, /f, /a (0x06), /e
 * (0x1B), /d (0x10), /g (0x1D), /o (0x04), /q (0x05), and /xHH with exactly two hex digits, e.g.
 * "/x1d/x05" gives 0x1D 0x05. Any other escaped character is copied as is. bdest must be large
 * enough, because nothing checks bounds.
 */
private static int translateWriteString(String str, byte[] bdest)
{
 int IsEscMode=0, EscValue = 0;
 int i, j;
 int count = str.length();
 if(count > 0)
 {
  // Indexes bytes from getBytes() with the char count, which only matches for single-byte text in
  // the default charset.
  byte[] bsrc = str.getBytes();
  for(j=0,i=0;i<count; i++)
  {
   if( (IsEscMode==0) && ((bsrc[i]=='\\') || (bsrc[i]=='/')) )
   {
     IsEscMode++;
   }
   else if(IsEscMode == 1)
   {
    if(bsrc[i]=='n')
    {
     bdest[j++] = '\n';
     IsEscMode=0;
    }
       else if(bsrc[i]=='f') {bdest[j++] = 0x0C; IsEscMode=0;}
       else if(bsrc[i]=='a') {bdest[j++] = 0x06; IsEscMode=0;}
   else if(bsrc[i]=='r') {bdest[j++] = '\r'; IsEscMode=0;}
   else if(bsrc[i]=='e') {bdest[j++] = 0x1b; IsEscMode=0;}
   else if(bsrc[i]=='d') {bdest[j++] = 0x10; IsEscMode=0;}
   else if(bsrc[i]=='g') {bdest[j++] = 0x1d; IsEscMode=0;}
   else if(bsrc[i]=='o') {bdest[j++] = 0x4; IsEscMode=0;}
   else if(bsrc[i]=='q') {bdest[j++] = 0x5; IsEscMode=0;}
    else if(bsrc[i]=='x') IsEscMode++;
    else{
     bdest[j++] = bsrc[i];
     IsEscMode=0;
    }
   }
   else if(IsEscMode==2)
   {
    EscValue = 0;
    if((bsrc[i]<='9') && (bsrc[i]>='0')) {EscValue = bsrc[i] - '0';}
    else if((bsrc[i]<='f') && (bsrc[i]>='a')) {EscValue = bsrc[i] + 10 - 'a';}
    else if((bsrc[i]<='F') && (bsrc[i]>='A')) {EscValue = bsrc[i] + 10 - 'A';}
    else
    {
     // A bad first hex digit writes a literal "\x" and drops that character.
     bdest[j++] = '\\';
     bdest[j++] = 'x';
     IsEscMode=0;
     continue;
    }
    IsEscMode++;
   }
   else if(IsEscMode>=3)
   {
    EscValue = EscValue * 16;
    if((bsrc[i]<='9') && (bsrc[i]>='0')) {EscValue += bsrc[i] - '0';}
    else if((bsrc[i]<='f') && (bsrc[i]>='a')) {EscValue += bsrc[i] + 10 - 'a';}
    else if((bsrc[i]<='F') && (bsrc[i]>='A')) {EscValue += bsrc[i] + 10 - 'A';}
    else
    {
     bdest[j++] = '\\';
     bdest[j++] = 'x';
    bdest[j++] = '?';
     IsEscMode=0;
     continue;
    }
    bdest[j++] = (byte) EscValue;
    IsEscMode=0;
   }
   else
   {
    bdest[j++] = bsrc[i];
   }
  }
  count=j;
 }
 // An empty string returns 0 and writes nothing; a trailing escape that is not finished writes
 // nothing for it.
 return(count);
}


private static String getHexStringOfBytesArray(byte[] bs,int dLength) {
    StringBuffer ret = new StringBuffer(dLength);
    ret.append("0");
    for(int i=0;i< dLength;i++){
        // 256+b keeps a leading zero after substring(1), e.g. 0x05 gives "105" and then "05".
        String hex = Integer.toHexString(256+(bs[i]&0xff)).substring(1);
        ret.append(" x");
        ret.append((hex.length()<2?"0":"") + hex);
    }

    return ret.toString();
}
private static int byteArrayToInt(byte[] b)
{
    int value = 0;
    // Big-endian: the last byte is the least significant, e.g. {0x01,0x02} gives 258.
    for (int i = b.length-1, j=0; i >=0; i--,j++) {
        int shift = j * 8;
        value += (b[i] & 0x000000FF) << shift;
    }
    System.out.println( "val: " + value);
    return value;
}
}
