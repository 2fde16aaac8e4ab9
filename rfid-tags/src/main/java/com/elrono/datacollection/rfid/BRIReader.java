package com.elrono.datacollection.rfid;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The BRIReader class is for reading and updating RFID Tags.
 * <p>
 * BRIReader provides the following reading capabilities:
 * <ul>
 * <li><b>On-Demand (Single-Pass):</b> BRIReader instructs the reader to search
 * for Tags in its read field and populates one or more RFID Tag objects with
 * the data sent.</li>
 * <li><b>On-Demand (RFID Button):</b> BRIReader invokes the user-defined method
 * whenever the RFID button on the mobile computer is pressed (using BRIReader's
 * additional constructor parameter).</li>
 * <li><b>Continuous (Poll):</b> BRIReader instructs the reader to search for
 * Tags in its read field and updates the BRIReader's tag information, and
 * returns. BRIReader can be instructed to continually poll the reader.</li>
 * <li><b>Continuous (Event):</b> BRIReader instructs the reader to search for
 * Tags in its read field and whenever a Tag is found, the user-defined method
 * is invoked.</li>
 * </ul>
 * <p>
 * The following properties are applicable for reading RFID Tags:
 * <ul>
 * <li><b>Read Filter</b> for directing the reader to look for only those Tags
 * identified with certain criteria.</li>
 * <li><b>Read Schema</b> for directing the reader to populate the corresponding
 * tag fields with the Tag data sent by the reader.</li>
 * <li><b>AutoPollTagTriggerEvent</b> for directing an EVENT-based continuous
 * read query to POLL, nullifying the need for a second query.</li>
 * </ul>
 * <p>
 * Use the following methods for reading RFID Tags:
 * <ul>
 * <li><b>read()</b> for a synchronous on-demand single pass read of Tags.</li>
 * <li><b>addTagEventListener(TagEventListener listener)</b> to add an
 * asynchronous continuous read event listener.</li>
 * <li><b>addRFIDButtonListener(RFIDButtonListener listener)</b> to add an
 * asynchronous RFID button-pressed read event listener.</li>
 * <li><b>startReadingTags()</b> to start continuously reading Tags as per the
 * default tag reporting option.</li>
 * <li><b>pollTags()</b> to poll the reader for Tags whose data is updated in
 * the BRIReader's property.</li>
 * <li><b>stopReadingTags()</b> to stop the continuous reading of tags.</li>
 * </ul>
 * <p>
 * BRIReader provides the following writing capabilities:
 * <ul>
 * <li><b>Writing Tags:</b> Update the appropriate data fields of the RFID Tags
 * and use BRIReader to write/save the data to the RFID Tags. The following
 * guidelines apply while updating data fields of an RFID tag:
 * <ul>
 * <li>Only the data fields that need to change should be set and only those
 * data fields will be written to the Tag.</li>
 * <li>Removing a Tag from the Reader's RF field before the write action
 * completes could produce unpredictable results.</li>
 * </ul>
 * </li>
 * </ul>
 */
public class BRIReader
{
  /** The ReaderAttributes object. */
  public ReaderAttributes attributes = null;

  /** RFID Tags. */
  public Tag[] tags = null;

  /**
   * The separator the reader is set to in init(), and the one replies are split on in
   * populateTags() and update().
   */
  static final byte[] FIELD_SEPARATOR = BRIConstants.SPACE_CHAR;

  static final String BRI_STRING_FIELD_KEYWORD = new String(
      BRIConstants.STRING_KEYWORD);

  static final String BRI_WRITE_COMMAND_STR = new String(
      BRIConstants.WRITE_COMMAND);

  static final String BRI_SPACE_STR = new String(BRIConstants.SPACE_CHAR);

  static final String BRI_EQUAL_STR = new String(BRIConstants.EQUAL_CHAR);
  
  static final String BRI_WHERE_KEYWORD_STR = new String(
      BRIConstants.WHERE_KEYWORD);

  /**
   * Placed between field assignments in a WRITE command.
   */
  static final char BRI_WRITE_FIELD_SEPARATOR = ',';
  
  static final String BRI_TAGID_KEYWORD_STR = new String(
      BRIConstants.TAGID_KEYWORD);
  
  static final String BRI_EPCID_KEYWORD_STR = "EPCID";

  /**
   * Appended to READ for TagReportOptions.EVENT. REPORT=NO below is appended for POLL.
   */
  private final static byte[] BRI_TAG_REPORT_EVENT = "REPORT=EVENT"
      .getBytes();

  private final static byte[] BRI_TAG_REPORT_NO = "REPORT=NO"
      .getBytes();

  private final static String BRI_READ_POLL_STR = "READ POLL";

  private final static String BRI_READ_STOP_STR = "READ STOP";

  private final static byte[] BRI_DCE_BUTTON_CMD = "DCE BUTTON"
      .getBytes();

  /**
   * Tag report options.
   */
  public class TagReportOptions
  {
    /** Tag report event. */
    public static final int EVENT = 1;
    /** Tag report poll. */
    public static final int POLL = 2;

    private TagReportOptions()
    {
    }
  }

  /**
   * RFID button IDs.
   */
  public class RFIDButtonIDs
  {
    /** Center button. */
    public static final int CENTER = 1;
    /** Left button. */
    public static final int LEFT = 2;
    /** Right button. */
    public static final int RIGHT = 3;
  }

  /**
   * Null or empty means READ is sent with no schema, and m_sSchemaFields keeps its previous value.
   */
  private String m_sDefaultFieldSchema = null;

  private BasicBRIReader m_BasicBRIReader = null;

  /* Using lock intead of the Tag[] tags */
  private Object m_TagsLock = new Object();

  /**
   * Upper-cased field names from the last non-empty schema. update() writes tag field i under name
   * i.
   */
  private String[] m_sSchemaFields = null;

  private int m_iTagReportOption;

  /**
   * Set by startReadingTags(). pollTags() refuses to run without it.
   */
  private boolean m_fStartContinuousRead = false;

  private ArrayList tagListeners = null;

  private ArrayList rfidButtonListeners = null;

  private ArrayList dceDevConnStateListeners = null;

  /**
   * Reply buffer shared by the two RFID button methods.
   */
  private byte[] m_bNominalResponse = new byte[128];
  private static final byte[] PARSE_FIELD_DELIMITERS = {' ','\r','\n'};
  private static final String PARSE_FIELD_DELIMITERS_STR = new String(PARSE_FIELD_DELIMITERS);
  
  /**
   * BRIReader constructor.
   * 
   * @throws BasicReaderException
   *           if a problem occurs during initialization.
   */
  public BRIReader() throws BasicReaderException
  {
    // The default field schema stays null, so read() sends READ with no schema until a schema is
    // set.
    m_BasicBRIReader = new BasicBRIReader();
    init(null);
  }

