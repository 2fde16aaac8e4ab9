package com.elrono.datacollection.rfid;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connection over a serial line, opened as the device file that a serial:// URI names (for
 * example serial:///dev/ttyS0). The line settings are left as the device has them.
 */
class SerialReaderConnection implements IReaderConnection {

	private String deviceName;
	private boolean connected = false;

	private InputStream in;
	private OutputStream out;
	private Logger logger = null;

	public SerialReaderConnection(String deviceName, Logger _logger){
		this.deviceName = deviceName;
		this.logger = _logger;
	}

	public void open() throws BasicReaderException {
		try {
			in = new FileInputStream(deviceName);
			out = new FileOutputStream(deviceName);
		} catch (FileNotFoundException e) {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
				}
			}
			//No such device
			throw new BasicReaderException(BasicReaderException.BEX_NO_SUCH_PORT);
		}
		connected = true;
		logger.open();
	}

	public void close() {
		try {
			if(out != null){
				out.close();
			}
			if(in != null){
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		logger.close();
		connected = false;
	}

	public void send(byte[] message) throws BasicReaderException {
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
					throw new BasicReaderException(BasicReaderException.BEX_IO_EXCEPTION);
				}
			}
		}
	}

	public int receive(byte[] buffer, int offset) throws BasicReaderException {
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
			bytesReturned = in.read(buffer, offset, length);
			logger.logIO(buffer, offset, bytesReturned, Logger.DIR_RECV);
		} catch (IOException e) {
			throw new BasicReaderException(BasicReaderException.BEX_IO_EXCEPTION);
		}
		return bytesReturned;
	}
}
