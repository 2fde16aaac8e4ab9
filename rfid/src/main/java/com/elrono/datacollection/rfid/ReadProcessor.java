package com.elrono.datacollection.rfid;

/**
 * ReadProcessor runnable class. Implements a separate thread that reads data from
 * the connection. Data is processed according to BRI.ReadProcessor rules.
 */
class ReadProcessor implements Runnable
{
	/** Reference to current reader instance */
	private BasicBRIReader 			owner;
	/** Reference to shared connection what is created by BasicBRIReader*/
	private IReaderConnection       conn;
	/** Reference to shared responseBuffer */
	private ResponseBuffer			responseBuffer;
	/** Reference to shared eventQueue */
	private EventQueue				eventQueue;
	/** Receive buffer */
	private byte[]					rawReadBuffer;
	/** Flag indicates that class is running (not stopping) */
	volatile boolean 				isRunning = false;
  
	/** Current position in rawReadBuffer to read the next byte from */
	private int						m_iDataStartIndex;
	/** Position in rawReadBuffer where the last received byte was stored */
	private int						m_iDataEndIndex;

	/** Total amount of byte available to consume in the data buffer - used to differentiate between full and empty buffer */
	private int						totalLength;
	/** Maximum size of data buffer */
	private int						readBufferSize;

	/** Readprocessor thread */
	private Thread 					myThread;
	/** Current received BasicReaderEvent message */
	private BasicReaderEvent		brEvent;
	/** Current command end of message pattern */
	private byte[]					prompt = BRIConstants.PROMPT;
		  
	
    private static final byte[] eventTriggerStart = BRIConstants.EVENT_TRIGGER_START;
    private static final byte[] eventRadioStart = BRIConstants.EVENT_RADIO_START;
	private static final byte[] triggerNameEnd = BRIConstants.TRIGGER_NAME_END;
	private byte[] eventEnd;   

          
	/**
	 * Constructor 
	 *
	 * @param owner		BasicBRIReader instance to communicate
	 */
	public ReadProcessor(BasicBRIReader owner)
	{
		// The connection, response buffer and event queue are shared with the owner, not copied;
		// this thread fills them and other threads read them.
		this.owner = owner;
		this.conn = owner.conn;
		this.responseBuffer = owner.responseBuffer;
		this.eventQueue = owner.eventQueue;
		this.readBufferSize = owner.getReadBufferSize();

		// Ring buffer. m_iDataStartIndex is the first unread byte and m_iDataEndIndex the last
		// stored byte, both inclusive. The data is wrapped when end < start. Start == end means
		// either empty or one byte, so totalLength tells them apart.
		this.rawReadBuffer = new byte[readBufferSize];
		this.m_iDataStartIndex = 0;
		this.m_iDataEndIndex = 0;	
		this.totalLength = 0;
		
		this.brEvent = null;
		this.eventEnd = owner.eventEOM;
		
		// The EPC text response format ends command responses with the EPC end-of-message pattern instead of
		// the BRI prompt.
		if (IBasicRFIDReader.MSG_FORMAT_EPCTEXT == owner.getResponseFormat())
		{
			prompt = BasicEPCReader.EOM;
		}
	}

	/**
	 * Starts ReadProcessor thread.
	 * 
	 */
	public void start()
	{
		// Only the first call creates a thread. myThread is never cleared, so start() after stop()
		// does not restart processing.
		if (null == myThread)
		{
			myThread = new Thread(this);
			myThread.start();
		}
	}

	/**
	 * Checks if the Readprocessor thread is running.
	 * 
	 * @return	True if thread is running, otherwise false
	 */
	public boolean isRunning()
	{
		return isRunning;
	}	
	
	/**
	 * Stops the ReadProcessor thread.
	 * 
	 */
	public void stop()
	{
		// The loop checks this flag only between receives, so a blocked receive returns before the
		// thread exits.
		isRunning = false;
		owner.setReadThreadStatus(false);
		
	}

	  
	/**
	 * ReadProcessor per thread processing
	 * 
	 */
	public void run()
	{
		int bytesReceived;
		isRunning = true;
		totalLength = 0;

		while(isRunning)
		{
			try
			{
				int iStartPos = 0;
				int iLength	= 0;
				
				BasicBRIReader.logger.logTrace("ReadProcessor - wait", Logger.SEVERITY_DEBUG);
				// With nothing buffered, rewind to index 0 so a single receive can use the whole
				// buffer.
				if (0 == totalLength)
				{
					// empty buffer -> read as much data as we can
					iStartPos = 0;
					m_iDataStartIndex = 0;
					m_iDataEndIndex = 0;
					iLength	= readBufferSize;
				}
				else if (m_iDataEndIndex >= m_iDataStartIndex)
				{
					// if some chunk of data resides in the lower part of the read buffer
					iLength = readBufferSize - (m_iDataEndIndex + 1);
					// Example with size 100, start 10, end 59: receive up to 40 bytes at 60..99.
					// With end 99 instead, receive up to 10 bytes at 0..9.
					if (iLength > 0)
					{
						// there is still free space to receive more data
						iStartPos = m_iDataEndIndex + 1;
					} else {
						if (m_iDataStartIndex > 0)
						{
							// no free space; adjust receiving length using the wrapping at upper border of read buffer
							iStartPos = 0;
							iLength = m_iDataStartIndex;
						} else {
							// read buffer is out of space
							m_iDataStartIndex = 0;
							m_iDataEndIndex = 0;		
							totalLength = 0;
							// Start is 0 and end is the last index, so the buffer is full without
							// a complete message. The buffered data is dropped and error -60 is
							// reported.
							throw new BasicReaderException(BasicReaderException.BEX_READ_BUFFER_OVERFLOW);									
						}
					}
				}
				else
				{
					// data resides inside the read buffer at some place
					iLength = m_iDataStartIndex - (m_iDataEndIndex + 1);
					// Wrapped example with start 40, end 9: receive up to 30 bytes into 10..39,
					// stopping just before unread data.
					if (iLength > 0)
					{
						// there is still free space to receive more data
						iStartPos = m_iDataEndIndex + 1;
					} else {
						// read buffer is out of space
						m_iDataStartIndex = 0;
						m_iDataEndIndex = 0;		
						totalLength = 0;
						// The write position has reached the unread data, so nothing fits. The
						// buffered data is dropped and error -60 is raised.
						throw new BasicReaderException(BasicReaderException.BEX_READ_BUFFER_OVERFLOW);									
					}
				}

				bytesReceived = conn.receive(rawReadBuffer, iStartPos, iLength); 
				if(bytesReceived > 0)
				{
					// update the length of buffer contents and last index
					totalLength += bytesReceived;
					// A receive at 0 is either into an empty buffer or the wrap to the lower part,
					// so the end restarts from the received count.
					m_iDataEndIndex = (0 == iStartPos) ? (bytesReceived - 1) : (m_iDataEndIndex + bytesReceived);
			
					// now process the data
					while(parseNextMsg()){};
				}
				else
				{
					BasicBRIReader.logger.logTrace("ReadProcessor - connection closed", Logger.SEVERITY_ERROR);
					if (isRunning)
					{
						// session closed: try to recover
						handleError(new BasicReaderException(BasicReaderException.BEX_READER_NOT_CONNECTED));
					}
					// A zero or negative count means the session closed. If reconnect fails,
					// handleError calls stop(), and the cleared flag ends the loop.
					continue;
				}
			}
			catch(BasicReaderException be)
			{
				if (isRunning)
				{
					BasicBRIReader.logger.logTrace("ReadProcessor - BasicReaderException, " + be.getMessage(), Logger.SEVERITY_ERROR);
					handleError (be);
				}
			}
			catch (Throwable te)
			{
				// Parse failures such as the trigger RuntimeException arrive here and are reported
				// as error -1 while running.
				if (isRunning)
				{
					if (BasicBRIReader.logger.logEnabled)
					{
						BasicBRIReader.logger.logTrace("ReadProcessor - Exception, " + te.getMessage(), Logger.SEVERITY_ERROR);
					}else{
						te.printStackTrace();
					}
					handleError(new BasicReaderException(BasicReaderException.BEX_ERROR));
				}
				else
				{
					// After stop(), any exception ends the thread instead of being reported.
					break;
				}
			}
		}
		BasicBRIReader.logger.logTrace("ReadProcessor - thread exits", Logger.SEVERITY_DEBUG);
	};	 
  
