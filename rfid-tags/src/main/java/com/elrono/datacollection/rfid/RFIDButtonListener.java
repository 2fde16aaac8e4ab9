package com.elrono.datacollection.rfid;

import java.util.EventListener;

/** 
 * A listener for <code>BasicReader</code> button events.  When the
 * framework sends a button signal, an event is generated for every
 * listener in the active listener list.
 */
public interface RFIDButtonListener extends EventListener
{
  //@@--------------------------- [ Methods ] ---------------------------@@//
  /**
   * Invoked when a trigger button has been pressed.
   *
   * @param bevent    The RFID button event
   */
  void buttonPressed(RFIDButtonEvent bevent);



  /**
   * Invoked when a trigger button has been released.
   *
   * @param bevent    The RFID button event
   */
  void buttonReleased(RFIDButtonEvent bevent);
}
