package com.elrono.datacollection.rfid;

import java.util.EventObject;

/**
 * Represents a Reader event.
 * <p>
 * This class contains an event object that represents the event notification information for RFID readers 
 * and data collection engines (DCEs). 
 * The event type determines the data available in the event object.
 * 
 * An event object can contain any of the following:
 * <ul>
 * <li>a radio event
 * <li>a tag event
 * <li>a trigger event
 * <li>a DCE event
 * </ul>
 * 
 * <pre>
     * Event Type      Defined Callback Types       
     *=============================================
     * Radio              radioEvent
     * Tag                tagEvent
     * Trigger            triggerEvent
     * DCE                dceEvent
 * </pre>
 * 
 * Check the event type by calling getEventType() before interpreting the event data. 
 *
 * @see com.elrono.datacollection.rfid.BasicEPCReader
 * @see com.elrono.datacollection.rfid.BasicReaderEvent#getEventType()
 * @see com.elrono.datacollection.rfid.BasicReaderException
 *
 */
public class BasicReaderEvent extends EventObject
	{
		
	// Event types
	public final static int EVT_UNKNOWN = 1;
	/**
	 * EVT_UNKNOWN is the type after clear(). Of the setters here, only setTriggerNameLen and
	 * setRadioDutyCycleTimeleft change the type.
	 */
	public final static int EVT_TRIGGER = 2;
	public final static int EVT_RADIO = 3;
	public final static int EVT_DCE = 4;
	public final static int EVT_TAG = 5;
	
	// Internal events (not seen by applications)
	final static int EVT_READER_RECONNECTED = 21;	// used to signal a re-connection has been reestablished
	
	/**
	 * Capacity of the single data buffer. Trigger names, DCE data and tag data all share it, so
	 * none of them can exceed 200 bytes.
	 */
	public final static int EVT_MAX_TRIGGER_NAME_SIZE = 200;
	
	/**
	 * Has a private constructor, so it is used only for its constants. DCE_EVT_UNSUPPORTED stays
	 * package-private.
	 */
	public class DCEEventTypes  {
		// The following trigger types are used to indicate DCE events
		final static int DCE_EVT_UNSUPPORTED = 0;
		public final static int DCE_EVT_UNKNOWN = 1;
		public final static int DCE_EVT_SHUTDOWN = 2;
		public final static int DCE_EVT_BUTTON = 3;
		public final static int DCE_EVT_DEVICE = 4;

		private DCEEventTypes() {
		}
	}
	
	// Data access
	// These fields have package access so that other classes of the package can fill in events.
	int eventType;
	byte[] 	triggerName = new byte[EVT_MAX_TRIGGER_NAME_SIZE];	// event data buffer (trigger name, DCE data or tag data)
    int		triggerNameLen;										//   number of valid bytes in triggerName
	int 	gpioState;
	int 	radioDutyCycleTimeleft;
	int 	dceEventType;
		
	public BasicReaderEvent(Object source) {
		super(source);
		clear();
	    }
		
	/**
	 * The caller must already have written triggerLen bytes into triggerName. The length is not
	 * checked against the buffer size.
	 */
	void setTriggerNameLen(int triggerLen) { 
		eventType = EVT_TRIGGER;										
		triggerNameLen = triggerLen;
	}
	
	/**
	 * Unlike the other setters, this one leaves eventType unchanged.
	 */
	void setGPIOstate(int gpioState) { 
		this.gpioState = gpioState;	
	}
	
    void setRadioDutyCycleTimeleft(int radioDutyCycleTimeleft) {
        eventType = EVT_RADIO;
        this.radioDutyCycleTimeleft = radioDutyCycleTimeleft;
    }

	/**
	 * Returns a copy trimmed to triggerNameLen, so it stays valid after the queue reuses this
	 * event object.
	 */
	public byte[] createTriggerNameByteArray() {
		byte[] b = new byte[triggerNameLen];
		System.arraycopy(triggerName, 0, b, 0, triggerNameLen);
		return b;
	}
	
	   /**
     * Retrieve the event type.
     *
     * @return the event type
     */
	public int getEventType() { return eventType; } 

    /**
     * Retrieve the trigger name. The calling function is expected to manage
     * the byte stream length. Use getTriggerNameLen() to obtain the length of 
     * the desired portion of the stream.
     * 
     * @return the trigger name byte stream
     *
     */
	public byte[] getTriggerName() {
		// Returns the live buffer, not a copy. Bytes past triggerNameLen are leftovers, and the
		// contents change when the event slot is reused.
		return triggerName;
	}
	
	/**
	 * Returns the trigger name, as a string
	 * 
	 */
	public String getTriggerNameString() {
		// Decoded with the platform default charset.
		return (new String(triggerName, 0, triggerNameLen));
	}
	
    /**
     * Retrieve the trigger name length or the number of bytes in the
     * trigger name that should be used.
     * 
     * @return the length of trigger name
     *
     */
	public int getTriggerNameLen() {
		return triggerNameLen; 
	}

    /**
     * Retrieve the GPIO state.
     * 
     * @return the state of the GPIO state
     *
     */
	public int getGpioState() {
		return gpioState;
	}
	
    /**
     * Retrieve the time left in radio duty cycle.
     *
     */
    public int getRadioDutyCycleTimeleft() {
        return radioDutyCycleTimeleft;
    }
    
    /**
     * Retrieve the DCE event type
     *
     */
    public int getDCEEventType() { 
        return dceEventType; 
    }

    /**
     * Retrieve the DCE data
     *
     */
    public byte[] getDCEData() {
        // DCE data and tag data are the same buffer and length as the trigger name; getEventType()
        // decides which reading applies.
        return triggerName;
    }
    
    /**
     * Returns the DCE data, as a string
     * 
     */
    public String getDCEDataString() {
        return (new String(triggerName, 0, triggerNameLen));
    }
    
    /**
     * Retrieve the length of DCE data
     *
     */
    public int getDCEDataLen() {
        return triggerNameLen; 
    }
    /**
     * Retrieve the tag data
     *
     */
    public byte[] getTagData() {
        return triggerName;
    }
    
    /**
     * Returns the tag data, as a string
     * 
     */
    public String getTagDataString() {
        return (new String(triggerName, 0, triggerNameLen));
    }
    
    /**
     * Retrieve the length of tag data
     *
     */
    public int getTagDataLen() {
        return triggerNameLen; 
    }
    
	/**
	 * Zeroes only the length, not the buffer bytes. Also called from the constructor, so a new
	 * event starts as EVT_UNKNOWN.
	 */
	void clear() {
		eventType = EVT_UNKNOWN;
		triggerNameLen = 0;
		gpioState = 0;
		radioDutyCycleTimeleft  = 0;
		dceEventType = DCEEventTypes.DCE_EVT_UNKNOWN;
	}
	
	}
