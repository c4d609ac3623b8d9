package com.wn.retail.jpos113base.usb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

/**
 * Class that simulates a HID USB communication through a TCP/IP socket.
 * The hostname has the form host[:port]; the default port is 32000.
 * <p>
 * Every message consists of a command character followed by data (which may be empty)
 * and is terminated by a 0A ('\n'):
 * <p>
 * 'wXX.....XX0A' : write of the data received from the (JPOS) client application.
 * 					Each byte is sent as two characters, high nibble first; each nibble
 * 					is ORed with 0x30.
 * <p>
 * 'rXX.....XX0A' : bytes received from the remote HID device, encoded the same way.
 * 					They are buffered until they are fetched by read().
 * <p>
 * 'gS idx langID0A' : query for a string descriptor; the answer is 'gS' followed by the string.
 * 'gI0A' / 'gO0A'	: query for the input / output report length; the answer is 'gI' / 'gO'
 * 					followed by the length.
 * <p>
 * 'C...0A' / 'c...0A' : the simulated device has been connected / disconnected
 * 				(a disconnect is translated to a RET_DISCONNECTED return value).
 * <p>
 * Any other message from the server is logged and skipped up to the end of the line.
 */
public class HIDUSBSimulator extends HIDUSBUsbDriverAccess implements Runnable {
    
    private boolean debug = false;


    String hostname;
    
    //Handshake for last timeout value for the read method
    int lastReadTimout=5000;
    Object syncRead = new Object();
    
    //End-semaphore for syncRead thread:
    volatile boolean syncReadThreadEnd = false;
    // is-end-semaphore for syncRead thread:
    volatile boolean  syncReadThreadIsEnd = false;
    
    Thread syncReadThread=null;
    
    byte[] readBuffer = new byte[32000];
    int readBufferLen=0;
    
    
    InputStream in;
    OutputStream out;
    Socket sok;
    
    String host="";
    int port=32000;
    
    private int claimed=0;
    private int inLength=-1;
    private int outLength=-1;
    private boolean opened=false;
    
    private boolean isConnected=true;
	private int disconnectCount=0;

    public HIDUSBSimulator(String hostname_) {
	hostname=hostname_;
    }
    

    /////////////////////////////////////////////////////////////////////////
    /// Implement basic HID USB access methods (lowest level)
    
    @Override
	public int open() {
	
	MSG(".open() called.");
	
	// While disconnectCount is positive, open() fails with -10 and counts down; the sixth call
	// after a 'c' or 'C' message tries the socket again.
	if(disconnectCount>0) {
		disconnectCount--;
		return RET_DISCONNECTED;
	}

	// Without ':' the whole name is the host and the port defaults to 32000; an invalid port also
	// falls back to 32000.
	int pos=hostname.indexOf(':');
	
	String p;
	if(pos<0)  {
	    host = hostname;
	    p="32000";
	} else {
	    host = hostname.substring(0,pos);
	    p=hostname.substring(pos+1);
	}
	
	try {
	    port = Integer.parseInt(p);
	} catch(NumberFormatException nfe) {
	    port=32000;
	}
	
	
	try {
	    sok = new Socket(host, port);
	    in = sok.getInputStream();
	    out = sok.getOutputStream();
	    	
	    lastReadTimout=5000;
	    
	} catch(IOException ioe) {
	   MSG(".open():ERROR cannot open port "+port+" at host '"+host+"'+': "+ioe.getLocalizedMessage());
	    if(sok!=null) try { sok.close(); } catch(IOException ioe2) {}
	    if(in!=null) try { in.close(); } catch(IOException ioe2) {}
	    if(out!=null) try { out.close(); } catch(IOException ioe2) {}
	    String s="Error opening Socket connection '"+host+",p="+port+": "+ioe.getMessage()+"";
	    MSG(s);
                return -1;
        }

        // State is reset before the reader thread starts so it never sees bytes from an earlier
        // connection.
        isConnected=true;
        readBufferLen=0;
                
        syncReadThreadEnd=false;
        syncReadThreadIsEnd=false;
        syncReadThread = new Thread(this);
	syncReadThread.start();
	
	
	opened=true;
	
	// Report lengths default to 64 until the device answers a 'gI' or 'gO' query.
	outLength = 64;
	inLength = 64;
	
	return 1;
    }
    
