package com.elrono.datacollection.rfid;

import java.util.EventListener;

/** 
 * A listener for <code>DataCollectionEngine</code> connect state events.
 */
public interface DCEDeviceConnectStateListener extends EventListener
{
  //@@--------------------------- [ Methods ] ---------------------------@@//
  /**
   * Invoked when the connect state of an RFID device has changed.
   *
   * @param event    The connect state event
   */
  void connectStateChanged(DCEDeviceConnectStateEvent event);
}
