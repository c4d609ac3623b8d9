package com.wn.retail.jpos113base.usb.dfux;

import com.wn.retail.jpos113base.usb.WNPOSUSB;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

/**
 * Note: every dfux compatable device provides a firmware loader.
 */
public final class DfuxFirmwareLoader {
    
    /**
     * Specify descriptor of runtime interface.
     * @see #openUSBInterface(ConfigDescriptor, int, int) 
     */
    private final ConfigDescriptor runtimeInterfaceDescriptor;

    /**
     * Specify descriptor of firmware loader interface.
     * Will be used while firmware loader is download interface.
     * @see #openUSBInterface(ConfigDescriptor, int, int) 
     */
    private final ConfigDescriptor downloadInterfaceDescriptor;
            
    /**
     * Current used interface descriptor.
     */
    private ConfigDescriptor currentInterfaceDescriptor = null;

    /**
     * WN POS USB library.
     */
    private final WNPOSUSB usb = new WNPOSUSB();

    /**
     * Max data size of a single package while the data object will be splited while
     * transfer via usb.
     */
    private int maxPackageSize = 1024;

    /**
     * Time to wait after transfer a packge and before asking for state.
     */
    private int interPackageWaitTime = 0;

    /**
     * Additional sleep time after the device requested a reset after loading a file.
     * @see #loadFiles(DfuxFile[])
     */
    private int additionalDelayTimeAfterManifestWaitReset = 0;
    
    /**
     * Logger implementation for this API. Default is a null logger..
     */
    private final ILogger logger;

    /**
     * List of progressListeners registerd at the firmware loader.
     */
    private final List progresslisteners = new ArrayList();
    
    

    
    /**
     *  Constructor.
     *  @param runtimeInterfaceDescriptor specify descriptor of runtime interface
     *  @param downloadInterfaceDescriptor specify descriptor of firmware loader interface
     *      The interface descriptors will be used in oder to open USB connection to one of the interfaces. 
     *  @param logger an instance of ILogger or null if no logging is required
     */
    public DfuxFirmwareLoader(final ConfigDescriptor runtimeInterfaceDescriptor, 
                              final ConfigDescriptor downloadInterfaceDescriptor, final ILogger logger) {
        
        this.runtimeInterfaceDescriptor = runtimeInterfaceDescriptor;
        this.downloadInterfaceDescriptor = downloadInterfaceDescriptor;
        // A null logger is replaced by a no-op logger, so doLog never has to check for null.
        this.logger = (logger == null) ? new ILogger() {
            public void log(final CharSequence chars) { /* no op */ }
            public void log(final CharSequence chars, final Throwable t) { /* no op */ }
            public void log(final CharSequence chars, final DfuxException de) { /* no op */ }
        } : logger;
    }
    
    /**
     *  Adds the given listener to the list of registered progress listeners.
     *  @param listener listener to be added
     */
    public final void addProgressListener(final ProgressListener listener) {
        
        // Null listeners are ignored. The same listener can be added more than once and will then
        // be called once per registration.
        if(listener != null) progresslisteners.add(listener);
    }
    
    
    /**
     *  Removes the given listener from the list of registered progress listeners.
     *  @param listener listener to be removed
     */
    public final void removeProgressListener(final ProgressListener listener) {
        
        if((listener != null) && progresslisteners.contains(listener)) progresslisteners.remove(listener);
    }
    

