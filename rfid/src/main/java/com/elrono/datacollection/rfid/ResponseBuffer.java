/*
 * Hands one reader response from a filling thread to a waiting caller. The caller arms it with
 * prepareResponse, then blocks in waitResponse until another thread sets length and calls
 * responseComplete, or until the timeout expires. setError records a failure alongside it.
 * getResponseMessage turns the first length bytes of dataBuffer into text, or throws when those
 * bytes match one of the known DCE status replies.
 */
package com.elrono.datacollection.rfid;

class ResponseBuffer
{
	byte[] data=null;
	int length=0;
	boolean hasError;
	byte[] dataBuffer=null;
	BasicReaderException brException;
	/**
	 * Guarded by this object's monitor; it is true from prepareResponse until responseComplete or
	 * waitResponse clears it.
	 */
	private boolean readyAndWaitingForData = false; 

	public ResponseBuffer()
	{	
		hasError=false;
		brException = null;
	}


	public String getResponseMessage() throws BasicReaderException
	{
		String message=null;
		//Raise an exception based on the error message
		if(dataBuffer!=null)
		{
			// Each match needs the exact length of the constant, so a status reply with extra
			// bytes comes back as ordinary text; a null dataBuffer gives null.
			if(0==compare(dataBuffer, length, BRIConstants.DCE_TIMEOUT))
			{
				throw new BasicReaderException(BasicReaderException.BEX_DCE_TIMEOUT_EXCEPTION);
			}
			else if(0==compare(dataBuffer, length, BRIConstants.DCE_BUSY))
			{
				throw new BasicReaderException(BasicReaderException.BEX_DCE_BUSY_EXCEPTION);
			}
			else if(0==compare(dataBuffer, length, BRIConstants.DCE_TIMEOUT2))
			{
				throw new BasicReaderException(BasicReaderException.BEX_DCE_TIMEOUT_EXCEPTION);
			}
			else if(0==compare(dataBuffer, length, BRIConstants.DCE_BUSY2))
			{
				throw new BasicReaderException(BasicReaderException.BEX_DCE_BUSY_EXCEPTION);
			}
			else if(0==compare(dataBuffer, length, BRIConstants.DCE_UNAVAILABLE))
			{
				throw new BasicReaderException(BasicReaderException.BEX_READER_NOT_CONNECTED);
			}
			else
			{
				message = new String(dataBuffer, 0, length);
			}
		}
		return message;
	}
	
	public void ensureDataBufferCapacity(int minimumCapacity)
	{
		if(dataBuffer==null || dataBuffer.length<minimumCapacity)
		{
			// A smaller or absent buffer is replaced, not grown, so earlier contents are lost; a
			// request for 100 gives 356 bytes.
			dataBuffer = new byte[minimumCapacity + 256 /*256 is just a spare value*/];
		}
	}

	public synchronized boolean responseReady()
	{
		return readyAndWaitingForData;
	}
	
	public synchronized void prepareResponse(byte[] data)
	{
		this.data=data;
		length=0;
		hasError=false;
		brException = null;
		readyAndWaitingForData = true;
	}

	public synchronized void responseComplete()
	{
		readyAndWaitingForData = false;
		BasicBRIReader.logger.logTrace("ResponseBuffer - notify",Logger.SEVERITY_DEBUG);
		// notify wakes only one waiting thread.
		notify();
		BasicBRIReader.logger.logTrace("ResponseBuffer - notified",Logger.SEVERITY_DEBUG);
	}
	public synchronized void setError(BasicReaderException exp)
	{
		hasError = true;
		brException = exp;
	}
	
	public synchronized int waitResponse(int timeOutMsecs) throws BasicReaderException
	{
		// When nothing is armed, it returns the current length at once without waiting.
		if (readyAndWaitingForData){		
			long beginTimeMillis = System.currentTimeMillis();
			long timeOutRemaining = timeOutMsecs;
	
			try
			{
				// A wakeup before responseComplete waits again for the time that remains.
				while (readyAndWaitingForData)
				{
					BasicBRIReader.logger.logTrace("ResponseBuffer - wait",Logger.SEVERITY_DEBUG);
					wait(timeOutRemaining);
					BasicBRIReader.logger.logTrace("ResponseBuffer - awake",Logger.SEVERITY_DEBUG);
					long currentTimeMillis = System.currentTimeMillis();
					// With a 500 ms timeout, a wakeup at 200 ms with the flag still set waits 300
					// ms more; at 500 ms or later it throws.
					if( (currentTimeMillis - beginTimeMillis) >= timeOutMsecs){
						throw new BasicReaderException(BasicReaderException.BEX_TIMEOUT_EXCEPTION);
					}
					else {
						timeOutRemaining = timeOutMsecs - ( currentTimeMillis - beginTimeMillis);
					}
				}
			}
			catch (java.lang.InterruptedException exp)
			{
				BasicBRIReader.logger.logTrace("ResponseBuffer - interrupted",Logger.SEVERITY_DEBUG);
				// the caller's thread keeps its interrupt status
				Thread.currentThread().interrupt();
			}
		}

		// Also reached after an interrupt, so length may be whatever had been set by then.
		readyAndWaitingForData = false;
		return(length);
	}

	/**
	 * Returns 0 only when len equals expected.length and every byte matches, otherwise -1; buffer
	 * must hold at least len bytes.
	 */
	public static int compare(byte[] buffer, int len, byte[] expected)
	{
		if(expected.length!=len)
			return -1;
		for (int i=0;i<expected.length;i++) {
			if (expected[i]!=buffer[i])
				return -1;
		}
		return 0;
	}

}
