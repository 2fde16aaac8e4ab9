package com.elrono.datacollection.rfid;

/**
 * This is a BRI specific exception. It is
 * thrown when ever an error occurs. 
 * 
 */
public class BRIParserException extends java.lang.Exception 
{

    /**
     * Exception code for Parsing error.
     */
    public static final int PARSING_ERROR = 1;

    /**
     * Exception code for Buffer too small error.
     */
    public static final int BUFFER_TOO_SMALL = 2;

    /**
     * Exception code for conflicting BRI keyword error.
     */
    public static final int BRI_KEYWORD_NOT_ALLOWED = 3;

    /**
     * Exception code for mismatch in parentheses error.
     */
    public static final int BRI_MISMATCHED_PARENTHESES = 4;

    /**
     * Exception for COMMAND_ERROR.
     */
    public static final int COMMAND_ERROR = 20;

    /**
     * Exception code for OUT_OF_MEMORY_ERROR error.
     */
    public static final int OUT_OF_MEMORY_ERROR = 21;

    /**
     * Error code.
     */
    private int m_iErrorCode;

    /**
     * Constructs a BRIParserException with a specified errorCode
     * and an error message that describes the error.
     * 
     * @param errorCode the error code
     */
    public BRIParserException(int errorCode)
    {
        // The message is built by a static call because no instance method may run before super();
        // this getMessage(int) takes an argument, so it does not override Throwable.getMessage().
        super(getMessage(errorCode));
        m_iErrorCode = errorCode;
    }

    /**
     * Constructs a BRIParserException with a specified errorCode
     * and an error message that describes the error.
     * 
     * @param detailMessage description of the error.
     * @param errorCode the error code
     */
    public BRIParserException(String detailMessage, int errorCode)
    {
        // The message text and the code are kept separately, so the message need not match what
        // getMessage(errorCode) would return.
        super(detailMessage);
        m_iErrorCode = errorCode;
    }

    /**
     * Get the error code
     * @return m_iErrorCode 
     */
    public int getErrorCode()
    {
        return m_iErrorCode;
    }

    /**
     * Get the message corresponding to the error code.
     * @param errorCode Error code
     * @return message string corresponding to the error code
     */
    public static String getMessage(int errorCode)
    {
        StringBuffer errMessage = new StringBuffer();
        switch (errorCode)
        {
            case PARSING_ERROR: errMessage.append("Parsing error"); break;
            case BUFFER_TOO_SMALL: errMessage.append("Buffer is too small for the data"); break;
            case BRI_KEYWORD_NOT_ALLOWED: errMessage.append("A conflicting BRI keyword is used"); break;
            case BRI_MISMATCHED_PARENTHESES: errMessage.append("Mismatched parentheses"); break;
            // Codes 20 and 21 report errors returned by the reader, not local parsing failures.
            case COMMAND_ERROR: errMessage.append("Reader response indicates command error"); break;
            case OUT_OF_MEMORY_ERROR: errMessage.append("Reader response indicates out of memory error"); break;
            // Codes without a case, including the unused range 5 to 19, still get a message; code
            // 7, for example, gives "BRIParserException, error code = 7".
            default: errMessage.append("BRIParserException, error code = ").append(errorCode);
        }
        return errMessage.toString();
    }
}
