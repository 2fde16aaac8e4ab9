package com.elrono.datacollection.rfid;

/** 
 * An abstract class for receiving <code>RFIDButtonEvent</code>s.  You can
 * use a subclass of this class to register with
 * <code>RFIDButton</code>s.  This abstract class is used for convienence so 
 * that all methods need not be overridden.
 */
public abstract class RFIDButtonAdapter implements RFIDButtonListener
{
  /**
   * Invoked when a button is pressed.
   *
   * @param bevent    The RFID button event
   */
  public void buttonPressed(RFIDButtonEvent bevent)
  {

  }



  /**
   * Invoked when a button is released.
   *
   * @param bevent    The RFID button event
   */
  public void buttonReleased(RFIDButtonEvent bevent)
  {

  }
}
