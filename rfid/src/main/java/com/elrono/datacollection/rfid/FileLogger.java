/*
 * Appends trace messages and byte dumps of reader traffic to a log file, rolling it over when it
 * would grow past lMaxFileSize. The constructor deletes any existing file, and nothing is written
 * until open creates the RandomAccessFile, since every write method returns early while debugLog
 * is null. Each write method adds its own byte count to lCurrentFileSize. backupIfNeeded uses that
 * count, not the file length, to decide when to move the file to logFile + ".old" and start a
 * fresh one.
 */
package com.elrono.datacollection.rfid;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Implements a simple file-based logger, with support
 * for auto-rollover of the log file.  Uses Windows-style
 * CR-LF as line terminators unless a Unix-style log is requested.
 */
class FileLogger extends Logger {

    private String logFile;
    private boolean unixLogFile;
    private byte[] winLineTerm = { 13, 10 };
    private byte[] unixLineTerm = { 10 };
    private byte[] sendPrefix = {'>', ' '};
    private byte[] recvPrefix = {'<', ' '};
    private byte[] tracePrefix = {'E', ' '};
    private File debugFile = null;
    private RandomAccessFile debugLog = null;
    private long lMaxFileSize;
    private long lCurrentFileSize = 0;
    
    public FileLogger(String strLogFile, boolean fUnixLog, long lMaxLogSize) {
        logFile = strLogFile;
        unixLogFile = fUnixLog;
        logEnabled = true;
        lMaxFileSize = lMaxLogSize;
        //Create the File
        if (logFile != null) {
            debugFile = new File (logFile);
            if (debugFile.exists())
                debugFile.delete();		// otherwise, it may have size in it that we do not know about
        }
        lCurrentFileSize = 0;
    }
    
    public void open() {
        if (debugFile != null) {
            try {
                debugLog = new RandomAccessFile(debugFile,"rw");
                // Seeking to the current length makes writes append, so a reopen after close
                // continues the same file rather than overwriting it.
                lCurrentFileSize = debugLog.length();
                // move to current end of file
                debugLog.seek(lCurrentFileSize);
            }
            catch (FileNotFoundException fnex) {
                fnex.printStackTrace();
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
    }
    
    public synchronized void close() {
        if (debugLog != null) {
            try {
                debugLog.close();
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        // Setting debugLog to null makes later writes return early; open can be called again
        // because debugFile is kept.
        debugLog = null;
    }
        
    public synchronized void logTrace(String msg) {
        if (debugLog == null) {
            return;
        }
        logTrace(msg, SEVERITY_INFO);
    }
    
    public synchronized void logTrace(String msg, int sev) {
    	if (sev < traceSeverity || debugLog == null)
            return;
        
        try {
            byte[] lt = (unixLogFile ? unixLineTerm : winLineTerm);
            byte[] elapsedTime = getElapsedTimeString().getBytes();
            
            // The count must match the bytes written, and writeBytes writes one byte per char of
            // msg. For example, CR-LF, a 12-byte time string, the 2-byte prefix and a 20-char
            // message add 2 + 12 + 2 + 20 = 36 bytes.
            int nNewBytes =
                lt.length +
                elapsedTime.length +
                tracePrefix.length +
                msg.length(); 
            // Rollover is checked before writing, so the whole entry goes into the file it is
            // counted against.
            backupIfNeeded(nNewBytes);
            debugLog.write(lt);
            debugLog.write(elapsedTime);			// write the time
            writeTracePrefix(sev);					// write the trace prefix
            debugLog.writeBytes(msg);				// write the trace message
            lCurrentFileSize += nNewBytes;
            
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }    
    }

    public synchronized void startLogIO(int dir) {
        if (debugLog == null) {
            return;
        }
        
        try {
            byte[] lt = (unixLogFile ? unixLineTerm : winLineTerm);
            byte[] prefix = ((dir == DIR_SEND) ? sendPrefix : recvPrefix);
            byte[] elapsedTime = getElapsedTimeString().getBytes();
            
            int nNewBytes =
                lt.length +
                elapsedTime.length +
                prefix.length; 
            backupIfNeeded(nNewBytes);
            debugLog.write(lt);
            debugLog.write(elapsedTime);
            debugLog.write(prefix);
            lCurrentFileSize += nNewBytes;
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }

    private void logIOnibble(int nibble) {
        try {
            if (nibble < 10) {
                // write(int) writes only the low eight bits, here the ASCII code of the digit or
                // letter; nibble 11 gives 'B'.
                debugLog.write('0' + nibble);
            }
            else {
                debugLog.write('A' + (nibble - 10));
            }
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }
    
    public synchronized void logIO(byte b) {
        if (debugLog == null) {
            return;
        }

        try {
            int nNewBytes;
            // A non-printable byte takes four bytes in the file ('^', two hex digits and a space),
            // so 0x0A is written as "^0A "; the four bytes are reserved before writing.
            if ((b < '!') || (b > 'z')) {
                nNewBytes = 4;
                backupIfNeeded(nNewBytes);
                int nibHi = (b & 0xF0) >> 4;
                int nibLow = (b & 0x0F);
                debugLog.write('^');
                logIOnibble(nibHi);
                logIOnibble(nibLow);
                debugLog.write(' ');
            }
            else {
                nNewBytes = 1;
                backupIfNeeded(nNewBytes);
                debugLog.write(b);
            }
            lCurrentFileSize += nNewBytes;
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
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
    
    private void backupIfNeeded(int nNewBytes) {
        // With lMaxFileSize 1000 and lCurrentFileSize 998, a 4-byte entry gives 1002 > 1000 and
        // triggers a rollover. An entry larger than the limit is still written in full to the new
        // file.
        if (lCurrentFileSize + nNewBytes > lMaxFileSize) {
            try {
                // Save off a logfile.old if one exists.
                debugLog.close();
                // Any previous backup is deleted first, so only one .old file is kept.
                File file2 = new File(logFile + ".old");
                if (file2.exists()) {
                    file2.delete();
                }
                debugFile.renameTo(file2);
                
                //Reopen it as a blank log.
                open();
                // open has just reset lCurrentFileSize from the length of the reopened file; the
                // notice and line terminator written here are added to that count.
                String sRolloverNotify = "Rolling over log to " + file2.getName();
                debugLog.write(sRolloverNotify.getBytes());
                lCurrentFileSize += sRolloverNotify.length();
                byte[] lt = (unixLogFile ? unixLineTerm : winLineTerm);
                debugLog.write(lt);
                lCurrentFileSize += lt.length;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * tracePrefix is changed in place and is reached only from the synchronized logTrace.
     */
    private void writeTracePrefix(int sev) throws IOException {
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
        debugLog.write(tracePrefix);
	}
    
}
