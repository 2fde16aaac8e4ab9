package com.elrono.datacollection.rfid;

import java.util.StringTokenizer;

/** 
 * The <code>ReaderAttributes</code> provides methods to change 
 * and access some of the basic attributes of the device. Use
 * this class to configure the RFID reader.
 */
public class ReaderAttributes 
{	
	//@@--------------------------- [ Constants ] ---------------------------@@//
	public final static String TAG_TYPE_MIXED	= "MIXED";
	public final static String TAG_TYPE_G1		= "G1";
	public final static String TAG_TYPE_G2		= "G2";
	public final static String TAG_TYPE_V119	= "V119";
	public final static String TAG_TYPE_ISO6C	= "ISO6C";
	public final static String TAG_TYPE_EPCC1G2 = "EPCC1G2";
	public final static String TAG_TYPE_ICODE119 = "ICODE119";
	public final static String TAG_TYPE_UCODE119 = "UCODE119";


	//@@--------------------------- [ Member Variables ] ---------------------------@@//
	private static final String ATTRIB_VAL_SEPARATOR = ",";
	/**
	 * The constructor assigns a BasicBRIReader here, so that type must be assignable to
	 * IBasicRFIDReader.
	 */
	private IBasicRFIDReader m_Reader = null;
	/**
	 * This one response buffer is reused by every command. The synchronized getAttribute and
	 * setAttribute overloads keep execute and the parse of its reply under one lock, so another
	 * thread cannot overwrite a reply before it is read.
	 */
	private byte[] m_bResponseBuffer = null;
	/**
	 * ISO6BG1 and ISO6BG2 are accepted only when parsing a TAGTYPE reply. setTagTypes writes G1
	 * and G2 instead.
	 */
	private static final String TAG_TYPE_ISO6BG1 = "ISO6BG1";
	private static final String TAG_TYPE_ISO6BG2 = "ISO6BG2";




	//@@--------------------------- [ Constants ] ---------------------------@@//
    public class TagTypeMask
    {
		public final static int ISO6B_G1	= 1;
		public final static int ISO6B_G2	= 2;
		public final static int ISO6C		= 4;
		public final static int ICODE119	= 8;
		public final static int EPC_CLASS1_G2 	= 16;
		public final static int MIXED		= 32;
		public final static int V119		= 64;
    };


  //@@--------------------------- [ Constructors ] ---------------------------@@//
    /**
     * Public constructor for a reader attributes object.
     * @param	reader			The basic reader
     */
    public ReaderAttributes(BasicBRIReader reader)
    {
        m_Reader = reader;
        m_bResponseBuffer = new byte[1024];
    }




	//@@================================ GET METHODS ==================================@@//
    //@@------------------------------------------------------------------------------@@//
	/**
	* Get the list of active antenna IDs.
	* @return The antenna IDs, or null if they could not be read or parsed.
	*/
    public int[] getANTS()
    {
		// Returns null on a reader or parser error, an empty reply, or a reply with no tokens. For
		// example, "1,2,4" gives {1,2,4}.
		int[] ants = null;
		try { 
			byte[] byResponseValue = getAttribute(BRIConstants.ATTRIBUTE_ANTS);
			if (byResponseValue != null)
			{
				String sResponseValue = new String(byResponseValue);
				StringTokenizer tok = new StringTokenizer(sResponseValue, ATTRIB_VAL_SEPARATOR);

				//  Allocate the active antenna data array on the same
				//  size of incoming active antenna data list.  This has
				//  to have a valid string token to exist.
				int iIndex = tok.countTokens();
				if (iIndex > 0)
				{
					ants = new int[iIndex];

					//  Transpose the active antenna data list to a the
					//  internal active antenna data array.
					for (int i = 0; i < iIndex; i++)
					{
						try
						{
							ants[i] = Integer.parseInt(tok.nextToken());
						}
						catch (NumberFormatException e)
						{
							// One non-numeric token discards the whole list instead of returning a
							// partly filled array.
							return null;
						}
					}
				}
			}
		}
		catch (BasicReaderException e) {}
		catch (BRIParserException e) {}

		return ants;
    }
    