	/**
	 * Sets the error in the response buffer and tries to reconnect on connection errors.
	 * 
	 * @param   error	BasicReaderException to set
	 */	  
	void handleError(BasicReaderException error)
	{
		// The error is recorded before the waiting response is released, so the woken caller sees
		// it.
		responseBuffer.setError(error);
		switch(error.getErrorCode())
		{
		case BasicReaderException.BEX_SOCKET_EXCEPTION:
		case BasicReaderException.BEX_READER_NOT_CONNECTED:
			
			// On a lost connection, a caller still waiting for a response is released
			// before the reconnect attempt.
			if (responseBuffer.responseReady())
			{
				responseBuffer.responseComplete();
			}
			// If no new connection can be opened, the thread stops.
			if(!reconnect())
				stop();
			break;

		default:
			break;
		
		}
	}
	
  
	/**
	 * Reconnects to reader using passed information.
	 * 
	 * @return	True if reconnection was successful, otherwise false
	 */
	private boolean reconnect()
	{
		IReaderConnection reconn = owner.reopen();
		if (null != reconn)
		{
			conn = reconn;
			// Bytes from the old session are discarded, and EVT_READER_RECONNECTED is queued to
			// announce the reconnect.
			m_iDataEndIndex = 0;
			m_iDataStartIndex = 0;
			totalLength = 0;
			
			// create event
			brEvent = eventQueue.getTailNode();
			brEvent.clear();
			brEvent.eventType = BasicReaderEvent.EVT_READER_RECONNECTED;
			try
			{
				// getTailNode hands out the node that is filled in place; queue() then publishes
				// it.
				eventQueue.queue();
			}
			catch(BasicReaderException ex)
			{
				BasicBRIReader.logger.logTrace("ReadProcessor - reconnect queuing event error, " + ex.getMessage(), Logger.SEVERITY_ERROR);
			}
			
			return true;
		}
		else
		{
			if (BasicBRIReader.logger.logEnabled)
			{
				BasicBRIReader.logger.logTrace("ReadProcessor - reconnect failed4");
			}else
			{
				System.out.println("ReadProcessor - reconnect failed");
			}
		}
		return false;
	}
	 	
  /**
   * Compares received data in receive buffer with given byte array starting at
   * position iStartIndex. This method performs the wrapping at upper border of the
   * receive buffer.
   * 
   * @param referenceData byte array for comparison
   * @param iStartIndex position in receive buffer
   * @return -1 if not equal, 
   *         otherwise ending position of referenceData in receive buffer
   */
  private int compare(byte[] referenceData, int iStartIndex)
  {
  	int lastByteIndex = -1;
  	int idx = 0;
  	
  	// Returns -1 for an empty pattern or when fewer bytes are buffered from iStartIndex than the
  	// pattern needs.
  	if ((0 == referenceData.length) || (referenceData.length > getDataLength(iStartIndex, m_iDataEndIndex)))
  	{
  		return lastByteIndex;
  	}
  		
    // The return value is the buffer index of the pattern's last byte, not a count. Example with
    // size 100, a 4-byte pattern at 98: bytes 98, 99, 0, 1 are compared and 1 is returned.
    if ((iStartIndex + referenceData.length) <= readBufferSize)
    {
    	idx = 0;
    	while (idx < referenceData.length)
    	{
    		if (!(referenceData[idx] == rawReadBuffer[iStartIndex + idx]))
    		{
    			return lastByteIndex;
    		}
    		idx++;
    	}
  		// received data identical
  		lastByteIndex = iStartIndex + idx - 1;  		
    }
    else
    {
    	// string wraps around buffer end
    	int iBytesUntilBufEnd = readBufferSize - iStartIndex;
  		idx = 0;
    	while (idx < iBytesUntilBufEnd)
    	{
    		if (!(referenceData[idx] == rawReadBuffer[iStartIndex + idx]))
    		{
    			return lastByteIndex;
    		}
    		idx++;
    	}
    	int idx2 = 0;
    	while ((idx2 <= m_iDataEndIndex) && (idx + idx2 < referenceData.length))
    	{
    		if (!(referenceData[idx + idx2] == rawReadBuffer[idx2]))
    		{
    			return lastByteIndex;
    		}
    		idx2++;
    	}
  		// received data identical
  		lastByteIndex = idx2 - 1;  		
    }
  	
  	return lastByteIndex;
  }
 	

