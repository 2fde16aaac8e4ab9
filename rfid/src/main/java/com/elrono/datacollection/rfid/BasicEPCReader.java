package com.elrono.datacollection.rfid;

/**
 * Reader fixed to the EPC text format for both commands and responses. It connects only over TCP
 * and must pass a fixed handshake before any background processing starts.
 */
public class BasicEPCReader extends BasicBRIReader {

	//--------------------------------------
	//  private constants
	//
	
	final static private String SENDER_HANDSHAKE_TEXTFORMAT = "RPS110T1T1NA0000END1";
	final static private String SENDER_HANDSHAKE_XMLFORMAT = "RPS110X1X1NA0000END1";
	final static private String SENDER_HANDSHAKE_T1X1 = "RPS110T1X1NA0000END1";
	final static private String SENDER_HANDSHAKE_X1T1 = "RPS110X1T1NA0000END1";
	final static private String RECEIVER_HANDSHAKE_TEXTFORMAT = "RPR1OK10T1T1OK00END1";
    final static byte[] EOM = { (byte) '>' };       // end of message indicator
    
	
	//--------------------------------------
	//  Constructors
	//
    
	public BasicEPCReader() {
		super();

        // Set defaults
        CommandFormat = MSG_FORMAT_EPCTEXT;
        ResponseFormat = MSG_FORMAT_EPCTEXT;
			
		// Set Default ports
		DefaultTCPPort = 4684;
	}
    
	/**
	 * Applies the same EPC text and port 4684 defaults as the no-argument constructor.
	 */
	public BasicEPCReader(int maxTasks) {
		super(maxTasks);

        CommandFormat = MSG_FORMAT_EPCTEXT;
        ResponseFormat = MSG_FORMAT_EPCTEXT;
		DefaultTCPPort = 4684;
	}


    //-------------------------------------------------------------
    // Interface: IBasicRFIDReader
    //-------------------------------------------------------------


    /**
     * Open a connection to the RFID Reader at the default local address
     * (127.0.0.1 on the default TCP port).
     * 
     * @throws BasicReaderException if the connection has already been opened or the handshake fails.
     *
     * @see BasicReaderEvent
     * @see BasicReaderException
     * 
     */
    public void open() throws BasicReaderException {
        open(null);
    }
    
    /**
     * Open a connection to the RFID Reader.
     * 
     * @param inURI
     *            specifies the connection parameters. The URI is described in {@link BasicBRIReader} description.
     *            If the inURI parameter is null then 127.0.0.1 on the default TCP port is used.
     *            
     * @throws BasicReaderException if inURI is invalid, the transport is not supported,
     *            the handshake fails or if connection has already been opened.
     *            
     * @see BasicReaderEvent
     * @see BasicReaderException
     * 
     */
    public void open(String inURI) throws BasicReaderException {
        // if an existing connection is in place, throw an exception
        if ( conn != null ) {
            // A second open is refused rather than replacing the live connection, so close must
            // come first.
            throw new BasicReaderException(BasicReaderException.BEX_READER_ALREADY_OPEN);
        }
        
        // create a new ConnectionInfo instance to hold the new connection parameters
        connInfo = new ConnectionInfo();
        
        if (inURI != null) {
            // parse the URI string and update connInfo with new connection information
            parseURI(inURI);
        }
        else {
        	// PROTOCOL_TCP is the only transport openConnection accepts; any other value ends
        	// in BEX_UNSUPPORTED_TRANSPORT.
        	connInfo.iProtocolType = PROTOCOL_TCP;
    		connInfo.sAddress = "127.0.0.1";
    		connInfo.iPortNumber = DefaultTCPPort;
        }
        
        openConnection();
    }
    
    /**
     * The BasicEPCReader class does not support switching of command/response format
     * 
     * @param cmdFmt only MSG_FORMAT_EPCTEXT is accepted
     * @param rspFmt only MSG_FORMAT_EPCTEXT is accepted
     * 
     * @throws BasicReaderException
     * 			BEX_MSG_FORMAT_UNSUPPORTED if any other format is requested
     */
    public void setMessageFormat(int cmdFmt, int rspFmt) throws BasicReaderException {
        // Both formats must be EPC text. The call only validates and never changes the stored
        // formats.
        if ((cmdFmt != MSG_FORMAT_EPCTEXT) || (rspFmt != MSG_FORMAT_EPCTEXT)) {
            throw new BasicReaderException(BasicReaderException.BEX_MSG_FORMAT_UNSUPPORTED);
        }
    }
    
    
    //-------------------------------------------------------------
    // No-op listener registration
    //-------------------------------------------------------------

    public void addEventListener(BasicReaderListener l) {
    	// nothing
    }

