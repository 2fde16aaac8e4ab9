/*
 * Wraps a BRI reader as an OSGi service with its own property set, and adds GPIO helpers.
 * Activator builds it, gives it a bundle context and properties, then calls register. register
 * publishes it under its class name with an extra "open" flag, and DeviceUI later reads those
 * service properties. setBundleContext must come before register, and register before unregister.
 * The GPIO methods send text commands through the inherited execute with one shared timeout. They
 * pack or unpack four pin states as the low bits of an integer.
 */
package com.elrono.bridevice;

import com.elrono.datacollection.rfid.BasicBRIReader;
import com.elrono.datacollection.rfid.BasicReaderException;

import java.io.InputStream;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class BriDevice extends BasicBRIReader {
	private ServiceRegistration sReg;
	private BundleContext bundleContext;
	private Properties properties = new Properties();
	
	public BriDevice (InputStream is) {
		super();
	}

	public BriDevice () {
		super();
	}
	
	public BriDevice(int readBufferSize) {
		super(readBufferSize);
	}

	public void setBundleContext(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}
	
	public void setProperties (Properties properties) {
		this.properties = properties;
	}
	
	public Properties getProperties () {
		return this.properties;
	}
	
	public String getDeviceName() {
		return (String) this.properties.get("device_name");
	}

	public int commandResponse (String command, byte[] responseBuffer) throws BasicReaderException {
		super.execute(command.getBytes(), responseBuffer, RESPONSE_TIMEOUT);
		return responseBuffer.length;
	}
	
	public boolean register(boolean isOpen) {
		// This goes into the same Properties object the device keeps, so getProperties shows it
		// too, and the service lists it, e.g. open=false when open failed.
		properties.put("open", new Boolean(isOpen));
		sReg = bundleContext.registerService(getClass().getName(), this, properties);

		if (sReg == null) {
			return false;
		}
		else {
			return true;
		}
	}
	
	public void unregister() {
		sReg.unregister();
	}
		
	private static String READ_GPIO_COMMAND="READGPIO";
	private static String WRITE_GPIO_COMMAND="WRITEGPIO =";
	private final int RESPONSE_TIMEOUT = 150000;
	
    /**
     * pins needs at least 4 entries, otherwise BEX_DATA_TOO_LARGE_FOR_BUFFER is thrown. Only the
     * first response line is parsed, and bits 0..3 go to pins[0..3]. For example, "5" gives
     * {1,0,1,0}. Higher bits are ignored.
     */
    public void readGPIO (int []pins) throws BasicReaderException {
    	int n;
     	if(pins.length < 4 )
     		throw new BasicReaderException(BasicReaderException.BEX_DATA_TOO_LARGE_FOR_BUFFER);
     	String result = execute(READ_GPIO_COMMAND,RESPONSE_TIMEOUT);
   		String[] lines = StringUtils.parseLines(result,"\n");
   		n = Integer.parseInt(lines[0]);
    	// Cleared first so that any bit that is not set leaves 0, whatever the array held before.
    	for(int i=0;i<4;i++)
    		pins[i] = 0;
    	if((n & 0x01) != 0)
    		pins[0] = 1;
     	if((n & 0x02) != 0)
    		pins[1] = 1;
     	if((n & 0x04) != 0)
    		pins[2] = 1;
     	if((n & 0x08) != 0)
    		pins[3] = 1;
    }
    public void writeGPIO (int value)  throws BasicReaderException{
     	execute(WRITE_GPIO_COMMAND+Integer.toString(value),RESPONSE_TIMEOUT);
    }
    public void writeGPIO (int[] pins)  throws BasicReaderException{
    	int gpio = 0;
    	// pins[3] ends up as the highest bit, pins[0] as the lowest
    	for(int i=3;i>=0;i--) {
    		// Any non-zero entry counts as 1. Tracing {1,0,1,0}: i=3 gives 0; i=2 gives 1, then 2
    		// after the shift; i=1 gives 4; i=0 adds 1 with no shift. So 5 is sent, which readGPIO
    		// decodes back to the same pins.
    		gpio = pins[i] != 0 ? gpio + 1 : gpio;
    		gpio = gpio << (i==0 ? 0 : 1);
    	}
    	writeGPIO (gpio);
    }
}