  /**
   * Searches the end of a message. This method performs wrapping at upper border of the
   * receive buffer.
   * 
   * @param iStartIndex Position in receive buffer to start search
   * @param endPattern Message end pattern
   * @return -1 if end of message is not detected, otherwise position of last byte in receive buffer
   */
  private int findMsgEnd(int iStartIndex, byte[] endPattern)
  {
  	int receivedEndPos = -1;
  	
  	if (0 == totalLength)
  	{
  		// no data received:
  		return -1;
  	}
  	
	if (m_iDataEndIndex >= m_iDataStartIndex)
	{
		// no wrapping:
		int idx = iStartIndex;
		int endPatternEndPos;

		while (idx <= m_iDataEndIndex)
		{
			// The first byte is checked before the full compare. endPattern must hold at least one
			// byte, or endPattern[0] throws.
			if (rawReadBuffer[idx] == endPattern[0])
			{
				endPatternEndPos = compare(endPattern, idx);
				if (-1 != endPatternEndPos)
				{
					// Returns the index of the pattern's last byte, which callers use as the
					// inclusive message end.
					return endPatternEndPos;
				}
			}
			idx++;
		}
	} else {
		// wrapping around buffer end; a start in the lower part, after the wrap, searches only
		// there
		int idx = (iStartIndex > m_iDataEndIndex) ? iStartIndex : readBufferSize;
		int endPatternEndPos;

		while (idx < readBufferSize)
		{
			if (rawReadBuffer[idx] == endPattern[0])
			{
				endPatternEndPos = compare(endPattern, idx);
				if (-1 != endPatternEndPos)
				{
					return endPatternEndPos;
				}	
			}
			idx++;
		}
		idx = (iStartIndex > m_iDataEndIndex) ? 0 : iStartIndex;
		while (idx <= m_iDataEndIndex)
		{
			if (rawReadBuffer[idx] == endPattern[0])
			{
				endPatternEndPos = compare(endPattern, idx);
				if (-1 != endPatternEndPos)
				{
					return endPatternEndPos;
				}
			}
			idx++;
		}
	}
  	
	return receivedEndPos;
  }

  /**
   * Checks if the byte is one of the decimal digits {'0', ..., '9'}
   * 
   * @param aByte a byte to check
   * @return true if it is a decimal digit
   */
  private boolean isDigit(byte aByte)
  {
  	if ((aByte >= '0') && (aByte <= '9'))
  	{
  		return true;
  	}
  	
  	return false;
  }