	//@@------------------------------------------------------------------------------@@//
	/**
	* Get the current ANTTRIES value, or -1 on failure.
	*/
    public int getANTTRIES()
    {
		// -1 covers a reader error, a parser error, a missing value and a non-numeric reply alike.
		// The same applies to every TRIES getter below.
		int value = -1;
		try { value = getAttributeInt(BRIConstants.ATTRIBUTE_ANTTRIES); }
		catch (BasicReaderException e) {}
		catch (BRIParserException e) {}

		return value;
    }
    
	//@@------------------------------------------------------------------------------@@//
	/**
	* Get the current IDTRIES value, or -1 on failure.
	*/
    public int getIDTRIES()
    {
		int value = -1;
		try { value = getAttributeInt(BRIConstants.ATTRIBUTE_IDTRIES); }
		catch (BasicReaderException e) {}
		catch (BRIParserException e) {}

		return value;
    }

	//@@------------------------------------------------------------------------------@@//
	/**
	* Get the current INITTRIES value, or -1 on failure.
	*/
    public int getINITTRIES()
    {
		int value = -1;
		try { value = getAttributeInt(BRIConstants.ATTRIBUTE_INITTRIES); }
		catch (BasicReaderException e) {}
		catch (BRIParserException e) {}

		return value;
    }
    
	//@@------------------------------------------------------------------------------@@//
	/**
	* Get the current LOCKTRIES value, or -1 on failure.
	*/
    public int getLOCKTRIES()
    {
		int value = -1;
		try { value = getAttributeInt(BRIConstants.ATTRIBUTE_LOCKTRIES); }
		catch (BasicReaderException e) {}
		catch (BRIParserException e) {}

		return value;
	}
    
	//@@------------------------------------------------------------------------------@@//
	/**
	* Get the current RDTRIES value, or -1 on failure.
	*/
    public int getRDTRIES()
    {
		int value = -1;
		try { value = getAttributeInt(BRIConstants.ATTRIBUTE_RDTRIES); }
		catch (BasicReaderException e) {}
		catch (BRIParserException e) {}

		return value;
	}
    
	//@@------------------------------------------------------------------------------@@//
	/**
	* Get the current SELTRIES value, or -1 on failure.
	*/
    public int getSELTRIES()
    {
		int value = -1;
		try { value = getAttributeInt(BRIConstants.ATTRIBUTE_SELTRIES); }
		catch (BasicReaderException e) {}
		catch (BRIParserException e) {}

		return value;
	}
    
	//@@------------------------------------------------------------------------------@@//
	/**
	* Get the current UNSELTRIES value, or -1 on failure.
	*/
    public int getUNSELTRIES()
    {
		int value = -1;
		try { value = getAttributeInt(BRIConstants.ATTRIBUTE_UNSELTRIES); }
		catch (BasicReaderException e) {}
		catch (BRIParserException e) {}

		return value;
	}
    
	//@@------------------------------------------------------------------------------@@//
	/**
	* Get the current WRTRIES value, or -1 on failure.
	*/
    public int getWRTRIES()
    {
		int value = -1;
		try { value = getAttributeInt(BRIConstants.ATTRIBUTE_WRTRIES); }
		catch (BasicReaderException e) {}
		catch (BRIParserException e) {}

		return value;
	}
   
	//@@------------------------------------------------------------------------------@@//
   /** 
     * Get the current TAGTYPE value. 
     * @return The string matching the current setting of TAGTYPE. This value can be
     *         compared against the following TAG_TYPE_xxx constants
     *         <ul>
     *           <li>TAG_TYPE_ISO6C</li>
     *           <li>TAG_TYPE_G1 or TAG_TYPE_V119</li>
     *           <li>TAG_TYPE_G2</li>
     *           <li>TAG_TYPE_MIXED</li>
     *           <li>TAG_TYPE_EPCC1G2</li>
     *           <li>TAG_TYPE_ICODE119</li>
     *         </ul>
     */
    public String getTAGTYPE()
    {
		// The reply is returned unchanged and may be a comma list such as "G1,G2". It is null on
		// any failure.
		String value = null;
		try 
		{
			byte[] byResponseValue = getAttribute(BRIConstants.ATTRIBUTE_TAGTYPE);
			if (byResponseValue != null)
				value = new String(byResponseValue);
		}
		catch (BasicReaderException e) {}
		catch (BRIParserException e) {}

		return value;
    }
    
