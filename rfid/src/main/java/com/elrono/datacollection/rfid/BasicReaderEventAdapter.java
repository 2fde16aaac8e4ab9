package com.elrono.datacollection.rfid;

/**
 * Every BasicReaderListener method here does nothing, so subclasses override only the callbacks
 * they need.
 */
public abstract class BasicReaderEventAdapter implements BasicReaderListener {

	/** Called on receipt of a radio event.
	 * 
	 * @param evt Radio event information.
	 */
	public void radioEvent(BasicReaderEvent evt) {
		// do nothing
	}

	/** Called on receipt of a reader trigger press.
	 * 
	 * @param evt Trigger event information.
	 */
	public void triggerEvent(BasicReaderEvent evt)	{
		// do nothing
	}
	
	public void dceEvent(BasicReaderEvent evt)	{
	    // do nothing
	}	

}
