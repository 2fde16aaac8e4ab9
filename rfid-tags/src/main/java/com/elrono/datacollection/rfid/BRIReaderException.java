package com.elrono.datacollection.rfid;

/**
 * <code>BRIReaderException</code> is thrown for
 * errors related to the Base Reader Interface and reader operations.
 */
public class BRIReaderException extends Exception
{
    //@@--------------------------- [ Error Codes ] ---------------------------@@//
    private static final int ERROR = -1;
    /**
     * getMessage gives this code its own text. Every other code, ERROR included, falls through to
     * the generic message that carries the number.
     */
    public static final int CONTINUOUS_READ_NOT_STARTED = -10;



    //@@--------------------------- [ Data Members ] ---------------------------@@//
   /**
    * The error code of the exception.
    *
    * @serial
    * @see #getErrorCode
    */
    private int m_iErrorCode;



    //@@--------------------------- [ Constructors ] ---------------------------@@//
    /**
     * Prevent one from constructing this class with no parameters.
     */
    private BRIReaderException()
    {
        // Both constructors without a code are private, so outside callers must always pass an
        // error code. ERROR is only assigned from inside this class.
        this(BasicReaderException.getMessage(ERROR));
    }



    /**
     * Constructs an <code>BRIReaderException</code> with the
     * specified detail message. The error code is set to
     * ERROR.
     *
     * @param s		the detail message
     */
    private BRIReaderException(String s)
    {
        super(s);
        this.m_iErrorCode = ERROR;
    }



    /**
     * Constructs an <code>BRIReaderException</code> with the 
     * specified detail error code.
     *
     * @param iErrorCode		The error code
     */
    public BRIReaderException(int iErrorCode)
    {
        // The message is built from the code at construction. For example, passing
        // CONTINUOUS_READ_NOT_STARTED yields the continuous-read text.
        super(getMessage(iErrorCode));
        this.m_iErrorCode = iErrorCode;
    }



    /**
     * Constructs an <code>BRIReaderException</code> with the
     * error code specified and detail message specified.
     *
     * @param s		the detail message
     * @param iErrorCode		The error code
     */
    public BRIReaderException(String s, int iErrorCode)
    {
        // The caller's message is kept as given. The code is stored without being checked against
        // the known codes.
        super(s);
        this.m_iErrorCode = iErrorCode;
    }



    //@@--------------------------- [ Accessors ] ---------------------------@@//
    /**
     * Returns the error code for this exception.
     *
     * @return The error code
     * @see #m_iErrorCode
     */
    public int getErrorCode()
    {
        return m_iErrorCode;
    }



    /**
     * Returns a <code>String</code> that contains a
     * description of the specified BRIReaderException error.
     *
     * @param	iErrorCode   The error code
     *
     * @return  The string excerpt that contains the error description
     */ 
    protected static String getMessage(int iErrorCode)
    {
        // Unknown codes still get a message. For example, code -3 gives "BRIReaderException, error
        // code = -3".
        switch (iErrorCode)
        {
            case CONTINUOUS_READ_NOT_STARTED:
              return "A continuous read with the polling option has not been started";

            default:
                return "BRIReaderException, error code = " + iErrorCode;
        }
    }
}