  /**
   * Parses an Integer number number. Stops parsing at first non-digit character without any error
   * indication. This method performs wrapping at upper border of the
   * receive buffer.
   * 
   * @param iStartIndex start position in receive buffer
   * @return parsed number
   */
  private int parseInt(int iStartIndex)
  {
  	if (0 == totalLength)
  	{
  		// no data received:
  		return 0;
  	}
  	
  	int iNumber = 0;
	if (m_iDataEndIndex >= m_iDataStartIndex)
	{
		// no wrapping:
		int idx = iStartIndex;

		while (idx <= m_iDataEndIndex)
		{
			if (isDigit(rawReadBuffer[idx]) == false)
			{
				return iNumber;
			}
			// Example: bytes '4', '2', ';' give 42. A non-digit first byte gives 0.
			iNumber = (iNumber * 10) + (rawReadBuffer[idx] - '0');
			
			idx++;
		}
	} else {
		// wrapping around buffer end
		int idx = iStartIndex;

		while (idx < readBufferSize)
		{
			if (isDigit(rawReadBuffer[idx]) == false)
			{
				return iNumber;
			}
			iNumber = (iNumber * 10) + (rawReadBuffer[idx] - '0');
			
			idx++;
		}
		idx = 0;
		while (idx <= m_iDataEndIndex)
		{
			if (isDigit(rawReadBuffer[idx]) == false)
			{
				return iNumber;
			}
			iNumber = (iNumber * 10) + (rawReadBuffer[idx] - '0');
			
			idx++;
		}
	}
  	
	return iNumber;
  }
  
  
  private void parseTriggerFields(int iStartPos, int iEventEndPos)
  {
  	// The type is set before parsing, so a partly parsed event still carries its type.
  	brEvent.eventType = BasicReaderEvent.EVT_TRIGGER;
  	int readAt;
  	// trigger name follows the EVT_TRIGGER keyword and a space:
  	readAt = seek(iStartPos, BRIConstants.EVT_TRIGGER_KEYWORD.length + 1);

  	if ((-1 == readAt) || !isInRange(readAt, iEventEndPos))
  	{
  		// Nothing follows the keyword. This unchecked exception leaves through parseNextMsg and
  		// run() reports it as error -1.
  		throw new RuntimeException("Trigger event parse error");
  	}
  	
  	// check if the end of the trigger name follows
  	int triggerNamePackEnd = findMsgEnd(readAt, triggerNameEnd);
  	if ((-1 == triggerNamePackEnd) || !isInRange(triggerNamePackEnd, iEventEndPos))
  	{
  		// did not find end of trigger name -> take everything up to the end of the event message
  		brEvent.triggerNameLen = getDataLength(readAt, iEventEndPos) - eventEnd.length;
  		
  		if (brEvent.triggerNameLen > 0)
  		{
  			// Clamping to the target capacity means copyData never throws its -50 size error here,
  			// which the empty catch relies on.
  			if(brEvent.triggerNameLen > brEvent.triggerName.length)
  				brEvent.triggerNameLen = brEvent.triggerName.length;
	  		
	  		try
	  		{
	  			copyData(brEvent.triggerName, readAt, brEvent.triggerNameLen);
	  		}
	  		catch(BasicReaderException ex)
	  		{
	  		}
  		}
  		return;
  	}
  	// triggerNamePackEnd is the last byte of the terminator, so the terminator length is
  	// subtracted to leave the name only.
  	brEvent.triggerNameLen = getDataLength(readAt, triggerNamePackEnd) - triggerNameEnd.length;

  	if (brEvent.triggerNameLen > 0)
  	{
		if(brEvent.triggerNameLen > brEvent.triggerName.length)
			brEvent.triggerNameLen = brEvent.triggerName.length;
		
  		try
  		{
  			copyData(brEvent.triggerName, readAt, brEvent.triggerNameLen);
  		}
  		catch(BasicReaderException ex)
  		{
  		}
  	}
  	readAt = triggerNamePackEnd;
  	
  	// the GPIO state follows two bytes after the end of the trigger name
	int fieldStartPos = seek(readAt, 2);
	if (-1 != fieldStartPos)
	{
	  	brEvent.gpioState = parseInt(fieldStartPos);
	}
  }
  
  
  private void parseRadioFields(int iStartPos, int iEventEndPos)
  {
  	// Stays EVT_UNKNOWN unless both duty cycle and time-left fields are found. processEvent
  	// drops EVT_UNKNOWN events.
  	brEvent.eventType = BasicReaderEvent.EVT_UNKNOWN;
  	int readAt;
  	// duty cycle field follows the EVT_RADIO keyword and a space:
  	readAt = seek(iStartPos, BRIConstants.EVT_RADIO_KEYWORD.length + 1);

  	if ((-1 == readAt) || !isInRange(readAt, iEventEndPos))
  	{
  		return;
  	}

	// parse duty cycle: and timeleft:
  	// first check duty cycle:
  	if (-1 == compare(BRIConstants.DUTY_CYCLE_KEYWORD, readAt))
  	{
  		return;
  	}
  	
	int readAt2 = seek(readAt, BRIConstants.DUTY_CYCLE_KEYWORD.length + 1);
  	
  	if ((-1 == readAt2) || !isInRange(readAt2, iEventEndPos))
  	{
  		return;
  	}
  	
  	// next check timeleft with either keyword variant
	int timeleftStartAt = -1;
  	// compare matches a prefix at readAt, so the order of these keyword checks decides which
  	// variant wins.
  	if (-1 != compare(BRIConstants.TIMELEFT_KEYWORD, readAt2))
  	{
  		timeleftStartAt = seek(readAt2, BRIConstants.TIMELEFT_KEYWORD.length + 1);
  	}
  	else if (-1 != compare(BRIConstants.TIMELEFT_KEYWORD_869, readAt2))
  	{
  		timeleftStartAt = seek(readAt2, BRIConstants.TIMELEFT_KEYWORD_869.length + 1);
  	}
	
	if ((-1 == timeleftStartAt) || !isInRange(timeleftStartAt, iEventEndPos))
	{
		return;
	}
	
	// Only a complete duty-cycle/time-left report becomes a queued EVT_RADIO event.
	brEvent.eventType = BasicReaderEvent.EVT_RADIO;
	
	// remaining machine time for radio:
  	brEvent.radioDutyCycleTimeleft = parseInt(timeleftStartAt);
	
  }

  
  private void parseDCEFields(int iStartPos, int iEventEndPos)
  {
  	brEvent.eventType = BasicReaderEvent.EVT_DCE;
  	int eventNameLen = 0;
  	int eventDataLen = 0;
  	int eventDataStartPos = 0;
  	int readAt;
  	
  	// message name (fixed name)/data (variable length) follows the EVT_DCE keyword and a space:
  	readAt = seek(iStartPos, BRIConstants.EVT_DCE_KEYWORD.length + 1);

  	if ((-1 == readAt) || !isInRange(readAt, iEventEndPos))
  	{
  		return;
  	}
  	
  	byte[] termChars = {' '};
  	// true means find the first space, which ends the notification name.
  	int iEventNameEndPos  = searchChars(readAt, termChars, true, null);
  	if ((-1 != iEventNameEndPos) && isInRange(iEventNameEndPos, iEventEndPos))
  	{
  		// message name is terminated by space -> there may follow additional data
	  	eventNameLen = getDataLength(readAt, iEventNameEndPos);
	  	// getDataLength counts both ends, so the space itself is removed from the name length.
	  	eventNameLen--;		// without space
	  	// see if additional msg data can be read at position after the space
	  	eventDataStartPos = seek(iEventNameEndPos, 1);
	  	if ((-1 != eventDataStartPos) && isInRange(eventDataStartPos, iEventEndPos))
	  	{
	  		eventDataLen = getDataLength(eventDataStartPos, iEventEndPos) - eventEnd.length;
	  	}
  	}
  	else
  	{
  		// did not find end of msg name -> search end of msg
  		eventNameLen = 	getDataLength(readAt, iEventEndPos) - eventEnd.length;
  	}

  	if (eventNameLen > 0)
  	{
  		// Each check is a prefix match at readAt. A name that is a prefix of a later name in this
  		// chain would be caught first.
  		if (-1 != compare(BRIConstants.DCE_EVENT_HEARTBEAT, readAt))
  		{
  			// currently ignored
			brEvent.dceEventType = BasicReaderEvent.DCEEventTypes.DCE_EVT_UNSUPPORTED;	// will be not processed and queued
  		}
  		else if (-1 != compare(BRIConstants.DCE_EVENT_READERINFO, readAt))
  		{
  			// currently ignored
			brEvent.dceEventType = BasicReaderEvent.DCEEventTypes.DCE_EVT_UNSUPPORTED;	// will be not processed and queued
  		}
  		else if (-1 != compare(BRIConstants.DCE_EVENT_FIXEDATTRIB, readAt))
  		{
  			// currently ignored
			brEvent.dceEventType = BasicReaderEvent.DCEEventTypes.DCE_EVT_UNSUPPORTED;	// will be not processed and queued
  		}
  		else if (-1 != compare(BRIConstants.DCE_EVENT_DCEVERSION, readAt))
  		{
  			// currently ignored
			brEvent.dceEventType = BasicReaderEvent.DCEEventTypes.DCE_EVT_UNSUPPORTED;	// will be not processed and queued
  		}
  		else if (-1 != compare(BRIConstants.DCE_EVENT_SHUTDOWN, readAt))
  		{
			brEvent.dceEventType = BasicReaderEvent.DCEEventTypes.DCE_EVT_SHUTDOWN;
  		}
  		else if (-1 != compare(BRIConstants.DCE_EVENT_BUTTON, readAt))
  		{
			brEvent.dceEventType = BasicReaderEvent.DCEEventTypes.DCE_EVT_BUTTON;
  		}
  		else if (-1 != compare(BRIConstants.DCE_EVENT_DEVICE, readAt))
  		{
			brEvent.dceEventType = BasicReaderEvent.DCEEventTypes.DCE_EVT_DEVICE;
  		}
  		else
  		{
			// unknown notification: deliver name and data
			brEvent.dceEventType = BasicReaderEvent.DCEEventTypes.DCE_EVT_UNKNOWN;
			// Unknown notifications deliver name, space and data as one payload starting at the
			// name.
			eventDataLen += (eventNameLen + 1);		// +1 takes into account the space after msg name
			eventDataStartPos = readAt;
  		}

  		if ((eventDataLen > 0) && (BasicReaderEvent.DCEEventTypes.DCE_EVT_UNSUPPORTED != brEvent.dceEventType))
  		{
  			// copy message data
			if(eventDataLen > brEvent.triggerName.length)
				eventDataLen = brEvent.triggerName.length;
			
  			try
  			{
  				copyData(brEvent.triggerName, eventDataStartPos, eventDataLen);
  			}
			catch(BasicReaderException ex)
			{
			}
	  		brEvent.triggerNameLen = eventDataLen;
  		}
  	}	
  }
  
  
  private void parseTagData(int iStartPos, int iEventEndPos)
  {
  	// Tag payloads also go into triggerName, clamped to its capacity.
  	brEvent.eventType = BasicReaderEvent.EVT_TAG;
  	int readAt;
  	
  	// tag data follows EVT_TAG keyword and space:
  	readAt = seek(iStartPos, BRIConstants.EVT_TAG_KEYWORD.length + 1);

  	if ((-1 == readAt) || !isInRange(readAt, iEventEndPos))
  	{
  		return;
  	}
  	
	// copy tag data
	int len = getDataLength(readAt, iEventEndPos) - eventEnd.length;
	if(len > 0)
	{
		if(len > brEvent.triggerName.length)
			len = brEvent.triggerName.length;
		
		try
		{
			copyData(brEvent.triggerName, readAt, len);
		}
		catch(BasicReaderException ex)
		{
		}
		brEvent.triggerNameLen = len;
	}	
  }
 
  
  /**
   * Advances the ReadProcessor processing start to the first byte after the message
   * that is not CR or LF.
   * The argument must be != -1.
   * 
   * @param iEndPos last byte position of event message (as reported by findMsgEnd)
   */
  private void advanceToNextMessage(int iEndPos)
  {
  	// Skips the CR/LF bytes between messages so the next parse starts at real content.
  	byte[] termChars = {13, 10};
  	int iNextMsgStart;
  	  	
  	// move position to next message using the last position of the current message
	iNextMsgStart = seek(iEndPos, 1);
	if (-1 != iNextMsgStart)
	{
		// move m_iDataStartIndex past CR/LF
		m_iDataStartIndex = searchChars(iNextMsgStart, termChars, false, null);
		// Only line breaks follow, so the buffer is reset to empty.
		if (-1 == m_iDataStartIndex)
		{
			// nothing but CR/LF left -> free ReadProcessor buffer
			m_iDataEndIndex = 0;
			m_iDataStartIndex = 0;
			totalLength = 0;
		}
	}
	else
	{
		// The message ended at the last buffered byte, so the buffer becomes empty.
		m_iDataEndIndex = 0;
		m_iDataStartIndex = 0;
		totalLength = 0;
	}
  }
  
  
  /**
   * Removes an event found behind unread data, usually a partial command response, and keeps the
   * bytes before and after it. totalLength drops by the event length at the end.
   */
  private void removeMessage(int iStartPos, int iEndPos)
  {
  	int msgLength = getDataLength(iStartPos, iEndPos);

  	if (BasicBRIReader.logger.logEnabled)
  	{
  		StringBuffer msg = new StringBuffer(64);
  		msg.append("RP-remove MsgStart=");
  		msg.append(iStartPos);
  		msg.append(" MsgEnd=");
  		msg.append(iEndPos);
  		msg.append(" len=");
  		msg.append(msgLength);
  		BasicBRIReader.logger.logTrace(msg.toString(), Logger.SEVERITY_DEBUG);
  	}
  	
	// The event was the last buffered data, so only the end index moves back to just before it.
	if (iEndPos == m_iDataEndIndex)
	{
		// last message was read in ReadProcessor buffer
		if (m_iDataEndIndex >= m_iDataStartIndex)
		{
			// no wrapping:
			m_iDataEndIndex = (iStartPos > 0) ? (iStartPos - 1) : 0;	//adjust end pos
		}
		else
		{
			// data wrapped around at the end of buffer
			m_iDataEndIndex = (iStartPos > 0) ? (iStartPos - 1) : (readBufferSize - 1);	// adjust end pos to first completely read message
		}
	} 
	else if (m_iDataEndIndex >= m_iDataStartIndex)
	{
		// messages read from ReadProcessor buffer and remaining message data resides in same buffer
		// without wrapping in buffer:
		int iRemain = m_iDataEndIndex - iEndPos;
		// Example, unwrapped: event 20..29 with end 39 moves the 10 bytes at 30..39 to 20..29, and
		// the end becomes 29.
		if(iRemain > 0)
		{
			// remove event data inside buffer by moving the remaining data written after.
			System.arraycopy(rawReadBuffer, iEndPos + 1, rawReadBuffer, iStartPos, iRemain);
			// update destination pos
			m_iDataEndIndex = iStartPos + iRemain - 1;
		}
	} 
	else if(iStartPos < m_iDataStartIndex)
	{
		// messages read from ReadProcessor buffer and remaining message data resides in same buffer
		// with wrapping in buffer:
		int iRemain = m_iDataEndIndex - iEndPos;
		if(iRemain > 0)
		{
			// remove event data inside buffer by moving the remaining data written after.
			System.arraycopy(rawReadBuffer, iEndPos + 1, rawReadBuffer, iStartPos, iRemain);
			// update destination pos
			m_iDataEndIndex = iStartPos + iRemain - 1;
		}
	} 
	else
	{
		// messages read from ReadProcessor buffer and remaining message data resides in two partial buffers
		// at the end and the beginning of the ReadProcessor buffer.
		// the bytes after the event's last byte, up to the data end
		int iRemainBytes = getDataLength(iEndPos, m_iDataEndIndex) - 1;
		// Here the event sits in the upper part and the remaining data wraps. The tail is staged
		// in responseBuffer.dataBuffer and written back starting at iStartPos.
		if (iRemainBytes > 0)
		{
			int iRemainPos = seek(iEndPos, 1);
			// there is remaining data to copy
			if (-1 != iRemainPos)
			{
				// copy remaining data to temporary buffer
				responseBuffer.ensureDataBufferCapacity(iRemainBytes);
				// The capacity was ensured just above, so the -50 size error from copyData is not
				// expected.
				try
				{
					copyData(responseBuffer.dataBuffer, iRemainPos, iRemainBytes);
					// first copy the data at the end of the ReadProcessor buffer, as much as fits there
					int iBytesUntilBufEnd = Math.min(readBufferSize - iStartPos, iRemainBytes);
					System.arraycopy(responseBuffer.dataBuffer, 0, rawReadBuffer, iStartPos, iBytesUntilBufEnd);
					// then copy the remaining data at the beginning
					iRemainBytes -= iBytesUntilBufEnd;
					if (iRemainBytes > 0)
					{
						System.arraycopy(responseBuffer.dataBuffer, iBytesUntilBufEnd, rawReadBuffer, 0, iRemainBytes);
						m_iDataEndIndex = iRemainBytes - 1;
					}
					else
					{
						// no wrapping
						m_iDataEndIndex = iStartPos + iBytesUntilBufEnd - 1;
					}
				}
				catch(BasicReaderException ex)
				{
				}
			}
		}
	}

	totalLength -= msgLength;
  }
  