    /**
     *  Requests a list of MOD headers describe the currently loaded modules.
     *  The loader will first try to open the runtime interface as it is supposed to be already in
     *  running state but if that fails it also tries the download interface.
     *  @return a MODHeader array with one entry for EACH valid MOD string found
     *  @throws DfuxException if the interface open fails or if communication fails, i.e. device not 
     *      active or optional DFU mode not supported
     */
    public final MODHeader[] getLoadedModules() throws DfuxException {

        doLog("getLoadedModules() called");

        try {   // try to open runtime interface
            
            usbOpen(runtimeInterfaceDescriptor);
        }
        catch(final DfuxException de) {   // could not open runtime interface if in download mode
            
            doLog("getLoadedModules() failed to open runtime interface, now trying to open download interface...", de);
            
            try {   // even try download interface (if connection to runtime interface failed)
                
                usbOpen(downloadInterfaceDescriptor);
            }
            catch(final DfuxException de2) {   // could neither open runtime nor download interface
                
                doLog("getLoadedModules() also failed to open download interface", de2);

                logAndThrow("getLoadedModules() ", new DfuxException("open USB device failed"));    // no further dfux commands can be done so we just fail here
            }
        }

        byte[] buffer = null;

        try {   // implement the actually functionality of this method

            buffer = sendRequest_DFU_GETMODHEADER(2);   // first request getmodheader with dummy data length of 2 bytes just to obtain number of bytes all modheaders will fill up with
            // The first reply's two bytes are a little-endian length, so bytes {0x34, 0x01} ask
            // for 0x34 + 0x01*256 = 308 bytes. The second request must match it exactly, because
            // sendRequest_DFU_GETMODHEADER throws on any count other than the one requested.
            buffer = sendRequest_DFU_GETMODHEADER(((0xFF & buffer[0]) + ((0xFF & buffer[1]) * 256))); // second request getmodheader with correct data length
        }
        catch(final DfuxException de) {   // getmodheader request failed so we will fail here
            
            logAndThrow("getLoadedModules() ", new DfuxException("failed to request current modules: " + de.getMessage(), de));
        }
        finally {
         
            // The interface is closed whether or not the query succeeded.
            usbClose();
        }

        // buffer cannot be null here, because every failure above throws before reaching this
        // point.
        final MODHeader[] modStrings = MODHeader.findMODHeader(buffer);   // will find all MOD strings in the returned buffer distributed over all MODHeaders

        doLog("getLoadedModules() returns array of size " + modStrings.length);

        for(int i = 0; i < modStrings.length; i++) {
            doLog("getLoadedModules() returns modStrings["+ i + "] = " + modStrings[i].toString());
        }

        return modStrings;
    }
    
    
    /**
     * The firmware loader will wait for existence of the download interface or resets the
     * device in order to let it appear with containing download interface before starting
     * the download or the resets.
     * 
     * In detail a download and reset will happen for every DfuxFile contained in modules 
     * array. If a download fails no further downloads (neither reset) will be executed!
     * 
     * Progress information can be obtained via the ProgressListener or by the logging
     * interface.
     * 
     * If the download was successful the firmware loader will leave the device in running
     * state (same state it was before calling this method).
     * Otherwise no recover will happen and the device migth not responding to USB commands.
     * 
     * @param dfuxFiles download packages with all modules to be downloaded. It must contain at least one dfux file
     * @throws  IllegalArgumentException if dfuxFiles contains an invalid entry
     * @throws  DfuxException if downloading a DfuxFile fails so in that case no further DfuxFiles will be downloaded
     */
    public final void loadFiles(final DfuxFile[] dfuxFiles) throws IllegalArgumentException, DfuxException {
        
        doLog("loadFiles(...) called");
        
        DfuxStatus status = null;    // first expected to be initalized with reference to the returned status by any usb commands
        
        try {   // check user's parameter
            
            validate(dfuxFiles);
        }
        catch(final IllegalArgumentException e) {
            
            doLog("loadFiles() failed due to invalid file", e);
            throw e;
        }

        // for notification purpose get complete length of all files with data for download but without suffixes
        long dataBytesToTransferTotal = 0;  // all data bytes for download for all files without suffix
        long dataBytesTransferredTotal = 0; // this value is incremented after every single transfer of a file chunk so updated more often

        // validate has already rejected null entries, so the file lengths can be summed directly.
        for(int i = 0; i < dfuxFiles.length; i++) {   // assume dfuxFiles contains valid entries - checked by validate(DfuxFile[]) above
            
            dataBytesToTransferTotal += dfuxFiles[i].getFileDataLength();
            doLog("loadFiles() is going to load " + dfuxFiles[i].getFile().getName());
        }

        try {
            
            for(int fileIndex = 0; fileIndex < dfuxFiles.length; fileIndex++) {
            
                long dataBytesTransferredCurrentFile = 0;

                doLog("loadFiles() now will load file " + (fileIndex + 1) + " of " + dfuxFiles.length + ": " + dfuxFiles[fileIndex].getFile().getName());
                
                // Each file reopens the download interface. When the runtime interface is open,
                // this sends DFU_DETACH first. Up to 30 attempts are made, 1 s apart.
                openUSBInterface(downloadInterfaceDescriptor, 30, 1000);    // can throw an exception -> will directly be forwarded to the calling code
                
                // initial status of download interface
                
                try {   // poll as the device may not answer immediately after it has been opened

                    // implementation detail: clr status if required
                    status = pollForDfuxStatus(5, 500);
                    // The status must be cleared out of DFU_ERROR before the device can reach
                    // DFU_IDLE. After that, a second poll reads the state the download starts
                    // from.
                    if(status.state() == DfuxStatus.STATE_DFU_ERROR) sendRequest_DFU_CLRSTATUS();   // clear status if required

                    status = pollForDfuxStatus(10, 500);
                }
                catch(final DfuxException de) {
                    
                    resetDeviceAndCloseConnection();    // assume it's possible to do a recover in case of communication issues or un-expected states
                    throw new DfuxException("request current status failed: " + de.getMessage(), de);
                }
                
                try {
                    
                    // Downloading starts only when the status is OK and the state is DFU_IDLE.
                    // Otherwise the device is reset and the load fails.
                    if(status.status() != DfuxStatus.STATUS_ERROR_OK) {
                        
                        throw new DfuxException("device has unexpected status " + status.statusToDetailedString());
                    }
                    
                    if(status.state() != DfuxStatus.STATE_DFU_IDLE) {
                        
                        throw new DfuxException("device has unexpected state " + status.stateToDetailedString());
                    }
                }
                catch(final DfuxException de) {
                    
                    resetDeviceAndCloseConnection();    // assume it's possible to do a recover in case of communication issues or un-expected states
                    throw de;
                }
                
                final byte[] dataToTransfer = dfuxFiles[fileIndex].getFileDataExcludingSuffix();
                
                int dataOffset = 0;                         // where are we in the buffer, next chunk will be sent starting from this position
                int remainingDataBytes = dataToTransfer.length; // how many data bytes need to be sent (what remains from buffer)
                int packageNumber = 0;

                // The 0% event fires only before the first file and the 100% event only after the
                // last. Events in between come from each chunk.
                if(fileIndex == 0) {
                
                    // initially inform about the new progress
                
                    fireProgressUpdateEvent(0, 0, dfuxFiles[fileIndex], fileIndex, dfuxFiles.length - 1);
                }

                // send data chunk by chunk
                
                while(remainingDataBytes > 0) {
                    
                    // Each chunk is at most maxPackageSize bytes. For example, 2500 bytes with the
                    // default of 1024 go out as 1024, 1024 and 452, with package numbers 0, 1 and
                    // 2.
                    final int packetSize = (remainingDataBytes >= maxPackageSize) ? maxPackageSize : remainingDataBytes;
                    
                    dataBytesTransferredTotal += packetSize;
                    dataBytesTransferredCurrentFile += packetSize;
                    
                    try {
                        
                        sendRequest_DFU_DNLOAD(packageNumber++, dataToTransfer, dataOffset, packetSize);
                    }
                    catch(final DfuxException de) {
                        
                        resetDeviceAndCloseConnection();    // assume it's possible to do a recover in case of communication issues or un-expected states
                        throw new DfuxException("transfer data package failed: " + de.getMessage(), de);
                    }
                    
                    dataOffset += packetSize;
                    remainingDataBytes -= packetSize;
                    
                    // Progress is given in hundredths of a percent, so 5000 means 50.00%. The
                    // multiply happens in long arithmetic before dividing, so 10000 * bytes does
                    // not overflow int for large files. With 3000 of 12000 bytes sent, 10000 *
                    // 3000 / 12000 = 2500, or 25.00%.
                    fireProgressUpdateEvent((int)(10000 * dataBytesTransferredTotal / dataBytesToTransferTotal), (int)(10000 * dataBytesTransferredCurrentFile / dataToTransfer.length), 
                                            dfuxFiles[fileIndex], fileIndex, dfuxFiles.length - 1);  // calculate the percentage values represented in 10^-2 so .e.g 50.00%=5000 as the event expects ints only
                    
                    doSleep(interPackageWaitTime);  // additional delay between two data packages
                    
                    try {

                        do {    // poll until the device is no longer busy programming the received data
                         
                            try {
                                
                                // This allows up to 2 tries 8 s apart while the device may be busy
                                // writing flash.
                                status = pollForDfuxStatus(2, 8000);
                            }
                            catch(final DfuxException de) {
                                
                                throw new DfuxException("request status failed: " + de.getMessage(), de);
                            }

                            if(status.status() != DfuxStatus.STATUS_ERROR_OK) {
                                
                                throw new DfuxException("device has unexpected status after data transfer: " + status.statusToDetailedString());
                            }
                        }
                        while(status.state() == DfuxStatus.STATE_DFU_DNBUSY);
                    }
                    catch(final DfuxException de) {
                        
                        resetDeviceAndCloseConnection();    // assume it's possible to do a recover in case of communication issues or un-expected states
                        throw de;
                    }
                }   // while remaining data

                try {   // trigger end of transfer 
                    
                    // A zero-length DNLOAD with the next package number marks the end of the file
                    // data. It must be sent only after the last chunk has left DNBUSY, and before
                    // polling for the manifest states.
                    sendRequest_DFU_DNLOAD(packageNumber++, new byte[0], 0, 0);
                }
                catch(final DfuxException de) {
                    
                    resetDeviceAndCloseConnection();    // assume it's possible to do a recover in case of communication issues or un-expected states
                    throw new DfuxException("transfer data package failed: " + de.getMessage(), de);
                }

                if(fileIndex == dfuxFiles.length - 1) {
                
                    // finally inform about the new progress again
                
                    fireProgressUpdateEvent(10000, 10000, dfuxFiles[fileIndex], fileIndex, dfuxFiles.length - 1);
                }
                
                try {   // after a module has been downloaded the device is expected to report Manifest_Sync, Manifest, Idle or one of the wait reset states
                    
                    do {

                        try {
                            
                            status = pollForDfuxStatus(10, 200);
                        }
                        catch(final DfuxException de) {
                            
                            throw new DfuxException("request status failed: " + de.getMessage(), de);
                        }

                        if(status.status() != DfuxStatus.STATUS_ERROR_OK) {
                            
                            throw new DfuxException("device has unexpected status after file transfer: " + status.statusToDetailedString());
                        }
                        else if((status.state() == DfuxStatus.STATE_DFU_MANIFEST_SYNC) || (status.state() == DfuxStatus.STATE_DFU_MANIFEST) || (status.state() == DfuxStatus.STATE_DFU_IDLE)) {
                            
                            // transfer accepted and no reset requested: poll again until Idle is reported
                        }
                        else if((status.state() == DfuxStatus.STATE_DFU_MANIFEST_WAIT_RESET) || (status.state() == DfuxStatus.STATE_DFUX_MANIFEST_WAIT_RESET)) {
                            
                            doLog("device requested Reset after file transfer...");
                            // The reset closes the connection. The next file's openUSBInterface
                            // therefore finds no open interface and has to re-enumerate. The final
                            // openUSBInterface on the runtime interface depends on this as well.
                            resetDeviceAndCloseConnection();    // assume this is a required final step after successful transfer
                            
                            doSleep(1000);  // wait before any attempt to open the device again
                            
                            // additional delay (usually not required)
                            
                            doSleep(additionalDelayTimeAfterManifestWaitReset);
    
                            break;  // leave polling loop here, go ahead with next file or exit for loop if all files are downloaded
                        }
                        else {
                            
                            throw new DfuxException("device has unexpected state after file transfer: " + status.stateToDetailedString());
                        }
                    }
                    while((status.state() != DfuxStatus.STATE_DFU_IDLE));
                }
                catch(final DfuxException de) {
                    
                    resetDeviceAndCloseConnection();
                    throw de;
                }
            }   // for every dfuxFile
        }
        catch(final DfuxException de) {
            
            // Every failure inside the file loop has already reset the device. Here it is only
            // wrapped and rethrown, so the runtime-interface reopen below is skipped.
            logAndThrow("loadFiles() ", new DfuxException("load file failed: " + de.getMessage(), de));
        }
        
        // finally wait until the runtime interface is available again
        
        try {
            
            doLog("waiting for runtime interface available...");
            // On success the method returns only after the runtime interface has come up again and
            // then been closed.
            openUSBInterface(runtimeInterfaceDescriptor, 30, 1000);
        }
        catch(final DfuxException de) {
            
            logAndThrow("loadFiles() ", new DfuxException("reset device after file transfer failed, enable runtime interface failed: " + de.getMessage(), de));
        }
        
        usbClose();
    }


