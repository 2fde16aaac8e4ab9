package com.elrono.datacollection.rfid;

import java.util.EventListener;

/** 
 * A listener for <code>BasicRFIDReader</code> tag read events.
 * When the framework sends a valid tag signal, an event is generated 
 * for every listener in the active listener list.
 */
public interface TagEventListener extends EventListener
{
	//@@--------------------------- [ Methods ] ---------------------------@@//
	/**
	 * Invoked when tag data has been read.
	 *
	 * @param tagEvent the Tag Event created by the read operation
	 * 
	 */
	void tagRead(TagEvent tagEvent);
}
