/*
 * Carries reader traffic over a TCP socket, on port 2189 unless another is given. open connects
 * and takes the socket's streams, turning each failure into a BasicReaderException code and
 * closing the socket field first. Both send methods write only after a successful open and do
 * nothing otherwise. Receives read straight from the input stream, either blocking or by polling
 * available() until a timeout. Each write and read is passed to the Logger supplied at
 * construction.
 */
package com.elrono.datacollection.rfid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

class TCPReaderConnection implements IReaderConnection {
	static final int DEFAULT_PORT = 2189;
	private static final int SOCKET_TIMEOUT = 1000;
	private static final int MSG_BUFFER_SIZE = 100;
	
	private String ipAddress;
	private int port;
	/**
	 * Set only when open completes and cleared by close; it gates sending but not receiving.
	 */
	private boolean connected = false;

	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private Logger logger = null;

	public TCPReaderConnection(String ipAddress, int port, Logger _logger){
		init(ipAddress, port, _logger);
	}

	public TCPReaderConnection(String ipAddress, Logger _logger){
		init(ipAddress, DEFAULT_PORT, _logger);
	}
	
	private void init(String ipAddress, int port, Logger _logger){
		this.ipAddress = ipAddress;
		this.port = port;
		this.logger = _logger;
	}

	public void open()throws BasicReaderException {
		try {
			socket = new Socket(ipAddress, port);
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (UnknownHostException e) {
			//The IP address of the host could not be determined.
			throw new BasicReaderException(BasicReaderException.BEX_UNKNOWN_HOST_EXCEPTION);
		} catch (ConnectException e) {
			if (socket!= null) {
				try {
					socket.close();
				} catch (IOException e1) {
				}
			}
			//Connection refused
			throw new BasicReaderException(BasicReaderException.BEX_CONNECT_EXCEPTION);
		}			
		catch (IOException e) {
			//Failed to connect
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e1) {
				}
			}
			throw new BasicReaderException(BasicReaderException.BEX_IO_EXCEPTION);		
		}
		// Reached only when socket creation and both stream lookups succeeded.
		connected = true;
		logger.open();		
	}
	
	/**
	 * The logger is closed and the connected flag is cleared even if closing a stream throws.
	 */
	public void close() {
		try {
			if(out != null){
				out.close();
			}
			if(in != null){
				in.close();
			}
			if(socket != null){
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		logger.close();
		connected = false;
	}

	public void send(byte[] message) throws BasicReaderException  {
		// When not connected, this neither writes nor throws.
		if (connected) {
			try {
				logger.logIO(message, Logger.DIR_SEND);
				
				out.write(message);
			} catch (IOException e) {
				throw new BasicReaderException(BasicReaderException.BEX_IO_EXCEPTION);
			}
		}		
	}
 	
	public void sendWithDelay(byte[] message) throws BasicReaderException {
		if (connected) {
			// Each byte is written and flushed on its own, then followed by a 100 ms pause, so a
			// 10-byte message takes at least one second.
			for (int i=0; i<message.length; i++) {
				try {
					logger.startLogIO(Logger.DIR_SEND);
					logger.logIO(message[i]);
					out.write(message[i]);
					out.flush();
				} catch (IOException e) {
					throw new BasicReaderException(BasicReaderException.BEX_IO_EXCEPTION);
				}
		           		
	            // Delay 100 msec after sending each byte of the message
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// keep the interrupt and stop sending, so the caller can be cancelled
					Thread.currentThread().interrupt();
					// Remaining bytes are not sent once interrupted.
					throw new BasicReaderException(BasicReaderException.BEX_IO_EXCEPTION);
				}				
			}
		}
	}

	public int receive(byte[] buffer, int offset) throws BasicReaderException {
		// Reads into the rest of the buffer; with 256 bytes and offset 56, up to 200 bytes.
		return receive(buffer, offset, buffer.length - offset);
	}
	
	public int receive(byte[] buffer, int offset, int length) throws BasicReaderException {
		int bytesReturned = 0;
		//Make sure the offset is valid
		if(offset>=buffer.length)
		{
			throw new BasicReaderException(BasicReaderException.BEX_READ_BUFFER_OVERFLOW);
		}
		try {
			// InputStream.read blocks until some data arrives and returns -1 at end of stream;
			// that value is logged and returned as is.
			bytesReturned = in.read(buffer, offset, length);
			logger.logIO(buffer, offset, bytesReturned, Logger.DIR_RECV);
		} catch (SocketException e){
			throw new BasicReaderException(BasicReaderException.BEX_SOCKET_EXCEPTION);
		} catch (IOException e) {
			throw new BasicReaderException(BasicReaderException.BEX_IO_EXCEPTION);
		}
		return bytesReturned;
	}
	
	public int receive(byte[] buffer, int offset, int length, long timeOut) throws BasicReaderException
	{	
		long startTime = System.currentTimeMillis();
		long currentTime = startTime;

		// Poll for available data until the timeout expires
		while (currentTime - startTime < timeOut) {				
			int bytesAvailable;
			try {
				bytesAvailable = in.available();
				if (bytesAvailable > 0) {
					// Delegates to the blocking read, which now returns promptly because bytes are
					// already waiting.
					int bytesReturned = receive(buffer, offset, length);
					return (bytesReturned);
				} else {
					try {
						Thread.sleep(500);
					}
					catch (InterruptedException e) {
						// An interrupted sleep ends the wait with 0 bytes instead of an exception.
						return 0;
					}				
					currentTime = System.currentTimeMillis();
				}
			} catch (IOException e) {
				throw new BasicReaderException(BasicReaderException.BEX_IO_EXCEPTION);
			}
		}
		throw new BasicReaderException(BasicReaderException.BEX_TIMEOUT_EXCEPTION);
	}
}