    /**
     * Depending on the hardware platform the firmware loader may support maximum packages
     * size smaller then 1024.
     * 
     * @param packageSize max size of a single data package while the data object will be splited while
     *                    transfer via usb
     */
    public final void setMaxTransferPackageSize(final int packageSize) {
        
        if(packageSize > 0) maxPackageSize = packageSize;
    }
    

    /**
     * In case of slow device firmware processing data may a required delay time 
     * after each data package transfer in order make flash programming possible.
     * 
     * @param interPackageWaitTime time to wait after transfer a packge and before asking for state (status)
     */
    public final void setInterPackageWaitTime(final int interPackageWaitTime) {
        
        if(interPackageWaitTime >= 0) this.interPackageWaitTime = interPackageWaitTime;
    }
    

    /**
     * Sets an additional time to wait after the device has been reset because it
     * reported a wait reset state after a file transfer.
     * 
     * @param sleepTime additional time interval to wait
     */
    public final void setSleepTimeAfterManaifestWaitReset(final int sleepTime) {
        
        if(sleepTime >= 0) this.additionalDelayTimeAfterManifestWaitReset = sleepTime;
    }

    
    /**
     *  Attempts to open the given USB interface by descriptor.
     *  If currently connected to the other interface the device will be switched: DFU_DETACH is
     *  sent when the download interface is requested, otherwise the device is reset.
     *  Afterwards the requested interface is opened with up to maxTryCount attempts.
     *  @param descriptorToBeOpened an identifier for the USB configuration
     *  @param maxTryCount maximum number of attempts to open the requested interface
     *  @param sleeptime amount of time to wait after a failed connect attempt
     *  @throws DfuxException if connection to the selected interface has failed - please notice that even if the exception is thrown 
     *          communication to the device may be possible using the other interface
     */
    private final void openUSBInterface(final ConfigDescriptor descriptorToBeOpened, final int maxTryCount, final int sleeptime) throws DfuxException {

        doLog("openUSBInterface(" + descriptorToBeOpened.toString() + ") called");

        // The descriptor that is not requested is taken as the other one. Any descriptor that is
        // not equal to the runtime one is treated as the download side.
        final ConfigDescriptor theOtherDescriptor = descriptorToBeOpened.equals(runtimeInterfaceDescriptor) ? downloadInterfaceDescriptor : runtimeInterfaceDescriptor;

        // is wn usb currently opened with the other descriptor ? reset/close connection if applicable
        
        if(!usb.isOpened()) {
            
            doLog("openUSBInterface() now tries to open " + theOtherDescriptor.toString() + " (errors will be ignored)");

            // Which interface is enumerated is not known, so opening the other one is tried first.
            // A failure here only means there is no connection to switch away from.
            try {   // try connection to other interface as we dont know which interface is enumerated

                usbOpen(theOtherDescriptor);
            }
            catch(final DfuxException e) { /* ignore */}
        }
 
        if(usb.isOpened()) {   // connection is open, but to wrong interface?
        
            // currentInterfaceDescriptor is set by every usbOpen, so it names the open interface
            // whenever usb.isOpened() is true.
            if(currentInterfaceDescriptor.equals(descriptorToBeOpened)) {   // wn usb is currently opened with the target interface
            
                doLog("openUSBInterface() returns successful");
                return;
            }
            
            // Going to the download interface uses DFU_DETACH. Going back to runtime uses a device
            // reset. Each is followed by a 2 s wait for enumeration.
            if(descriptorToBeOpened.equals(downloadInterfaceDescriptor)) {
            
                doLog("openUSBInterface() will issue DFU_DETACH and close connection");

                sendRequest_DFU_DETACH();
                usbClose();
                
                doSleep(2000); // enumeration will need some time now
            }
            else {
            
                doLog("openUSBInterface() will issue USB_RESET and close connection");

                resetDeviceAndCloseConnection();
                
                doSleep(2000); // enumeration will need some time now
            }
        }

        for(int tryCount = 1; tryCount <= maxTryCount; tryCount++) {
        
            doLog("openUSBInterface() now tries to open requested interface (tryCount="+ tryCount +")...");
         
            try {   // now (if possible) retry to connect the target interface

                usbOpen(descriptorToBeOpened);
                
                return;
            }
            catch(final DfuxException de) { /* do nothing */ }

            // If the download interface still opens while runtime does not, the device stayed in
            // loader mode. The DfuxException thrown here is caught right away by the empty catch
            // below, so the attempts go on.
            if(descriptorToBeOpened.equals(runtimeInterfaceDescriptor)) {
                                
                try {   // check whether the device stayed in firmware loader mode
                
                    usbOpen(theOtherDescriptor);
                    usbClose();
                    
                    throw new DfuxException("open USB runtime interface failed: device remained in download mode");
                }
                catch(final DfuxException e) { /* do nothing if other (download) interface is not available */ }
            }
            
            // There is no sleep after the final attempt, so a failure is reported without an extra
            // delay.
            if(tryCount != maxTryCount) doSleep(sleeptime);
        }

        // neither attempt succeeded
            
        logAndThrow("openUSBInterface() ", new DfuxException("open USB interface failed"));
    }

    
    /**
     * Calls this method if it appears that the device needs to be rebootet as its part of the
     * firmware loader process and should return with same configuration it had before.
     */
    private final void resetDeviceAndCloseConnection() {
        
        doLog("resetDeviceAndCloseConnection() called");
        
        // DFUX_RESET is sent first. If a download interface can still be opened 2 s later, the
        // standard USB reset below is used as a fallback. Failures of either request are only
        // logged.
        sendRequest_DFUX_RESET();
        
        usbClose();

        doSleep(2000);  // reset needs some time until device us up and running again
        
        try {   // try to open the download interface
            
            usbOpen(downloadInterfaceDescriptor);
            
            // a download interface is still available - issue USB Reset as DFUX_RESET seems not to be supported
            
            doLog("resetDeviceAndCloseConnection() issues USB_RESET on download interface (as DFUX_RESET seems not to be supported)");
            
            sendRequest_USB_RESET();

            // close connection to download interface now
            
            usbClose();
            
            doSleep(2000);  // reset needs some time until device us up and running again
        }
        catch(final DfuxException e) { /* ignore as download interface is not available */  }
        
        doLog("resetDeviceAndCloseConnection() returns");
    }

    
    /**
     *  Repeatedly requests {@link #sendRequest_DFU_GETSTATUS()} and waits the given sleep time in case
     *  of communication issues (exception thrown) until it returned successful or until maximum tries
     *  are reached.
     *  
     * @param maxTryCount maximum number of tries including the initial one
     * @param sleeptime time to sleep before each retry
     * @return the detailed status information of the firmware loader
     * @throws DfuxException if no status was received
     */
    private final DfuxStatus pollForDfuxStatus(final int maxTryCount, final int sleeptime) throws DfuxException {
      
        // The first try is sent without waiting. Each later try sleeps first, so the total wait is
        // at most (maxTryCount - 1) * sleeptime plus the request times.
        for(int tryCount = 1; tryCount <= maxTryCount; tryCount++) {
            
            if(tryCount > 1) doSleep(sleeptime);
            
            try {
             
                return sendRequest_DFU_GETSTATUS();
            }
            catch(final DfuxException e) {}
        }

        throw new DfuxException("poll for status failed, no status received");
    }