    @Override
	public int close() {

	MSG(".close() called.");
	
        try {
            if(sok!=null) {
                sok.close();
            }
        } catch(IOException ioe2) {}
        try {
            if(in!=null) {
                in.close();
            }
        } catch(IOException ioe2) {}
        try {
            if(out!=null) {
                out.close();
            }
        } catch(IOException ioe2) {}

	// The reader thread only checks this flag between commands; closing the socket first makes its
	// blocked in.read() fail so the loop can end.
	syncReadThreadEnd=true;
	
	synchronized(readBuffer) {
	    readBuffer.notify();
	}
	// wait until the thread ended (there is none before the first successful open)...
	while(syncReadThread!=null && !syncReadThreadIsEnd) {
	    sleep(200);
	}
	
	opened=false;
	
	outLength = -1;
	inLength = -1;

	
	return 0;
    }

    @Override
	public int isClaimed() {
	return claimed;
    }
    @Override
	public boolean isOpened() {
	return opened;
    }
    
    @Override
	public int getOutputLength() {
	
	if(!isConnected) return RET_DISCONNECTED;
		
	try {
	    out.write('g');
	    out.write('O');
	    out.write('\n');
	    out.flush();
	    
	} catch(IOException ioe) {
	    sleep(100);
	    MSG("getOutputLength():Error writing to  Socket connection:"+ioe.getMessage());
	    return outLength ;
	}
		
	
	// wait for response of report length:
	synchronized(reportSync) {
	    try {
		reportSync.wait(2000);
	    } catch(InterruptedException ie) {
		// ignore that harmless errors
		MSG("getOutputLength():error in reading inpt report length from socket...");
	    }
	}

	MSG("getOutputLength() returns "+outLength);
       
	return outLength ; 
    }
    
    @Override
	public int getInputLength() {
	
	if(!isConnected) return RET_DISCONNECTED;

	try {
	    out.write('g');
	    out.write('I');
	    out.write('\n');
	    out.flush();
	} catch(IOException ioe) {
	    sleep(100);
	    MSG("getInputLength():Error writing to  Socket connection:"+ioe.getMessage());
	    return inLength ;
	}

		
	
	// wait for response of report length:
	synchronized(reportSync) {
	    try {
		reportSync.wait(2000);
	    } catch(InterruptedException ie) {
		// ignore that harmless errors
		MSG("getInputLength():error in reading input report length from socket...");
	    }
	}

	MSG("getInputLength() returns "+inLength);
       
	return inLength ; 
    }
    
    
    String stringDescrReturn="";
    Object stringDescrReturnSync = new Object();
    Object reportSync = new Object();

    @Override
	public String getStringDescriptor(int idx, int langID) {
	if(!isConnected) return "<disconnected>";
	
	// without an answer in time, no earlier query's string is returned
	stringDescrReturn = "<not applicable>";
	try {
	    out.write('g');
	    out.write('S');
	    out.write((" "+idx+" "+langID).getBytes());
	    out.write('\n');
	    out.flush();
	} catch(IOException ioe) {
	    sleep(100);
	    MSG("getStringDescriptor():Error writing to  Socket connection:"+ioe.getMessage());
	    return "<error>";
	}
		
	
	// wait for response of descriptor:
	synchronized(stringDescrReturnSync) {
	    try {
		stringDescrReturnSync.wait(2000);
	    } catch(InterruptedException ie) {
		stringDescrReturn = "<not applicable>";
	    }
	}
       
	return stringDescrReturn;
    }


    @Override
	public int write(byte[] buffer, int len, int timeout) {
	      
	MSG(".write len="+len+",  : "+transformFromByteArray(buffer,0,len));
	
	if(!opened) {
	    MSG(".write returns -1");
	    return -1;
	}
	
	if(isConnected==false) {
	    MSG(".write returns -10(RET_DISCONNECTED)");
	    return RET_DISCONNECTED;
	}
	
	try {
	    out.write('w');
	    // Each data byte becomes two characters, so the message is 2*len+2 bytes including 'w' and
	    // '\n'.
	    out.write(byte2ASCII(buffer,0,len));
	    out.write('\n');
	    out.flush();
	    
	    // Returns len as soon as the bytes are flushed to the socket, without waiting for any
	    // acknowledgement.
	    return len;
	} catch(IOException ioe) {
	    sleep(100);
	    MSG("Error writing to  Socket connection:"+ioe.getMessage());
	    return 0;	    
	}	
    }
    
