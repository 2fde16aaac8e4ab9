package com.elrono.datacollection.rfid;

/**
 * Byte patterns used to build reader commands and to recognise reader replies. Replies are matched
 * as raw bytes, so any change to spelling, case or byte order changes which replies are
 * recognised. The string literals are turned into bytes by getBytes() with the platform default
 * charset. Every caller shares these same array instances, so writing into one changes it for all
 * of them. EOF is the terminator that BasicBRIReader sends after every command. EVENT_END is the
 * default end marker for events. initReader swaps in OLD_EVENT_END when the firmware reports major
 * version 1 or 2 with a minor version below 12. The DCE_ reply patterns are checked by the
 * byte-array execute once a command has no recorded error: both timeout forms raise -55, both busy
 * forms raise -56, and the unavailable form raises -57. NOMINAL_RESPONSE_BUFFER_SIZE sizes the
 * single 1000-byte buffer that BasicBRIReader passes as the expected response to every internal
 * command, such as TRIGGERWAIT and the serial setup commands.
 */
class BRIConstants {

	// *** Basic BRI commands and responses *** //
	
	// nominal min responses buffer length
	final static int NOMINAL_RESPONSE_BUFFER_SIZE = 1000;
	
	// command error message
	public static final byte[] BRI_COMMAND_ERROR = "ERR".getBytes();

	// out of memory error message
	public static final byte[] BRI_OUT_OF_MEMORY_ERROR = "MERR".getBytes();
	
	// read tag error
	public static final byte[] BRI_READ_ERROR = "RDERR".getBytes();

	// write tag error
	public static final byte[] BRI_WRITE_ERROR = "WRERR".getBytes();

	// privilege error
	public static final byte[] BRI_PRIVILEGE_ERROR = "PRVERR".getBytes();

	// check-sum error
	public static final byte[] BRI_INVALID_CHECKSUM = "CKERR".getBytes();

	// command successful message
	public static final byte[] BRI_COMMAND_SUCCESS = "OK>".getBytes();

	// write successful message
	public static final byte[] BRI_WRITE_SUCCESS = "WROK".getBytes();

	// line feed
	public static final byte[] EOF = { 0x0A };

	// line feed
	public static final byte[] LINE_FEED = { 0x0A };

	// carriage return
	public static final byte[] CARRIAGE_RETURN = { 0x0D };

	// prompt
	public static final byte[] PROMPT = { 0x4F, 0x4B, 0x3E };

	// EVT:T
	public static final byte[] EVENT_TRIGGER_START = "EVT:T".getBytes();

	// EVT:R
	public static final byte[] EVENT_RADIO_START = "EVT:R".getBytes();

	// EVT:RADIO DUTY_CYCLE TIMELEFT
	public static final byte[] EVENT_RADIO_MSG_PREFIX = "EVT:RADIO DUTY_CYCLE TIMELEFT".getBytes();

	// end of events
	public static final byte[] EVENT_END = { 0x0D, 0x0A };

	// trigger event name end
	public static final byte[] TRIGGER_NAME_END = { 0x20, 0x47, 0x50, 0x49, 0x4F }; /* " GPIO" */

	// <CR><LF>OK> (old format of end of events)
	public static final byte[] OLD_EVENT_END = { 0x0D, 0x0A, 0x4F, 0x4B, 0x3E };

	// event prefix
	public static final byte[] EVENT_TAG = "EVT:".getBytes();

	// TRIGGERWAIT
	public static final byte[] NEXTTRIGGER_COMMAND = "TRIGGERWAIT".getBytes();

	// READ command
	public static final byte[] READ_COMMAND = "READ".getBytes();
	
	// WRITE command
	public static final byte[] WRITE_COMMAND = "WRITE".getBytes();

	// ATTRIB
	public static final byte[] ATTRIB_COMMAND = "ATTRIB".getBytes();

	// equal char
	public static final byte[] EQUAL_CHAR = { 0x3D }; /* '=' */

	// space char
	public static final byte[] SPACE_CHAR = { 0x20 }; /* ' ' */

	// double quote char
	public static final byte[] DOUBLE_QUOTE_CHAR = { 0x22 }; /* '"' */

	// EVT:TRIGGER
	public static final byte[] EVT_TRIGGER_KEYWORD = "EVT:TRIGGER".getBytes();

	// EVT:RADIO
	public static final byte[] EVT_RADIO_KEYWORD = "EVT:RADIO".getBytes();

	// EVT:DCE
	public static final byte[] EVT_DCE_KEYWORD = "EVT:DCE".getBytes();

	// EVT:TAG
	public static final byte[] EVT_TAG_KEYWORD = "EVT:TAG".getBytes();

	// WHERE keyword
	public static final byte[] WHERE_KEYWORD = "WHERE".getBytes();

	// TAGID
	public static final byte[] TAGID_KEYWORD = "TAGID".getBytes();

	// GPIO
	public static final byte[] GPIO_KEYWORD = "GPIO".getBytes();

