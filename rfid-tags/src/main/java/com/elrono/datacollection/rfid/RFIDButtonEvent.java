package com.elrono.datacollection.rfid;

import java.util.EventObject;

/** 
 * A   
 * <code>RFIDButtonEvent</code> is fired when a button
 * has been presesed.
 */
public class RFIDButtonEvent extends EventObject
{
  //@@--------------------------- [ Constants ] ---------------------------@@//
  public class ButtonStates
  {
    /**
     * RELEASED is 0, the same as a default-initialized int. PRESSED is 1.
     */
    public static final int RELEASED = 0;
    public static final int PRESSED = 1;
    /**
     * The private constructor keeps this holder of constants from being instantiated outside this
     * class.
     */
    private ButtonStates() { };
  }


 
  //@@--------------------------- [ Data Members ] ---------------------------@@//
  /**
    * The button state of the RFID button
    * 
    * @serial
    * @see #getButtonState
    */
  int buttonState;

  /**
    * The id of the button
    * 
    * @serial
    * @see #getButtonID
    */
  int buttonID;


  //@@--------------------------- [ Constructors ] ---------------------------@@//
  /**
   * Constructs an <code>RFIDButtonEvent</code> recording the
   * <code>buttonState</code> for a <code>buttonID</code>.
   *
   * @param source           The RFID button object
   * @param buttonState      The RFID button's button state
   * @param buttonID         The ID of the button
   */
  public RFIDButtonEvent(Object source, int buttonState, int buttonID)
  {
    // EventObject rejects a null source with IllegalArgumentException. The button state and ID are
    // stored without range checks.
    super(source);
    this.buttonState = buttonState;
    this.buttonID = buttonID;
  }

  

  //@@--------------------------- [ Accessors ] ---------------------------@@//
  /**
   * Returns the button state of the RFID button.
   *
   * @return The RFID button's button state
   * @see #buttonState
   */
  public int getButtonState()
  {
    return buttonState;
  }



  /**
   * Returns the ID of the button that generated the event.
   *
   * @return The associated button's ID
   * @see #buttonID
   */
  public int getButtonID()
  {
    return buttonID;
  }
}