    @Override
 	public int read(byte[] buffer, int len, int timeout) {
 	
 	int count=0;
 	
 	if(debug) MSG(".read len="+len+",  timeout="+timeout);
 	
 	if(!opened) {
 	    MSG(".read() returns -1");
 	    return -1;
 	}
 	
 	if(isConnected==false) {
 	    MSG(".read returns -10(RET_DISCONNECTED)");
 	    return RET_DISCONNECTED;
 	}
 	
 	
 	synchronized(readBuffer) {
 	    // if no bytes buffered, wait for incoming bytes until end of timeout
 	    if(readBufferLen==0) {
 		try {
 		    // A timeout of 0 makes wait() block until notified, not return at once.
 		    readBuffer.wait(timeout);
 		} catch(InterruptedException ie) {}
 	    }	    
 	    
 	    if(readBufferLen > 0) { 
		for(count=0;count<readBufferLen && count < len; count++)  buffer[0+count] = readBuffer[count];
			
 		// move the remaining bytes to the start of the buffer
 		if(count<readBufferLen) {
 		    // Unread bytes are shifted to the front so the next read() returns them first, keeping
 		    // the byte order of the stream.
 		    for(int j=0;j<readBufferLen-count;j++) readBuffer[j] = readBuffer[j+count];
 		}
 		readBufferLen-=count;
 		    
		MSG("  read () returns "+count);
 		return count;
 	    } else   {
 		if(debug) MSG("  read () returns 0");
 		return 0;
 	    }
 	} // synchronized
 	
     }

     
    
    protected static String transformFromByteArray(byte[] b, int offset, int len) {
	StringBuffer sb = new StringBuffer();
	if(b == null) return "<null>";
	for(int i=offset;i<offset+len;i++) {
	    // Printable bytes above space are shown as characters; space, control and negative bytes
	    // are shown as \xNN with two hex digits.
	    if(b[i] > ' ') {
		sb.append((char)b[i]);
	    } else {
		sb.append("\\x");
		String s=Integer.toHexString(b[i] & 0xFF);
		if(s.length()==1) sb.append("0");
		sb.append(s);
	    }
	}
	return sb.toString();
    }

    protected byte[] byte2ASCII(byte[] b, int offs, int len) {
	byte[] b2 = new byte[2*len];
	
	for(int i=0;i<len;i++) {
	    // Each nibble is ORed with 0x30 and sent as one character, high nibble first; e.g. 0xA5
	    // becomes 0x3A 0x35 (":5"), so the values 10..15 map to ':' to '?' rather than hex
	    // letters.
	    b2[2*i+0] = (byte)((((b[offs+i]>>4)&0xF) | 0x30&0xFF) );
	    b2[2*i+1] = (byte)((((b[offs+i]>>0)&0xF) | 0x30&0xFF) );
	}
	return b2;
    }
    
    protected byte[] ASCII2Byte(byte[] b, int offs, int len) {
	byte[] b2 = new byte[len/2];
	
	for(int i=0;i<len/2;i++) {
	    // Only the low nibble of each character is used, so this inverts byte2ASCII; an odd len
	    // drops the last character.
	    b2[i] = (byte)(((((b[offs+2*i+0] & 0x0F)<<4) | (b[offs+2*i+1] & 0x0F)) & 0xFF));
	}

	return b2;
    }

    private void sleep(int ms) {
	try {
	    Thread.sleep(ms); 
	} catch(java.lang.InterruptedException ie) {
	    // ignore
	}
    }
    
    private void MSG(String s) {
        System.out.println("HIDUSBSimulator (TCPIP):"+new Date().toString() + ":" + s);
    }
    