	//@@------------------------------------------------------------------------------@@//
    /** 
     * Get an integer value that corresponds to the current TAGTYPE. The 
     * integer is composed from the following bit masks which can be compared 
     * with the return of this function:
     * <ul>
     *   <li>TagTypeMask.ISO6B_G1</li>
     *   <li>TagTypeMask.ISO6B_G2</li>
     *   <li>TagTypeMask.ISO6C</li>
     *   <li>TagTypeMask.ICODE119</li>
     *   <li>TagTypeMask.EPC_CLASS1_G2</li>
     *   <li>TagTypeMask.MIXED</li>
     *   <li>TagTypeMask.V119</li> 
     * </ul>
     * @return The integer matching the current setting of TAGTYPE.
     */
    public int getTagTypes() 
    {
        // For example, "G1,ISO6C" maps to 1|4 = 5, and "MIXED" alone maps to 0x63 = 99.
        // Unrecognized names add no bits.
        String tagtype = getTAGTYPE();
		int tagTypeMask = 0;
		
		// No value (the reader or parser failed) gives no bits.
		if (tagtype == null)
			return tagTypeMask;

        // A value without a comma is mapped directly, without tokenizing.
        if(tagtype.indexOf(ATTRIB_VAL_SEPARATOR) != -1)
        {
            //  Comma seperated, so parse for token.
            StringTokenizer 	st =  new StringTokenizer(tagtype,ATTRIB_VAL_SEPARATOR);

            while(st.hasMoreTokens())
                tagTypeMask = setTagTypeMask(tagTypeMask, st.nextToken());
        }
        else
            tagTypeMask = setTagTypeMask(tagTypeMask, tagtype);

        return tagTypeMask;
    } 
	
	//@@------------------------------------------------------------------------------@@//
    /** 
     * Get the current value of field separator.
     * This separator is used to separate the segments of a rawdata inventory scan. 
     * @return String representing the current Field Separator.
     */
    public String getFieldSeparator () 
    {
		String separator = null;
		try
			{ 
			byte[] byResponseValue = getAttribute(BRIConstants.ATTRIBUTE_FIELDSEP);
			if (byResponseValue != null)
				separator = new String(byResponseValue, 1, byResponseValue.length - 2);
			}
		catch (BasicReaderException e) {}
		catch (BRIParserException e) {}

		return separator;
    }
   
	//@@------------------------------------------------------------------------------@@//
    /** 
     * Get the field strength values currently used for the scanning operation.
     * @return An array of integers that hold the field strength values currently used 
     */
    public int[] getFieldStrength()
    {
		int[] fieldStrength = null;
		try 
		{ 
			// Same rules as getANTS: a single bad token returns null, and reader or parser errors
			// also yield null.
			byte[] byResponseValue = getAttribute(BRIConstants.ATTRIBUTE_FIELDSTRENGTH);
			if (byResponseValue != null)
			{
				String sResponseValue = new String(byResponseValue);
				StringTokenizer tok = new StringTokenizer(sResponseValue, ATTRIB_VAL_SEPARATOR);

				//  Allocate the field strength array on the same
				//  size of incoming field strength list.  This has
				//  to have a valid string token to exist.
				int iIndex = tok.countTokens();
				if (iIndex > 0)
				{
					fieldStrength = new int[iIndex];

					//  Transpose the field strength list to the
					//  internal field strength array.
					for (int i = 0; i < iIndex; i++)
					{
						try
						{
							fieldStrength[i] = Integer.parseInt(tok.nextToken());
						}
						catch (NumberFormatException e)
						{
							return null;
						}
					}
				}
			}
		}
		catch (BasicReaderException e) {}
		catch (BRIParserException e) {}

		return fieldStrength;
    }

	//@@------------------------------------------------------------------------------@@//
    /** 
     * Get the current number of INITIALQ value.
     * @return The integer matching the current setting of INITIALQ.
     */
    public int getINITIALQ()
    {
		int value = -1;
		try { value = getAttributeInt(BRIConstants.ATTRIBUTE_INITIALQ); }
		catch (BasicReaderException e) {}
		catch (BRIParserException e) {}

		return value;
    }