  private boolean processEvent(int iStartPos, int eventType)
  {
  	int skipQueue = 0;
  	// No complete event yet: returns false so the caller waits for more bytes and leaves the
  	// buffer unchanged.
  	int eventEndPos = findMsgEnd(iStartPos, eventEnd);
  	if (eventEndPos < 0)
  	{
	  	skipQueue = 1;
  	}
  	else
  	{
		// create event object to which the event fields are decoded
		brEvent = eventQueue.getTailNode();
		brEvent.clear();
  		switch(eventType)
  		{
  			case BasicReaderEvent.EVT_TRIGGER:
  				parseTriggerFields(iStartPos, eventEndPos);
  				break;
  			case BasicReaderEvent.EVT_RADIO:
  				parseRadioFields(iStartPos, eventEndPos);
  				//Suppression of plain radio state events
				if (BasicReaderEvent.EVT_UNKNOWN == brEvent.eventType)
				{
					// Plain radio state reports without duty-cycle data are consumed but not
					// queued.
					skipQueue = 1;
				}
  				break;
  			case BasicReaderEvent.EVT_DCE:
  				parseDCEFields(iStartPos, eventEndPos);
  				//Suppression
  				if (BasicReaderEvent.DCEEventTypes.DCE_EVT_UNSUPPORTED == brEvent.dceEventType)
  				{
  					skipQueue = 1;
  				}
  				break;
  			case BasicReaderEvent.EVT_TAG:
  				parseTagData(iStartPos, eventEndPos);
  				break;
  			default:
  				// Unrecognized event keywords are consumed and dropped.
  				skipQueue = 1;
  				break;
  		}

  		if (0 == skipQueue)
  		{
  			try
  			{
  				eventQueue.queue();
  			}
  			catch(BasicReaderException ex)
  			{
  				if (BasicBRIReader.logger.logEnabled)
  				{
  					BasicBRIReader.logger.logTrace("ReadProcessor - processEvent queuing event error, " + ex.getMessage(), Logger.SEVERITY_ERROR);
  				} else {
  					System.out.println("ReadProcessor - processEvent queuing event error, " + ex.getMessage());
  				}
  			}
  		}

  		// An event at the buffer start is skipped by moving the start index. One behind other data
  		// is cut out so that data stays in order.
  		if (iStartPos == m_iDataStartIndex)
  		{
  			// advance the receiver.m_iDataStartIndex to next message
	  		advanceToNextMessage(eventEndPos);
  		}
  		else
  		{
  			// remove message from receiver.rawReadBuffer:
  			removeMessage(iStartPos, eventEndPos);
  		}
  	}
  	
  	// true keeps the parse loop in run() going over any further buffered messages.
  	return (eventEndPos >= 0);
  }
  