	// STRING
	public static final byte[] STRING_KEYWORD = "STRING".getBytes();

	// DUTY_CYCLE
	public static final byte[] DUTY_CYCLE_KEYWORD = "DUTY_CYCLE".getBytes();

	// TIMELEFT
	public static final byte[] TIMELEFT_KEYWORD = "TIMELEFT".getBytes();

	// TIME
	public static final byte[] TIMELEFT_KEYWORD_869 = "TIME".getBytes();

	// IDTRIES
	public static final byte[] ATTRIBUTE_IDTRIES = "IDTRIES".getBytes();

	// RDTRIES
	public static final byte[] ATTRIBUTE_RDTRIES = "RDTRIES".getBytes();

	// WRTRIES
	public static final byte[] ATTRIBUTE_WRTRIES = "WRTRIES".getBytes();

	// INITTRIES
	public static final byte[] ATTRIBUTE_INITTRIES = "INITTRIES".getBytes();

	// LOCKTRIES
	public static final byte[] ATTRIBUTE_LOCKTRIES = "LOCKTRIES".getBytes();

	// ANTS
	public static final byte[] ATTRIBUTE_ANTS = "ANTS".getBytes();

	// ANTTRIES
	public static final byte[] ATTRIBUTE_ANTTRIES = "ANTTRIES".getBytes();

	// SELTRIES
	public static final byte[] ATTRIBUTE_SELTRIES = "SELTRIES".getBytes();

	// UNSELTRIES
	public static final byte[] ATTRIBUTE_UNSELTRIES = "UNSELTRIES".getBytes();

	// FIELDSEP
	public static final byte[] ATTRIBUTE_FIELDSEP = "FIELDSEP".getBytes();

	// IDREPORT
	public static final byte[] ATTRIBUTE_IDREPORT = "IDREPORT".getBytes();

	// NOTAGRPT
	public static final byte[] ATTRIBUTE_NOTAGRPT = "NOTAGRPT".getBytes();

	// TAGTYPE
	public static final byte[] ATTRIBUTE_TAGTYPE = "TAGTYPE".getBytes();

	// FIELDSTRENGTH
	public static final byte[] ATTRIBUTE_FIELDSTRENGTH = "FIELDSTRENGTH".getBytes();

	// INITIALQ
	public static final byte[] ATTRIBUTE_INITIALQ = "INITIALQ".getBytes();

	// NOTAG
	public static final byte[] ATTRIBUTE_NOTAG = "NOTAG".getBytes();

	// ON
	public static final byte[] VALUE_ON = "ON".getBytes();

	// OFF
	public static final byte[] VALUE_OFF = "OFF".getBytes();

	// "TIMEOUT\r\nOK>";
	public static final byte[] DCE_TIMEOUT = { 0x54, 0x49, 0x4D, 0x45, 0x4F, 0x55, 0x54, 0x0D, 0x0A, 0x4F, 0x4B, 0x3E };

	// "BUSY\r\nOK>";
	public static final byte[] DCE_BUSY = { 0x42, 0x55, 0x53, 0x59, 0x0D, 0x0A, 0x4F, 0x4B, 0x3E };

	// "ERR TIMEOUT\r\nOK>";
	public static final byte[] DCE_TIMEOUT2 = { 0x45, 0x52, 0x52, 0x20, 0x54, 0x49, 0x4D, 0x45, 0x4F, 0x55, 0x54, 0x0D, 0x0A, 0x4F, 0x4B, 0x3E };

	// "ERR BUSY\r\nOK>";
	public static final byte[] DCE_BUSY2 = { 0x45, 0x52, 0x52, 0x20, 0x42, 0x55, 0x53, 0x59, 0x0D, 0x0A, 0x4F, 0x4B, 0x3E };

	// "ERR UNAVAILABLE\r\nOK>";
	public static final byte[] DCE_UNAVAILABLE = { 0x45, 0x52, 0x52, 0x20, 0x55, 0x4E, 0x41, 0x56, 0x41, 0x49, 0x4C, 0x41, 0x42, 0x4C, 0x45, 0x0D, 0x0A, 0x4F, 0x4B, 0x3E };

	// "HEARTBEAT"
	public static final byte[] DCE_EVENT_HEARTBEAT = "HEARTBEAT".getBytes();

	// "READERINFO"
	public static final byte[] DCE_EVENT_READERINFO = "READERINFO".getBytes();

	// "FIXEDATTRIB"
	public static final byte[] DCE_EVENT_FIXEDATTRIB = "FIXEDATTRIB".getBytes();

	// "DCEVERSION"
	public static final byte[] DCE_EVENT_DCEVERSION = "DCEVERSION".getBytes();

	// "SHUTDOWN"
	public static final byte[] DCE_EVENT_SHUTDOWN = "SHUTDOWN".getBytes();

	// "BUTTON"
	public static final byte[] DCE_EVENT_BUTTON = "BUTTON".getBytes();

	// "DEVICE"
	public static final byte[] DCE_EVENT_DEVICE = "DEVICE".getBytes();
}