    /**
     *  Attempts to open the given configuration descriptor via wn posusb library.
     *  Please note: before open attempt is made if already connected currently opened device will be closed.
     *  
     *  @param configDescriptor configuration descriptor for which usb.open will be called
     */
    private final void usbOpen(final ConfigDescriptor configDescriptor) throws DfuxException {
        
        doLog("usbOpen(" + configDescriptor.toString() + ") called");
        
        // Only one interface can be open at a time. The open one is closed, with a 1 s pause,
        // before a new open.
        if(usb.isOpened()) {
          
            doLog("usbOpen() first closes currently opened interface");

            usbClose();
            doSleep(1000);
        }
            
        // The descriptor is recorded before open is attempted, so after a failed open it names the
        // interface that failed.
        currentInterfaceDescriptor = configDescriptor;

        usb.setDeviceParams2(currentInterfaceDescriptor.vendorId, currentInterfaceDescriptor.productId, currentInterfaceDescriptor.interfaceNumber, 0);    
        
        final int ret = usb.open();
        
        if(ret < 0) {
            
            logAndThrow("", new DfuxException(ret, "usbOpen() failed (ret = " + wnposusbReturnValueToString(ret) + ")"));
        }
        
        doLog("usbOpen() returns");
    }

    
    /**
     *  Calls usb.close if usb.isOpened (otherwise does nothing)
     */
    private final void usbClose() {
        
        doLog("usbClose() called");
        
        if(usb.isOpened()) {
          
            final int ret = usb.close();
            doLog("usbClose() returned ret = " + wnposusbReturnValueToString(ret) + ((ret < 0) ? " (return value is ignored)" : ""));
        }
        else {
            doLog("usbClose() returns");
        }
    }
    
    
    /**
     *  Sends a DFU_DNLOAD request which means any data will be send to the device.
     *  Will throw a DfuxException if the request failed or not all data was sent.
     *  
     *  @param packageNumber incremented package sequence number
     *  @param dataBuffer current data buffer to send
     *  @param offset position in the buffer from which on the available data bytes will be send
     *  @param length number of data bytes to send
     */
    private final void sendRequest_DFU_DNLOAD(final int packageNumber, final byte[] dataBuffer, final int offset, final int length) throws DfuxException {
        
        doLog("sending DFU_DNLOAD request (packageNumber=" + packageNumber + ", length=" + length+ ") ...");
        
        try {
            
            // This copies the chunk into a buffer of exactly length bytes, which is what the
            // request sends. A length of 0 gives an empty buffer.
            final byte[] buffer = new byte[length];
            System.arraycopy(dataBuffer, offset, buffer, 0, length);
        
            final int ret = usb.usbGenericSendRequest(0x21,
                                                      1, packageNumber, // wValue is used as the package number 
                                                      currentInterfaceDescriptor.interfaceNumber, length,
                                                      5000, buffer);
        
            if(ret < 0) {
            
                throw new DfuxException(ret, "send request failed (ret = " + wnposusbReturnValueToString(ret) + ")");
            }
        
            // A short send is treated as a failure, the same as a negative return code.
            if(ret != length) {   // all data bytes should have been sent
                
                throw new DfuxException("requested returned " + ret + " instead of expected " + length);
            }
        }
        catch(final DfuxException de) {
            
            logAndThrow("", new DfuxException("sending DFU_GETSTATUS request failed: " + de.getMessage(), de));
        }
    }


