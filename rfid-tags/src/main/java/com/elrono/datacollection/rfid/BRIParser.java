package com.elrono.datacollection.rfid;

import java.util.ArrayList;

/**
 * Reads the reader's replies and event data for BRIReader, ReaderAttributes and TagEvent. Reply
 * buffers are reused, so a reply is read up to its first OK> prompt only; what follows is left over
 * from earlier replies.
 */
class BRIParser
{
  static final byte[] BRI_CENTER_BUTTON_KEYWORD = "CENTER".getBytes();

  static final byte[] BRI_LEFT_BUTTON_KEYWORD = "LEFT".getBytes();

  static final byte[] BRI_RIGHT_BUTTON_KEYWORD = "RIGHT".getBytes();

  private static final String PROMPT = new String(BRIConstants.PROMPT);

  private static final String COMMAND_ERROR = new String(
      BRIConstants.BRI_COMMAND_ERROR);

  private static final String OUT_OF_MEMORY_ERROR = new String(
      BRIConstants.BRI_OUT_OF_MEMORY_ERROR);

  private static final String NOTAG = new String(BRIConstants.ATTRIBUTE_NOTAG);

  private static final String WRITE_SUCCESS = new String(
      BRIConstants.BRI_WRITE_SUCCESS);

  private static final String ON = new String(BRIConstants.VALUE_ON);

  /**
   * Parses the tag lines of a READ or READ POLL reply. NOTAG gives no tags.
   */
  static Tag[] getTags(byte[] response, byte[] separator)
      throws BRIParserException
  {
    ArrayList tags = new ArrayList();
    String[] lines = getReplyLines(response);
    for (int i = 0; i < lines.length; i++)
    {
      if (!lines[i].equals(NOTAG))
      {
        tags.add(getTag(lines[i].getBytes(), separator));
      }
    }
    return (Tag[]) tags.toArray(new Tag[tags.size()]);
  }

  /**
   * Parses one tag line: the tag key, then the field values, each after the separator.
   */
  static Tag getTag(byte[] line, byte[] separator) throws BRIParserException
  {
    String[] values = split(new String(line), new String(separator));
    if (!values[0].startsWith("H"))
    {
      throw new BRIParserException(BRIParserException.PARSING_ERROR);
    }
    Tag tag = new Tag(values[0].getBytes());
    TagField[] fields = new TagField[values.length - 1];
    for (int i = 0; i < fields.length; i++)
    {
      fields[i] = new TagField(values[i + 1].getBytes(), false);
      fields[i].setStatus(getStatus(values[i + 1]));
    }
    tag.tagFields.setFields(fields);
    return tag;
  }

  /**
   * Sets the status of each dirty field of the tag from its line of a WRITE reply, in order. A
   * field written OK is no longer dirty. Returns true only when every field was written OK.
   */
  static boolean setWriteStatus(Tag tag, byte[] response, byte[] separator)
      throws BRIParserException
  {
    String key = new String(tag.getTagKey());
    String[] lines = getReplyLines(response);
    String[] statuses = null;
    for (int i = 0; i < lines.length && statuses == null; i++)
    {
      String[] values = split(lines[i], new String(separator));
      if (values[0].equalsIgnoreCase(key))
      {
        statuses = values;
      } else if (!lines[i].equals(NOTAG))
      {
        throw new BRIParserException(BRIParserException.PARSING_ERROR);
      }
    }
    if (statuses == null)
    {
      // no tag matched
      return false;
    }

    boolean allOk = true;
    int next = 1;
    TagField[] fields = tag.tagFields.getFieldArray();
    for (int i = 0; i < tag.tagFields.getItemCount(); i++)
    {
      if (fields[i].isDirty())
      {
        if (next >= statuses.length)
        {
          throw new BRIParserException(BRIParserException.PARSING_ERROR);
        }
        String status = statuses[next++];
        if (status.equals(WRITE_SUCCESS))
        {
          fields[i].setStatus(TagField.STATUS_OK);
          fields[i].setDirty(false);
        } else
        {
          int code = getStatus(status);
          fields[i].setStatus(code == TagField.STATUS_OK ? TagField.STATUS_UNKNOWN
              : code);
          allOk = false;
        }
      }
    }
    return allOk;
  }

