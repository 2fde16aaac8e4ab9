package com.elrono.datacollection.rfid;

import java.util.EventObject;

/** 
 * A   
 * <code>DCEDeviceConnectStateEvent</code> is fired when the connectd state
 * of the device changes.
 */
public class DCEDeviceConnectStateEvent extends EventObject
{
  //@@--------------------------- [ Constants ] ---------------------------@@//
  public class ConnectStates
  {
    /**
     * The states start at 1, so a connectState of 0 matches none of them. The constructor stores
     * whatever value it is given.
     */
    public static final int OFFLINE = 1;
    public static final int CONNECTING = 2;
    public static final int CONNECTED = 3;
    /**
     * The private constructor keeps this holder of constants from being instantiated outside this
     * class.
     */
    private ConnectStates() { };
  };


  //@@--------------------------- [ Data Members ] ---------------------------@@//
  /**
    * The connect state of the RFID device
    * 
    * @serial
    * @see #getConnectState
    */
  int connectState;

  /**
    * The reader id of the reader
    * 
    * @serial
    * @see #getReaderID
    */
  int readerID;


  //@@--------------------------- [ Constructors ] ---------------------------@@//
  /**
   * Constructs an <code>DCEDeviceConnectStateEvent</code> recording an RFID 
   * <code>connectState</code> for a <code>readerID</code>.
   *
   * @param source             The RFID reader object
   * @param connectState       The RFID device's connect state
   * @param readerID           The ID of the reader
   */
  public DCEDeviceConnectStateEvent(Object source, int connectState, int readerID)
  {
    // EventObject rejects a null source with IllegalArgumentException. The state and reader ID are
    // stored unchecked.
    super(source);
    this.connectState = connectState;
    this.readerID = readerID;
  }

  

  //@@--------------------------- [ Accessors ] ---------------------------@@//
  /**
   * Returns the connect state of the RFID device.
   *
   * @return The RFID device's connect state
   * @see #connectState
   */
  public int getConnectState()
  {
    return connectState;
  }



  /**
   * Returns the ID of the reader that generated the event.
   *
   * @return The associated reader's ID
   * @see #readerID
   */
  public int getReaderID()
  {
    return readerID;
  }
}