	//@@------------------------------------------------------------------------------@@//
	//@@================================ SET METHODS ==================================@@//
	//@@------------------------------------------------------------------------------@@//
	/**
	* Set the list of active antenna IDs.
	* @return true if successful, false otherwise or if the list is null or empty.
	*/
    public boolean setANTS(int[] antennaIDList)
    {
		// A null or empty list returns false without sending any command.
		if(null == antennaIDList || 0 == antennaIDList.length)
			return false;  

		boolean 		successFlag = false;
        int    		listLength = antennaIDList.length;
        StringBuffer 	commandString = new StringBuffer();

        // The separator goes only between values, so {1,2,4} becomes "1,2,4".
        for(int idx = 0; idx < listLength; idx++)
        {
            if(idx > 0)
            {   
                commandString.append(ATTRIB_VAL_SEPARATOR);
            }
            commandString.append(antennaIDList[idx]);                   

        }


        String cmdstr = commandString.toString();
		
		try { successFlag = setAttribute(BRIConstants.ATTRIBUTE_ANTS, cmdstr.getBytes()); }
		catch (BasicReaderException e) {}

		return successFlag;
    }

	//@@------------------------------------------------------------------------------@@//
	/**
	* Set the ANTTRIES value.
	*/
    public boolean setANTTRIES(int value)
    {
		boolean successFlag = false;
		// The setters return false both when the reader throws and when the reply is not OK. No
		// exception reaches the caller.
		try { successFlag = setAttributeInt(BRIConstants.ATTRIBUTE_ANTTRIES, value); }
		catch (BasicReaderException e) {}

		return successFlag;
    }
    
	//@@------------------------------------------------------------------------------@@//
	/**
	* Set the IDTRIES value.
	*/
    public boolean setIDTRIES(int value)
    {
		boolean successFlag = false;
		try { successFlag = setAttributeInt(BRIConstants.ATTRIBUTE_IDTRIES, value); }
		catch (BasicReaderException e) {}

		return successFlag;
    }

	//@@------------------------------------------------------------------------------@@//
	/**
	* Set the INITTRIES value.
	*/
    public boolean setINITTRIES(int value)
    {
		boolean successFlag = false;
		try { successFlag = setAttributeInt(BRIConstants.ATTRIBUTE_INITTRIES, value); }
		catch (BasicReaderException e) {}
		return successFlag;
    }

	//@@------------------------------------------------------------------------------@@//
	/**
	* Set the LOCKTRIES value.
	*/
    public boolean setLOCKTRIES(int value)
    {
		boolean successFlag = false;
		try { successFlag = setAttributeInt(BRIConstants.ATTRIBUTE_LOCKTRIES, value); }
		catch (BasicReaderException e) {}

		return successFlag;
    }

	//@@------------------------------------------------------------------------------@@//
	/**
	* Set the RDTRIES value.
	*/
    public boolean setRDTRIES(int value)
    {
		boolean successFlag = false;
		try { successFlag = setAttributeInt(BRIConstants.ATTRIBUTE_RDTRIES, value); }
		catch (BasicReaderException e) {}

		return successFlag;
    }

	//@@------------------------------------------------------------------------------@@//
	/**
	* Set the SELTRIES value.
	*/
    public boolean setSELTRIES(int value)
    {
		boolean successFlag = false;
		try { successFlag = setAttributeInt(BRIConstants.ATTRIBUTE_SELTRIES, value); }
		catch (BasicReaderException e) {}

		return successFlag;
    }

	//@@------------------------------------------------------------------------------@@//
	/**
	* Set the UNSELTRIES value.
	*/
    public boolean setUNSELTRIES(int value)
    {
		boolean successFlag = false;
		try { successFlag = setAttributeInt(BRIConstants.ATTRIBUTE_UNSELTRIES, value); }
		catch (BasicReaderException e) {}

		return successFlag;
    }