  /**
   * Returns true when the reply ends at its OK> prompt and reports no error.
   */
  static boolean isOK(byte[] reply)
  {
    try
    {
      getReplyLines(reply);
      return true;
    } catch (BRIParserException e)
    {
      return false;
    }
  }

  /**
   * Returns the value of an ATTRIB reply: what follows NAME= up to the end of its line.
   */
  static byte[] getAttributeValue(byte[] reply) throws BRIParserException
  {
    String[] lines = getReplyLines(reply);
    for (int i = 0; i < lines.length; i++)
    {
      int eq = lines[i].indexOf('=');
      if (eq > 0)
      {
        return lines[i].substring(eq + 1).getBytes();
      }
    }
    throw new BRIParserException(BRIParserException.PARSING_ERROR);
  }

  /**
   * Returns the decimal value of NAME= in the reply.
   */
  static int getAttributeValue(byte[] reply, byte[] name)
      throws BRIParserException
  {
    String prefix = new String(name) + "=";
    String[] lines = getReplyLines(reply);
    for (int i = 0; i < lines.length; i++)
    {
      if (lines[i].startsWith(prefix))
      {
        try
        {
          return Integer.parseInt(lines[i].substring(prefix.length()).trim());
        } catch (NumberFormatException e)
        {
          break;
        }
      }
    }
    throw new BRIParserException(BRIParserException.PARSING_ERROR);
  }

  /**
   * Reads the reply to DCE BUTTON name: true when the button is ON.
   */
  static boolean isRFIDButtonEnabled(byte[] reply) throws BRIParserException
  {
    return new String(getAttributeValue(reply)).trim().equals(ON);
  }

  /**
   * Builds the button event from the data of a DCE BUTTON event: the button, then its state.
   */
  static RFIDButtonEvent createRFIDButtonEvent(Object source, byte[] data,
      int len) throws BRIParserException
  {
    String[] values = split(new String(data, 0, len).trim(), " ");
    int buttonID = indexOf(values[0], new String[] {
        new String(BRI_CENTER_BUTTON_KEYWORD), new String(BRI_LEFT_BUTTON_KEYWORD),
        new String(BRI_RIGHT_BUTTON_KEYWORD) }) + BRIReader.RFIDButtonIDs.CENTER;
    int buttonState = indexOf(values.length > 1 ? values[1] : "", new String[] {
        "RELEASED", "PRESSED" }) + RFIDButtonEvent.ButtonStates.RELEASED;
    return new RFIDButtonEvent(source, buttonState, buttonID);
  }

  /**
   * Builds the connect state event from the data of a DCE DEVICE event: the state, then the
   * reader ID.
   */
  static DCEDeviceConnectStateEvent createDCEDeviceConnectStateEvent(
      Object source, byte[] data, int len) throws BRIParserException
  {
    String[] values = split(new String(data, 0, len).trim(), " ");
    int connectState = indexOf(values[0], new String[] { "OFFLINE",
        "CONNECTING", "CONNECTED" }) + DCEDeviceConnectStateEvent.ConnectStates.OFFLINE;
    try
    {
      return new DCEDeviceConnectStateEvent(source, connectState, Integer
          .parseInt(values[1]));
    } catch (RuntimeException e)
    {
      throw new BRIParserException(BRIParserException.PARSING_ERROR);
    }
  }

  /**
   * Returns the field names of a read schema, in order.
   */
  static String[] parseFieldSchema(byte[] schema) throws BRIParserException
  {
    String text = new String(schema);
    checkParentheses(text);
    ArrayList fields = new ArrayList();
    StringBuffer field = new StringBuffer();
    int depth = 0;
    for (int i = 0; i <= text.length(); i++)
    {
      char c = i < text.length() ? text.charAt(i) : ' ';
      depth += (c == '(') ? 1 : (c == ')') ? -1 : 0;
      if (depth == 0 && Character.isWhitespace(c))
      {
        if (field.length() > 0)
        {
          String name = field.toString();
          if (name.equals(new String(BRIConstants.WHERE_KEYWORD))
              || name.startsWith("REPORT="))
          {
            throw new BRIParserException(
                BRIParserException.BRI_KEYWORD_NOT_ALLOWED);
          }
          fields.add(name);
          field.setLength(0);
        }
      } else
      {
        field.append(c);
      }
    }
    return (String[]) fields.toArray(new String[fields.size()]);
  }

