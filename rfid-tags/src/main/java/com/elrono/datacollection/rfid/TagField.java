package com.elrono.datacollection.rfid;

/**
 * Holds one tag field's raw bytes, the status of the last read or write, and a dirty flag that
 * marks data still to be written.
 */
public class TagField {
	// Status codes returned after a field read/write operation
	public static final int STATUS_OK = 0;
    public static final int STATUS_READ_ERROR = 1;
    public static final int STATUS_WRITE_ERROR = 2;
    public static final int STATUS_PRIVILEGE_ERROR = 3;
    public static final int STATUS_UNKNOWN = 4;            // Error other than the cases above
    public static final int STATUS_AD_ERROR = 5;           // Tag AD error
    public static final int STATUS_PC_ERROR = 6;           // Tag PC error
	
	/**
	 * Indexed by byte length minus one, so a byteLength of 2 allows values up to 0xFFFF (65535).
	 */
	private static final long[] MAX_INT_DATA_VALUES = {0xFFL,        // 1 byte
		                                                 						  0xFFFFL,      // 2 bytes
												                                  0xFFFFFFL,    // 3 bytes
												                                  0xFFFFFFFFL}; // 4 bytes
	
	byte[] fieldData = null;
	int status = STATUS_OK;
	private boolean m_fDirty = false;
	
	/* package */ TagField(byte[] data, boolean dirty) {
		fieldData = data;
		m_fDirty = dirty;
	}
	
	/**
	 * Data supplied by a public caller counts as changed, so it starts dirty.
	 */
	public TagField(byte[] data) {
		fieldData = data;
		m_fDirty = true;
	}
	
	/**
	 *  Returns byte array of data associated with this field.
     * @return data associated with field.
	 */
	public byte[] getData() {
		return fieldData;
	}
	
	/**
	 *  Returns string of data associated with this field.  
     * @return String representation of the data.
	 */
	public String getDataString() {
		// Bytes are decoded with the platform default charset.
		return new String(fieldData);
	}

	/**
	 *  Returns integer value from associated with this field.<br><p>
	 *  If data field contains 'H' as the first character, it is interpreted as hexadecimal format data.<br>
	 *  <p>If data field does <b>not</b> contain an 'H' as the first character, it is interpreted as decimal format data.
  	 *  @return Integer value of the data.
	 *  @throws NumberFormatException - if the string does not contain a parsable integer.
	 */
	public int getDataInt() {
		String str = getDataString();
		// "H1F" and "31" both give 31. Only an uppercase 'H' selects hex. "HFFFFFFFF" exceeds the
		// int range and throws, so such values need getDataLong.
		if (str.startsWith("H") == true)
			return Integer.parseInt((str.substring(1)), 16);
		else
			return Integer.parseInt(str);
	}	
	
	/**
	 *  Returns long value formed from data associated with this field.<br><p>
	 *  If data field contains 'H' as the first character, it is interpreted as hexadecimal format data.<br>
	 *  If data field does <b>not</b> contain an 'H' as the first character, it is interpreted as decimal format data.
 	 *  @return Long value of the data.
	 *  @throws NumberFormatException if the string argument does not contain a parsable long.
	 */
	public long getDataLong() {
		String str = getDataString();
		if (str.startsWith("H") == true)
			return Long.parseLong((str.substring(1)), 16);
		else
			return Long.parseLong(str);
	}	
	
	/**
	 * Returns status from last read or write operation (See constants defined in TagField).
     * @return Status value from last operation.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 *  Called to determine if field data has changed.
	 *  @return true if the field data has changed.
	 */
	public boolean isDirty() {
		return m_fDirty;
	}
	
	/**
	 * Called to set or reset the dirty flag.
	 * @param fDirty True to indicate the field data has changed.
	 */
	public void setDirty(boolean fDirty) {
		m_fDirty = fDirty;
	}
	
	/**
	 * Set field from byte array.
	 * @param fieldData The data represented by this class.
	 */
	public void setData(byte[] fieldData) {
		this.fieldData = fieldData;
		m_fDirty = true;
	}
	