	//@@------------------------------------------------------------------------------@@//
	/**
	* Set the WRTRIES value.
	*/
    public boolean setWRTRIES(int value)
    {
		boolean successFlag = false;
		try { successFlag = setAttributeInt(BRIConstants.ATTRIBUTE_WRTRIES, value); }
		catch (BasicReaderException e) {}

		return successFlag;
    }

	//@@------------------------------------------------------------------------------@@//
    /** 
     * Sets the currently active tag type, To resume operation after setting
     * a different tag type scanning must be performed again. See ReaderAttributes.TAG_TYPE_
     * @param tagType The string matching the tag type active on the reader
     * @return An boolean value, true if successful or false if unsuccessful.
     */
    public boolean setTAGTYPE(String tagType)
    {
		boolean successFlag = false;
		// tagType must not be null. The NullPointerException that getBytes would throw is not
		// caught here.
		try { successFlag = setAttribute(BRIConstants.ATTRIBUTE_TAGTYPE, tagType.getBytes()); }
		catch (BasicReaderException e) {}

		return successFlag;
    }

	//@@------------------------------------------------------------------------------@@//
    /** 
     * Sets the currently active tag type, To resume operation after setting
     * a different tag type scanning must be performed again. See ReaderAttributes.TAG_TYPE_
     * @param tagTypes	The integer composed from the following bit masks:
	 *			<ul>
     *                    <li>TagTypeMask.ISO6B_G1</li>
     *                    <li>TagTypeMask.ISO6B_G2</li>
     *                    <li>TagTypeMask.ISO6C</li>
     *                    <li>TagTypeMask.ICODE119</li>
     *                    <li>TagTypeMask.EPC_CLASS1_G2</li>
     *                    <li>TagTypeMask.MIXED</li>
     *                    <li>TagTypeMask.V119</li>
	 *			</ul>
     * @return An boolean value, true if successful or false if unsuccessful.
     */
	public boolean setTagTypes(int tagTypes)
	{
		StringBuffer sb = new StringBuffer(32);
		boolean first = true;
		String tagType;

		// The MIXED bit suppresses G1, G2 and V119, because parsing "MIXED" already sets those
		// bits. That way 99 round-trips back to "MIXED".
		if ((tagTypes & ReaderAttributes.TagTypeMask.MIXED) != 0)
		{
			 sb.append(ReaderAttributes.TAG_TYPE_MIXED);
			 first = false;
		}
		else
		{
        	if ((tagTypes & ReaderAttributes.TagTypeMask.ISO6B_G1) != 0)
        	{
			 	sb.append(ReaderAttributes.TAG_TYPE_G1);
				first = false;					
			}	    	 
        	if ((tagTypes & ReaderAttributes.TagTypeMask.ISO6B_G2) != 0)
        	{
                // first ensures a comma is written only between names, never before the first one.
                if (first)
                {
                    sb.append(ReaderAttributes.TAG_TYPE_G2);
                    first = false;
                }
                else
                {
					sb.append( ATTRIB_VAL_SEPARATOR);
					sb.append(ReaderAttributes.TAG_TYPE_G2);
                }
	    	}
			if ((tagTypes & ReaderAttributes.TagTypeMask.V119) != 0)
			{
				if (first)
				{
					sb.append(ReaderAttributes.TAG_TYPE_V119);
                    first = false;
				}
				else
				{
					sb.append(ATTRIB_VAL_SEPARATOR);
					sb.append(ReaderAttributes.TAG_TYPE_V119);
				}
       	 	}
		}
		// ICODE119, EPCC1G2 and ISO6C are appended whether or not MIXED is set. The output order
		// is fixed: for example, 1|2|4 = 7 gives "G1,G2,ISO6C", and 0x20|0x04 gives "MIXED,ISO6C".
		if ((tagTypes & ReaderAttributes.TagTypeMask.ICODE119) != 0)
		{
			if (first)
			{
				sb.append(ReaderAttributes.TAG_TYPE_ICODE119);
                first = false;
			}
			else
			{
				sb.append(ATTRIB_VAL_SEPARATOR);
    			sb.append(ReaderAttributes.TAG_TYPE_ICODE119);
			}
		}
	    if ((tagTypes & ReaderAttributes.TagTypeMask.EPC_CLASS1_G2) != 0)
    	{
			if (first)
			{
				sb.append(ReaderAttributes.TAG_TYPE_EPCC1G2);
                first = false;
			}
			else
			{
				sb.append(ATTRIB_VAL_SEPARATOR);
	    		sb.append(ReaderAttributes.TAG_TYPE_EPCC1G2);
			}
    	}
        if ((tagTypes & ReaderAttributes.TagTypeMask.ISO6C) != 0)
        {
			if (first)
			{
				sb.append(ReaderAttributes.TAG_TYPE_ISO6C);
                first = false;
			}
			else
			{
				sb.append(ATTRIB_VAL_SEPARATOR);
				sb.append(ReaderAttributes.TAG_TYPE_ISO6C);
			}
        }

	//convert the string buffer to a string, and call the string version of setTAGTYPE
	tagType = sb.toString();
	// Success therefore depends only on the reader's reply to the string form.
	return setTAGTYPE(tagType);
    }
   