  /**
   * Checks a read filter: parentheses must balance, and REPORT= is not allowed in it.
   */
  static void validateReadFilter(byte[] filter) throws BRIParserException
  {
    String text = new String(filter);
    checkParentheses(text);
    if (text.indexOf("REPORT=") >= 0)
    {
      throw new BRIParserException(BRIParserException.BRI_KEYWORD_NOT_ALLOWED);
    }
  }

  /**
   * Returns the non-empty lines of a reply before its first OK> prompt. An ERR line throws
   * COMMAND_ERROR and an MERR line OUT_OF_MEMORY_ERROR; a reply without a prompt PARSING_ERROR.
   */
  private static String[] getReplyLines(byte[] reply) throws BRIParserException
  {
    String text = new String(reply);
    int end = text.indexOf(PROMPT);
    if (end < 0)
    {
      throw new BRIParserException(BRIParserException.PARSING_ERROR);
    }
    ArrayList lines = new ArrayList();
    String[] all = text.substring(0, end).split("\r?\n");
    for (int i = 0; i < all.length; i++)
    {
      if (all[i].startsWith(OUT_OF_MEMORY_ERROR))
      {
        throw new BRIParserException(BRIParserException.OUT_OF_MEMORY_ERROR);
      } else if (all[i].startsWith(COMMAND_ERROR))
      {
        throw new BRIParserException(BRIParserException.COMMAND_ERROR);
      } else if (all[i].trim().length() > 0)
      {
        lines.add(all[i]);
      }
    }
    return (String[]) lines.toArray(new String[lines.size()]);
  }

  /**
   * Maps a field value to its status: the reader's error words, else STATUS_OK.
   */
  private static int getStatus(String value)
  {
    if (value.equals(new String(BRIConstants.BRI_READ_ERROR)))
      return TagField.STATUS_READ_ERROR;
    if (value.equals(new String(BRIConstants.BRI_WRITE_ERROR)))
      return TagField.STATUS_WRITE_ERROR;
    if (value.equals(new String(BRIConstants.BRI_PRIVILEGE_ERROR)))
      return TagField.STATUS_PRIVILEGE_ERROR;
    if (value.equals("ADERR"))
      return TagField.STATUS_AD_ERROR;
    if (value.equals("PCERR"))
      return TagField.STATUS_PC_ERROR;
    if (value.equals(new String(BRIConstants.BRI_INVALID_CHECKSUM)))
      return TagField.STATUS_UNKNOWN;
    return TagField.STATUS_OK;
  }

  private static void checkParentheses(String text) throws BRIParserException
  {
    int depth = 0;
    for (int i = 0; i < text.length() && depth >= 0; i++)
    {
      depth += (text.charAt(i) == '(') ? 1 : (text.charAt(i) == ')') ? -1 : 0;
    }
    if (depth != 0)
    {
      throw new BRIParserException(BRIParserException.BRI_MISMATCHED_PARENTHESES);
    }
  }

  private static int indexOf(String value, String[] words)
      throws BRIParserException
  {
    for (int i = 0; i < words.length; i++)
    {
      if (words[i].equals(value))
      {
        return i;
      }
    }
    throw new BRIParserException(BRIParserException.PARSING_ERROR);
  }

  /**
   * Splits a line at each separator; an empty line can't be parsed.
   */
  private static String[] split(String line, String separator)
      throws BRIParserException
  {
    if (line.length() == 0 || separator.length() == 0)
    {
      throw new BRIParserException(BRIParserException.PARSING_ERROR);
    }
    ArrayList values = new ArrayList();
    int start = 0;
    int next;
    while ((next = line.indexOf(separator, start)) >= 0)
    {
      values.add(line.substring(start, next));
      start = next + separator.length();
    }
    values.add(line.substring(start));
    return (String[]) values.toArray(new String[values.size()]);
  }
}