    private final DfuxStatus sendRequest_DFU_GETSTATUS() throws DfuxException {

        DfuxStatus status = null;
        doLog("sending DFU_GETSTATUS request...");
        
        try {
            
            final int length = 10;
            final byte[] buffer = new byte[length];
        
            // The buffer holds 10 bytes but only 6 are requested. Any count other than 6 is
            // rejected below.
            final int ret = usb.usbGenericReceiveRequest(0xA1, 
                                                         3, 0,
                                                         currentInterfaceDescriptor.interfaceNumber, 6, 
                                                         5000, buffer);
        
            if(ret < 0) {
            
                throw new DfuxException(ret, "send request failed (ret = " + wnposusbReturnValueToString(ret) + ")");
            }
        
            if(ret != 6) {   // should receive 6 status bytes
                
                throw new DfuxException("requested returned invalid or incomplete response " + byteBufferToHexString(buffer, 0, ret));
            }

            status = new DfuxStatus(buffer[0], // bStatus
                                    buffer[4], // bState
                                    (0xFF & buffer[3]) * 256 * 256 + (0xFF & buffer[2]) * 256 + (0xFF & buffer[1]), // interpret next 3 bytes as poll timeout in ms
                                    buffer[5]  // index of a vendor specific error
                                   );

            doLog("sending DFU_GETSTATUS request returns " + status);
            
            // The flash-programming notice goes to listeners only for poll timeouts above 1000 ms.
            if(status.pollTimeout() > 1000) {
                
                fireFlashProgrammingNotification(status.pollTimeout());
            }
            
            // poll timeouts above 500ms are extended by 100ms
            
            doSleep((status.pollTimeout() > 500) ? (status.pollTimeout() + 100) : status.pollTimeout());
            
            return status;
        }
        catch(final DfuxException de) {
            
            logAndThrow("", new DfuxException("sending DFU_GETSTATUS request failed: " + de.getMessage(), de));
            // logAndThrow always throws, so this return is only there to satisfy the compiler.
            return status;
        }
    }

    
    private final void sendRequest_DFU_CLRSTATUS() {
        
        doLog("sending DFU_CLRSTATUS request...");

        final int ret = usb.usbGenericSendRequest(0x21,
                                                  4, 0,
                                                  currentInterfaceDescriptor.interfaceNumber, 0,
                                                  1000, new byte[1]);    // no data is sent, a dummy buffer is passed
        
        doLog("sending DFU_CLRSTATUS returned ret = " + wnposusbReturnValueToString(ret) + ((ret < 0) ? " (return value is ignored)" : ""));
    }

    
    private final void sendRequest_DFUX_RESET() {
        
        doLog("sending DFUX_RESET request...");

        final int ret = usb.usbGenericSendRequest(0x41,
                                                  3, 0,
                                                  currentInterfaceDescriptor.interfaceNumber, 0,
                                                  1000, new byte[1]);    // no data is sent, a dummy buffer is passed
        
        doLog("sending DFUX_RESET returned ret = " + wnposusbReturnValueToString(ret) + ((ret < 0) ? " (return value is ignored)" : ""));
    }

    
    private final void sendRequest_USB_RESET() {
        
        doLog("sending USB_RESET request...");

        final int ret = usb.usbGenericSendRequest(0xAA01,
                                                  0x55AE, 0,
                                                  currentInterfaceDescriptor.interfaceNumber, 0,
                                                  1000, new byte[1]);    // no data is sent, a dummy buffer is passed
        
        doLog("sending USB_RESET returned ret = " + wnposusbReturnValueToString(ret) + ((ret < 0) ? " (return value is ignored)" : ""));
    }

    
    /**
     *  Sends the DFU_DETACH command with a detach timeout of 200 msec.
     */
    private final void sendRequest_DFU_DETACH() {
        
        doLog("sending DFU_DETACH request...");

        final int ret = usb.usbGenericSendRequest(0x21,
                                                  0, 200,    // detach timeout in msec
                                                  currentInterfaceDescriptor.interfaceNumber, 0,
                                                  1000, new byte[1]);    // no data is sent, a dummy buffer is passed
        
        doLog("sending DFU_DETACH returned ret = " + wnposusbReturnValueToString(ret) + ((ret < 0) ? " (return value is ignored)" : ""));
    }
    
    
    private final byte[] sendRequest_DFU_GETMODHEADER(final int dataLength) throws DfuxException {

        final byte[] buffer = new byte[dataLength];
        byte[] retBuffer = null;
        doLog("sending DFU_GETMODHDR request (maxDataLength=" + dataLength + ") ...");
        
        try {
            
            final int ret = usb.usbGenericReceiveRequest(0xC1,
                                                         0, 0, 
                                                         currentInterfaceDescriptor.interfaceNumber, dataLength,
                                                         2000, buffer);
            
            if(ret < 0) {
            
                throw new DfuxException(ret, "send request failed (ret = " + wnposusbReturnValueToString(ret) + ")");
            }
            else {
                
                // The string length is capped at dataLength, so a return count larger than the
                // buffer cannot index past it.
                doLog("sending DFU_GETMODHDR returns " + byteBufferToHexString(buffer, 0, ret) + ", as String: " + (new String(buffer, 0, (ret <= dataLength) ? ret : dataLength)));
                
                // The exact length is required. A shorter reply throws, so a two-step size query
                // has to be answered in full.
                if(ret != dataLength) {
                    
                    throw new DfuxException(ret, "requested " + dataLength + " bytes but got " + ret + " bytes");
                }

                retBuffer = new byte[ret];
                System.arraycopy(buffer, 0, retBuffer, 0, ret);
            }
        }
        catch(final DfuxException de) {
            
            logAndThrow("", new DfuxException("sending DFU_GETMODHDR request failed: " + de.getMessage(), de));
        }
        
        return retBuffer;
    }
    
    
    /**
     *  Helper method which only verifies proposed array of DfuxFiles contains valid data
     *  when passed to loadFiles.
     */
    private final void validate(final DfuxFile[] modules) throws IllegalArgumentException {
     
        if(modules == null) {
          
            throw new IllegalArgumentException("parameter must not be null");
        }
        
        if(modules.length < 1) {
            
            throw new IllegalArgumentException("parameter must be array of length >= 1");
        }
        
        for(int i = 0; i < modules.length; i++) {
            
            if(modules[i] == null) {
                
                throw new IllegalArgumentException("parameter array contains invalid null reference at index = " + i);
            }
            else if(modules[i].getVendorID() != runtimeInterfaceDescriptor.vendorId) {
                
                throw new IllegalArgumentException("DfuxFile at index = " + i + " contains invalid vendorId");
            }
            else if((modules[i].getProductID() != runtimeInterfaceDescriptor.productId) && (modules[i].getProductID() != 0xFFFF)) {   // allow 0xFFFF
                
                throw new IllegalArgumentException("DfuxFile at index = " + i + " contains invalid productId");
            }
        }
    }
    
    
    /**
     * Interprets the given buffer as a String of bytes in hexadecimal notation.
     * @param buffer the complete buffer containing all bytes
     * @param offset start index to start parsing bytes
     * @param length number of bytes to parse
     * @return hex string of bytes or a description of the invalid call in case verification of parameters fails
     */
    private final String byteBufferToHexString(final byte[] buffer, final int offset, final int length) {

        if(buffer == null) return "null";
        // Invalid ranges produce a descriptive string instead of throwing, so that logging cannot
        // fail on a bad count such as a negative ret.
        if((offset < 0) || (length < 0) || (offset >= buffer.length) || ((offset + length) > buffer.length)) return "invalid call buffer.length=" + buffer.length + ", offset=" + offset + ", length=" + length;
        
        final StringBuffer sb = new StringBuffer("byte[len=");

        sb.append(length).append("]");

        if(length > 0) {
            
            sb.append("{").append(byteToHexString(buffer[offset]));
            for(int i = offset + 1; i < offset + length; i++) {
                
                sb.append(",").append(byteToHexString(buffer[offset + i]));
            }
            
            sb.append("}");
        }

        return sb.toString();
    }

    
    /**
     * Returns a String representation of a byte in hexadecimal notation.
     * @param b byte to return as hex string
     * @return hex string including leading 0 if required (unsigned value by the use of bitwise AND with 0xFF)
     */
    private String byteToHexString(final byte b) {
        return ((b & 0xFF) < 0x10 ? "0" : "") + Integer.toHexString(0xFF & b).toUpperCase();
    }

    
    /**
     *  Converts a wnposusb library return value to a readable String
     */
    private final String wnposusbReturnValueToString(final int errorCode) {
        
        switch(errorCode) {
            
            case WNPOSUSB.RET_TIMEOUT:
                return "RET_TIMEOUT";
            case WNPOSUSB.RET_ERR_RW:
                return "RET_ERR_RW";
            case WNPOSUSB.RET_NOMEM:
                return "RET_NOMEM";
            case WNPOSUSB.RET_ADMIN:
                return "RET_ADMIN";
            case WNPOSUSB.RET_CLAIMED:
                return "RET_CLAIMED";
            case WNPOSUSB.RET_DISCONNECTED:
                return "RET_DISCONNECTED";
            default:
                return "" + errorCode;
        }
    }

    
    /**
     * Sleeps the given time if time > 0 msec; an interruption restores the interrupt flag and returns early.
     */
    private final void doSleep(final long time) {
        
        if(time > 0) {

            try {
                
                Thread.sleep(time);
            }
            catch(final InterruptedException e) {
                
                // The interrupt flag is restored, so a caller can still see the interrupt after
                // the sleep ends early.
                Thread.currentThread().interrupt();
            }
        }
    }
    
    
    /**
     *  Infroms listeners added via addProgressListener about a newly calculated or updated 
     *  progress value regarding to the hole process of downloading all firmware modules contained
     *  in the DfuxFile array select by the user
     */
    private final void fireProgressUpdateEvent(final int progressAllFiles, final int progressCurrentFile, final DfuxFile file, final int fileIndex, final int lastFileIndex) {

        // a copy, so that a listener may add or remove listeners in its callback
        Iterator iterator = new ArrayList(progresslisteners).iterator();
        
        // A listener that throws is skipped, and the remaining listeners are still notified.
        while(iterator.hasNext()) {  // exceptions thrown by a listener must not abort the download
            
            try {
                
                ((ProgressListener) (iterator.next())).onProgressUpdate(new ProgressEvent(this, progressAllFiles, progressCurrentFile, file, fileIndex, lastFileIndex));
            }
            catch(Exception e2) {
                
                /* ignore any exception */
            }
        }
    }
    
    
    /**
     * Informs listeners that the device reported a poll timeout above one second,
     * i.e. it is busy programming its flash.
     */
    private final void fireFlashProgrammingNotification(final long time) {

        // a copy, so that a listener may add or remove listeners in its callback
        Iterator iterator = new ArrayList(progresslisteners).iterator();
        
        while(iterator.hasNext()) {  // exceptions thrown by a listener must not abort the download
            
            try {
                
                ((ProgressListener) (iterator.next())).onFlashProgramming(time);
            }
            catch(Exception e2) { /* ignore any exception */ }
        }
    }