    /**
     * Sends the strengths as a comma list, so {30,28} becomes "30,28". A null or empty array
     * returns false without sending any command.
     */
    public boolean setFieldStrength(int[] fieldStrengths)
    {
		if (null == fieldStrengths || 0 == fieldStrengths.length)
			return false;

		boolean successFlag = false;
		int listLength = fieldStrengths.length;
		StringBuffer commandString = new StringBuffer();

		for (int i = 0; i < listLength; i++)
		{
			if (i > 0)
				commandString.append(ATTRIB_VAL_SEPARATOR);

			commandString.append(fieldStrengths[i]);
		}

		String cmdstr = commandString.toString();
		try { successFlag = setAttribute(BRIConstants.ATTRIBUTE_FIELDSTRENGTH, cmdstr.getBytes()); }
		catch (BasicReaderException e) {}

		return successFlag;
    }

	//@@------------------------------------------------------------------------------@@//
    /** 
     * Sets the number for INITIALQ.
     * @param value The integer matching the new value of INITIALQ.
     * @return An boolean value, true if successful or false if unsuccessful.
     */
    public boolean setINITIALQ(int value)
    {
		boolean successFlag = false;
		try { successFlag = setAttributeInt(BRIConstants.ATTRIBUTE_INITIALQ, value); }
		catch (BasicReaderException e) {}

		return successFlag;
    }

	//@@------------------------------------------------------------------------------@@//
	//@@============================ protected utility functions ======================@@//
	//@@------------------------------------------------------------------------------@@//


	//@@------------------------------------------------------------------------------@@//
	/**
	 * Do attribute command "attrib attrstr" and return the parser's
	 * result for the "fieldstr" value of the attribute.
	 */
	public synchronized int getAttribute(byte[] attrStr, byte[] fieldStr) throws BasicReaderException, BRIParserException
	{
		//  build byte array command
		byte[] commandBytes = new byte[BRIConstants.ATTRIB_COMMAND.length + BRIConstants.SPACE_CHAR.length + attrStr.length];
		// The command array is sized exactly to ATTRIB_COMMAND + SPACE_CHAR + attrStr. index
		// advances past each part before the next copy.
		int index = BRIConstants.ATTRIB_COMMAND.length;
		System.arraycopy(BRIConstants.ATTRIB_COMMAND, 0, commandBytes, 0, index);
		System.arraycopy(BRIConstants.SPACE_CHAR, 0, commandBytes, index, BRIConstants.SPACE_CHAR.length);
		index += BRIConstants.SPACE_CHAR.length;
		System.arraycopy(attrStr, 0, commandBytes, index, attrStr.length);

		//  execute this command
		m_Reader.execute(commandBytes, m_bResponseBuffer);

		// Parses the shared buffer while still holding the lock taken for execute.
		return BRIParser.getAttributeValue(m_bResponseBuffer, fieldStr);
	}