  private boolean processCommandResponse(boolean hasWaitingCallback)
  {
    // Only reached when no event tag is buffered. The response is complete once the prompt (or
    // EOM) pattern is found.
    int iMsgEnd = findMsgEnd(m_iDataStartIndex, prompt);
	if(iMsgEnd < 0)
	{
		return false;
	}		
	
	// With no caller waiting, the response is still consumed and discarded.
	if (hasWaitingCallback)
	{
	    // we have response -> inform waiting thread that data is available:
	    int iRFIDMsgLength;
	  	byte[] termChars = {13, 10};
	  		
		// start of message = first character that is not CR or LF
		m_iDataStartIndex = searchChars(m_iDataStartIndex, termChars, false, null);
		if (-1 == m_iDataStartIndex)
		{
			// discard buffer
			m_iDataEndIndex = 0;
			m_iDataStartIndex = 0;
			totalLength = 0;
			return false;
		}
	
	    iRFIDMsgLength = getDataLength(m_iDataStartIndex, iMsgEnd);
	
	    // A caller-supplied array takes precedence. Otherwise the response goes into the shared
	    // growable dataBuffer.
	    if (null != responseBuffer.data)
	    {
	    	// copy response data to given user buffer (may contain wrapping)
	        try
			{
				responseBuffer.length = copyData(responseBuffer.data, m_iDataStartIndex, iRFIDMsgLength);
			}
			catch(BasicReaderException ex)
			{
				responseBuffer.length = 0;			// copyData does not modify responseBuffer.length in case of exception
				responseBuffer.setError(ex);
			}
	    } else {
	        try
			{
				// make sure the data buffer can hold the response
	        	responseBuffer.ensureDataBufferCapacity(iRFIDMsgLength);
	        	responseBuffer.length = copyData(responseBuffer.dataBuffer, m_iDataStartIndex, iRFIDMsgLength);
			}
			catch(BasicReaderException ex)
			{
				responseBuffer.length = 0;			// copyData does not modify responseBuffer.length in case of exception
				responseBuffer.setError(ex);
			}
	    } 
	    // notify owner of response:
		responseBuffer.responseComplete();
	}

  	advanceToNextMessage(iMsgEnd);
  	
	return true;
  }
  
  
  /**
   * Processes data in receive buffer. Decides whether the first message is an event
   * or a command response and passes it on to the receiver of that message.
   * 
   * @return true if a complete message was found and processed in data buffer
   */
  
