package com.elrono.datacollection.rfid;

import java.util.EventObject;

/** 
 * This event is raised when BasicRFIDReader receives raw tag data from
 * an inventory scan operation.
 */
public class TagEvent extends EventObject 
{         
	/**
	 * The tag and raw data stay null until setTagData is called.
	 */
	public TagEvent(Object source)   
	{ 
		super(source); 
	}             

	/** The Tag object parsed from the raw tag data. */
	private Tag m_Tag = null;         

	/** Holds the RFID tag data received in this event. This data is
	 *  provided in Byte Format. 
	 */
	private byte[] m_RawTagData = null;         

	/**
	 * Returns a reference to a Tag object parsed from m_RawTagData,
	 * or null if the data could not be parsed.
	 * 
	 * @return the Tag instance
	 * 
	 */   
	public Tag getTag()   
	{ 
		// Null before setTagData, or when the last data could not be parsed.
		return m_Tag; 
	}    
        
	/**
	 * Raw tag data as a byte array.
	 */  
	public byte[] getTagData() 
	{
		return m_RawTagData; 
	}             
    
	public String getTagDataString()
	{
		// Requires setTagData to have been called first. Decodes with the default charset.
		return new String(m_RawTagData);
	}        
                
	/**
	 * Set the raw tag data buffer.  This method is
	 * used to store the raw tag data and parse the tag from it.
	 * 
	 */      
	void setTagData(byte[] bTagData, int bytesRead) 
	{
		//  update the rawTagData array
		m_RawTagData = new byte[bytesRead];
		// Only the first bytesRead bytes are copied, so the caller may reuse bTagData. bytesRead
		// must not exceed its length.
		System.arraycopy(bTagData,0,m_RawTagData,0,bytesRead);

		//  null the key
		m_Tag = null;        
           		
		//  parse the tag; it stays null if the data cannot be parsed.
		try
		{
			// m_Tag was cleared just above, so a failed parse leaves null rather than a Tag from
			// earlier data.
			m_Tag = BRIParser.getTag(m_RawTagData, BRIReader.FIELD_SEPARATOR);
		}
		catch (BRIParserException e) 
		{
		}
	}                
}