	//@@------------------------------------------------------------------------------@@//
	/**
	 * do "attrib attrstr" and return the attribute value.
	 * 
	 * @throws BasicReaderException, BRIParserException.
	 */
	public synchronized byte[] getAttribute(byte[] attrStr) throws BasicReaderException, BRIParserException
	{
		//  build byte array command
		byte[] commandBytes = new byte[BRIConstants.ATTRIB_COMMAND.length + BRIConstants.SPACE_CHAR.length + attrStr.length];
		int index = BRIConstants.ATTRIB_COMMAND.length;
		System.arraycopy(BRIConstants.ATTRIB_COMMAND, 0, commandBytes, 0, index);
		System.arraycopy(BRIConstants.SPACE_CHAR, 0, commandBytes, index, BRIConstants.SPACE_CHAR.length);
		index += BRIConstants.SPACE_CHAR.length;
		System.arraycopy(attrStr, 0, commandBytes, index, attrStr.length);

		//  execute this command
		m_Reader.execute(commandBytes, m_bResponseBuffer);

		return BRIParser.getAttributeValue(m_bResponseBuffer);
	}

	//@@------------------------------------------------------------------------------@@//
	/**
	 * Returns the value of the named attribute as a string, or null
	 * if no value was returned.
	 */
	public String getAttribute(String attrStr) throws BasicReaderException, BRIParserException
	{

		// Not synchronized itself; the lock is taken in the byte[] overload it calls.
		byte[] bAttributeValue = getAttribute(attrStr.getBytes());
		if (bAttributeValue != null)
			return new String(bAttributeValue);

		return null;
	}

	
	//@@------------------------------------------------------------------------------@@//
	public int getAttributeInt(String attrStr) throws BasicReaderException, BRIParserException
	{
		// Returns -1 for a missing or non-numeric value. Unlike the public getters, reader and
		// parser exceptions propagate to the caller.
		int value = -1;

		String sValue = getAttribute(attrStr);
		if (sValue == null)
			value = -1;
		else
		{
			try
			{
				value = Integer.parseInt(sValue);
			}
			catch (NumberFormatException e)
			{
				value = -1;
			}
		}

		return value;
	}

	//@@------------------------------------------------------------------------------@@//
	public int getAttributeInt(byte[] attrStr) throws BasicReaderException, BRIParserException
	{
		int value = -1;

		byte[] bValue = getAttribute(attrStr);
		if (bValue == null)
			value = -1;
		else
		{
			try
			{
				// Integer.parseInt does not trim, so a reply of " 5" yields -1.
				String sValue = new String(bValue);

				value = Integer.parseInt(sValue);
			}
			catch (NumberFormatException e)
			{
				value = -1;
			}
		}

		return value;
	}

	//@@------------------------------------------------------------------------------@@//
	/**
	 * do "attrib attrstr=attrvalstr" 
	 * 
	 * return the boolean success/failure of setting the attribute value.
	 */
	public synchronized boolean setAttribute(byte[] attrstr, byte[] attrvalstr)
	throws BasicReaderException
	{
  
	    //  build byte array command
		byte[] commandBytes = new byte[BRIConstants.ATTRIB_COMMAND.length + BRIConstants.SPACE_CHAR.length + attrstr.length + BRIConstants.EQUAL_CHAR.length + attrvalstr.length];
		// The layout is ATTRIB_COMMAND, SPACE_CHAR, attribute, EQUAL_CHAR, value. Each copy starts
		// where the previous part ended.
		int index = BRIConstants.ATTRIB_COMMAND.length;
		System.arraycopy(BRIConstants.ATTRIB_COMMAND, 0, commandBytes, 0, index);
		System.arraycopy(BRIConstants.SPACE_CHAR, 0, commandBytes, index, BRIConstants.SPACE_CHAR.length);
		index += BRIConstants.SPACE_CHAR.length;
		System.arraycopy(attrstr, 0, commandBytes, index, attrstr.length);
		index += attrstr.length;
		System.arraycopy(BRIConstants.EQUAL_CHAR, 0, commandBytes, index, BRIConstants.EQUAL_CHAR.length);
		index += BRIConstants.EQUAL_CHAR.length;
		System.arraycopy(attrvalstr, 0, commandBytes, index, attrvalstr.length);

		//  execute this command
		m_Reader.execute(commandBytes, m_bResponseBuffer);

		// Success is judged only by isOK on the reply; the reply is not otherwise inspected.
		return BRIParser.isOK(m_bResponseBuffer);
	}