    /**
     * The listener methods ignore their argument, so no application callbacks are registered
     * through this class.
     */
    public void removeEventListener(BasicReaderListener l) {
    	// nothing
    }

    public void addTagEventListener(BasicTagEventListener l) {
    	// nothing
    }

    public void removeTagEventListener(BasicTagEventListener l) {
    	// nothing
    }
    
    
    //-------------------------------------------------------------
    // Overriding BasicReader functions
    //-------------------------------------------------------------
    

    // This override needs package access to conn, since it stores the connection returned by super.reopen()
    IReaderConnection reopen() {
        // A failed or erroring handshake is only logged; the new connection is still stored and
        // returned.
        conn = super.reopen();
        if (conn != null) {
        	try {
	            if (!handshake(getSenderHandshakeMsg(), getReceiverHandshakeMsg()))
	            	logger.logTrace("BasicEPCReader - reopen handshaking failed", Logger.SEVERITY_ERROR);
        	}
        	catch (BasicReaderException bex) {
        		logger.logTrace("BasicEPCReader - reopen handshaking error, " + bex.getMessage(), Logger.SEVERITY_ERROR);
        	}
        }
        
        return conn;
    }
    
    
    //-------------------------------------------------------------
    // Private Methods
    //-------------------------------------------------------------

    private synchronized boolean handshake(String strSend, String strReceive)
      throws BasicReaderException {

		// Sends strSend, then reads exactly strReceive.length() bytes. Returns true only if all of
		// them arrive and match, ignoring case. A negative receive count stops reading early, and
		// the result is then false.
		boolean fResult = false;

		if (conn == null)
			throw new BasicReaderException(BasicReaderException.BEX_NO_CONNECTION);
		
		byte[] rspBuf = new byte[strReceive.length()];
		// Send Handshake to Reader
		conn.send(strSend.getBytes());
		// Receive Handshake from Reader
		int offset = 0;
		while (offset < rspBuf.length) {
			// openConnection only ever creates a TCPReaderConnection, so this cast holds for
			// connections made by this class.
			int numBytes = ((TCPReaderConnection)conn).receive(rspBuf, offset, rspBuf.length - offset, DefaultResponseTimeout);
			if (numBytes < 0)
				break;
			offset += numBytes;
		}
		// Compare received data with expected
		if (offset == rspBuf.length) {
			// Decoded with the platform default charset before the comparison.
			String strResponse = new String(rspBuf);
			if (strResponse.equalsIgnoreCase(strReceive))
				fResult = true;
		}

		return fResult;
	}
    
    private String getSenderHandshakeMsg() {
    	return SENDER_HANDSHAKE_TEXTFORMAT;
    }
    
    private String getReceiverHandshakeMsg() {
    	// The receiver handshake is always in EPC Text Format
    	return RECEIVER_HANDSHAKE_TEXTFORMAT;
    }
    
    /**
     * The event queue and the processing threads are created only after a successful handshake. A
     * failed handshake throws and closes the connection again.
     */
    private void openConnection() throws BasicReaderException {
    	switch (connInfo.iProtocolType) {
	   	case PROTOCOL_TCP:
	   			conn = new TCPReaderConnection(connInfo.sAddress, connInfo.iPortNumber, logger);
	   			boolean handshaken = false;
	   			try {
	   				conn.open();
	   				handshaken = handshake(getSenderHandshakeMsg(), getReceiverHandshakeMsg());
	   			} finally {
	   				if (!handshaken) {
	   					// No connection is kept, so open can be called again.
	   					conn.close();
	   					conn = null;
	   				}
	   			}
	   			if (handshaken) {
	   				// The queue must exist before EventProcessor is constructed, because its
	   				// constructor copies the owner's eventQueue.
	   				eventQueue = new EventQueue(this);
	   				eventProcessor = new EventProcessor(this);
	   	            readProcessor = new ReadProcessor(this);
	   	            // The read thread starts first, and the event processor starts after a 100 ms
	   	            // pause. An interrupt during the pause is printed and startup continues.
	   	            readProcessor.start();
	                setReadThreadStatus(true);
	   	            try {
	   	            	Thread.sleep(100L);
	   	            }
	   	            catch(InterruptedException ex) {
	   	            	ex.printStackTrace();
	   	            }
	   	            eventProcessor.start();
	   	            return;
	   			}
	   			else
	   				throw new BasicReaderException(BasicReaderException.BEX_READER_HANDSHAKE_FAILED);
	   	// The TCP case always returns or throws, so it never falls through into this default.
	   	default:
            throw new BasicReaderException(BasicReaderException.BEX_UNSUPPORTED_TRANSPORT);
    	}
    }

}
