/*
 * Wraps a BriDevice found through the OSGi service registry and keeps the result of the last READ
 * for the servlets. openBaseStation must succeed before readGPIO, writeGPIO or read, since those
 * call the device directly. read stores the limit, runs READ and passes the reply text to
 * getReadInfo, which fills tagIdArray up to that limit. getTagsIdentified and getTagId then serve
 * that result until the next read. The refresh rate is held here too, so every page using this
 * object shares it.
 */
package com.elrono.diagnostics.servlet;

import com.elrono.bridevice.BriDevice;
import com.elrono.datacollection.rfid.BasicReaderException;
import com.elrono.diagnostics.bundle.Activator;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Class to wrap common basic reader operation utilities.
 */
class ReaderOps {

	public static final int RF_ID_SIZE 			= 8; // rf id is an 8 byte tag
	public static final int RF_HWTAGTYPE_SIZE 	= 2; // HW tag type is a 2 byte value
	public static final int RF_SWTAGTYPE_SIZE 	= 6; // SW tag type is a 6 byte value
	
	private String[] tagIdArray;
	private String[] swtagtypeArray;
	/**
	 * Limit passed to the latest read; getReadInfo caps tagArraySize with it.
	 */
	private int		 maxTags;
	/**
	 * Length of tagIdArray, i.e. the smaller of the tags reported and maxTags.
	 */
	private int 	 tagArraySize;
	private int noTags;

	private int[] securityFieldValues;
	private int[] mfgrFieldValues;
	private int[] priceFieldValues;
	private int[] upcFieldValues;
	private char[][] saleDateFieldValues;
	private LogTracker log;

	private BriDevice rfid;
	/**
	 * Seconds between page polls; 10 until a servlet sets it.
	 */
	private int refreshRate = 10;

	ReaderOps(LogTracker log)
	{
		this.log = log;
		loadProperties();
	}

	void loadProperties()
	{
		
	}
	

	public int getRefreshRate() {
		return refreshRate;
	}

	public void setRefreshRate(int refreshRate) {
		this.refreshRate = refreshRate;
	}	

	public boolean openBaseStation()
	{
		BundleContext context = Activator.bundleContext;
		String filterString = "(objectClass=com.elrono.bridevice.BriDevice)";
        ServiceTracker osgiRfid;
        
		try {
			// The tracker waits at most 100 ms for a matching service and is closed right after,
			// so rfid keeps whatever service was found.
			osgiRfid = new ServiceTracker(context, context.createFilter(filterString), null);
			osgiRfid.open();
			rfid = (BriDevice) osgiRfid.waitForService(100);
			osgiRfid.close();
			if (rfid == null)
			{
				print("Error in opening reader: no BriDevice service", LogService.LOG_ERROR);
				return false;
			}
		}
		catch(Exception e)
		{
			print("Error in opening reader" + e.getMessage(), LogService.LOG_ERROR);
			return false;
		}
		print("Got BriDevice service reference.", LogService.LOG_INFO);
		return true;
	}
	
	public int[] readGPIO()
	{
		// Four entries filled by the device; on a device error the array comes back with its
		// initial zeros and only a log entry marks the failure.
		int readgpio[] = new int[4];
		try {
			System.out.println("ReaderOps: Reading GPIO");
	        rfid.readGPIO(readgpio);
         } catch (BasicReaderException e) {
         	print("BRIException in reading gpio" + e.getMessage(), LogService.LOG_ERROR);
         }

		return readgpio;
	}

	public void writeGPIO(int[] gpioStates)
	{
		try {
			System.out.println("ReaderOps: Writing GPIO");
	        rfid.writeGPIO(gpioStates);
         } catch (BasicReaderException e) {
         	print("BRIException in writing gpio" + e.getMessage(), LogService.LOG_ERROR);
         }
	}
	