  /**
   * BRIReader constructor.
   * 
   * @param connectInfo
   *          the connection information.
   * @throws BasicReaderException
   *           if a problem occurs during initialization.
   */
  public BRIReader(String connectInfo) throws BasicReaderException
  {
    m_BasicBRIReader = new BasicBRIReader();
    init(connectInfo);
  }

  /**
   * BRIReader constructor.
   * 
   * @param connectInfo
   *          the connection information.
   * @param fieldSchema
   *          the default field schema to be used for reading.
   * @throws BasicReaderException
   *           if a problem occurs during initialization.
   */
  public BRIReader(String connectInfo, String fieldSchema)
      throws BasicReaderException
  {
    this(connectInfo);
    // The schema is set only after this(connectInfo) has opened the connection.
    m_sDefaultFieldSchema = fieldSchema;
  }

  /**
   * BRIReader constructor.
   * 
   * @param connectInfo
   *          the connection information.
   * @param rfidButtonId
   *          the RFID button ID.
   * @throws BasicReaderException
   *           if a problem occurs during initialization.
   * @see RFIDButtonIDs
   */
  public BRIReader(String connectInfo, int rfidButtonId)
      throws BasicReaderException
  {
    m_BasicBRIReader = new BasicBRIReader(rfidButtonId);
    init(connectInfo);
  }

  /**
   * BRIReader constructor.
   * 
   * @param connectInfo
   *          the connection information.
   * @param rfidButtonId
   *          the RFID button ID.
   * @param buttonReleaseWaitTimeInMS
   *          button release wait time in milliseconds.
   * @throws BasicReaderException
   *           if a problem occurs during initialization.
   * @see RFIDButtonIDs
   */
  public BRIReader(String connectInfo, int rfidButtonId,
      int buttonReleaseWaitTimeInMS) throws BasicReaderException
  {
    m_BasicBRIReader = new BasicBRIReader(rfidButtonId,
        buttonReleaseWaitTimeInMS);
    init(connectInfo);
  }

  /**
   * Adds a basic reader event listener.
   * 
   * @param listener
   *          the BasicReaderListener object.
   */
  public void addBasicReaderListener(BasicReaderListener listener)
  {
    m_BasicBRIReader.addEventListener(listener);
  }

  /**
   * Adds a DCE device connect state event listener.
   * 
   * @param listener
   *          the DCEDeviceConnectStateListener object.
   */
  public void addDCEDeviceConnectStateListener(
      DCEDeviceConnectStateListener listener)
  {
    synchronized (dceDevConnStateListeners)
    {
      // Null and already registered listeners are ignored, so each listener is called at most once
      // per event.
      if (listener != null && !dceDevConnStateListeners.contains(listener))
      {
        dceDevConnStateListeners.add(listener);
      }
    }
  }

  /**
   * Adds a RFID button event listener.
   * 
   * @param listener
   *          the RFIDButtonListener object.
   */
  public void addRFIDButtonListener(RFIDButtonListener listener)
  {
    synchronized (rfidButtonListeners)
    {
      if (listener != null && !rfidButtonListeners.contains(listener))
      {
        rfidButtonListeners.add(listener);
      }
    }
  }

  /**
   * Adds a tag event listener.
   * 
   * @param listener
   *          the TagEventListener object.
   */
  public void addTagEventListener(TagEventListener listener)
  {
    synchronized (tagListeners)
    {
      if (listener != null && !tagListeners.contains(listener))
      {
        tagListeners.add(listener);
      }
    }
  }

  /**
   * Adds tags to the current list of tags.
   * 
   * @param newTags
   *          RFID Tags to be added.
   */
  public void addTags(Tag[] newTags)
  {
    // When no tags are held, the given array itself becomes tags. Otherwise a new array holds the
    // old tags followed by the new ones. newTags must not be null once tags holds any tags.
    if (null == tags)
    {
      tags = newTags;
    } else
    {
      Tag[] tempTags = new Tag[tags.length + newTags.length];
      System.arraycopy(tags, 0, tempTags, 0, tags.length);
      System.arraycopy(newTags, 0, tempTags, tags.length, newTags.length);
      tags = tempTags;
    }
  }

  /**
   * Sends a BRI command and returns the response received.
   * 
   * @param commandStr
   *          the BRI command.
   * @return String the reader's response.
   * @throws BasicReaderException
   *           if an I/O error occurs or timeout occurs.
   */
  public String execute(String commandStr) throws BasicReaderException
  {
    return m_BasicBRIReader.execute(commandStr);
  }

  /**
   * Sends a BRI command and returns the response received.
   * 
   * @param command
   *          the BRI command.
   * @param response
   *          the response buffer.
   * @return int the number of bytes actually read.
   * @throws BasicReaderException
   *           if an I/O error occurs or timeout occurs.
   */
  public int execute(byte[] command, byte[] response)
      throws BasicReaderException
  {
    return m_BasicBRIReader.execute(command, response);
  }

  /**
   * Returns the number of tags currently read into this object.
   * 
   * @return int the number of tags.
   */
  public int getTagCount()
  {
    int tagCount = 0;
    // The count is read under m_TagsLock so that it comes from a single array, not one that
    // populateTags() is replacing.
    synchronized(m_TagsLock)
    {
      if (tags != null)
      {
        tagCount = tags.length;
      }
    }
    return tagCount;
  }

  /**
   * Returns the default field schema.
   * 
   * @return the default field schema.
   */
  public String getDefaultFieldSchema()
  {
    return m_sDefaultFieldSchema;
  }

  /**
   * Reads RFID Tags synchronously (on-demand, single-pass). This causes the
   * reader to search for Tags in its read field, update this BRIReader object
   * with the data received, and returns. The data is available through the
   * <code>tags</code> field. Each Field in the populated schema is updated
   * from the reader+. Fields in the schema which are not present in the reader
   * tag are ignored. Tags that are previously read are lost and are replaced by
   * tags found in the latest read operation. To append to the read tags,
   * <code>addTags</code> have to be used.
   * <p>
   * This method invokes {@link #read(String, String) read(String, String)}
   * with no read filter and this <code>BRIReader</code> instance's
   * <code>defaultFieldSchema</code> String.
   * 
   * @throws BasicReaderException
   *           if an I/O error occurs or timeout occurs.
   * @throws BRIParserException
   *           if any parse error occurs.
   * @see #read(String)
   * @see #addTags(Tag[])
   */
  public synchronized boolean read() throws BasicReaderException,
      BRIParserException
  {
    return read(null, m_sDefaultFieldSchema);
  }