  private boolean parseNextMsg() throws BasicReaderException
  {
  	// return false if buffer is empty:
  	if (0 == totalLength)
  	{
  		return false;
  	}
  	
  	// Sampled once, before the buffer is scanned, so the choice to deliver or drop a response uses
  	// this value.
  	boolean bIsWaitingForRspCallback = responseBuffer.responseReady();
  	int idx = -1;
  	byte[] RFID_EVENT_TAG = BRIConstants.EVENT_TAG;
  	BasicBRIReader.logger.logTrace("ReadProcessor - parseNextMsg", Logger.SEVERITY_DEBUG);
	// Events anywhere in the buffer are handled before a command response, even when response
	// bytes come first.
	if (m_iDataEndIndex >= m_iDataStartIndex)
	{
		// no wrapping:
		int idx2 = m_iDataStartIndex;
		while (idx2 <= m_iDataEndIndex)
		{
			if (rawReadBuffer[idx2] == RFID_EVENT_TAG[0])
			{
				if (-1 != compare(RFID_EVENT_TAG, idx2))
				{
					idx = idx2;
					break;
				}
			}
			idx2++;
		}
	}
	else
	{
		// wrapping around buffer end
		int idx2 = m_iDataStartIndex;
		while (idx2 < readBufferSize)
		{
			if (rawReadBuffer[idx2] == RFID_EVENT_TAG[0])
			{
				if (-1 != compare(RFID_EVENT_TAG, idx2))
				{
					idx = idx2;
					break;
				}
			}
			idx2++;
		}
		if(-1 == idx)
		{
			// check beginning of buffer
			idx2 = 0;
			while (idx2 <= m_iDataEndIndex)
			{
				if (rawReadBuffer[idx2] == RFID_EVENT_TAG[0])
				{
					if (-1 != compare(RFID_EVENT_TAG, idx2))
					{
						idx = idx2;
						break;
					}
				}
				idx2++;
			}
		}
	}
	//Check Event available	
	if(-1 != idx)
	{
		//Event Arrived
		if(-1 != compare(BRIConstants.EVT_TRIGGER_KEYWORD, idx))
			 return processEvent(idx, BasicReaderEvent.EVT_TRIGGER);
		else if(-1 != compare(BRIConstants.EVT_RADIO_KEYWORD, idx))
			return processEvent(idx, BasicReaderEvent.EVT_RADIO);
		else if(-1 != compare(BRIConstants.EVT_DCE_KEYWORD, idx))
			 return processEvent(idx, BasicReaderEvent.EVT_DCE);
		else if(-1 != compare(BRIConstants.EVT_TAG_KEYWORD, idx))
			return processEvent(idx, BasicReaderEvent.EVT_TAG);
		else 
			return processEvent(idx, BasicReaderEvent.EVT_UNKNOWN);
	}
	else
	{
		//Response message
		return processCommandResponse(bIsWaitingForRspCallback);
	}
  }
  
  
  /**
   * Returns the number of bytes between given parameter pos and currently
   * processed characters. Wrapping at upper border of receive buffer
   * is performed.
   * 
   * It is expected that pos is within the currently processed area but this is
   * not checked to enhance performance.
   * The expected pos was received from previous findMsgEnd execution.
   * 
   * @param start Position of first byte to count
   * @param end Position of last byte to count
   * @return Length between given pos and currently processed characters.
   */
  private int getDataLength(int start, int end)
  {
  	// Both ends are inclusive. Wrapped example with size 100, start 95, end 4: 5 + 4 + 1 = 10.
  	int len = 0;
  	
  	if (0 == totalLength)
  	{
  		return 0;
  	}
  	
	if (m_iDataEndIndex >= m_iDataStartIndex)
	{
		// no wrapping:
		len = end - start + 1;
	} else {
		// wrapping around buffer end
		if (end >= start)
		{
			len = end - start + 1;
		} else {
			len = (readBufferSize - start) + end + 1;	
		}
	}
	
	if (len < 0)	// check for setting len correctly
	{
		len = 0;
	}
  		
  	return len;
  }

  
  