	public boolean read(int mTags)
	{
		maxTags = mTags;
		try {
			System.out.println("ReaderOps: performing a READ");
			String basicReaderOut = rfid.execute("READ",660000);
			System.out.println("ReaderOps: Read [" + basicReaderOut + "]");
			getReadInfo(basicReaderOut);
		}
		catch(BasicReaderException e)
		{
			print("BRIException in reading " + e.getMessage(), LogService.LOG_ERROR);
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	void getReadInfo(String briOutput)
	{
		String separator = "\n";
		String[] tokens = StringUtils.parseLines(briOutput, separator);
		// A null token array leaves the previous result in place.
		if (tokens == null)
		{
			return;
		}
        // The number of lines minus one gives the tag count, e.g. four lines give 3; a first line
        // equal to NOTAG means none.
        noTags = tokens.length - 1;
        if (tokens[0].compareTo("NOTAG") == 0)
        	noTags = 0;
        
        System.out.println("ReaderOps: getReadInfo() -> " + noTags + " tags");
        // Example: 25 tags with a limit of 10 gives tagArraySize 10, and only the first 10 lines
        // are kept.
        if (noTags <= maxTags)
        	tagArraySize = noTags;
        else
        	tagArraySize = maxTags;
        
        //read up to tag Array size
        tagIdArray = new String[tagArraySize];
        for (int i = 0; i < tagArraySize; i++)
        {
        	tagIdArray[i] = parseHexString(tokens[i]);
        }
        
	}

    private String parseHexString(String tag)
    {
    	// Replaces the first character with "0x", e.g. "X1234" becomes "0x1234"; null gives an
    	// empty string.
    	String tagStr;
    	if (tag != null)
    		tagStr = "0x" + tag.substring(1);// drop the leading character
    	else
    		tagStr = "";
    	
    	return tagStr;
    }
    

	/**
	 * Returns the capped count from the last getReadInfo, not the raw number the device reported.
	 */
	public int getTagsIdentified() 
	{
		System.out.println("ReaderOps: getTagsIdentified() -> " + tagArraySize + " tags");
		return tagArraySize;
	}

	/**
	 * Example: field 0 with a zero security value moves on to the manufacturer value, and so on
	 * down to the sale date; a field number outside 0 to 4 gives an empty string.
	 */
	public String getFieldValue(int field, int index) 
	{
		// a zero value falls through to the next field
		switch (field) 
		{
		case 0:
			if (securityFieldValues[index] != 0)
				return Integer.toHexString(securityFieldValues[index]);
		case 1:
			if (mfgrFieldValues[index] != 0)
				return Integer.toHexString(mfgrFieldValues[index]);
		case 2:
			if (priceFieldValues[index] != 0)
				return Integer.toHexString(priceFieldValues[index]);
		case 3:
			if (upcFieldValues[index] != 0)
				return Integer.toHexString(upcFieldValues[index]);
		case 4:
			return new String(saleDateFieldValues[index]);
		}
		return "";
	}


	/**
	 * index must be below getTagsIdentified(); the array is replaced on each read.
	 */
	public String getTagId(int index) 
	{
		System.out.println("ReaderOps: getTagId(" + index + ") = [" + tagIdArray[index] + "]");
		return tagIdArray[index];
	}

	public String getSwTagType(int index) 
	{
		return swtagtypeArray[index];
	}

	public void closeBaseStation()
	{
		
	}
	
    /**
     * Two uppercase hex digits per byte, high nibble first, e.g. {0x1F, (byte)0xA0} gives "1FA0";
     * null or empty input returns null.
     */
    static String byteArrayToHexString(byte arr[]) {
        int i;
        String out = null;

        if (arr != null && arr.length > 0) {
            String[] l = {
                    "0", "1", "2", "3",
                    "4", "5", "6", "7",
                    "8", "9", "A", "B",
                    "C", "D", "E", "F"
            };
            StringBuffer o = new StringBuffer(arr.length * 2);
            for (i = 0; i < arr.length; i++) {
                o.append(l[(byte)((arr[i] & 0x000000f0) >> 4) & 0x0000000f]);
                o.append(l[(byte)(arr[i] & 0x0000000f)]);
            }
            out = o.toString();
        }

        return out;
    }
	
    /**
     * Goes to the LogTracker when one was supplied, otherwise to standard output.
     */
    void	print(String msg, int level) {
    	if (log != null)
    		log.log(level, msg);
    	else
    		System.out.println(msg);
    }

}