  /**
   * Reads RFID Tags synchronously (on-demand, single-pass) using the
   * <code>readFilter</code> supplied as a depth control mechanism. This causes
   * the reader to search for Tags in its read field, update this BRIReader
   * object with the data received, and returns. The data is available through
   * the <code>tags</code> field. Each Field in the populated schema is updated
   * from the reader+. Fields in the schema which are not present in the reader
   * tag are ignored. Tags that are previously read are lost and are replaced by
   * tags found in the latest read operation. To append to the read tags,
   * <code>addTags</code> have to be used.
   * 
   * @param readFilterStr
   *          the read filter String.
   * @throws BasicReaderException
   *           if an I/O error occurs or timeout occurs.
   * @throws BRIParserException
   *           if a parse error occurs.
   * @see #read()
   */
  public synchronized boolean read(String readFilterStr)
      throws BasicReaderException, BRIParserException
  {
    return read(readFilterStr, m_sDefaultFieldSchema);
  }

  /**
   * Reads RFID Tags synchronously using the <code>fieldSchema</code> for the
   * tag data to be populated into this object and <code>readFilterStr</code>
   * supplied as a depth control mechanism (on-demand single-pass). This causes
   * the reader to search for Tags in its read field, update this BRIReader
   * object with the data received, and returns. The data is available through
   * the <code>tags</code> field. Each Field in the populated schema is updated
   * from the reader+. Fields in the schema which are not present in the reader
   * tag are ignored. Tags that are previously read are lost and are replaced by
   * tags found in the latest read operation. To append to the read tags,
   * <code>addTags</code> have to be used.
   * <p>
   * This method overrides the <code>defaultFieldSchema</code> of the
   * <code>BRIReader</code>.
   * 
   * @param readFilterStr
   *          the read filter String.
   * @param fieldSchema
   *          the field schema String to be used for reading.
   * @throws BasicReaderException
   *           if an I/O error occurs or timeout occurs.
   * @throws BRIParserException
   *           if a parse error occurs.
   * @see #read()
   */
  public synchronized boolean read(String readFilterStr, String fieldSchema)
      throws BasicReaderException, BRIParserException
  {
    // Set field schema for parsing response
    this.m_sDefaultFieldSchema = fieldSchema;
    // The schema given to this method replaces the default for later read() and startReadingTags()
    // calls, null included. A single-pass read also clears the continuous-read flag, so pollTags()
    // throws until startReadingTags() is called again.
    m_fStartContinuousRead = false;

    // No tag report option for a single-pass read
    byte[] commandStr = createReadCommand(readFilterStr, fieldSchema, 0);

    String responseStr = m_BasicBRIReader.execute(new String(commandStr));
    byte[] response = responseStr.getBytes();

    // True only when tags were parsed and none has an error; see populateTags().
    return populateTags(response);
  }

  /**
   * Removes a basic reader event listener.
   * 
   * @param listener
   *          the BasicReaderListener object.
   */
  public void removeBasicReaderListener(BasicReaderListener listener)
  {
    m_BasicBRIReader.removeEventListener(listener);
  }

  /**
   * Removes a DCE device connect state event listener.
   * 
   * @param listener
   *          the DCEDeviceConnectStateListener object.
   */
  public void removeDCEDeviceConnectStateListener(
      DCEDeviceConnectStateListener listener)
  {
    synchronized (dceDevConnStateListeners)
    {
      // Removing null or an unregistered listener does nothing.
      if (listener != null)
      {
        dceDevConnStateListeners.remove(listener);
      }
    }
  }

  /**
   * Removes a RFID button event listener.
   * 
   * @param listener
   *          the RFIDButtonListener object.
   */
  public void removeRFIDButtonListener(RFIDButtonListener listener)
  {
    synchronized (rfidButtonListeners)
    {
      if (listener != null)
      {
        rfidButtonListeners.remove(listener);
      }
    }
  }

  /**
   * Removes a tag event listener.
   * 
   * @param listener
   *          the TagEventListener object.
   */
  public void removeTagEventListener(TagEventListener listener)
  {
    synchronized (tagListeners)
    {
      if (listener != null)
      {
        tagListeners.remove(listener);
      }
    }
  }

  /**
   * Sets the fieldSchema for this <code>BRIReader</code>.
   * 
   * @param fieldSchema
   *          the fieldSchema String.
   */
  public synchronized void setDefaultFieldSchema(String fieldSchema)
  {
    m_sDefaultFieldSchema = fieldSchema;
  }

