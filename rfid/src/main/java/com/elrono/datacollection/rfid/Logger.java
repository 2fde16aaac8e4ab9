/*
 * Holds logging hooks and a stored trace severity, and formats the time since the last Logger was
 * built as a six-digit stamp. The open, close, trace and I/O methods have empty bodies, so calls
 * to them have no effect here. The severity is only stored and returned.
 */
package com.elrono.datacollection.rfid;

class Logger
{
	public static final int DIR_RECV = 1;	// incoming data
	public static final int DIR_SEND = 2;	// outgoing data
	public static final int SEVERITY_DEBUG   = 1;	// log everything including all traces
	public static final int SEVERITY_INFO    = 2;	// log information and errors
	public static final int SEVERITY_WARNING = 3;	// log only warnings and errors
	public static final int SEVERITY_ERROR   = 4;	// log errors only 
	
	/**
	 * Static and reset by each constructor, so every instance measures elapsed time from the most
	 * recently created Logger.
	 */
	protected static long startTime;
	
	protected boolean logEnabled = false;
	protected int traceSeverity;
	
	public Logger()
	{
		startTime = System.currentTimeMillis();
		// The default is error level, the least verbose of the four severities.
		traceSeverity = SEVERITY_ERROR;
	}

	public void open()
	{
	}

	public void close()
	{
	}

	public void logTrace(String entry)
	{
	}
	
	public void logTrace(String entry, int severity)
	{
	}
	
	public void startLogIO(int direction)
	{
	}

	public void logIO(byte mybyte)
	{
	}

	public void logIO(byte[] data, int offset, int length, int direction)
	{
	}


	public void logIO(byte[] data,  int direction)
	{
	}

	public static String getElapsedTimeString()
	{
        long milliSecs = System.currentTimeMillis() - startTime;
        // Keeps only the low six digits; for example, 1234567 ms becomes 234567.
        if (milliSecs > 1000000)
        {
        	milliSecs %= 1000000;
        }
        // Adding a leading 1 pads the value: 42 becomes 1000042, which yields "000042". Exactly
        // 1000000 passes neither test and yields "000000".
        if ( milliSecs < 1000000)
        {
        	milliSecs+=1000000;
        }
        // Drop the leading 1 to get a zero-padded six-digit timestamp
        String timeStamp = Long.toString(milliSecs).substring(1);
        return(timeStamp);
	} 

	public int getTraceSeverity() {
		return traceSeverity;
	}

	public void setTraceSeverity(int traceSeverity) {
		this.traceSeverity = traceSeverity;
	}
	
}
