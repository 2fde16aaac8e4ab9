/*
 * Writes trace messages and byte dumps of reader traffic to standard output. Each entry starts on
 * a new line with the elapsed-time string and a two-character prefix. Trace entries below
 * traceSeverity are dropped, but byte dumps are always printed. A buffer dump calls startLogIO
 * once and then logIO(byte) for each byte, so the whole buffer lands on one line, and the
 * synchronized methods hold this instance's lock for the whole sequence.
 */
package com.elrono.datacollection.rfid;

class ConsoleLogger extends Logger {
	
    private char[] sendPrefix = { '>', ' ' };
    private char[] recvPrefix = { '<', ' ' };
    private char[] tracePrefix = { 'E', ' ' };

    public ConsoleLogger() {
        logEnabled = true;
    }
        
    public synchronized void logTrace(String msg) {
		logTrace(msg, SEVERITY_INFO);
    }
    
    public synchronized void logTrace(String msg, int sev) {
	// Entries below traceSeverity are dropped. writeTracePrefix maps debug to D, warning to W,
	// error to E, and everything else to I.
	if (sev < traceSeverity)
            return;
	
	System.out.println();
        System.out.print(getElapsedTimeString());
	writeTracePrefix(sev);	// prefix the trace
	System.out.print(msg);	// write the trace message
    }

    public synchronized void startLogIO(int dir) {
    	System.out.println();
        System.out.print(getElapsedTimeString());
        // DIR_SEND is logged as sent; any other value is logged as received.
        if (dir == DIR_SEND)
            System.out.print(sendPrefix);
        else
            System.out.print(recvPrefix);
    }

    public synchronized void logIO(byte b) {
        // Bytes outside '!'..'z' become '^', two hex digits and a space. Bytes are signed, so 0x80
        // and above also land here: a space (32) prints "^20 " and 0x80 prints "^80 ".
        if ((b < '!') || (b > 'z')) {
            int nibHi = (b & 0xF0) >> 4;
            int nibLow = (b & 0x0F);
            System.out.print('^');
            logIOnibble(nibHi);
            logIOnibble(nibLow);
            System.out.print(' ');
        }
        else {
            System.out.print((char) b);
        }
    }

    public synchronized void logIO(byte[] buf, int offset, int count, int dir) {
        startLogIO(dir);
        for (int i = offset; i < offset + count; i++) {
            logIO(buf[i]);
        }
    }

    public synchronized void logIO(byte[] buf, int dir) {
        logIO(buf, 0, buf.length, dir);
    }

    private void logIOnibble(int nibble) {
        if (nibble < 10) {
            System.out.print((char) ('0' + nibble));
        }
        else {
            System.out.print((char) ('A' + (nibble - 10)));
        }
    }
    
    /**
     * tracePrefix is one shared array changed in place. It is reached only from the synchronized
     * logTrace, so the change and the print happen under one lock.
     */
    private void writeTracePrefix(int sev) {
    	    switch (sev) {
    	    case SEVERITY_DEBUG:
    	    	tracePrefix[0] = 'D';
    	    	break;
    	    case SEVERITY_WARNING:
    	    	tracePrefix[0] = 'W';
    	    	break;
    	    case SEVERITY_ERROR:
    	    	tracePrefix[0] = 'E';
    	    	break;
    	    default:
    	    	tracePrefix[0] = 'I';
    	    	break;
    	    }
    	    System.out.print(tracePrefix);
	}

}