    /**
     * Set field data from a string.
     * @param dataStr The data represented by this class.
     */
    public void setData(String dataStr) {
        // Encodes with the platform default charset, matching getDataString.
        setData(dataStr.getBytes());
    }

    /**
     * Set field data from a string and padding length.
     * @param dataStr The data represented by this class.
     * @param padByte Byte value of pad character to use if data is less than field length.
     * @param length Length of the target field.
     */
    public void setData(String dataStr, byte padByte, int length) {
    	// Result is always exactly length bytes. "AB" with pad ' ' and length 4 gives "AB  ",
    	// while "ABCDEF" is cut to "ABCD".
    	byte[] targetField = new byte[length];
    	int padCount;
    	
        byte[] srcField = dataStr.getBytes();
        int srcLength = srcField.length;
        padCount = length - srcLength;
        
        if (padCount > 0) {
            // copy source, then fill the remainder with the pad byte
        	System.arraycopy(srcField, 0, targetField, 0, srcLength);
            for (int i = 0; i < padCount; i++) {
                targetField[srcLength+i] = padByte;
            }
        } else {
        	System.arraycopy(srcField, 0, targetField, 0, length);
        }
        
        setData(targetField);
    }

    /**
     * Set field data from a long value and byte length (formatted with leading 'H').<br>
     * a Byte length of 4 means the max hex value is 0xFFFFFFFF ('HFFFFFFFF').<br>
     * @param value Value to be converted to hex string of data field byte length.
     * @param byteLength Byte length of the data field.
     * @return True if method was successful.
     */
    public boolean setDataHex(long value, int byteLength) {
        boolean result = true;
        // Two hex digits per byte, plus one leading slot for 'H'. Value 0x1F with byteLength 2
        // becomes "H001F".
        int charLength = byteLength *2;
        byte[] targetField = new byte[charLength+1];

        // convert value to hex string
        String hexStr = Long.toHexString(value);
        byte[] srcField = hexStr.getBytes();
        
        // get difference between target size and converted size
        int padCount = charLength - srcField.length;
        
        // Negative values are rejected, since toHexString would render them as 16 two's-complement
        // digits.
        if ((value >= 0) && (byteLength > 0)) {
            if (padCount > 0) {
                targetField[0] = (byte)'H';
                // pad with zeros
                for (int i=1; i <= padCount; i++) {
                    targetField[i] = (byte)'0';
                }
                System.arraycopy(srcField, 0, targetField, padCount+1, srcField.length);
            } else if (padCount == 0) {
                targetField[0] = (byte)'H';
                System.arraycopy(srcField, 0, targetField, 1, srcField.length);
            } else {
                // Too many digits to fit, so the existing data and dirty flag are left unchanged.
                result = false;  // value is greater than the char length
            }
            
            if (result == true) {
                setData(targetField);
            }
        } else {
            result = false;
        }
        
        return result;
    }
    
    /**
     * Set field data from a long value up to 4 byte length.
     * @param value Value to be converted to string of data field byte length.
     * @param byteLength Byte length of the data field (max of length 4 bytes).
     * @return True if method was successful.
     */
    public boolean setDataInt(long value, int byteLength) {
        boolean result = true;
        
        // Only byte lengths 1 to 4 are accepted. The value is stored as unpadded decimal text, so
        // 42 becomes "42".
        if ((byteLength > 0) && (byteLength <= MAX_INT_DATA_VALUES.length)) {
            if ((value < 0) || (value > MAX_INT_DATA_VALUES[byteLength-1])) {
                result = false;
            } else {
                setData(Long.toString(value).getBytes());
            }
        } else {
            result = false;
        }
        return(result);
    }
    
	 /**
	  *  Returns string of data associated with this field.
	  *  @return String representation of the field data.
	  */
	public String toString() {
		return new String(fieldData);
	}
	
	/* package */ void setStatus(int status) {
		this.status = status;
	}
}