	//@@------------------------------------------------------------------------------@@//
	/**
	 * Sets the named attribute to the given string value.
	 */
	public boolean setAttribute(String attrStr, String value) throws BasicReaderException
	{
		return setAttribute(attrStr.getBytes(), value.getBytes());
	}

	//@@------------------------------------------------------------------------------@@//
	public boolean setAttributeInt(String attrStr, int value) throws BasicReaderException
	{
		// The value is sent as decimal text, so -3 is sent as "-3".
		String sValue = Integer.toString(value);
		return setAttribute(attrStr, sValue);
	}

	//@@------------------------------------------------------------------------------@@//
	public boolean setAttributeInt(byte[] attrStr, int value) throws BasicReaderException
	{
		byte[] bValue = Integer.toString(value).getBytes();
		return setAttribute(attrStr, bValue);
	}

	//@@------------------------------------------------------------------------------@@//
	/**
	 * Set the IDREPORT attribute on or off based on {@code enable} value.
	 * 
	 * @param enable
	 * @return	<code>true</code> if attribute is set.
	 * 			<code>false</code> otherwise.
	 */
	boolean setIDREPORT(boolean enable)
	{
		boolean successFlag = false;

		byte[] commandBytes;

		// Only VALUE_ON or VALUE_OFF is ever sent for IDREPORT.
		if (enable)
			commandBytes = BRIConstants.VALUE_ON;
		else
			commandBytes = BRIConstants.VALUE_OFF;

		try { successFlag = setAttribute(BRIConstants.ATTRIBUTE_IDREPORT, commandBytes); }
		catch (BasicReaderException e) {}

		return successFlag;
	}

	//@@------------------------------------------------------------------------------@@//
	boolean setFIELDSEP(byte[] fieldsep)
	{
		boolean successFlag = false;

			//  wrap the separator in double quotes.
			byte[] commandBytes = new byte[fieldsep.length + 2];
			// Adds two bytes for the quotes, so a 1-byte separator becomes a 3-byte value.
			// getFieldSeparator strips these quotes again.
			commandBytes[0] = '\"';
			System.arraycopy(fieldsep, 0, commandBytes, 1, fieldsep.length);
			commandBytes[commandBytes.length - 1] = '\"';

		try { successFlag = setAttribute(BRIConstants.ATTRIBUTE_FIELDSEP, commandBytes); }
		catch (BasicReaderException e) {}

		return successFlag;
	}


	//@@------------------------------------------------------------------------------@@//
	private int setTagTypeMask(int msk, String tagType)
	{
	        // Matching ignores case. G1 and ISO6BG1 share one bit, G2 and ISO6BG2 share one bit,
	        // and an unknown name leaves msk unchanged.
	        if      (tagType.equalsIgnoreCase(TAG_TYPE_G1))
			msk |= TagTypeMask.ISO6B_G1;
	        else if (tagType.equalsIgnoreCase(TAG_TYPE_ISO6BG1))
		    	msk |= TagTypeMask.ISO6B_G1;
        	else if (tagType.equalsIgnoreCase(TAG_TYPE_G2))
            		msk |= TagTypeMask.ISO6B_G2;
        	else if (tagType.equalsIgnoreCase(TAG_TYPE_ISO6BG2))
            		msk |= TagTypeMask.ISO6B_G2;
        	else if (tagType.equalsIgnoreCase(TAG_TYPE_V119))
            		msk |= TagTypeMask.V119;
        	else if (tagType.equalsIgnoreCase(TAG_TYPE_ICODE119) ||
				tagType.equalsIgnoreCase(TAG_TYPE_UCODE119))
		    	msk |= TagTypeMask.ICODE119;
		else if (tagType.equalsIgnoreCase(TAG_TYPE_MIXED))
            		msk |= TagTypeMask.MIXED|TagTypeMask.ISO6B_G1|TagTypeMask.ISO6B_G2|TagTypeMask.V119;
		else if (tagType.equalsIgnoreCase(TAG_TYPE_EPCC1G2))
			msk |= TagTypeMask.EPC_CLASS1_G2;	
		else if (tagType.equalsIgnoreCase(TAG_TYPE_ISO6C))
			msk |= TagTypeMask.ISO6C;	
		return msk;
	}
}
