package com.elrono.datacollection.rfid.example;

import com.elrono.datacollection.rfid.BRIReader;
import com.elrono.datacollection.rfid.Tag;
import com.elrono.datacollection.rfid.TagField;

/**
 * Example: opens the reader, reads the tags in its field with the schema "ANT HEX(0,2)", prints
 * them, then adds one to the HEX(0,2) field of the first tag and writes it back.
 * <p>
 * Usage: TagExample [uri], where uri defaults to tcp://127.0.0.1:2189
 */
public class TagExample
{
  public static void main(String[] args) throws Exception
  {
    BRIReader reader = new BRIReader(args.length > 0 ? args[0]
        : "tcp://127.0.0.1:2189");
    try
    {
      reader.read(null, "ANT HEX(0,2)");
      System.out.println(reader.getTagCount() + " tag(s)");
      for (int i = 0; i < reader.getTagCount(); i++)
      {
        Tag tag = reader.tags[i];
        System.out.println(new String(tag.getTagKey()) + " ANT="
            + tag.tagFields.getField(0) + " HEX(0,2)=" + tag.tagFields.getField(1));
      }
      if (reader.getTagCount() > 0)
      {
        TagField field = reader.tags[0].tagFields.getField(1);
        field.setDataHex((field.getDataInt() + 1) & 0xFFFF, 2);
        boolean written = reader.update();
        System.out.println("Wrote HEX(0,2)=" + field + " to "
            + new String(reader.tags[0].getTagKey()) + ": "
            + (written ? "OK" : "failed, status " + field.getStatus()));
      }
    } finally
    {
      reader.dispose();
    }
  }
}