   ///////////////////////////////////////////////////////////////////////////////////
   /////  thread implementation

    
    @Override
    public void run() {
       	int oldTimeout=-1;
    	MSG("starting thread");        
        while(!syncReadThreadEnd) {	
            try {
                
                
                // The socket timeout is set only when lastReadTimout changes, so the reader wakes
                // at least every 5 seconds to check the end flag.
                if(oldTimeout !=lastReadTimout) {
                    // timeout has been changed; set the (constant) read timout for socket now
                    oldTimeout = lastReadTimout;
                    sok.setSoTimeout(oldTimeout );
                }
            } catch(SocketException soe) {
		MSG("Error reading from Socket connection (set timeout):"+soe.getMessage());
	    }
            try {
		if(debug) MSG("### waiting on read...");
                // A read timeout throws an IOException, caught below, so the loop retries and
                // checks syncReadThreadEnd again.
                int ret = in.read();
		if(debug) MSG("###command byte read is 0x"+Integer.toHexString(ret)+"='"+(char)ret+"'");
                // End of stream: the server went away, so the reading loop ends.
                if(ret < 0) {
		    // error reading !
		    MSG("error reading from socket ?!");
		    break;
                } else if(ret=='r') {
		    // read report content; access to the read buffer is synchronized
		    int cnt=0;
                    synchronized(readBuffer) {
			if(debug) MSG("run(): start read 1: each byte is splitted into two bytes  )");
                        while( (ret = in.read())!='\n' && ret >=0) {
			    if(debug) MSG("run(): start read 2:0x"+Integer.toHexString(ret));
                            // Once readBufferLen reaches the buffer length, remaining characters
                            // are still consumed up to '\n' so the stream stays aligned on the
                            // next command.
                            if(readBufferLen >= readBuffer.length) {
				// buffer full: the rest of the message is discarded
			    } else if(cnt %2 ==0) {
				// An even character gives the high nibble and only stores it; readBufferLen is
				// advanced only after the odd character completes the byte.
				readBuffer[readBufferLen] = (byte)((ret <<4)&0xF0);
			    } else {
                                 readBuffer[readBufferLen] |=  (byte)((ret <<0)&0x0F);

				 if(debug) MSG("###byte read is 0x"+Integer.toHexString(readBuffer[readBufferLen]&0xFF));
                                 
				 
                                 // copy byte from ASCII representation
                                 readBufferLen++;
				 if(readBufferLen >= readBuffer.length-1) {
				     MSG("Error: buffer overrun ; too many bytes received..");
				     // TODO handle
				 }
			     }
                             cnt++;
			}
			if(ret<0) {
			    // error reading !
			    MSG("Error: reading from socket...");
			}
                        // wake up a reader waiting on the buffer
                        readBuffer.notify();
                    }
                } else if(ret=='g') {
		    // answer to a query: string descriptor or report length
		    ret=in.read();
		    if(ret=='S') {
			// read String 
			stringDescrReturn="";
			synchronized(stringDescrReturnSync) {
			    while( (ret = in.read())!='\n'  && ret >=0) {
				stringDescrReturn = stringDescrReturn + (char)ret;
			    }
			    if(ret<0) {
				// error reading !
				MSG("Error: reading from socket when reading string descriptor...");
			    }
			    // wakeup the reader that is waiting for descriptor:
			    stringDescrReturnSync.notify();
			}			
		    } else if(ret=='I' || ret=='O') {
			int type = ret;
			// read input/output Report length:
			String s="";
			synchronized(reportSync) {
			    // This loop also stops on a 0 byte, unlike the other loops, and then reports an
			    // error; the length is still parsed from what was read.
			    while( (ret = in.read())!='\n'  && ret >0) {
				s = s + (char)ret;
			    }
			    MSG("INPUT / OUTPUT Report found:"+s);
			    if(ret<=0) {
				// error reading !
				MSG("Error: reading from socket when reading string descriptor...");
			    } 
			    if(type=='I') {
				// string2Int falls back to 64 when the answer is not a number, matching the
				// default set in open().
				inLength=string2Int(s,64);
			    } else if(type=='O') {
				outLength=string2Int(s,64);
			    }
			    // wakeup the reader that is waiting:
			    reportSync.notify();
			}			
			
		    } else {
			// ignore  
		    }
		} else if(ret=='c' || ret=='C') {
		    // A connection change also sets disconnectCount, so the next five open() calls return
		    // -10 without touching the socket.
		    isConnected = ret=='C';  // 'c' is sent when disconnected !
		    disconnectCount=5;
		    MSG(" Device is "+(isConnected ? " connected" : "disconnected"));
                    // ignore anything
                    while( (ret = in.read())!='\n'  && ret >=0) {}

		} else {
		    // ignore all other commands themself
		    MSG("ERROR: internal communication protocol error: unknown command '"+(byte)ret+"'");
                    // ignore complete command
                    while( (ret = in.read())!='\n'  && ret >=0) {}
                    
                }
            } catch(IOException soe) {
		// might be read timeout; just retry later
		sleep(100);
            }
        }
        syncReadThreadIsEnd=true;
        MSG("ending thread");
        
    }


}
