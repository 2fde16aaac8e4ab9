package com.elrono.datacollection.rfid;

import java.util.ArrayList;
import java.util.Iterator;

public class BasicBRIReader implements IBasicRFIDReader {

	// *** Private data *** //

	// Logger
	static Logger logger = null;
	/**
	 * These settings are static and are read only when the first instance creates the shared
	 * logger.
	 */
	static String sLogFileName = "BasicBRIReader.log";
	static boolean fUnixEOL = true;
	static long lMaxLogFileSize = 8192; // 8K

	// protocol
	protected static final int PROTOCOL_UNKNOWN = 0;

	protected static final int PROTOCOL_TCP = 1;

	protected static final int PROTOCOL_SERIAL = 2;

	// command format (ASCII)
	protected int CommandFormat = MSG_FORMAT_BRI;

	// response format (ASCII)
	protected int ResponseFormat = MSG_FORMAT_BRI;

	// default response timeout
	protected int DefaultResponseTimeout = BasicBRIReader.MINIMAL_RESPONSE_TIMEOUT;

	// default read buffer size
	protected int ReadBufferSize = 10000;

	// min event queue size
	protected int EventQueueSize = BasicBRIReader.MINIMAL_EVENT_QUEUE_SIZE;

	// *** Protected data *** //

	protected class ConnectionInfo {
		protected int iProtocolType = PROTOCOL_UNKNOWN;

		protected int iPortNumber = 0;

		protected String sAddress = null;

		protected String sReaderID = null;
	}

	protected ConnectionInfo connInfo = null;

	protected int DefaultTCPPort = 2189;

	// connection
	IReaderConnection conn = null;

	// responses
	ResponseBuffer responseBuffer = null;

	// events
	EventQueue eventQueue = null;

	// read processor
	ReadProcessor readProcessor = null;

	// event processor
	EventProcessor eventProcessor = null;
		
	// EOM for events; older firmware ends events with "<CR><LF>OK>"
	byte[] eventEOM = BRIConstants.EVENT_END;

	// read thread flag
	private boolean readThreadAlive;

	// auto-poll trigger events
	boolean m_fAutoPollTriggerEvents = true;

	// *** Private BRI commands *** //
	
	// checksum off
	private static final byte[] CHKSUM_OFF = "ATTRIB CHKSUM=OFFC9".getBytes();

	// echo off
	private static final byte[] ECHO_OFF = "ATTRIB ECHO=OFF".getBytes();

	// tty on
	private static final byte[] TTY_ON = "ATTRIB TTY=ON".getBytes();

	// echo on
	private static final byte[] ECHO_ON = "ATTRIB ECHO=ON".getBytes();
		
	// VER version command
	private static final String VERSION_COMMAND = "VER";

	// Version response pattern
	private static final String PITT_VERSION_PATTERN = "Pittsburgh RFID Reader Ver ";

	// min read buffer size
	private static final int MINIMAL_READ_BUFFER_SIZE = 5000;

	// min event queue size
	private static final int MINIMAL_EVENT_QUEUE_SIZE = 50;

	// min response timeout
	private static final int MINIMAL_RESPONSE_TIMEOUT = 10000;
	
	// *** Private data *** //

	// event listeners
	private ArrayList listeners = null;

	// tag listeners
	private ArrayList tagListeners = null;

	// buffers
	private byte[] nominalResponse = new byte[BRIConstants.NOMINAL_RESPONSE_BUFFER_SIZE];

	// *** Public methods *** //

	// constructor
	public BasicBRIReader() {
		initialize();
	}

	// constructor
	public BasicBRIReader(int readBufferSize) {
		// Sizes at or below 5000 become 5000: 3000 gives 5000, and 8000 is kept.
		if (readBufferSize > MINIMAL_READ_BUFFER_SIZE)
			ReadBufferSize = readBufferSize;
		else
			ReadBufferSize = MINIMAL_READ_BUFFER_SIZE;
		initialize();
	}