    private void logAndThrow(final String message, final DfuxException de) throws DfuxException{
    	doLog(message,de);
    	throw de;
    }
    
    /**
     *  Throwable safe log to logger.log.
     */
    private final void doLog(final CharSequence chars) {
        
        // A failing logger must never interrupt the USB sequence, so every Throwable is swallowed.
        try {
            logger.log(chars);
        } catch(final Throwable t) {}
    }

    /**
     *  Throwable safe log to logger.log.
     */
    private final void doLog(final CharSequence chars, final Throwable t) {
        
        try {
            logger.log(chars, t);
        } catch(final Throwable th) {}
    }

    /**
     *  Throwable safe log to logger.log.
     */
    private final void doLog(final CharSequence chars, final DfuxException de) {

        try {
            logger.log(chars, de);
        } catch (Throwable th) {}
        
    }
    
    /**
     * Interface used to synchronize in the progress of downloading ALL files selected by the 
     * user.
     */
    public interface ProgressListener extends EventListener {
      
        /**
         * The progress depends on the total data size of all modules not only the current file.
         * @param evt give access to the progress infromation
         */
        public void onProgressUpdate(ProgressEvent evt);

        /**
         * Called when the device reports a poll timeout above one second while it is
         * programming its flash.
         * @param time the reported poll timeout in msec
         */
        public void onFlashProgramming(final long time);
    }
    
    
    /**
     * Class describe the current progress by presenting all required infromation to the
     * listening user interface.
     */
    public final class ProgressEvent extends EventObject {
    
        /**
         * The event is serializable through EventObject.
         */
        private static final long serialVersionUID = -1323673554036234401L;
        
        /**
         * Percentage (10^2) of data received by the firmware loader related to the total
         * amount of data after all files transferred. So only after all files transferred
         * this value will reach 100% (full ten thousandth).
         * The progress depends on the total data size of all modules not only the current file.
         */
        private final int progressAllFiles;
    
        /**
         * Percentage (10^2) of data downloaded related to the file downloaded as the current step.
         */
        private final int progressCurrentFile;

        /**
         * The file currently being downloaded.
         */
        private final DfuxFile currentFile;
        
        /**
         * Index of current file beeing processed.
         */
        private final int currentFileIndex;

        /**
         * Index of the last file which was passed into the loader.
         */
        private final int lastFileIndex;

        /**
         * Once created all fields intialized with the values as provided by the arguments.
         * @param source
         * @param progressAllFiles
         * @param progressCurrentFile
         * @param currentFile
         * @param currentFileIndex
         * @param lastFileIndex
         */
        private ProgressEvent(Object source, final int progressAllFiles, final int progressCurrentFile, 
                final DfuxFile currentFile, final int currentFileIndex, final int lastFileIndex) {
            
            super(source);
            
            this.progressCurrentFile = progressCurrentFile;
            this.progressAllFiles = progressAllFiles;
            this.currentFile = currentFile;
            this.currentFileIndex = currentFileIndex;
            this.lastFileIndex = lastFileIndex;
        }

        /**
         * @return progress contains values from 0 to 10000 in units of hundredth of percents
         */
        public final int getProgressAllFiles() {
            return progressAllFiles;
        }

        /**
         * @return progress contains values from 0 to 10000 in units of hundredth of percents
         */
        public final int getProgressCurrentFile() {
            return progressCurrentFile;
        }

        /**
         * Can be used to dispaly informations about the current step.
         * @return currentFile the current file which is downloaded
         * @see #getCurrentFileIndex()
         */
        public final DfuxFile getCurrentFile() {
            return currentFile;
        }

        /**
         * The order is identical to the order of appearance in the DfuxFile array.
         * @return index for current file being downloaded.
         */
        public final int getCurrentFileIndex() {
            return currentFileIndex;
        }

        public final int getLastFileIndex() {
            return lastFileIndex;
        }

        public String toString() {

            return (new StringBuffer("ProgressEvent")).append("[")
                   .append("progress=" + progressToString(progressCurrentFile))
                   .append(", ")
                   .append("overallProgress=" + progressToString(progressAllFiles))
                   .append(", ")
                   .append("file " + (currentFileIndex+1) + " of " + (lastFileIndex+1) + " = " + currentFile.getFile().getName())
                   .append("]").toString();
        }
        
        private String progressToString(final int progress) {

            // For example, 5007 is shown as "50.07%". The remainder below 10 gets a leading zero.
            return (new StringBuffer("")).append(progress / 100)
                       .append(".").append(((progress %100) < 10) ? "0" : "").append(progress % 100)
                       .append("%").toString();
        }
    }


    /**
     * Describes a combination of interface number and product and vendor id.
     * 
     * Interface descriptor will be used in oder to open USB connection to one of the interfaces.
     */
    public static class ConfigDescriptor {
     
