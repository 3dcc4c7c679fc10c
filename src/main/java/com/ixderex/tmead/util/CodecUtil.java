/*
 * Static string and byte helpers: blank checks, literal substring replacement, XML escaping built
 * on that replacement, and inflating zlib data, either whole or after a five-byte header that
 * hasZeroHeader can test for.
 */
package com.ixderex.tmead.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.zip.Inflater;

public class CodecUtil
{
  private static int counter = 0;
  public static String[] ESCAPE_ENTITIES = { "&lt;", "&gt;", "&quot;", "&apos;", "&amp;" };
  public static String[] UNESCAPE_CHARS = { "<", ">", "\"", "'", "&" };
  private static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#,###");
  private static boolean firstFlag = false;
  private static boolean secondFlag = false;
  private static final int MAIN_PROCESS_HASH = "com.tencent.qqmusic".hashCode();
  private static final int SERVICE_PROCESS_HASH = "com.tencent.qqmusic:QQPlayerService".hashCode();
  private static final int LITE_PROCESS_HASH = "com.tencent.qqmusic:lite".hashCode();
  private static final int WNS_PROCESS_HASH = "com.tencent.qqmusic:wns".hashCode();
  private static final int DEXINSTALL_PROCESS_HASH = "com.tencent.qqmusic:dexinstall".hashCode();
  private static boolean processFlag = false;
  private static int processValue = 0;
  private static String processName = null;

  public static boolean isBlank(String value)
  {
    // Whitespace-only strings count as blank.
    return (value == null) || (value.trim().length() <= 0);
  }

  public static String replace(String source, String target, String replacement)
  {
    if (source == null)
      return null;
    // Matches literally, not as a regex. Example: replace("a-b-c", "-", "+") appends "a+", then
    // "b+", and returns "a+b+c".
    int index = source.indexOf(target);
    String str = "";
    if (index >= 0)
    {
      while (index >= 0)
      {
        str = str + source.substring(0, index) + replacement;
        source = source.substring(index + target.length());
        index = source.indexOf(target);
      }
      return str + source;
    }
    return source;
  }

  public static String escapeXml(String value)
  {
    if (value == null)
      return "";
    // "&" must go first. Otherwise the entities added below would be escaped again, giving
    // "&amp;lt;".
    value = replace(value, "&", "&amp;");
    value = replace(value, "<", "&lt;");
    value = replace(value, ">", "&gt;");
    return replace(value, "\"", "&quot;");
  }

  // Inflates the data; returns null if the data can't be inflated.
  public static byte[] decompress(byte[] data)
  {
    byte[] result = new byte[0];
    // A default Inflater expects zlib-wrapped input.
    Inflater inflater = new Inflater();
    inflater.reset();
    inflater.setInput(data);
    // The input length is only the starting capacity; the stream grows as needed.
    ByteArrayOutputStream output = new ByteArrayOutputStream(data.length);
    try
    {
      byte[] buffer = new byte[1024];
      while (!inflater.finished())
      {
        int count = inflater.inflate(buffer);
        // inflate returns 0 when it needs more input or a preset dictionary. The loop then stops
        // and the bytes produced so far are returned, so truncated input gives partial output
        // instead of null.
        if (count <= 0)
          break;
        output.write(buffer, 0, count);
      }
      result = output.toByteArray();
    }
    catch (Exception e)
    {
      result = null;
      e.printStackTrace();
    }
    finally
    {
      try
      {
        output.close();
      }
      catch (IOException e)
      {
        result = null;
        e.printStackTrace();
      }
    }
    // Frees the inflater's native memory; it cannot be used after this.
    inflater.end();
    return result;
  }

  // Skips a 5-byte header and inflates the rest.
  public static byte[] decompressAfterHeader(byte[] data)
  {
    // Example: a 12-byte input gives a 7-byte body holding bytes 5 to 11, which is then inflated.
    byte[] body = new byte[data.length - 5];
    byte[] result;
    try
    {
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
      input.skip(5L);
      input.read(body);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      output.write(body, 0, body.length);
      result = decompress(output.toByteArray());
    }
    catch (IOException e)
    {
      result = null;
      e.printStackTrace();
    }
    return result;
  }

  public static boolean hasZeroHeader(byte[] data)
  {
    // Exactly five bytes returns false: at least one byte must follow the header.
    if ((data == null) || (data.length <= 5))
      return false;
    for (int i = 0; i < 5; i++)
    {
      if (data[i] != 0)
        return false;
    }
    return true;
  }
}