  private int seek(int start, int offset)
  {
  	// Returns the index offset bytes after start, wrapping at the buffer size, or -1 when that
  	// index is past the buffered data.
  	int adjustedPos = -1;		// indicate that offset is out of range by -1

  	if (0 == totalLength)
  	{
  		return adjustedPos;
  	}
  	
	if (m_iDataEndIndex >= m_iDataStartIndex)
	{
		// no wrapping:
		adjustedPos = start + offset;
		// Example, unwrapped with end 50: seek(48, 2) gives 50 and seek(48, 3) gives -1.
		if (adjustedPos > m_iDataEndIndex)
		{
			adjustedPos = -1;
		}
	} else {
		// wrapping around buffer end
		adjustedPos = start + offset;

		// check wrapping:
		if (adjustedPos >= readBufferSize)
		{
			// Example with size 100, end 4: seek(98, 5) wraps to 3, and seek(98, 8) gives -1.
			adjustedPos -= readBufferSize;
			
			if (adjustedPos > m_iDataEndIndex)
			{
				adjustedPos = -1;
			}
		}
		else if ((start <= m_iDataEndIndex) && (adjustedPos > m_iDataEndIndex))
		{
			// start lies in the lower part, after the wrap, and the index is past the data
			adjustedPos = -1;
		}
	}
	
  	return adjustedPos;
  }
  
  
  /**
   * Searches for characters in a message. This method performs the wrapping
   * at upper border of the receive buffer.
   * 
   * @param startPos byte position in receive buffer to start search.
   * @param termChars byte array of characters to search
   * @param bMatchAnyChar if true it is searched for any of the characters provided in the
   * array termChars[]. If false it is searched for the first character that is none of the provided chars.
   * @param wrappedCharsAry to receive the number of wrapped characters.
   * @return -1 if no matching character was found, otherwise position where
   * the character was found
   */
  private int searchChars(int startPos, byte[] termChars, boolean bMatchAnyChar, int[] wrappedCharsAry)
  {
  	int searchResult = -1;

  	if (0 == totalLength)
  	{
  		return searchResult;
  	}
  	
  	int iWrappedChars = 0;
  	
	// This test uses > where the other helpers use >=, so start == end is searched along the
	// wrapped path.
	if (m_iDataEndIndex > m_iDataStartIndex)
	{
		// no wrapping
		searchResult = searchCharsNoWrap(startPos, m_iDataEndIndex, termChars, bMatchAnyChar);
		if (-1 != searchResult)
		{
			iWrappedChars = searchResult - startPos;			
		}
	} else {
		// wrapping: first check from startPos to the end of the buffer
		searchResult = searchCharsNoWrap(startPos, readBufferSize - 1, termChars, bMatchAnyChar);
		if (-1 == searchResult)
		{
			// check remaining buffer (after wrapping)
			searchResult = searchCharsNoWrap(0, m_iDataEndIndex, termChars, bMatchAnyChar);
			iWrappedChars = readBufferSize - startPos + searchResult;
		}
		else
		{
			iWrappedChars = searchResult - startPos;			
		}
	}
	if ((null != wrappedCharsAry) && (wrappedCharsAry.length > 0))
	{
		wrappedCharsAry[0] = iWrappedChars;
	}
		
  	return searchResult;
  }
  

  private int searchCharsNoWrap(int startPos, int endPos, byte[] termChars, boolean bMatchAnyChar)
  {
  	int searchResult = -1;
  	int idx = startPos;
  	
	// In this mode the result is the first byte that is not in termChars, such as the first
	// non-CR/LF byte.
	if (!bMatchAnyChar)
	{
		while (idx <= endPos)
		{
			int j = 0;
			while ((j < termChars.length) && !(rawReadBuffer[idx] == termChars[j]))
			{
				j++;
			}
			if (j == termChars.length)
			{
				// no termination char found at idx
				searchResult = idx;
				break;
			}
			
			idx++;
		}
	}
	else
	{
		// match any
		boolean bAnyCharMatch = false;
		
		while ((false == bAnyCharMatch) && (idx <= endPos))
		{
			for (int i = 0; i < termChars.length; i++)
			{
				if (rawReadBuffer[idx] == termChars[i])
				{
					// termination char found at idx
					bAnyCharMatch = true;
					searchResult = idx;
					break;
				}
			}
			idx++;
		}
	}
  	
	return searchResult;
  }
  
  
  /**
   * Copies a received message from receive buffer to the provided target buffer.
   * This method performs the wrapping at the upper border of the receive buffer.
   * 
   * @param target Buffer to copy message data to
   * @param startPos Message start position in receive buffer
   * @param len Number of bytes to copy
   * @return Number of bytes copied into the target
   * @throws BasicReaderException if the target buffer has too small capacity.
   */
  private int copyData(byte[] target, int startPos, int len) throws BasicReaderException
  {
  	int copiedLen = len;
  	
  	// The size check runs before anything is copied, so the target is unchanged when -50 is
  	// thrown.
  	if (len > target.length)
  	{
  		throw new BasicReaderException(BasicReaderException.BEX_DATA_TOO_LARGE_FOR_BUFFER);
  	}
	// copy data to target (with wrapping at buffer size)

  	if (0 == totalLength)
  	{
  		return 0;
  	}
  	
	if (m_iDataEndIndex >= m_iDataStartIndex)
	{
		// no wrapping:
		if (startPos + len > m_iDataEndIndex + 1)
		{
			copiedLen = m_iDataEndIndex - startPos + 1;
		}
		System.arraycopy(rawReadBuffer, startPos, target, 0, copiedLen);
	} else {
		// check wrapping around buffer end
		if (startPos >= m_iDataStartIndex)
		{
			// first part of message is located in the upper range of local buffer;
			// now check if wrapping is done:
			if (startPos + len > readBufferSize)
			{
				// wrapping: first copy upper part of local buffer
				int iBytesUntilBufEnd = readBufferSize - startPos;
				int iBytesFromStartBuf = len - iBytesUntilBufEnd;
				System.arraycopy(rawReadBuffer, startPos, target, 0, iBytesUntilBufEnd);
				// now adjust length
				if (iBytesFromStartBuf > (m_iDataEndIndex + 1))
				{
					iBytesFromStartBuf = m_iDataEndIndex + 1;
					copiedLen = iBytesUntilBufEnd + iBytesFromStartBuf;
				}
				if(iBytesFromStartBuf > 0)
					System.arraycopy(rawReadBuffer, 0, target, iBytesUntilBufEnd, iBytesFromStartBuf);
			} else {
				// no wrapping
				System.arraycopy(rawReadBuffer, startPos, target, 0, copiedLen);
			}
		} else {
			// message is located in the lower range of local buffer:
			if (startPos + len > m_iDataEndIndex + 1)
			{
				copiedLen =  m_iDataEndIndex - startPos + 1;
			}
			System.arraycopy(rawReadBuffer, startPos, target, 0, copiedLen);
		}
	}
  	
	return copiedLen;
  }

  
  /**
   * Checks if given position is in the current data range of receiver.rawReadBuffer.
   * This method performs checks if the data wrapped around the upper border of the receive buffer.
   * 
   * @param pos Position to check
   * @param lastPos Ending position of message
   * @return false if pos is out of range or buffer is empty, otherwise true is returned.
   */
  private boolean isInRange(int pos, int lastPos)
  {
  	if (0 == totalLength)
  	{
  		return false;
  	}

  	// A message that does not wrap only needs pos at or before its end. No lower bound is checked.
  	if (lastPos >= m_iDataStartIndex)
	{
		return (pos <= lastPos);
	} else {
		// wrapping around buffer end
		if ((pos >= m_iDataStartIndex) || (pos <= lastPos))
		{
			return true;
		}
	}
  	
  	return false;
  }

}
