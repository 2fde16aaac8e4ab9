package com.elrono.datacollection.rfid;

/** 
 * The <code>Tag</code> class is a container class used to hold the
 * <code>TagFields</code> containing the field data gathered during
 * a read operation on a tag.
 */
public class Tag 
{          
	/**
	 * This is the read-only 
	 * tag key.
	 * 
	 * @serial
	 * @see #getTagKey
	 */
	private byte[] m_TagKey = null;
	/**
	 * This flag indicated if the associated TagField data has
	 * had its isDirty flag set.
	 * 
	 * @serial
	 */
	private boolean m_fDirty = false;

	/**
	 * This list contains data for each of the tag fields.
	 * 
	 * @serial
	 */
	public TagFields tagFields = null;

	//@@--------------------------- [ Constructors ] ---------------------------@@//
	/**
	 * The public constructor to allocate the TagFields list.
	 *
	 * @param tagKey The byte array holding the tag key.
	 */ 
	public Tag(byte[] tagKey)           		
	{          

		// The key array is stored by reference, so later changes to the caller's array show
		// through getTagKey and toString.
		m_TagKey = tagKey;  	             
		// Created here so isDirty and isError can use tagFields, as long as the public field is
		// not replaced with null.
		tagFields = new TagFields();	        	
	}           	        




	//@@--------------------------- [ Accessors ] ---------------------------@@//
	/**
	* Retrieve the byte array representing
	* the tag key of the object.
	* 
	* @return The tag key byte array.
	*/
	public byte[] getTagKey() { 

		return m_TagKey; 
	};


	/**
	* Retrieves if one or more TagField objects of the Tag have
	* had their dirty flag set.
	* 
	* @return <code>true</code> if the tag is dirty.<br>
	* <code>false</code> otherwise.
	*/
	public boolean isDirty() {

		//  this is dirty if tagFields are dirty
		return tagFields.isDirty();
	}

	/**
	* Retrieves if any TagField of the Tag has a non-zero status.
	* 
	* @return <code>true</code> if the tag is in error.<br>
	* <code>false</code> otherwise.
	* 
	*   If any fields of the tag is in error, return true
	*/
	public boolean isError() {

		//  For ALL tag fields, has the error flag been set?
		boolean fError = false;
		int count = tagFields.getItemCount();
		// A tag with no fields is never in error.
		if (count > 0)
		{
			TagField [] array = tagFields.getFieldArray();
			// Only the first count entries are examined. The loop stops at the first non-zero
			// status.
			for (int i=0; i<count; i++)
			{
				//  has the error flag for this field been set?
				if (array[i].getStatus() != TagField.STATUS_OK)
				{
					fError = true;
					break;		
				}
			}
		}
		return fError;
	}

	/**
	* Convert Tag to a string. This function return the key in string format,
	* skipping its first byte.
	*/
	public String toString()
	{
		// Skips the key's first byte and decodes the rest with the default charset. For example, a
		// 5-byte key gives 4 characters.
		return new String(m_TagKey, 1, (m_TagKey.length -1) );
	}
}
