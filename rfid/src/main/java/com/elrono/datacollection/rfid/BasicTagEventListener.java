package com.elrono.datacollection.rfid;

import java.util.EventListener;

/**
 * Listener interface for tag events. 
 *
 */
public interface BasicTagEventListener extends EventListener {
    
    /** Called on receipt of a tag event.
     * 
     * @param evt Tag event information.
     */
    void tagEvent(BasicReaderEvent evt);
}
