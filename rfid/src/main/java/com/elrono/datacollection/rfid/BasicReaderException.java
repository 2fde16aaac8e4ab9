package com.elrono.datacollection.rfid;

/**
 * Carries a numeric error code alongside the message. Codes are negative and grouped by range: -10
 * and -50 to -64 for usage and reader errors, -90 to -102 for IO and network, and -200s for serial
 * ports.
 */
public class BasicReaderException extends Exception {
    
	/** Constant: Unknown error. */
	public final static int BEX_ERROR = -1;
	
	// User errors
	/** Constant: Argument is invalid. */
	public static final int BEX_ILLEGAL_ARGUMENT_EXCEPTION = -10;
	/** Constant: Data too large for buffer. */
	public static final int BEX_DATA_TOO_LARGE_FOR_BUFFER = -50;
	/** Constant: A connection to an RFID Reader is already open. */
	public static final int BEX_READER_ALREADY_OPEN = -51;

	// Background Read Thread errors
	/** Constant: Background read thread was terminated. */
	public static final int BEX_READ_THREAD_TERMINATED = -52;
	/** Constant: Handshaking failed with the reader. */
	 public static final int BEX_READER_HANDSHAKE_FAILED = -53;
    
	// Transport error
	/** Constant: Timed out receiving a response through the transport. */
	public static final int BEX_TIMEOUT_EXCEPTION = -54;
	
	// Hardware-specific errors
	/** Constant: RFID hardware not responding. */
	public static final int BEX_DCE_TIMEOUT_EXCEPTION = -55;
	/** Constant: Too many pending BRI commands in the reader. */
	public static final int BEX_DCE_BUSY_EXCEPTION = -56;
	/** Constant: Reader not connected. */
	public static final int BEX_READER_NOT_CONNECTED = -57;
	
    // Client errors
	/** Constant: Event queue overflow. */
    public static final int BEX_EVENT_QUEUE_OVERFLOW = -59;
	/** Constant: Read buffer overflow. */
    public static final int BEX_READ_BUFFER_OVERFLOW = -60;
    /** Constant: Malformed URI string */
    public static final int BEX_MALFORMED_URI = -61;
    /** Constant: Unsupported command/response message format */
    public static final int BEX_MSG_FORMAT_UNSUPPORTED = -62;
    /** Constant: No reader connection */
    public static final int BEX_NO_CONNECTION = -63;
    /** Constant: Unsupported transport protocol */
    public static final int BEX_UNSUPPORTED_TRANSPORT = -64;
    
	/** Constant: IO exception has occurred. */
    public static final int BEX_IO_EXCEPTION = -90;
    /** Constant: The host hostname supplied in URI is unknown.  Check hostname. */
    public static final int BEX_UNKNOWN_HOST_EXCEPTION = -100;
    /** Constant: Unable to connect to port specified in URI.  Check port number. */
    public static final int BEX_CONNECT_EXCEPTION = -101;
    /** Constant: Unable to create socket on given port */
    public static final int BEX_SOCKET_EXCEPTION = -102;
    /** Constant: Serial port in use */
    public static final int BEX_PORT_IN_USE = -200;
    /** Constant: Unsupported serial communication operation (Baud rate) */
    public static final int BEX_UNSUPPORTED_COMM_OPERATION = -202;
    /** Constant: No such COM port detected */
    public static final int BEX_NO_SUCH_PORT = -203;

    /**
     * Set by every constructor. It is BEX_ERROR when only a message is known.
     */
    private int m_iErrorCode;
    
    // Prevent construction without an error code or string
    private BasicReaderException() {
    	// Private, so code outside this class must always supply an error code.
    	this(getMessage(BEX_ERROR));
    	}

    // Prevent construction with only a message (error code is unknown)
    private BasicReaderException(String message) {
    	super(message);
    	m_iErrorCode = BEX_ERROR;
    	}

    // Standard constructor: generate exception message from error code
    public BasicReaderException(int iErrorCode) {
    	// getMessage is static so it can be used inside the super() call, before the instance
    	// exists. Its int parameter keeps it from clashing with Throwable.getMessage().
    	super(getMessage(iErrorCode));
    	m_iErrorCode = iErrorCode;
    	}

    // Constructor with error code and custom message
    public BasicReaderException(String message, int iErrorCode) {
    	// The code is stored as given even when the custom message does not describe it.
    	super(message);
    	m_iErrorCode = iErrorCode;
    	}

    
    public int getErrorCode() {
    	return m_iErrorCode;
    	}
    
    /**
     * Maps a code to fixed text. BEX_ERROR and unlisted codes get the generic form; for example,
     * -58 gives "BasicReaderException, error code = -58".
     */
    protected static String getMessage(int iErrorCode) {
    	switch (iErrorCode) {
			case BEX_ERROR:
	    		return "BasicReaderException, error code = " + iErrorCode;
	    	case BEX_ILLEGAL_ARGUMENT_EXCEPTION:
	    		return "Argument is invalid";
			case BEX_DATA_TOO_LARGE_FOR_BUFFER:
				return "Data too large for buffer";
			case BEX_READER_ALREADY_OPEN:
				return "A Reader connection is already open";
		    case BEX_READ_THREAD_TERMINATED:
				return "Read thread terminated";
			case BEX_READER_HANDSHAKE_FAILED:
				return "Reader handshake failed";	        
			case BEX_TIMEOUT_EXCEPTION:
				return "Timed out receiving response through transport";
			case BEX_DCE_TIMEOUT_EXCEPTION:
				return "RFID hardware not responding";	        
			case BEX_DCE_BUSY_EXCEPTION:
				return "Too many pending BRI commands in the reader";
			case BEX_READER_NOT_CONNECTED:
				return "The reader is off line";
			case BEX_EVENT_QUEUE_OVERFLOW:
				return "Event queue overflow";
			case BEX_READ_BUFFER_OVERFLOW:
				return "Read buffer overflow";
            case BEX_MALFORMED_URI:
                return "Malformed URI string";
            case BEX_MSG_FORMAT_UNSUPPORTED:
                return "Unsupported command/response message format";
            case BEX_NO_CONNECTION:
                return "No reader connection";
            case BEX_UNSUPPORTED_TRANSPORT:
                return "URI specified an unsupported transport type";
			case BEX_IO_EXCEPTION:
				return "IO exception" ;
	        case BEX_UNKNOWN_HOST_EXCEPTION:
				return "Unknown host exception" ;	        
			case BEX_CONNECT_EXCEPTION:
				return "TCP connect exception" ;
			case BEX_SOCKET_EXCEPTION:
				return "TCP socket exception" ;
            case BEX_PORT_IN_USE:
                return "Serial port already in use" ;
            case BEX_UNSUPPORTED_COMM_OPERATION:
                return "Unsupported COM operation" ;
            case BEX_NO_SUCH_PORT:
                return "No such COM port" ;
	    }
	   
        return "BasicReaderException, error code = " + iErrorCode;
    }
    
    }