        /**
         * VID
         */
        private final int vendorId;
        
        /**
         * PID
         */
        private final int productId;
    
        /**
         * interface number to be used
         */
        private final int interfaceNumber;
        
        /**
         * Full constructor.
         * @param vendorId
         * @param productId
         * @param interfaceNumber
         */
        public ConfigDescriptor(final int vendorId, final int productId, final int interfaceNumber) {
        
            this.vendorId = vendorId;
            this.productId = productId;
            this.interfaceNumber = interfaceNumber;
        }
        
        public String toString() {
            return (new StringBuffer("ConfigDescriptor"))
                       .append("[")
                       .append("vendorId=").append(toHexString(vendorId))
                       .append(",").append("productId=").append(toHexString(productId))
                       .append(",").append("interfaceNumber").append("=").append(interfaceNumber)
                       .append("]").toString();
        }
   
        /**
         * Uses the same three fields as equals, so equal descriptors hash the same.
         */
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = (prime * result) + interfaceNumber;
            result = (prime * result) + productId;
            result = (prime * result) + vendorId;
            return result;
        }
        
        /**
         * The runtime/download switch in openUSBInterface relies on this value comparison, not on
         * reference identity.
         */
        public boolean equals(Object obj) {
            
            if(this == obj) {
                
                return true;
            }
            else if(obj == null) {
                
                return false;
            }
            else if(getClass() != obj.getClass()) {
                
                return false;
            }
    
            ConfigDescriptor other = (ConfigDescriptor)obj;
            if(interfaceNumber != other.interfaceNumber) {
                
                return false;
            }
            else if(productId != other.productId) {
                
                return false;
            }
            else if(vendorId != other.vendorId) {
                
                return false;
            }
            else {
            
                return true;
            }         
        }

