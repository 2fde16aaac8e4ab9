package com.elrono.datacollection.rfid;

import java.util.EventListener;

/**
 * The common listener interface for RFID-enabled readers.
 * <p>
 * Applications implement this interface to receive event notifications by
 * registering the listener with a reader through addEventListener() and removeEventListener().
 *
 * @see BasicReaderEvent
 */

public interface BasicReaderListener extends EventListener {
	
/**
 * Tell listening programs that a radio event has occurred.
 * 
 * @param evt Contains event type and related data
 */
    void radioEvent(BasicReaderEvent evt);

	/**
	 * Tell listening programs that a trigger press or release has occurred.
	 * @param evt Contains event type and related data
	 */
	void triggerEvent(BasicReaderEvent evt);
	
	/**
	 * Tells listening programs that a DCE event has occurred.
	 * @param evt Contains event type and related data
	 */
	void dceEvent(BasicReaderEvent evt);

}