	// constructor
	public BasicBRIReader(int readBufferSize, int eventQueueSize) {
		if (readBufferSize > MINIMAL_READ_BUFFER_SIZE)
			ReadBufferSize = readBufferSize;
		else
			ReadBufferSize = MINIMAL_READ_BUFFER_SIZE;
		// Queue sizes at or below 50 become 50.
		if (eventQueueSize > MINIMAL_EVENT_QUEUE_SIZE)
			EventQueueSize = eventQueueSize;
		else
			EventQueueSize = MINIMAL_EVENT_QUEUE_SIZE;
		initialize();
	}

	// open a connection to the reader
	public void open() throws BasicReaderException {
		open(null);
	}

	// open a connection to the reader
	public void open(String uri) throws BasicReaderException {

		// A second open while connected is refused. close must run first.
		if (conn != null)
			throw new BasicReaderException(BasicReaderException.BEX_READER_ALREADY_OPEN);
		
		// create and parse uri
		connInfo = new ConnectionInfo();
		if (uri != null)
			parseURI(uri);
		else {
			// A null URI means TCP to the local host on the default port.
			connInfo.iProtocolType = PROTOCOL_TCP;
			connInfo.sAddress = "127.0.0.1";
			connInfo.iPortNumber = DefaultTCPPort;
		}

		// create connection
		switch (connInfo.iProtocolType) {
		case PROTOCOL_TCP:
			conn = new TCPReaderConnection(connInfo.sAddress, connInfo.iPortNumber, logger);
			break;
		case PROTOCOL_SERIAL:
			conn = new SerialReaderConnection(connInfo.sAddress, logger);
			break;
		default:
			// Reached when parseURI left the type unknown.
			throw new BasicReaderException(BasicReaderException.BEX_UNSUPPORTED_TRANSPORT);
		}
		try {
			conn.open();
		} catch (BasicReaderException ex) {
			// No connection is kept, so open can be called again.
			conn = null;
			throw ex;
		}
		
		// create message processors
		eventQueue = new EventQueue(this);
		eventProcessor = new EventProcessor(this);
		readProcessor = new ReadProcessor(this);

		// read thread status
		readProcessor.start();
		setReadThreadStatus(true);

		// wait for read thread to start
		try {
			// This gives the read thread 100 ms to start. An interrupt is only printed, and open
			// carries on.
			Thread.sleep(100);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}

		// initialize reader; when that fails, everything opened so far is closed again
		try {
			initReader();
		} catch (BasicReaderException ex) {
			close();
			throw ex;
		}

		// start event processor
		eventProcessor.start();

		// wait for event processor to start
		try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	// close the connection to the reader
	public synchronized void close() throws BasicReaderException {

		// stop processors
		if(eventProcessor != null) {
			// Processors stop before the connection closes. Each step is skipped when its field is
			// null, so close can run on a reader that was never opened or is already closed.
			eventProcessor.stop();
			eventProcessor = null;
		}
		if (readProcessor != null) {
			// After the read thread stops, nothing collects replies. The restore commands below
			// are sent without waiting for an answer.
			readProcessor.stop();
			// To leave the serial port in a sane state,
			// turn CHKSUM=OFF and ECHO=ON, but only in
			// ASCII mode and over a serial connection
			if ((MSG_FORMAT_BRI == getCommandFormat()) && 
					(PROTOCOL_SERIAL == connInfo.iProtocolType)) {
				// Turn chksum OFF:
				conn.send(CHKSUM_OFF);
				conn.send(BRIConstants.EOF);
				// Turn echo ON:
				conn.send(ECHO_ON);
				conn.send(BRIConstants.EOF);
				// Wait for ECHO responses to finish
				// coming back:
				try {
					// One second lets the echoed replies drain before the port closes.
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			readProcessor = null;
		}
		// close connection
		if(conn != null) {
			conn.close();
			conn = null;
		}

		// clean up
		connInfo = null;
		eventQueue = null;
	}

	// interrogate the reader
	// use the default response timeout
	public synchronized String execute(String command)
			throws BasicReaderException {
		return execute(command, DefaultResponseTimeout);
	}

	// interrogate the reader
	public synchronized String execute(String command, int responseTimeout)
			throws BasicReaderException {

		// validate paramaters
		if (command == null)
			throw new BasicReaderException(BasicReaderException.BEX_ILLEGAL_ARGUMENT_EXCEPTION);

		// check reader status
		if (conn == null)
			throw new BasicReaderException(BasicReaderException.BEX_NO_CONNECTION);
		if (!readThreadAlive)
			throw new BasicReaderException(BasicReaderException.BEX_READ_THREAD_TERMINATED);
		// Timeouts below 10000 ms are raised to it; 2000 becomes 10000.
		if (responseTimeout < BasicBRIReader.MINIMAL_RESPONSE_TIMEOUT)
			responseTimeout = BasicBRIReader.MINIMAL_RESPONSE_TIMEOUT;

		// prepare response with no expected response
		responseBuffer.prepareResponse(null);

		// issue command to reader
		conn.send(command.getBytes());
		conn.send(BRIConstants.EOF);

		// wait for response
		responseBuffer.waitResponse(responseTimeout);

		// Test the contents of the response. If it has uncaught
		// errors, throw an exception
		if (true == responseBuffer.hasError) {
			// An error recorded by the response buffer is rethrown with its code, before any reply
			// is returned.
			throw new BasicReaderException(responseBuffer.brException
					.getErrorCode());
		}

		// return response
		return responseBuffer.getResponseMessage();
	}

	public synchronized int execute(byte[] command, byte[] expectedResponse)
			throws BasicReaderException {
		return execute(command, expectedResponse, DefaultResponseTimeout);
	}

	/**
	 * expectedResponse is handed to prepareResponse and is also what the DCE failure replies are
	 * compared against. The returned value is the length from waitResponse.
	 */
	public synchronized int execute(byte[] command, byte[] expectedResponse,
			int responseTimeout) throws BasicReaderException {

		// validate parameters
		if (command == null || expectedResponse == null)
			throw new BasicReaderException(BasicReaderException.BEX_ILLEGAL_ARGUMENT_EXCEPTION);

		// check reader status
		int responseLength;
		if (conn == null)
			throw new BasicReaderException(BasicReaderException.BEX_NO_CONNECTION);
		if (!readThreadAlive)
			throw new BasicReaderException(BasicReaderException.BEX_READ_THREAD_TERMINATED);
		if (responseTimeout < BasicBRIReader.MINIMAL_RESPONSE_TIMEOUT)
			responseTimeout = BasicBRIReader.MINIMAL_RESPONSE_TIMEOUT;

		// prepare response
		responseBuffer.prepareResponse(expectedResponse);

		// issue command
		conn.send(command);
		conn.send(BRIConstants.EOF);

		// wait for response
		responseLength = responseBuffer.waitResponse(responseTimeout);

		// Test the contents of the response. If it has uncaught
		// errors, throw an exception
		if (true == responseBuffer.hasError) {
			throw new BasicReaderException(responseBuffer.brException
					.getErrorCode());
		}

		// check response
		if (0 == ResponseBuffer.compare(expectedResponse, responseLength,
				BRIConstants.DCE_TIMEOUT)) {
			throw new BasicReaderException(BasicReaderException.BEX_DCE_TIMEOUT_EXCEPTION);
		} else if (0 == ResponseBuffer.compare(expectedResponse, responseLength,
				BRIConstants.DCE_BUSY)) {
			throw new BasicReaderException(BasicReaderException.BEX_DCE_BUSY_EXCEPTION);
		} else if (0 == ResponseBuffer.compare(expectedResponse, responseLength,
				BRIConstants.DCE_TIMEOUT2)) {
			throw new BasicReaderException(BasicReaderException.BEX_DCE_TIMEOUT_EXCEPTION);
		} else if (0 == ResponseBuffer.compare(expectedResponse, responseLength,
				BRIConstants.DCE_BUSY2)) {
			throw new BasicReaderException(BasicReaderException.BEX_DCE_BUSY_EXCEPTION);
		} else if (0 == ResponseBuffer.compare(expectedResponse, responseLength,
				BRIConstants.DCE_UNAVAILABLE)) {
			throw new BasicReaderException(BasicReaderException.BEX_READER_NOT_CONNECTED);
		}

		// return response
		return responseLength;
	}

	// register for reader events
	public void addEventListener(BasicReaderListener listener) {
		// Null and duplicate listeners are ignored.
		synchronized (listeners) {
			if (listener != null && !listeners.contains(listener))
				listeners.add(listener);
		}
	}

	// unregister for reader events
	public void removeEventListener(BasicReaderListener listener) {
		synchronized (listeners) {
			if (listener != null)
				listeners.remove(listener);
		}
	}

	// register for radio tag events
	public void addTagEventListener(BasicTagEventListener listener) {
		synchronized (tagListeners) {
			if (listener != null && !tagListeners.contains(listener))
				tagListeners.add(listener);
		}
	}

	// unregister for radio tag events
	public void removeTagEventListener(BasicTagEventListener listener) {
		synchronized (tagListeners) {
			if (listener != null)
				tagListeners.remove(listener);
		}
	}

	// return default response timeout setting
	public int getDefaultResponseTimeout() {
		return DefaultResponseTimeout;
	}

	// set default response timeout
	// minimum is 10 seconds
	public void setDefaultResponseTimeout(int timeout) {
		if (timeout < MINIMAL_RESPONSE_TIMEOUT)
			DefaultResponseTimeout = MINIMAL_RESPONSE_TIMEOUT;
		else
			DefaultResponseTimeout = timeout;
	}

	// return command format setting
	public int getCommandFormat() {
		return CommandFormat;
	}

	// return response format setting
	public int getResponseFormat() {
		return ResponseFormat;
	}

	// set command and response format
	// only ASCII command and response format are supported
	public void setMessageFormat(int commandFormat, int responseFormat)
			throws BasicReaderException {

		// Only the BRI command and response format are accepted.
		if (commandFormat == MSG_FORMAT_BRI && responseFormat == MSG_FORMAT_BRI)
			return;
		throw new BasicReaderException(BasicReaderException.BEX_MSG_FORMAT_UNSUPPORTED);
	}

	// return setting for read buffer size
	public int getReadBufferSize() {
		return ReadBufferSize;
	}

	// return setting for event queue size
	public int getEventQueueSize() {
		return EventQueueSize;
	}

	// set flag to automatically process the next trigger event
	public void setAutoPollTriggerEvents(boolean fAutoPoll)
			throws BasicReaderException {
		// Enabling sends TRIGGERWAIT at once when connected. Disabling sends nothing. If the send
		// fails, the flag is already set.
		m_fAutoPollTriggerEvents = fAutoPoll;
		if (m_fAutoPollTriggerEvents) {
			readyForNextTriggerEvent();
		}
	}

	// *** Friendly methods *** //

	// attempt to reopen connection
	IReaderConnection reopen() {
		// Closes the current connection, then retries opening the same connection object every 2
		// s. It stops when an attempt succeeds or the read thread is marked stopped. The lock is
		// released while sleeping so other synchronized calls can run between attempts. It returns
		// null when there was no connection or the sleep was interrupted.
		IReaderConnection connection = null;
		synchronized (this) {
			try {
				if (conn != null) {
					connection = conn;
					conn.close();
					conn = null;
				}
			} catch (Exception ex) {
				if (logger.traceSeverity <= Logger.SEVERITY_WARNING)
					System.out
							.println("\nBasicBRIReader - reopen() closing connection error, "
									+ ex.getMessage());
			}
			if (null == connection)
				return null;
		}
		while (null == conn && getReadThreadStatus()) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
				return null;
			}
			try {
				synchronized (this) {
					// The status is checked again under the lock so that no connection is reopened
					// after the read thread has been marked stopped.
					if(getReadThreadStatus()) {
						connection.open();
						conn = connection;
						logger.logTrace("BasicBRIReader - reopen succeeded",
								Logger.SEVERITY_INFO);
					}
				}
			} catch (BasicReaderException ex) {
				if (logger.traceSeverity <= Logger.SEVERITY_WARNING)
					System.out.println("\nBasicBRIReader - reopen failed, "
							+ ex.getMessage());
			}
		}
		// This may be null when the loop ended because the read thread stopped.
		return conn;
	}

	// get read thread status
	boolean getReadThreadStatus() {
		return readThreadAlive;
	}

	// set read thread status
	void setReadThreadStatus(boolean fStatus) {
		readThreadAlive = fStatus;
	}

	// ready for trigger event
	synchronized void readyForNextTriggerEvent() throws BasicReaderException {
		// Does nothing when not connected.
		if (conn != null) {
			execute(BRIConstants.NEXTTRIGGER_COMMAND, nominalResponse,
					DefaultResponseTimeout);
		}
	}

	// *** Event processing methods *** //

	// asynchronously fire a trigger event
	void fireAsyncTriggerEvent(BasicReaderEvent event) {

		// fire event
		synchronized (listeners) {
			// Callbacks run on the calling thread while the listener lock is held. A slow listener
			// delays the others and blocks add and remove. A listener that adds or removes
			// listeners from inside its callback changes the list during iteration, which the
			// ArrayList iterator rejects.
			BasicReaderListener listener = null;
			Iterator iter = listeners.iterator();

			while (iter.hasNext()) {
				listener = (BasicReaderListener) iter.next();
				listener.triggerEvent(event);
			}
		}
	}

	// asynchronously fire a radio event
	void fireAsyncRadioEvent(BasicReaderEvent event) {

		// fire event
		synchronized (listeners) {
			BasicReaderListener listener = null;
			Iterator iter = listeners.iterator();

			while (iter.hasNext()) {
				listener = (BasicReaderListener) iter.next();
				listener.radioEvent(event);
			}
		}
	}

	// asynchronously fire a DCE event
	void fireAsyncDCEEvent(BasicReaderEvent event) {

		// fire event
		synchronized (listeners) {
			BasicReaderListener listener = null;
			Iterator iter = listeners.iterator();

			while (iter.hasNext()) {
				listener = (BasicReaderListener) iter.next();
				listener.dceEvent(event);
			}
		}
	}

	// asynchronously fire a tag event
	void fireAsyncTagEvent(BasicReaderEvent event) {

		// notify listeners
		synchronized (tagListeners) {
			// Tag listeners use their own lock, so tag callbacks do not block trigger, radio or
			// DCE listener changes.
			BasicTagEventListener listener = null;
			Iterator iter = tagListeners.iterator();

			while (iter.hasNext()) {
				listener = (BasicTagEventListener) iter.next();
				listener.tagEvent(event);
			}
		}
	}

	// *** Private methods *** //
	
	// create a logger
	private void createLogger() {

		// create logger
		if (logger == null) {
			// Logging is off unless BRLog is "on". Severity is debug, info, warning, or error
			// otherwise.
			String sFlag = System.getProperty("BRLog");

			// create file logger
			if (sFlag != null && true == sFlag.equalsIgnoreCase("on")) {

				// set trace severity level
				int iTraceLevel = Logger.SEVERITY_ERROR;
				String sLevel = System.getProperty("BRLogSeverity");
				if (sLevel != null) {
					if (true == sLevel.equalsIgnoreCase("debug"))
						iTraceLevel = Logger.SEVERITY_DEBUG;
					else if (true == sLevel.equalsIgnoreCase("info"))
						iTraceLevel = Logger.SEVERITY_INFO;
					else if (true == sLevel.equalsIgnoreCase("warning"))
						iTraceLevel = Logger.SEVERITY_WARNING;
				}
				
				// create console logger
				String sFormat = System.getProperty("BRLogFormat");
				if (sFormat != null && true == sFormat.equalsIgnoreCase("console")) {
					logger = new ConsoleLogger();
					logger.setTraceSeverity(iTraceLevel);
				}
				// create file logger
				else {
					// get log file name
					String sFileName = System.getProperty("BRLogFileName");
					if (sFileName != null) {
						sLogFileName = sFileName;
					}
					// get log file EOL
					String sEOL = System.getProperty("BRLogUnixEOL");
					if (sEOL != null && true == sEOL.equalsIgnoreCase("false")) {
						fUnixEOL = false;
					}
					// get log file max size
					String sMaxSize = System.getProperty("BRLogFileMaxSize");
					if (sMaxSize != null) {
						long lMaxSize = -1;
						try {
							lMaxSize = Long.parseLong(sMaxSize);
						} catch (NumberFormatException ex) {
						}
						// A non-numeric or non-positive BRLogFileMaxSize keeps the previous limit
						// of 8192 bytes.
						if (lMaxSize > 0) {
							lMaxLogFileSize = lMaxSize;
						}
					}
					logger = new FileLogger(sLogFileName, fUnixEOL, lMaxLogFileSize);
					logger.setTraceSeverity(iTraceLevel);
				}
			}
			// create default logger
			else {
				// Without file or console logging, a plain Logger is still created, so logger is
				// never null after construction.
				logger = new Logger();
			}
		}
	}

	// initialize object
	private void initialize() {

		// create listener list
		listeners = new ArrayList();

		// create tag listener list
		tagListeners = new ArrayList();

		// set tracing level
		createLogger();

		// create response buffer
		responseBuffer = new ResponseBuffer();
	}

	// parse URI
	void parseURI(String sURI) throws BasicReaderException {

		String sHeader = "://";
		int hdrIndex = sURI.indexOf(sHeader);

		if (hdrIndex > 0) {
			String sProtocol = sURI.substring(0, hdrIndex);
			hdrIndex += sHeader.length();

			// tcp protocol
			if (sProtocol.equalsIgnoreCase("tcp")) {

				// parse host name and port number
				String sPort = null;
				connInfo.iProtocolType = PROTOCOL_TCP;
				// The first colon after the header splits the host from the port. Without a colon,
				// the whole rest is the host and the port defaults to 2189.
				int index = sURI.indexOf(':', hdrIndex);
				if (index > 0) {
					connInfo.sAddress = sURI.substring(hdrIndex, index);
					index++;
					int saveindex = index;
					// The next '#' after the port starts the reader ID. The ID keeps
					// that character.
					index = sURI.indexOf('#', index);
					if (index > 0) {
						sPort = sURI.substring(saveindex, index);
						connInfo.sReaderID = sURI.substring(index);
					} else {
						sPort = sURI.substring(saveindex);
					}
				} else {
					connInfo.sAddress = sURI.substring(hdrIndex);
				}

				// check host name
				if (connInfo.sAddress.length() == 0)
					throw new BasicReaderException(BasicReaderException.BEX_MALFORMED_URI);

				// check port number
				if (sPort != null) {
					try {
						connInfo.iPortNumber = Integer.parseInt(sPort);
					} catch (NumberFormatException ex) {
						connInfo.iPortNumber = DefaultTCPPort;
					}
				} else {
					connInfo.iPortNumber = DefaultTCPPort;
				}
			}
			// serial protocol
			else if (sProtocol.equalsIgnoreCase("serial")) {
				// parse file name
				connInfo.iProtocolType = PROTOCOL_SERIAL;
				// Everything after the header is the device name. If it is empty, -61 is raised.
				connInfo.sAddress = sURI.substring(hdrIndex);

				// check file name
				if (connInfo.sAddress.length() == 0)
					throw new BasicReaderException(BasicReaderException.BEX_MALFORMED_URI);
			}
		} else {
			throw new BasicReaderException(BasicReaderException.BEX_MALFORMED_URI);
		}
	}

	// empty expected response in response buffer
	private synchronized int emptyCommandResponse(byte[] expectedResponse)
			throws BasicReaderException {

		// check reader status
		int responseLength = 0;
		// Sends a bare terminator and waits for the prompt pattern. It returns 0 when not
		// connected and does not check for error replies.
		if (!readThreadAlive)
			throw new BasicReaderException(BasicReaderException.BEX_READ_THREAD_TERMINATED);
		if (conn != null) {

			// prepare response
			responseBuffer.prepareResponse(expectedResponse);

			// issue command
			conn.send(BRIConstants.EOF);

			// wait for response
			responseLength = responseBuffer
					.waitResponse(DefaultResponseTimeout);
		}
		return responseLength;
	}

	// execute BRI command with expected response
	private synchronized int commandWithDelayResponse(byte[] command,
			byte[] expectedResponse) throws BasicReaderException {

		// check reader status
		int responseLength = 0;
		if (!readThreadAlive)
			throw new BasicReaderException(BasicReaderException.BEX_READ_THREAD_TERMINATED);
		// Returns 0 when not connected. Unlike execute, it does not check hasError or the DCE
		// replies.
		if (conn != null) {

			// prepare response
			responseBuffer.prepareResponse(expectedResponse);

			// issue command
			conn.sendWithDelay(command);
			conn.send(BRIConstants.EOF);

			// wait for response
			responseLength = responseBuffer
					.waitResponse(DefaultResponseTimeout);
		}
		return responseLength;
	}

	// initialize reader
	private void initReader() throws BasicReaderException {
		
		// Send commands to reader to empty buffer
		// and ensure communications is set up the
		// way we want:
		//     TTY ON
		//     ECHO OFF
		//     CHKSUM OFF
		
		if(PROTOCOL_SERIAL == connInfo.iProtocolType) {
			// This runs only on serial links, with 200 ms between commands. A reader exception is
			// logged at severity 4 and rethrown, so open fails. An interrupt ends the sequence
			// early, but open continues.
			try {
					emptyCommandResponse(nominalResponse);
				Thread.sleep(200);
				commandWithDelayResponse(CHKSUM_OFF, nominalResponse);
				Thread.sleep(200);
				commandWithDelayResponse(TTY_ON, nominalResponse);
				Thread.sleep(200);
				commandWithDelayResponse(ECHO_OFF, nominalResponse);
				Thread.sleep(200);
			} catch(BasicReaderException ex) {
				logger.logTrace("BasicBRIReader - initReader error, "
						+ ex.getMessage(), Logger.SEVERITY_ERROR);
				throw ex;
			} catch(InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		
		// Now do a version command to see what firmware rev
		// we are dealing with, and adjust behavior for
		// that where possible:
		String sVer = execute(VERSION_COMMAND, 20000);
		// Only replies starting with the version prefix are examined. For "prefix 2.10 rest",
		// major is 2 and minor is 10, so the old event end is used. 2.12 or 3.1 keep the default.
		// With no space after the version, the defaults stay. If the first dot comes after the
		// first space, substring throws and is caught, so the defaults stay.
		if (sVer.startsWith(PITT_VERSION_PATTERN)) {
			int iDotLoc = 0;
			int iSpaceLoc = 0;
			String sMajor;
			String sMinor;
			iDotLoc = sVer.indexOf(".", PITT_VERSION_PATTERN.length());
			iSpaceLoc = sVer.indexOf(" ",
					PITT_VERSION_PATTERN.length());
			if ((iDotLoc >= 0) && (iSpaceLoc >= 0)) {
				try {
					sMajor = sVer.substring(
							PITT_VERSION_PATTERN.length(), iDotLoc);
					sMinor = sVer.substring(iDotLoc + 1, iSpaceLoc);
					try {
						int iMajor = Integer.parseInt(sMajor);
						int iMinor = Integer.parseInt(sMinor);
						// Major version 1-2 with minor version
						// below 12 ends events with OK>
						if ((iMajor > 0) && (iMajor <= 2) &&
								(iMinor >= 0) && (iMinor < 12)) {
							eventEOM = BRIConstants.OLD_EVENT_END;
							logger.logTrace("Older firmware, use event EOM that ends with OK>", Logger.SEVERITY_INFO);
						}
					} catch (NumberFormatException nfe) {
						// Try to continue anyway, leaving defaults
						// in-place.
					}
				} catch (IndexOutOfBoundsException ex) {
					// Try to continue anyway, leaving defaults
					// in-place.
				}
			}
		}		
		return;
	}
}