        private String toHexString(final int i) {
            
            // Each value is padded to four hex digits, so 0x1A becomes "0x001A". Values from
            // 0x10000 upward print unpadded.
            return (new StringBuffer("0x")).append((i < 0x1000) ? "0" : "").append((i < 0x100) ? "0" : "").append((i < 0x10) ? "0" : "").append(Integer.toHexString(i).toUpperCase()).toString();
        }
    }   // static public class ConfigDescriptor
    
    
    /**
     * Status and state of firmware loader.
     */
    private final class DfuxStatus {
        
        /**
         * Status code
         */
        public static final byte STATUS_ERROR_OK = 0x00;

        /**
         * Status code
         */
        public static final byte STATUS_ERROR_TARGET = 0x01;

        /**
         * Status code
         */
        public static final byte STATUS_ERROR_FILE = 0x02;

        /**
         * Status code
         */
        public static final byte STATUS_ERROR_WRITE = 0x03;

        /**
         * Status code
         */
        public static final byte STATUS_ERROR_ERASE = 0x04;

        /**
         * Status code
         */
        public static final byte STATUS_ERROR_CHECK_ERASED = 0x05;

        /**
         * Status code
         */
        public static final byte STATUS_ERROR_PROG = 0x06;

        /**
         * Status code
         */
        public static final byte STATUS_ERROR_VERIFY = 0x07;

        /**
         * Status code
         */
        public static final byte STATUS_ERROR_ADRESS = 0x08;

        /**
         * Status code
         */
        public static final byte STATUS_ERROR_NOTDONE = 0x09;

        /**
         * Status code
         */
        public static final byte STATUS_ERROR_FIRMWARE = 0x0A;

        /**
         * Status code
         */
        public static final byte STATUS_ERROR_VENDOR = 0x0B;

        /**
         * Status code
         */
        public static final byte STATUS_ERROR_USBR = 0x0C;

        /**
         * Status code
         */
        public static final byte STATUS_ERROR_POR = 0x0D;

        /**
         * Status code
         */
        public static final byte STATUS_ERROR_UNKNOWN = 0x0E;

        /**
         * Status code
         */
        public static final byte STATUS_ERROR_STALLEDPKT = 0x0F;
        
        /**
         * Status code
         */
        public static final byte STATUS_ERROR_LDR_NOTPROOFED = (byte) 0x80;
        
        /**
         * State code
         */
        public static final byte STATE_APP_IDLE = 0x00;
        
        /**
         * State code
         */
        public static final byte STATE_APP_DETACH = 0x01;
        
        /**
         * State code
         */
        public static final byte STATE_DFU_IDLE = 0x02;
        
        /**
         * State code
         */
        public static final byte STATE_DFU_DNLOAD_SYNC = 0x03;
        
        /**
         * State code
         */
        public static final byte STATE_DFU_DNBUSY = 0x04;
        
        /**
         * State code
         */
        public static final byte STATE_DFU_DNLOAD_IDLE = 0x05;
        
        /**
         * State code
         */
        public static final byte STATE_DFU_MANIFEST_SYNC = 0x06;
        
        /**
         * State code
         */
        public static final byte STATE_DFU_MANIFEST = 0x07;
        
        /**
         * State code
         */
        public static final byte STATE_DFU_MANIFEST_WAIT_RESET = 0x08;
        
        /**
         * State code
         */
        public static final byte STATE_DFU_UPLOAD_IDLE = 0x09;
        
        /**
         * State code
         */
        public static final byte STATE_DFU_ERROR = 0x0A;
        
        /**
         * State code (DFUX extension)
         */
        public static final byte STATE_DFUX_MANIFEST_WAIT_RESET = 0x64;
        
        /**
         * Status code
         * UNSIGNED POSITIVE VALUE RANGING FROM 0 to 255
         */
        private final byte status;

        /**
         * State code
         * UNSIGNED POSITIVE VALUE RANGING FROM 0 to 255
         */
        private final byte state;
        
        /**
         * Index pointing to vendor specific error details
         */
        private final byte vendorErrorIndex;
        
        /**
         * Amount of time in millisec to wait until next status request
         */
        private final int pollTimeout;

        
        /**
         * 
         * @param status UNSIGNED POSITIVE VALUE RANGING FROM 0 to 255
         * @param state UNSIGNED POSITIVE VALUE RANGING FROM 0 to 255
         * @param pollTimeout
         * @param vendorErrorIndex
         */
        public DfuxStatus(byte status, byte state, int pollTimeout, byte vendorErrorIndex) {
        
            this.status = status;
            this.state = state;
            this.pollTimeout = pollTimeout;
            this.vendorErrorIndex = vendorErrorIndex;
        }
        
        public final byte status() {
            return status;
        }

        public final byte state() {
            return state;
        }
        
        public final int pollTimeout() {
            return pollTimeout;
        }
        
        public String toString() {
            
            final StringBuffer sb = new StringBuffer("DfuxStatus[");
            
            sb.append("status=").append(statusToString());
            sb.append(",").append("state=").append(stateToString());
            sb.append(",").append("pollTimeout=").append(pollTimeout);
            sb.append("]");
            
            return sb.toString(); 
        }

        private String statusToString() {
            
            // Masking makes the status an unsigned 0..255 value, so codes of 0x80 and above match
            // their cases.
            switch(0xFF & status) {   // switch requires int

                case STATUS_ERROR_OK:
                    return "OK";
                case STATUS_ERROR_TARGET:
                    return "ERROR_TARGET";
                case STATUS_ERROR_FILE:
                    return "ERROR_FILE";
                case STATUS_ERROR_WRITE:
                    return "ERROR_WRITE";
                case STATUS_ERROR_ERASE:
                    return "ERROR_ERASE";
                case STATUS_ERROR_CHECK_ERASED:
                    return "ERROR_CHECK_ERASED";
                case STATUS_ERROR_PROG:
                    return "ERROR_PROG";
                case STATUS_ERROR_VERIFY:
                    return "ERROR_VERIFY";
                case STATUS_ERROR_ADRESS:
                    return "ERROR_ADRESS";
                case STATUS_ERROR_NOTDONE:
                    return "ERROR_NOTDONE";
                case STATUS_ERROR_FIRMWARE:
                    return "ERROR_FIRMWARE";
                case STATUS_ERROR_VENDOR:
                    return "ERROR_VENDOR (errorIndex=" + (0xFF & vendorErrorIndex) + ")";
                case STATUS_ERROR_USBR:
                    return "ERROR_USBR";
                case STATUS_ERROR_POR:
                    return "ERROR_POR";
                case STATUS_ERROR_UNKNOWN:
                    return "ERROR_UNKNOWN";
                case STATUS_ERROR_STALLEDPKT:
                    return "ERROR_STALLEDPKT";
                // The byte 0x80 is negative as a Java byte. It is masked to 128 so that it matches
                // the switch on 0xFF & status.
                case 0xFF & STATUS_ERROR_LDR_NOTPROOFED:
                    return "ERROR_LDR_NOTPROOFED";
                default:
                    return "??? " + (0xFF & status) + " ???";
            }
        }
        
        private String stateToString() {
            
            switch(0xFF & state) {   // switch requires int

                case STATE_APP_IDLE:
                    return "APP_IDLE";
                case STATE_APP_DETACH:
                    return "APP_DETACH";
                case STATE_DFU_IDLE:
                    return "DFU_IDLE";
                case STATE_DFU_DNLOAD_SYNC:
                    return "DFU_DNLOAD_SYNC";
                case STATE_DFU_DNBUSY:
                    return "DFU_DNBUSY";
                case STATE_DFU_DNLOAD_IDLE:
                    return "DFU_DNLOAD_IDLE";
                case STATE_DFU_MANIFEST_SYNC:
                    return "DFU_MANIFEST_SYNC";
                case STATE_DFU_MANIFEST:
                    return "DFU_MANIFEST";
                case STATE_DFU_MANIFEST_WAIT_RESET:
                    return "DFU_MANIFEST_WAIT_RESET";
                case STATE_DFUX_MANIFEST_WAIT_RESET:
                    return "DFUX_MANIFEST_WAIT_RESET";
                case STATE_DFU_UPLOAD_IDLE:
                    return "DFU_UPLOAD_IDLE";
                case STATE_DFU_ERROR:
                    return "DFU_ERROR";
                default:
                    return "??? " + (0xFF & state) + " ???";
            }
        }
        
        public String statusToDetailedString() {
            
            switch(0xFF & status) {   // switch requires int

                case STATUS_ERROR_OK:
                    return "OK: no error condition is present";
                case STATUS_ERROR_TARGET:
                    return "ERROR_TARGET: file is not targeted selected device";
                case STATUS_ERROR_FILE:
                    return "ERROR_FILE: file is for selected device but fails verification test";
                case STATUS_ERROR_WRITE:
                    return "ERROR_WRITE: device is unable to write memory";
                case STATUS_ERROR_ERASE:
                    return "ERROR_ERASE: device is unable to erase memory";
                case STATUS_ERROR_CHECK_ERASED:
                    return "ERROR_CHECK_ERASED: memory erase check failed";
                case STATUS_ERROR_PROG:
                    return "ERROR_PROG: program memory failed";
                case STATUS_ERROR_VERIFY:
                    return "ERROR_VERIFY: programmed memory failed verification";
                case STATUS_ERROR_ADRESS:
                    return "ERROR_ADRESS: program memory failed due to address being out of range";
                case STATUS_ERROR_NOTDONE:
                    return "ERROR_NOTDONE: device reports unexpected end of data transfer";
                case STATUS_ERROR_FIRMWARE:
                    return "ERROR_FIRMWARE: firmware is corrupt, cannot return to runtime mode";
                case STATUS_ERROR_VENDOR:
                    return "ERROR_VENDOR: vendor specific error, errorIndex = " + (0xFF & vendorErrorIndex);
                case STATUS_ERROR_USBR:
                    return "ERROR_USBR: detected unexpected USB Reset signal";
                case STATUS_ERROR_POR:
                    return "ERROR_POR: detected unexpected Power On Reset";
                case STATUS_ERROR_UNKNOWN:
                    return "ERROR_UNKNOWN: unknwon error";
                case STATUS_ERROR_STALLEDPKT:
                    return "ERROR_STALLEDPKT: device stalled an unexpected request";
                case 0xFF & STATUS_ERROR_LDR_NOTPROOFED:
                    return "ERROR_LDR_NOTPROOFED: download not allowed as loader is unproved (you need to load another module first in order to verify current loader)";
                default:
                    return "??? " + (0xFF & status) + " ??? is an undocumented or unknown status";
            }
        }

        public String stateToDetailedString() {
            
            switch(0xFF & state) {   // switch requires int

                case STATE_APP_IDLE:
                    return "APP_IDLE: device is running its normal application";
                case STATE_APP_DETACH:
                    return "APP_DETACH: device is running its normal application but is waiting for a USB reset";
                case STATE_DFU_IDLE:
                    return "DFU_IDLE: device is running its DFU mode application";
                case STATE_DFU_DNLOAD_SYNC:
                    return "DFU_DNLOAD_SYNC: device received data block and waits for DFU_GETSTATUS request";
                case STATE_DFU_DNBUSY:
                    return "DFU_DNBUSY: device is programming its nonvolatile memory";
                case STATE_DFU_DNLOAD_IDLE:
                    return "DFU_DNLOAD_IDLE: device waits for DFU_DNLOAD request";
                case STATE_DFU_MANIFEST_SYNC:
                    return "DFU_MANIFEST_SYNC: device received final data block and waits for DFU_GETSTATUS request";
                case STATE_DFU_MANIFEST:
                    return "DFU_MANIFEST: device is in the Manifestation phase";
                case STATE_DFU_MANIFEST_WAIT_RESET:
                    return "DFU_MANIFEST_WAIT_RESET: device waits for USB- or power on reset";
                case STATE_DFU_UPLOAD_IDLE:
                    return "DFU_UPLOAD_IDLE: device waits for DFU_UPLOAD request";
                case STATE_DFU_ERROR:
                    return "DFU_ERROR: an error occurred, device waits for DFU_CLRSTATUS request";
                case STATE_DFUX_MANIFEST_WAIT_RESET:
                    return "DFUX_MANIFEST_WAIT_RESET: device waits for USB- or power on reset";
                default:
                    return "??? " + (0xFF & state) + " ??? is an undocumented or unknown state";
            }
        }
    }   // private final class DfuxStatus


    /**
     * Interface is used in order to have a unified and user dependent logging mechanism.
     */
    public interface ILogger {
    
        public void log(final CharSequence chars);

        public void log(final CharSequence chars, final Throwable throwable);

        public void log(final CharSequence chars, final DfuxException de);
    }
}   // public final class DfuxFirmwareLoader
