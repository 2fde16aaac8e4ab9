package com.elrono.datacollection.rfid;

/** 
 * The common interface for RFID-enabled readers.
 * 
 * <p>
 * Four API functions are provided for executing commands. 
 * The non-byte array commands provide simpler programming capability because the caller does not have to 
 * pre-allocate and initialize byte arrays.
 * 
 * <code> 
 * <ul>
 * <li> execute(String cmdbuf) or
 * <li> execute(String cmdbuf, int timeout) or
 * <li> execute(byte [] cmdbuf, byte [] rspbuf)
 * <li> execute(byte [] cmdbuf, byte [] rspbuf, int timeout)
 * </ul>
 * </code>
 * 
 * All errors are reported with BasicReaderException.
 * 
 */
public interface IBasicRFIDReader {

    /**
     * Format codes used by getCommandFormat, getResponseFormat and setMessageFormat.
     */
    public static final int MSG_FORMAT_BRI = 0;
    /**
     * BasicEPCReader uses this code for both command and response format and accepts no other.
     */
    public static final int MSG_FORMAT_EPCTEXT = 1;
    public static final int MSG_FORMAT_EPCXML = 2;

    /**
     * Open a connection to the RFID Reader
     *
     * @param inURI specifies the connection parameters.
     *            
     * @see BasicReaderEvent
     * @see BasicReaderException
     * 
     */
    public void open(String inURI) throws BasicReaderException;
    
    /**
     * Close connection to RFID Reader. It is recommended to close each RFID reader
     * connection before exiting an application, for example from a "finally" block.
     * 
     */
    public void close() throws BasicReaderException;
    
    /**
     * Execute a reader command and return the reader response.
     * 
     * @param cmdbuf the reader command 
     * 
     * @return the reader response message
     *
     * @see BasicReaderException
     * 
     */
    public String execute(String cmdbuf) throws BasicReaderException;

	/**
	 * Execute a reader command and wait for the reply up to timeout milliseconds.
	 * 
	 * @param cmdbuf the reader command
	 * @param timeout the time period to wait for a response, in milliseconds. 
	 * 
	 * @return the reader response message
	 *
	 * @see BasicReaderException
	 * 
	 */
    public String execute(String cmdbuf, int timeout) throws BasicReaderException;

    /**
	 * Execute a reader command and copy the response into rspbuf.
	 * 
	 * @param cmdbuf the reader command byte stream
	 * @param rspbuf the buffer the response message bytes are copied to
	 * 
	 * @return a int to indicate the number of bytes copied to rspbuf
	 *
	 * @see BasicReaderException
	 * 
	 */
    public int execute(byte[] cmdbuf, byte[] rspbuf) throws BasicReaderException;

    /**
	 * Execute a reader command and copy the response into rspbuf, waiting up to timeout.
	 * 
	 * @param cmdbuf the reader command byte stream
	 * @param rspbuf the buffer the response message bytes are copied to
	 * @param timeout the time period to wait for a response
	 * 
	 * @return a int to indicate the number of bytes copied into rspbuf
	 *
	 * @see BasicReaderException
	 * 
	 */
    public int execute(byte[] cmdbuf, byte[] rspbuf, int timeout) throws BasicReaderException;


	/**
	 * Add an event handler to handle notification of various RFID reader events
	 * such as trigger press/release, RFID radio state, etc.
	 * 
	 * @param inListener a BasicReaderListener for user applications to handle 
	 * 			asynchronous events supported by RFID reader.
	 *
	 */
    public void addEventListener(BasicReaderListener inListener);

	/**
	 * Remove an event handler from the previously established event handler registration.
	 * 
	 * 
	 * @param inListener a BasicReaderListener for user applications to handle 
	 * 			asynchronous events supported by RFID reader.
	 *
	 */
    public void removeEventListener(BasicReaderListener inListener);

	/**
	 * Get the command format - BRI, EPCText or EPCXML. 
	 * 
	 * 
	 * @return an int indicating the current command format of the device.
	 *
	 */
	public int getCommandFormat();
	
	/**
	 * Get the response format - BRI, EPCText or EPCXML 
	 * 
	 * @return an int indicating the current response format of the device.
	 *
	 */
	public int getResponseFormat();
 
	
	/**
	 * Set the reader command and response format to EPCText, BRI, or EPCXML
	 * formats on devices that support switching between them. Readers that do 
	 * not support Message Format switching will have no effect or will throw
	 * a BEX_MSG_FORMAT_UNSUPPORTED exception. 
	 * 
	 * @param cmdFmt the format of the command the reader is to receive.
	 * @param rspFmt the format of the response the reader is to send.
	 *
	 */
	void setMessageFormat(int cmdFmt, int rspFmt) throws BasicReaderException;
	
}