  /**
   * Disposes and releases all resources acquired by this BRIReader.
   */
  public void dispose()
  {
    // The connection is closed first. If close() throws, everything after it is skipped, and the
    // fields and listener lists keep their values. After a successful dispose, the reader and
    // listener lists are null, so later calls that use them throw NullPointerException.
    try
    {
      m_BasicBRIReader.close();
      m_BasicBRIReader = null;
      tags = null;
      attributes = null;
      if (tagListeners != null)
      {
        tagListeners.clear();
        tagListeners = null;
      }
      if (rfidButtonListeners != null)
      {
        rfidButtonListeners.clear();
        rfidButtonListeners = null;
      }
      if (dceDevConnStateListeners != null)
      {
        dceDevConnStateListeners.clear();
        dceDevConnStateListeners = null;
      }
    } catch (BasicReaderException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Writes data to RFID Tags (synchronously) using the <code>tags</code>
   * field. Each RFID Tag's data field values are set based on the
   * corresponding tag fields. <code>update</code> writes dirty tag fields and
   * addresses each tag by its tag key.
   * <p>
   * Use <code>Tag.isDirty()</code> to find out whether the data fields in the
   * Tag have been set or not. A tag is considered dirty if any of the data
   * fields associated with it has been set. See <code>Tag.isDirty()</code>
   * and <code>TagField.isDirty()</code> for more information. Then use
   * <code>TagField.setDataString(String)</code>,
   * <code>TagField.setDataInt(int)</code>, etc. methods to set the value of the
   * data fields. After that, call <code>update()</code>.
   * <p>
   * Note the following points:
   * <ul>
   * <li>Only data fields that need to change should be updated.</li>
   * <li>Only the data fields that are updated will be written to the Tag.</li>
   * <li>Removing the Tag from the Reader's RF field before the write action
   * completes could produce unpredictable results.</li>
   * </ul>
   * 
   * @return boolean <i>true</i> if the operation was successful, <i>false</i>
   *         otherwise.
   * @throws BasicReaderException
   *           if an I/O error occurs or timeout occurs.
   * @throws BRIParserException
   *           if a parse error occurs.
   * @see Tag
   * @see Tag#isDirty()
   * @see TagField#isDirty()
   * @see TagField#setDataString(String)
   * @see TagField#setDataInt(int)
   */
  public synchronized boolean update() throws BasicReaderException,
      BRIParserException
  {
    // ensure we have tags and the corresponding readFields
    if (null == tags || null == m_sSchemaFields)
    {
      // False here means nothing was written: either no tags are held, or no schema has been
      // parsed by a read or start with a non-empty schema.
      return false;
    }

    int index1 = 0;

    boolean overallStatusOk = true;
    boolean firstTime;
    StringBuffer commandBuf;
    byte[] response;
    String responseStr;
    String tagId;
    String tagIDKeyword = getTagIDKeyword();
    boolean statusOk;
    boolean isString;

    int fieldTotal = m_sSchemaFields.length;
    int fieldCount;
    TagField[] tfs;
    // After a write, pollTags() refuses to run until startReadingTags() is called again.
    m_fStartContinuousRead = false;

    // A failed write does not stop the loop. Every dirty tag is written, and the result is true
    // only if every write status was ok. When no tag is dirty, nothing is sent and the result is
    // true.
    for (index1 = 0; index1 < tags.length; index1++)
    {
      if (tags[index1].isDirty())
      {
        firstTime = true;

        fieldCount = tags[index1].tagFields.getItemCount();
        tfs = tags[index1].tagFields.getFieldArray();
        commandBuf = new StringBuffer(100);

        // Tag fields are matched to schema fields by position: field i is written under the name
        // m_sSchemaFields[i]. Fields past the shorter of the two lists are never written. Worked
        // example: if fields 0 and 2 are dirty and field 2 is a string field, the command is
        // WRITE_COMMAND f0=v0,f2="v2" WHERE_KEYWORD key=tagKey.
        int index2 = 0;
        commandBuf.append(BRI_WRITE_COMMAND_STR);
        commandBuf.append(BRI_SPACE_STR);

        // construct BRI command string
        for (index2 = 0; index2 < fieldCount && index2 < fieldTotal; index2++)
        {
          // get a particular tagField
          if (tfs[index2].isDirty())
          {
            // BRI_WRITE_FIELD_SEPARATOR goes only between assignments, never before the first one.
            if (!firstTime)
            {
              commandBuf.append(BRI_WRITE_FIELD_SEPARATOR);
            } else
            {
              firstTime = false;
            }
            
            // The schema name is upper-cased before the prefix test, so a string field is
            // recognised in any case, provided BRI_STRING_FIELD_KEYWORD is itself upper case.
            isString = m_sSchemaFields[index2].toUpperCase().startsWith(
                BRI_STRING_FIELD_KEYWORD);
            
            //  assemble this particular parameter
            commandBuf.append(m_sSchemaFields[index2]);
            commandBuf.append(BRI_EQUAL_STR);
            
            // Values of string fields are wrapped in double quotes. All other values are appended
            // bare.
            if(isString)
            {
              commandBuf.append('"');
            }
            commandBuf.append(tfs[index2].getDataString());
            if(isString)
            {
              commandBuf.append('"');
            }
          }
        }

        commandBuf.append(BRI_SPACE_STR);
        commandBuf.append(BRI_WHERE_KEYWORD_STR);
        commandBuf.append(BRI_SPACE_STR);
        // The WHERE clause addresses each tag by the keyword getTagIDKeyword() picks from the
        // reader's tag types.
        commandBuf.append(tagIDKeyword);
        commandBuf.append(BRI_EQUAL_STR);

        // get ID of tag to be written to and append
        tagId = new String(tags[index1].getTagKey());
        commandBuf.append(tagId);
        
        // send command
        responseStr = m_BasicBRIReader.execute(commandBuf.toString());

        response = responseStr.getBytes();

        // Parse response to see if write status ok
        statusOk = BRIParser.setWriteStatus(tags[index1], response,
            FIELD_SEPARATOR);

        if (overallStatusOk)
        {
          if (!statusOk)
          {
            overallStatusOk = false;
          }
        }

      } // end if tag dirty
    }

    return overallStatusOk;
  }

  /**
   * Reads RFID Tags continuously according to the supplied
   * <code>tagReportOption</code> (shown below). BRIReader automatically
   * invokes the appropriate callback routine upon finding a Tag in the read
   * field. This mode either polls the reader continuously or waits for an
   * event. Any new data is available through the <code>tags</code> field.
   * <p>
   * This method invokes
   * {@link #startReadingTags(String, String, int) startReadingTags} with no
   * read filter and this <code>BRIReader</code> instance's
   * <code>defaultFieldSchema</code> String.
   * </p>
   * <p>
   * The <code>tagReportOption</code> can be one of the following:
   * </p>
   * <ul>
   * <li><b>POLL:</b> Start a continuous poll (search) of Tags in the read
   * field.</li>
   * <li><b>EVENT:</b> Watch for events and report Tags in the read field only
   * when new Tags are found.</li>
   * </ul>
   * 
   * @param tagReportOption
   *          the tag reporting option for the read operation.
   * @throws BasicReaderException
   *           if an I/O error occurs or timeout occurs.
   * @throws BRIParserException
   *           if a parse error occurs.
   * @exception java.lang.IllegalArgumentException
   *              if an invalid option is supplied.
   */
  public synchronized boolean startReadingTags(int tagReportOption)
      throws BasicReaderException, BRIParserException
  {
    return startReadingTags(null, m_sDefaultFieldSchema, tagReportOption);
  }

  /**
   * Reads RFID Tags continuously according to the supplied
   * <code>tagReportOption</code> (see below) and uses fieldSchema for the
   * populated fields. The <code>readFilterStr</code> is used as a depth
   * control mechanism. BRIReader automatically invokes the appropriate callback
   * routine when it finds a Tag in its read field. This mode either polls the
   * reader continuously or waits for an event. Any new data is available
   * through the <code>tags</code> field.
   * <p>
   * This method invokes
   * {@link #startReadingTags(String, String, int) startReadingTags} with the
   * this <code>BRIReader</code> instance's <code>defaultFieldSchema</code>
   * String.
   * </p>
   * <p>
   * The <code>tagReportOption</code> can be one of the following:
   * </p>
   * <ul>
   * <li><b>POLL:</b> Start a continuous poll (search) of tags in the read field.</li>
   * <li><b>EVENT:</b> Watch for events and report tags in the read field only
   * when new tags are found.</li>
   * </ul>
   * 
   * @param readFilterStr
   *          the read filter String.
   * @param tagReportOption
   *          the tag reporting option for the read operation.
   * @throws BasicReaderException
   *           if an I/O error occurs or timeout occurs.
   * @throws BRIParserException
   *           if a parse error occurs.
   * @exception java.lang.IllegalArgumentException
   *              if an invalid option is supplied.
   * @see #startReadingTags(String, String, int)
   */
  public synchronized boolean startReadingTags(String readFilterStr,
      int tagReportOption) throws BasicReaderException, BRIParserException
  {
    return startReadingTags(readFilterStr, m_sDefaultFieldSchema,
        tagReportOption);
  }

  /**
   * Reads RFID Tags continuously using the <code>fieldschema</code> and the
   * supplied <code>tagReportOption</code> (see below). The
   * <code>readFilterStr</code> is used as a depth control mechanism.
   * BRIReader automatically invokes the appropriate callback routine when
   * it finds a Tag in its read field. This mode either polls the reader
   * continuously or waits for an event. Any new data is available through the
   * <code>tags</code> field.
   * <p>
   * The <code>tagReportOption</code> can be one of the following:
   * </p>
   * <ul>
   * <li><b>POLL:</b> Start a continuous poll (search) of tags in the read
   * field.</li>
   * <li><b>EVENT:</b> Watch for events and report Tags in the read field only
   * when new Tags are found.</li>
   * </ul>
   * 
   * @param readFilterStr
   *          the read filter String.
   * @param fieldSchema
   *          the field schema String to be used for reading.
   * @param tagReportOption
   *          the tag reporting option for the read operation.
   * @throws BasicReaderException
   *           if an I/O error occurs or timeout occurs.
   * @throws BRIParserException
   *           if a parse error occurs.
   * @exception java.lang.IllegalArgumentException
   *              if an invalid option is supplied.
   * @see #startReadingTags(int)
   */
  public synchronized boolean startReadingTags(String readFilterStr,
      String fieldSchema, int tagReportOption) throws BasicReaderException,
      BRIParserException
  {
    // The option is checked before any state changes, so an invalid option leaves the schema and
    // the flag as they were.
    if (tagReportOption != TagReportOptions.EVENT
        && tagReportOption != TagReportOptions.POLL)
    {
      throw new IllegalArgumentException("Invalid tag reporting option");
    }

    // Set field schema for parsing response
    this.m_sDefaultFieldSchema = fieldSchema;
    m_iTagReportOption = tagReportOption;
    // The flag is set before the command is sent. If execute() throws, pollTags() still treats the
    // read as started.
    m_fStartContinuousRead = true;

    byte[] commandStr = createReadCommand(readFilterStr, fieldSchema,
        tagReportOption);

    String responseStr = m_BasicBRIReader.execute(new String(commandStr));
    byte[] response = responseStr.getBytes();
    // Only the OK status of the reply is checked here. Tags are filled in later by pollTags().
    return BRIParser.isOK(response);
  }

  /**
   * Asks the reader for any Tags in its read field (synchronous). If found,
   * this method populates the BRIReader's data objects that use this tag.
   * A continuous read has to be started to call this function. The Tags and
   * data field are populated based on the Tag schema scheme.
   * 
   * @throws BasicReaderException
   *           if an I/O error occurs or timeout occurs.
   * @throws BRIParserException
   *           if a parsing error is encountered.
   * @throws BRIReaderException
   *           if no continuous read has been started with
   *           <code>startReadingTags</code>.
   * @see #startReadingTags(int)
   * @see #startReadingTags(String, int)
   * @see #startReadingTags(String, String, int)
   */
  public synchronized boolean pollTags() throws BasicReaderException,
      BRIParserException, BRIReaderException
  {
    // m_fStartContinuousRead is set only by startReadingTags(). read(), update() and
    // stopReadingTags() clear it.
    if (!m_fStartContinuousRead)
    {
      throw new BRIReaderException(BRIReaderException.CONTINUOUS_READ_NOT_STARTED);
    }

    String responseStr = m_BasicBRIReader.execute(BRI_READ_POLL_STR);
    byte[] response = responseStr.getBytes();

    return populateTags(response);
  }

  /**
   * Stops the continuous Tag read operation.
   * 
   * @throws BasicReaderException
   *           if an I/O error occurs or timeout occurs.
   */
  public synchronized void stopReadingTags() throws BasicReaderException
  {
    // The flag is cleared only after the stop command returns. If execute() throws, the flag stays
    // set.
    m_BasicBRIReader.execute(BRI_READ_STOP_STR);
    m_fStartContinuousRead = false;
  }

  /**
   * Sets the <b>autoPollTriggerEvents</b> flag on the underlying basic
   * reader.
   * 
   * @param flag
   *          a boolean to enable/disable the flag.
   * @throws BasicReaderException
   *           if an I/O error occurs or timeout occurs.
   */
  public void setAutoPollTriggerEvents(boolean flag)
      throws BasicReaderException
  {
    m_BasicBRIReader.setAutoPollTriggerEvents(flag);
  }

  /**
   * Checks if any of the RFID tag returned in the latest read operation has
   * error code.
   * 
   * @return boolean <code>true</code> if one of the tags has error code,
   *         <code>false</code> otherwise.
   */
  public boolean isTagError()
  {
    // False when no tags are held. The count and the array are read under m_TagsLock, so both
    // come from the same array.
    boolean tagError = false;
    synchronized (m_TagsLock)
    {
      int count = getTagCount();

      for (int i = 0; i < count; i++)
      {
        if (tags[i].isError())
        {
          tagError = true;
          break;
        }
      }
    }

    return tagError;
  }

  /**
   * Queries the Data Collection Engine to find out the enabled status of the
   * specified RFID button.
   * 
   * @param rfidButtonId
   *          a RFID button ID.
   * @return boolean value indicating enabled status of the RFID button. True is
   *         enabled; false if disabled.
   * @throws BasicReaderException
   *           if an I/O error occurs or timeout occurs.
   * @throws BRIParserException 
   *           if a parse error occurs.  
   * @see RFIDButtonIDs
   * @exception java.lang.IllegalArgumentException
   *              if an invalid ID is supplied.
   */
  public boolean isRFIDButtonEnabled(int rfidButtonId)
      throws BasicReaderException, BRIParserException
  {
    // Builds "DCE BUTTON", a space and the chosen button's keyword as one byte array. The first
    // switch only sizes the array and rejects an unknown ID before any I/O. The second switch
    // fills the array in the same order. Worked example: 10 bytes for "DCE BUTTON", plus
    // SPACE_CHAR.length, plus the keyword length.
    byte[] commandStr = null;
    int count = BRI_DCE_BUTTON_CMD.length
        + BRIConstants.SPACE_CHAR.length;

    switch (rfidButtonId)
    {
    case RFIDButtonIDs.CENTER:
      count = count + BRIParser.BRI_CENTER_BUTTON_KEYWORD.length;
      break;
    case RFIDButtonIDs.LEFT:
      count = count + BRIParser.BRI_LEFT_BUTTON_KEYWORD.length;
      break;
    case RFIDButtonIDs.RIGHT:
      count = count + BRIParser.BRI_RIGHT_BUTTON_KEYWORD.length;
      break;
    default:
      throw new IllegalArgumentException("Invalid RFID button ID");
    }

    commandStr = new byte[count];

    int src, dst;

    // Assemble command
    src = 0;
    dst = 0;
    count = BRI_DCE_BUTTON_CMD.length;
    System.arraycopy(BRI_DCE_BUTTON_CMD, src, commandStr, dst, count);
    dst += count;

    switch (rfidButtonId)
    {
    case RFIDButtonIDs.CENTER:
      src = 0;
      count = BRIConstants.SPACE_CHAR.length;
      System.arraycopy(BRIConstants.SPACE_CHAR, src, commandStr, dst, count);
      dst += count;

      src = 0;
      count = BRIParser.BRI_CENTER_BUTTON_KEYWORD.length;
      System.arraycopy(BRIParser.BRI_CENTER_BUTTON_KEYWORD, src, commandStr,
          dst, count);
      dst += count;

      break;
    case RFIDButtonIDs.LEFT:
      src = 0;
      count = BRIConstants.SPACE_CHAR.length;
      System.arraycopy(BRIConstants.SPACE_CHAR, src, commandStr, dst, count);
      dst += count;

      src = 0;
      count = BRIParser.BRI_LEFT_BUTTON_KEYWORD.length;
      System.arraycopy(BRIParser.BRI_LEFT_BUTTON_KEYWORD, src, commandStr,
          dst, count);
      dst += count;

      break;
    case RFIDButtonIDs.RIGHT:
      src = 0;
      count = BRIConstants.SPACE_CHAR.length;
      System.arraycopy(BRIConstants.SPACE_CHAR, src, commandStr, dst, count);
      dst += count;

      src = 0;
      count = BRIParser.BRI_RIGHT_BUTTON_KEYWORD.length;
      System.arraycopy(BRIParser.BRI_RIGHT_BUTTON_KEYWORD, src, commandStr,
          dst, count);
      dst += count;

      break;
    // Not reached, because the first switch has already thrown for any other ID.
    default:
      break;
    }
    // The reply is written into the shared 128-byte m_bNominalResponse, which
    // setRFIDButtonEnabled() also uses, and is read back from there.
    m_BasicBRIReader.execute(commandStr, m_bNominalResponse);
    return BRIParser.isRFIDButtonEnabled(m_bNominalResponse);
  }

  /**
   * Enables/disables the scanner button.
   * 
   * @param rfidButtonId
   *          a RFID button ID.
   * @param enableFlag
   *          a boolean to enable/disable this RFID button.
   * @throws BasicReaderException
   *           if an I/O error occurs or timeout occurs.
   * @see RFIDButtonIDs
   * @exception java.lang.IllegalArgumentException
   *              if an invalid ID is supplied.
   */
  public boolean setRFIDButtonEnabled(int rfidButtonId, boolean enableFlag)
      throws BasicReaderException
  {
    // Same layout as isRFIDButtonEnabled(), followed by EQUAL_CHAR and then VALUE_ON or VALUE_OFF.
    // Returns whether the reply is OK.
    byte[] commandStr = null;
    int count = BRI_DCE_BUTTON_CMD.length
        + BRIConstants.SPACE_CHAR.length;

    switch (rfidButtonId)
    {
    case RFIDButtonIDs.CENTER:
      count = count + BRIParser.BRI_CENTER_BUTTON_KEYWORD.length;
      break;
    case RFIDButtonIDs.LEFT:
      count = count + BRIParser.BRI_LEFT_BUTTON_KEYWORD.length;
      break;
    case RFIDButtonIDs.RIGHT:
      count = count + BRIParser.BRI_RIGHT_BUTTON_KEYWORD.length;
      break;
    default:
      throw new IllegalArgumentException("Invalid RFID button ID");
    }

    // The sizing here and the copy below must pick the same value constant.
    if (enableFlag)
    {
      count = count + BRIConstants.EQUAL_CHAR.length
          + BRIConstants.VALUE_ON.length;
    } else
    {
      count = count + BRIConstants.EQUAL_CHAR.length
          + BRIConstants.VALUE_OFF.length;
    }

    commandStr = new byte[count];

    int src, dst;

    // Assemble command
    src = 0;
    dst = 0;
    count = BRI_DCE_BUTTON_CMD.length;
    System.arraycopy(BRI_DCE_BUTTON_CMD, src, commandStr, dst, count);
    dst += count;

    switch (rfidButtonId)
    {
    case RFIDButtonIDs.CENTER:
      src = 0;
      count = BRIConstants.SPACE_CHAR.length;
      System.arraycopy(BRIConstants.SPACE_CHAR, src, commandStr, dst, count);
      dst += count;

      src = 0;
      count = BRIParser.BRI_CENTER_BUTTON_KEYWORD.length;
      System.arraycopy(BRIParser.BRI_CENTER_BUTTON_KEYWORD, src, commandStr,
          dst, count);
      dst += count;

      break;
    case RFIDButtonIDs.LEFT:
      src = 0;
      count = BRIConstants.SPACE_CHAR.length;
      System.arraycopy(BRIConstants.SPACE_CHAR, src, commandStr, dst, count);
      dst += count;

      src = 0;
      count = BRIParser.BRI_LEFT_BUTTON_KEYWORD.length;
      System.arraycopy(BRIParser.BRI_LEFT_BUTTON_KEYWORD, src, commandStr,
          dst, count);
      dst += count;

      break;
    case RFIDButtonIDs.RIGHT:
      src = 0;
      count = BRIConstants.SPACE_CHAR.length;
      System.arraycopy(BRIConstants.SPACE_CHAR, src, commandStr, dst, count);
      dst += count;

      src = 0;
      count = BRIParser.BRI_RIGHT_BUTTON_KEYWORD.length;
      System.arraycopy(BRIParser.BRI_RIGHT_BUTTON_KEYWORD, src, commandStr,
          dst, count);
      dst += count;

      break;
    // Not reached, because the first switch has already thrown for any other ID.
    default:
      break;
    }

    if (enableFlag)
    {
      src = 0;
      count = BRIConstants.EQUAL_CHAR.length;
      System.arraycopy(BRIConstants.EQUAL_CHAR, src, commandStr, dst, count);
      dst += count;

      src = 0;
      count = BRIConstants.VALUE_ON.length;
      System.arraycopy(BRIConstants.VALUE_ON, src, commandStr, dst, count);
      dst += count;

    } else
    {
      src = 0;
      count = BRIConstants.EQUAL_CHAR.length;
      System.arraycopy(BRIConstants.EQUAL_CHAR, src, commandStr, dst, count);
      dst += count;

      src = 0;
      count = BRIConstants.VALUE_OFF.length;
      System.arraycopy(BRIConstants.VALUE_OFF, src, commandStr, dst, count);
      dst += count;
    }
    m_BasicBRIReader.execute(commandStr, m_bNominalResponse);
    return BRIParser.isOK(m_bNominalResponse);
  }

  /**
   * Returns current default response timeout.
   * 
   * @return int default response timeout.
   * @see #setDefaultResponseTimeout(int)
   */
  public int getDefaultResponseTimeout()
  {
    return m_BasicBRIReader.getDefaultResponseTimeout();
  }

  /**
   * Sets the default response timeout.
   * 
   * @param responseTimeout
   *          the response timeout.
   * @see #getDefaultResponseTimeout()
   */
  public void setDefaultResponseTimeout(int responseTimeout)
  {
    m_BasicBRIReader.setDefaultResponseTimeout(responseTimeout);
  }

  /*
   * Opens the reader connection and registers the internal listeners.
   */
  private void init(String connectionStr) throws BasicReaderException
  {
    // The connection is opened before the listener lists exist. If open() throws, the lists and
    // attributes stay null.
    m_BasicBRIReader.open(connectionStr);

    tagListeners = new ArrayList();
    rfidButtonListeners = new ArrayList();
    dceDevConnStateListeners = new ArrayList();
    attributes = new ReaderAttributes(m_BasicBRIReader);
    attributes.setIDREPORT(true);
    // The reader is set to FIELD_SEPARATOR, the same separator BRIParser.getTags() and
    // setWriteStatus() receive. The two must stay the same.
    attributes.setFIELDSEP(FIELD_SEPARATOR);
    m_BasicBRIReader.addTagEventListener(new BasicTagEventListener()
    {

      public void tagEvent(BasicReaderEvent tagEvent)
      {
        int listenersCount;

        synchronized (tagListeners)
        {
          // Only the size is read under the lock, so no TagEvent is built when nobody listens.
          // fireAsyncTagEvent() locks the list again to deliver the event.
          listenersCount = tagListeners.size();
        }

        // Pass on data to asynchronous listeners
        if (listenersCount > 0)
        {
          // The source given to the event is this anonymous BasicTagEventListener, not the
          // BRIReader.
          TagEvent tagEventLocal = new TagEvent(this);
          tagEventLocal.setTagData(tagEvent.getTagData(), tagEvent
              .getTagDataLen());
          fireAsyncTagEvent(tagEventLocal);
        }
      }
    });
    m_BasicBRIReader.addEventListener(new BasicReaderEventAdapter()
    {

      public void dceEvent(BasicReaderEvent dceEvent)
      {
        int listenersCount = 0;

        switch (dceEvent.getDCEEventType())
        {
        case BasicReaderEvent.DCEEventTypes.DCE_EVT_BUTTON:
          synchronized (rfidButtonListeners)
          {
            listenersCount = rfidButtonListeners.size();
          }

          // Pass on data to asynchronous listeners
          if (listenersCount > 0)
          {
            fireAsyncRFIDButtonEvent(dceEvent.getDCEData(), dceEvent
                .getDCEDataLen());
          }
          break;
        case BasicReaderEvent.DCEEventTypes.DCE_EVT_DEVICE:
          synchronized (dceDevConnStateListeners)
          {
            listenersCount = dceDevConnStateListeners.size();
          }

          // Pass on data to asynchronous listeners
          if (listenersCount > 0)
          {
            fireAsyncDCEDeviceConnectStateEvent(dceEvent.getDCEData(),
                dceEvent.getDCEDataLen());
          }
          break;
        // Other DCE event types are ignored.
        default:
          break;
        }
      }
    });
  }

  /**
   * Builds a connect-state event from the DCE data and hands it to every listener. Data that fails
   * to parse is dropped without notice.
   */
  private void fireAsyncDCEDeviceConnectStateEvent(byte[] data, int len)
  {
    DCEDeviceConnectStateEvent dceDevConnStateEvent = null;

    try
    {
      dceDevConnStateEvent = BRIParser.createDCEDeviceConnectStateEvent(
          this, data, len);
    } catch (BRIParserException e)
    {
    }

    if (dceDevConnStateEvent != null)
    {
      // Same locking rule as fireAsyncTagEvent(): callbacks run under the list lock and must not
      // change this list.
      synchronized (dceDevConnStateListeners)
      {
        Iterator iter = dceDevConnStateListeners.iterator();
        DCEDeviceConnectStateListener dceDevConnStateListener;
        while (iter.hasNext())
        {
          dceDevConnStateListener = (DCEDeviceConnectStateListener) iter
              .next();
          dceDevConnStateListener.connectStateChanged(dceDevConnStateEvent);
        }
      }
    }
  }

  /**
   * Fires an asynchronous RFIDButtonEvent if RFID Button Listener is added.
   * 
   * @param data
   *          the DCE event data.
   * @param len
   *          the DCE event data length.
   */
  private void fireAsyncRFIDButtonEvent(byte[] data, int len)
  {
    RFIDButtonEvent rfidButtonEvent = null;

    try
    {
      // A parse failure leaves rfidButtonEvent null, and no listener is called.
      rfidButtonEvent = BRIParser.createRFIDButtonEvent(this, data, len);
    } catch (BRIParserException e)
    {
    }

    if (rfidButtonEvent != null)
    {
      Iterator iter;

      synchronized (rfidButtonListeners)
      {
        if (RFIDButtonEvent.ButtonStates.PRESSED == rfidButtonEvent.buttonState)
        {
          iter = rfidButtonListeners.iterator();
          RFIDButtonListener buttonListener;
          while (iter.hasNext())
          {
            buttonListener = (RFIDButtonListener) iter.next();
            buttonListener.buttonPressed(rfidButtonEvent);
          }
        } else
        {
          // Any buttonState other than PRESSED is delivered as a release.
          iter = rfidButtonListeners.iterator();
          RFIDButtonListener buttonListener;
          while (iter.hasNext())
          {
            buttonListener = (RFIDButtonListener) iter.next();
            buttonListener.buttonReleased(rfidButtonEvent);
          }
        }
      }
    }

  }

  /**
   * Fires an asynchronous TagRead event to all added TagEvent listeners.
   * 
   * @param tagEvent
   *          the tag event.
   */
  private void fireAsyncTagEvent(TagEvent tagEvent)
  {
    Iterator iter;

    // Listeners run on the calling thread while the list lock is held. Other threads that add or
    // remove a listener wait until all callbacks return. A callback that adds or removes a
    // listener of the same kind makes the ArrayList iterator throw
    // ConcurrentModificationException.
    synchronized (tagListeners)
    {
      iter = tagListeners.iterator();
      TagEventListener tagListener;
      while (iter.hasNext())
      {
        tagListener = (TagEventListener) iter.next();
        tagListener.tagRead(tagEvent);
      }
    }
  }

  /**
   * Chooses the key keyword for update()'s WHERE clause from attributes.getTagTypes(). It returns
   * EPCID when either tested bit is set, otherwise the TAGID keyword.
   */
  private String getTagIDKeyword()
  {
    int tagTypes = attributes.getTagTypes();
    // EPC tag types are addressed by EPCID
    if ((tagTypes & ReaderAttributes.TagTypeMask.EPC_CLASS1_G2) != 0
        || (tagTypes & ReaderAttributes.TagTypeMask.ICODE119) != 0)
    {
      return BRI_EPCID_KEYWORD_STR;
    } else
    {
      return BRI_TAGID_KEYWORD_STR;
    }
  }
  
  /**
   * Builds the READ command as bytes: READ_COMMAND, then a space and the schema, then a space,
   * WHERE_KEYWORD, a space and the filter, then a space and REPORT=EVENT for EVENT or REPORT=NO
   * for POLL. Any other option, such as the 0 passed by read(), adds nothing. The buffer length is
   * summed first and the buffer is then filled in the same order, so the two passes must always
   * change together.
   */
  private byte[] createReadCommand(String readFilterStr, String fieldSchema,
      int tagReportOption) throws BRIParserException
  {

    int totalByteLen, srcCopyPos, dstCopyPos, copyLen;
    byte[] readCommand;
    String upperFieldSchema, upperReadFilter;

    totalByteLen = 0;
    upperFieldSchema = null;
    upperReadFilter = null;

    // Worked example: schema "ANT", no filter, option EVENT gives READ_COMMAND.length +
    // SPACE_CHAR.length + 3 + SPACE_CHAR.length + 12, where 12 is the length of "REPORT=EVENT".
    // With POLL the last term is 9, for "REPORT=NO".
    totalByteLen += BRIConstants.READ_COMMAND.length;

    if (null != fieldSchema && (fieldSchema.length() > 0))
    {
      totalByteLen += BRIConstants.SPACE_CHAR.length;
      // Lengths are counted in chars but copied from getBytes(). The schema and the filter must
      // therefore encode to one byte per char in the default charset, or the sum will not match
      // the copy.
      totalByteLen += fieldSchema.length();
      // The upper-cased copies are used only for parsing and validation. The schema and the filter
      // are sent in the caller's own case.
      upperFieldSchema = fieldSchema.toUpperCase();
    }

    if (null != readFilterStr && (readFilterStr.length() > 0))
    {
      totalByteLen += BRIConstants.SPACE_CHAR.length;
      totalByteLen += BRIConstants.WHERE_KEYWORD.length;
      totalByteLen += BRIConstants.SPACE_CHAR.length;
      totalByteLen += readFilterStr.length();
      upperReadFilter = readFilterStr.toUpperCase();
    }

    if (TagReportOptions.EVENT == tagReportOption)
    {
      totalByteLen += BRIConstants.SPACE_CHAR.length;
      totalByteLen += BRI_TAG_REPORT_EVENT.length;
    } else if (TagReportOptions.POLL == tagReportOption)
    {
      totalByteLen += BRIConstants.SPACE_CHAR.length;
      totalByteLen += BRI_TAG_REPORT_NO.length;
    }

    readCommand = new byte[totalByteLen];

    srcCopyPos = 0;
    dstCopyPos = 0;
    copyLen = BRIConstants.READ_COMMAND.length;
    System.arraycopy(BRIConstants.READ_COMMAND, srcCopyPos, readCommand,
        dstCopyPos, copyLen);
    dstCopyPos += copyLen;

    // This is the only place m_sSchemaFields is set, and update() depends on it. The field names
    // used for writing are those of the last read or start that had a non-empty schema. The schema
    // is parsed before the filter is validated, so a rejected filter still leaves the new schema
    // fields in place.
    if (null != upperFieldSchema)
    {
      // Parse the field schema
      m_sSchemaFields = BRIParser.parseFieldSchema(upperFieldSchema.getBytes());

      srcCopyPos = 0;
      copyLen = BRIConstants.SPACE_CHAR.length;
      System.arraycopy(BRIConstants.SPACE_CHAR, srcCopyPos, readCommand,
          dstCopyPos, copyLen);
      dstCopyPos += copyLen;

      srcCopyPos = 0;
      copyLen = fieldSchema.length();
      System.arraycopy(fieldSchema.getBytes(), srcCopyPos, readCommand,
          dstCopyPos, copyLen);
      dstCopyPos += copyLen;
    }

    // A filter rejected by validateReadFilter throws BRIParserException here, before anything is
    // sent to the reader.
    if (null != upperReadFilter)
    {
      // Validate read filter
      BRIParser.validateReadFilter(upperReadFilter.getBytes());

      srcCopyPos = 0;
      copyLen = BRIConstants.SPACE_CHAR.length;
      System.arraycopy(BRIConstants.SPACE_CHAR, srcCopyPos, readCommand,
          dstCopyPos, copyLen);
      dstCopyPos += copyLen;

      srcCopyPos = 0;
      copyLen = BRIConstants.WHERE_KEYWORD.length;
      System.arraycopy(BRIConstants.WHERE_KEYWORD, srcCopyPos, readCommand,
          dstCopyPos, copyLen);
      dstCopyPos += copyLen;

      srcCopyPos = 0;
      copyLen = BRIConstants.SPACE_CHAR.length;
      System.arraycopy(BRIConstants.SPACE_CHAR, srcCopyPos, readCommand,
          dstCopyPos, copyLen);
      dstCopyPos += copyLen;

      srcCopyPos = 0;
      copyLen = readFilterStr.length();
      System.arraycopy(readFilterStr.getBytes(), srcCopyPos, readCommand,
          dstCopyPos, copyLen);
      dstCopyPos += copyLen;
    }

    // append tag report option
    if (TagReportOptions.EVENT == tagReportOption)
    {
      srcCopyPos = 0;
      copyLen = BRIConstants.SPACE_CHAR.length;
      System.arraycopy(BRIConstants.SPACE_CHAR, srcCopyPos, readCommand,
          dstCopyPos, copyLen);
      dstCopyPos += copyLen;

      srcCopyPos = 0;
      copyLen = BRI_TAG_REPORT_EVENT.length;
      System.arraycopy(BRI_TAG_REPORT_EVENT, srcCopyPos, readCommand,
          dstCopyPos, copyLen);
      dstCopyPos += copyLen;
    } else if (TagReportOptions.POLL == tagReportOption)
    {
      srcCopyPos = 0;
      copyLen = BRIConstants.SPACE_CHAR.length;
      System.arraycopy(BRIConstants.SPACE_CHAR, srcCopyPos, readCommand,
          dstCopyPos, copyLen);
      dstCopyPos += copyLen;

      srcCopyPos = 0;
      copyLen = BRI_TAG_REPORT_NO.length;
      System.arraycopy(BRI_TAG_REPORT_NO, srcCopyPos, readCommand,
          dstCopyPos, copyLen);
      dstCopyPos += copyLen;
    }

    return readCommand;
  }

  /**
   * Replaces tags with the tags parsed from a read or poll reply. Earlier tags are dropped even
   * when the reply holds none. Returns true only when at least one tag was parsed and none of them
   * reports an error.
   */
  private boolean populateTags(byte[] response) throws BRIParserException
  {
    boolean statusOk = false;
    
    synchronized(m_TagsLock)
    {
      // If the response holds no tags, tags will remain null.
      tags = null;

      tags = BRIParser.getTags(response, FIELD_SEPARATOR);
      if ((null != tags) && (tags.length > 0))
      {
        statusOk = true;
        // isTagError() locks m_TagsLock again through getTagCount(). Java monitors are reentrant,
        // so this does not deadlock.
        if(isTagError())
        {
          statusOk = false;
        }
      }
    }

    return statusOk;
  } 
}
