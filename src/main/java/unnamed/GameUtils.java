/*
 * Static helpers shared by the game's screens: off-screen drawing buffers, length-prefixed strings
 * read from resource streams and split into tables and number arrays, record-store saving of
 * bytes, strings and ints, text measuring and wrapped drawing with inline color markup, and panel,
 * bar and frame painters. Reading starts with openResource, which sets the shared resourceStream,
 * goes through readString into splitTable and its typed wrappers, and ends with closeResource.
 * Most painters reset the clip to the full view when they finish. The scratch fields readBuffer,
 * digits and the two position lists are reused on every call, so calls that use them must not
 * overlap.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtils
{
  /**
   * Two view-sized off-screen images. Index 0 lasts as long as the buffers do, while index 1 can
   * be dropped and rebuilt through releaseBackBuffer and createBackBuffer.
   */
  public static Image     images[]       = new Image[2];

  /**
   * Graphics contexts for the matching entries of images, each with Screen.font already set.
   */
  public static Graphics  bufferGraphics[] = new Graphics[2];

  /**
   * Scratch space that readString fills with each string's bytes; its content is replaced on every
   * call.
   */
  public static byte      readBuffer[]   = new byte[40960];

  /**
   * Stream set by openResource and consumed by the read helpers; it is null when the last open
   * failed or after a successful closeResource.
   */
  public static DataInputStream resourceStream;

  /**
   * Seeded from the clock, so the sequence differs between runs.
   */
  private static Random   random         = new Random(System.currentTimeMillis());

  /**
   * Row boundaries for splitTable. This list is kept apart from fieldPositions because splitting a
   * row into fields must not overwrite the row bounds that the outer loop still reads.
   */
  private static IntList rowPositions = new IntList(300);

  /**
   * Field boundaries inside the row that splitTable is currently splitting.
   */
  private static IntList fieldPositions = new IntList(300);

  private static byte     digits[]       = new byte[9];

  /**
   * openResource sets this back to -1 when it opens a stream.
   */
  public static int       resourceCursor = 0;                  // resource stream
  // cursor

  private static long     startTime;

  /**
   * Time carried over from earlier sessions, which getElapsedTime adds to the time measured since
   * startTime.
   */
  private static long     baseTime;

  /**
   * Table indexed by character code, filled by the static block for ASCII letters and digits only;
   * codes of 256 or more fall outside it.
   */
  static boolean          alphanumeric[] = new boolean[256];

  /**
   * Three line colors that drawHighlightBox applies from the outermost line inward.
   */
  private static int      borderColors[];

  /**
   * Line colors for drawButtonFrame. Mode 1 skips the negative entries. The default mode draws the
   * first four, and because setColor uses only the low 24 bits, -1 draws white.
   */
  private static int      highlightColors[];

  static
  {
    for (int i = 'a'; i <= 'z'; i++ )
    {
      alphanumeric[i] = true;
    }
    for (int i = 'A'; i <= 'Z'; i++ )
    {
      alphanumeric[i] = true;
    }
    for (int i = '0'; i <= '9'; i++ )
    {
      alphanumeric[i] = true;
    }
    borderColors = new int[] { 0x684013, 0xD9922E, 0x684013 };
    highlightColors = new int[] { -1, -1, -1, -1, 0x2E1A0E, 0x8CD269, 0x55A72C, 0x8CD269,
        0x2E1A0E };
  }

  /**
   * Screen.viewW, Screen.viewH and Screen.font must already be set, since both buffers are sized
   * and styled from them.
   */
  public static void createBuffers()
  {
    images[0] = Image.createImage(Screen.viewW, Screen.viewH);
    images[1] = Image.createImage(Screen.viewW, Screen.viewH);
    bufferGraphics[0] = images[0].getGraphics();
    bufferGraphics[1] = images[1].getGraphics();
    bufferGraphics[0].setFont(Screen.font);
    bufferGraphics[1].setFont(Screen.font);

  } // createBuffers

  /**
   * Drops the back buffer so that its memory can be collected. bufferGraphics[1] stays null until
   * createBackBuffer runs.
   */
  public static void releaseBackBuffer()
  {
    images[1] = null;
    bufferGraphics[1] = null;
    System.gc();

  } // releaseBackBuffer

  public static void createBackBuffer()
  {
    images[1] = Image.createImage(Screen.viewW, Screen.viewH);
    bufferGraphics[1] = images[1].getGraphics();
    bufferGraphics[1].setFont(Screen.font);
    System.gc();

  } // createBackBuffer

  private GameUtils()
  {
  }

  /**
   * Returns a value from 0 to range-1. A range of 0 makes the % throw ArithmeticException.
   */
  public static int randomInt(int range)
  {
    return Math.abs(random.nextInt()) % range;

  } // randomInt

  /**
   * Fills positions with from-1, then every separator index, then to, so that each field lies
   * strictly between two neighbouring entries. It returns the field count. Example: "ab cd" split
   * on a space gives -1, 2, 5, which is 2 fields. Quotes switch separator matching off only when
   * splitting on spaces.
   */
  private static int findSeparators(String text, char sep, int from, int to, IntList positions)
  {
    boolean outsideQuotes = true;
    // rowPositions and fieldPositions are reused on every call, so their contents last only
    // until the next call with the same buffer.
    positions.size = 0;
    // Storing from-1 means that the +1 callers apply makes the first field start exactly at from.
    positions.add(from - 1);
    for (int index = from; index < to; index++ )
    {
      char c = text.charAt(index);
      if (sep == ' ' && c == '"') // handle quote states
      {
        outsideQuotes = !outsideQuotes;
      }
      if (outsideQuotes && c == sep)
      {
        positions.add(index);
      }
    } // for
    positions.add(to);
    return positions.size - 1;

  } // findSeparators

  public static Object[] splitTable(String source, char rowSep, char colSep)
  {
    // Example: "1 2;3 4;" gives row positions -1, 3, 7, 8, so numRows is 3. Only the first 2
    // segments become rows, which means text after the last ';' is never returned and input must
    // end with the row separator.
    int numRows = findSeparators(source, rowSep, 0, source.length(), rowPositions);
    Object result[] = new Object[numRows - 1];
    for (int row = 0; row < result.length; row++ )
    {
      int numCols = findSeparators(source, colSep, rowPositions.get(row) + 1, rowPositions.get(row + 1),
          fieldPositions);
      String entry[] = new String[numCols];
      for (int col = 0; col < entry.length; col++ )
      {
        int strPos = fieldPositions.get(col) + 1;
        // A field written as "a b" keeps its space because of the quote handling, and its
        // surrounding quotes are stripped here, which yields a b.
        if (source.charAt(strPos) == '"')
        {
          strPos++;
        }
        int strLimit = fieldPositions.get(col + 1);
        if (source.charAt(strLimit - 1) == '"')
        {
          strLimit--;
        }
        entry[col] = source.substring(strPos, strLimit);
      }
      result[row] = entry;
    }
    return result;

  } // splitTable

  public static String readString(DataInputStream ds)
  {
    try
    {
      int length = ds.readUnsignedByte();
      // A length byte of 0 returns null, the same result as a failed read.
      if (length <= 0)
      {
        return null;
      }
      if (length == 0xFF)
      {
        length = ds.readUnsignedShort();
        // readUnsignedShort reads big-endian, and the swap turns the value into little-endian. For
        // example, bytes 0x10 0x02 read as 0x1002, which becomes 0x0210, or 528.
        length = (length & 0xFF) << 8 | (length >> 8);
      }
      ds.readFully(readBuffer, 0, length);
      // The zero byte is written only when there is room. The String below uses the exact length,
      // so the zero is never part of it.
      if (length < readBuffer.length)
      {
        readBuffer[length] = '\0';
      }
      return new String(readBuffer, 0, length, "UTF-8");
    }
    catch (Exception e)
    {
      return null;
    }

  } // readString

  public static Object[] readStringArray(DataInputStream ds)
  {
    String text = readString(ds);
    // Tables use ';' between rows and a space between fields, with quotes protecting spaces inside
    // a field.
    return text != null && text.length() > 0 ? splitTable(text, ';', ' ') : null;

  } // readStringArray

  public static RingBuffer readAttributes(DataInputStream ds)
  {
    String text = readString(ds);
    if (text == null || text.length() <= 0)
      return null;
    Object rows[] = splitTable(text, ';', ' ');
    return new RingBuffer(rows);

  } // readAttributes

  public static short[] readShortArray(DataInputStream ds)
  {
    Object rows[] = readStringArray(ds);
    if (rows != null)
    {
      // Only the first row is converted, and any further rows are ignored. A non-numeric field
      // throws NumberFormatException to the caller. The cast keeps the low 16 bits, so 70000
      // becomes 4464.
      String fields[] = (String[]) rows[0];
      short data[] = new short[fields.length];
      for (int i = 0; i < fields.length; i++ )
      {
        data[i] = (short) Integer.parseInt(fields[i]);
      }
      return data;
    }
    return null;

  } // readShortArray

  public static int[] readIntArray(DataInputStream ds)
  {
    Object rows[] = readStringArray(ds);
    if (rows != null)
    {
      // As in readShortArray, only the first row is used, and parse errors are not caught.
      String fields[] = (String[]) rows[0];
      int data[] = new int[fields.length];
      for (int i = 0; i < data.length; i++ )
      {
        data[i] = Integer.parseInt(fields[i]);
      }
      return data;
    }
    return null;

  } // readIntArray

  /**
   * With index -1, resourceName is opened as a resource path. Otherwise the path becomes "<name
   * before first dot>/<index>" plus an extension taken from the name. For example, "mapdata.bin"
   * with index 3 gives "mapdata/3.map". On failure resourceStream is null, so callers must check
   * it.
   */
  public static void openResource(String resourceName, int index)
  {
    // check available heap and throttle if needed
    if (Runtime.getRuntime().freeMemory() < 40960)
    {
      // When fewer than 40960 bytes are free, it collects garbage and pauses 3 seconds before
      // opening the next resource.
      System.gc();
      try
      {
        Thread.sleep(3000);
      }
      catch (Exception e)
      {
      }
    }
    // open the resource
    if (index == -1) // read from resource
    {
      InputStream is = resourceName.getClass().getResourceAsStream(resourceName);
      if (is != null)
      {
        resourceStream = new DataInputStream(is);
        // In this branch the cursor is reset only when the resource was found.
        resourceCursor = -1;
      }
      else
      {
        resourceStream = null;
      }
    }
    else // read individual file
    {
      StringBuffer sb = new StringBuffer(79);
      // resourceName must contain a dot, because otherwise indexOf returns -1 and substring
      // throws.
      sb.append(resourceName.substring(0, resourceName.indexOf("."))).append('/').append(index);
      // The extension is chosen by a substring match, with "mapdata" tested before "scene". Any
      // other name gets ".png".
      if (resourceName.indexOf("mapdata") > -1)
      {
        sb.append(".map");
      }
      else if (resourceName.indexOf("scene") > -1)
      {
        sb.append(".sce");
      }
      else
      {
        sb.append(".png");
      }
      String filename = sb.toString();
      InputStream is = filename.getClass().getResourceAsStream(filename);
      if (is != null)
      {
        resourceStream = new DataInputStream(is);
      }
      else
      {
        resourceStream = null;
      }
      // Unlike the index -1 branch, this resets the cursor whether or not the file opened.
      resourceCursor = -1;
    }

  } // openResource

  public static void closeResource()
  {
    if (resourceStream != null)
    {
      // resourceStream is cleared only when close succeeds; on an IOException the trace is printed
      // and the field keeps the stream.
      try
      {
        resourceStream.close();
        resourceStream = null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

  } // closeResource

  /**
   * Reads the characters from start up to but not including end, with an optional leading '-'. It
   * works from the last digit leftward, multiplying the place value by 10 each time. Example:
   * "-42" with 0, 3 gives mult -1, then 2*1 + 4*10 = 42, so the result is -42.
   */
  public static int parseIntRange(String s, int start, int end)
  {
    int mult = 1;
    if (s.charAt(start) == '-')
    {
      mult = -1;
      start++;
    }
    int value = 0;
    int power = 1;
    while (end-- > start)
    {
      // Each character is taken as a digit by subtracting the code of '0'; nothing is validated.
      value += (s.charAt(end) - 48) * power;
      power *= 10;
    }
    return value * mult;

  } // parseIntRange

  public static int charWidth(char c)
  {
    // Characters above 256 use the wider charWidth. All others use narrowCharWidth.
    return c > 256 ? Screen.charWidth : Screen.narrowCharWidth;

  } // charWidth

  /**
   * The markup characters '|', '(' and ')' that drawWrappedText interprets take no width.
   */
  public static int stringWidth(String text)
  {
    if (text == null)
    {
      return 0;
    }
    int width = 0;
    for (int i = 0; i < text.length(); i++ )
    {
      char c = text.charAt(i);
      switch (c)
      {
      case '|': // ignore these characters
      case ')':
      case '(':
        break;
      default:
        width += charWidth(c);
      }
    }
    return width;

  } // stringWidth

  public static int countLines(String text, int maxWidth)
  {
    if (text == null)
    {
      return 0;
    }
    int lines = 1;
    int width = 0;
    for (int i = 0; i < text.length(); i++ )
    {
      char c = text.charAt(i);
      switch (c)
      {
      case '|': // ignore these characters
      case ')':
      case '(':
        break;
      default:
        width += charWidth(c);
        if (width > maxWidth)
        {
          lines++;
          width = 0;
        }
      }
    }
    return lines;

  } // countLines

  /**
   * Digits are drawn to the left of x, each one narrowCharWidth wide. The digit buffer holds 9
   * entries, so the value must stay below 1,000,000,000.
   */
  public static void drawNumber(int value, boolean large, int anchor, Graphics g, int x, int y)
  {
    // The sign is dropped, so -25 draws as 25.
    value = Math.abs(value);
    int numdigits = 0;
    if (value == 0)
    {
      digits[numdigits++] = 0;
    }
    else
    {
      while (value > 0)
      {
        digits[numdigits++] = (byte) (value % 10);
        value /= 10;
      }
    }
    int width = Screen.narrowCharWidth;
    // The digits end at x. Example: 123 with a 6-pixel width starts at x-18.
    int dx = x - width * numdigits;
    for (int i = numdigits - 1; i >= 0; i-- )
    {
      // Adding 48 turns each digit into its character code. Digits are drawn from the most
      // significant one, one pixel below y.
      UiPainter.drawCharIfPrintable((char) (digits[i] + 48), g, dx, y + 1);
      dx += width;
    }
    g.setClip(0, 0, Screen.viewW, Screen.viewH);

  } // drawNumber

  public static void drawNumberWithFont(int value, int anchor, Sprite font, Graphics g, int x, int y)
  {
    value = Math.abs(value);
    int numdigits = 0;
    if (value == 0)
    {
      digits[numdigits++] = 0;
    }
    else
    {
      while (value > 0)
      {
        digits[numdigits++] = (byte) (value % 10);
        value /= 10;
      }
    }
    // Each digit advances one pixel less than the frame width, so neighbouring frames overlap.
    // Anchor 1 centres the number and anchor 2 right-aligns it; any other value draws from x.
    // Example: 3 digits with 8-pixel frames advance 7 each, and centring shifts left by 21/2 = 10.
    int advance = font.getWidth() - 1;
    if (anchor == 1) // centered
    {
      x -= advance * numdigits / 2;
    }
    else if (anchor == 2) // right aligned
    {
      x -= advance * numdigits;
    }
    for (int i = numdigits - 1; i >= 0; i-- )
    {
      // Frame n of the font sprite is drawn for digit n.
      font.drawFrame(g, digits[i], x, y);
      x += advance;
    }
    g.setClip(0, 0, Screen.viewW, Screen.viewH);

  } // drawNumberWithFont

  /**
   * '(' switches to the highlight color, ')' switches back to white, '[' switches to grey, and '|'
   * forces a line break. Lines before skipLines are laid out but neither drawn nor given vertical
   * space. Returns the total line count, counting the skipped and hidden lines too.
   */
  public static int drawWrappedText(String text, int width, int skipLines, int maxLines, Graphics g, int originX, int y)
  {
    int lineNum = 0;
    int offsetX = originX;
    if (width == 0)
    {
      // A width or maxLines of 0 becomes 999, which acts as no limit.
      width = 999;
    }
    if (maxLines == 0)
    {
      maxLines = 999;
    }
    g.setColor(0xFFFFFF);
    for (int i = 0; i < text.length(); i++ )
    {
      char c = text.charAt(i);
      switch (c)
      {
      case '(':
        if (Screen.textShadow)
        {
          g.setColor(0xFFF082);
        }
        else
        {
          g.setColor(0xFFF082);
        }
        break;
      case ')':
        if (Screen.textShadow)
        {
          g.setColor(0xFFFFFF);
        }
        else
        {
          g.setColor(0xFFFFFF);
        }
        break;
      case '[':
        if (Screen.textShadow)
        {
          g.setColor(0xBBBBBB);
        }
        else
        {
          g.setColor(0x7A6A4E);
        }
        break;
      case '|':
        offsetX = originX;
        // y moves down only after the skipped lines, so the first visible line is drawn at the
        // starting y.
        if (lineNum >= skipLines)
        {
          y += Screen.rowHeight;
        }
        lineNum++;
        break;
      default:
        // The wrap happens before placing a character that would cross the right edge, so that
        // character starts the new line.
        if (offsetX + charWidth(c) > originX + width)
        {
          offsetX = originX;
          if (lineNum >= skipLines)
          {
            y += Screen.rowHeight;
          }
          lineNum++;
        }
        // Lines past the window still advance y and offsetX but draw nothing. Spaces only advance.
        if (lineNum >= skipLines && lineNum <= skipLines + maxLines - 1)
        {
          if (c != ' ')
          {
            if (!UiPainter.drawCharIfPrintable(c, g, offsetX, y))
            {
              // Characters that drawCharIfPrintable does not handle go through drawChar, with the
              // shadow setting passed along.
              UiPainter.drawChar(g, c, offsetX, y, Screen.textShadow);
            }
          }
        }
        offsetX += charWidth(c);
      }
    }
    g.setClip(0, 0, Screen.viewW, Screen.viewH);
    // Example: text with one '|' and no width wrapping returns 2.
    return lineNum + 1;

  } // drawWrappedText

  public static void fillMenuItems(Vector v, String text[], String icons[], int indices[])
  {
    // The vector is cleared first, so it ends up holding exactly one Item per text entry, in
    // order.
    v.removeAllElements();
    for (int i = 0; i < text.length; i++ )
    {
      Item item = new Item(0, (byte) 0, text[i], "", (short) 0, null, null);
      // With no indices, each item gets -1; otherwise indices must be at least as long as text.
      item.nextList = (byte) (indices == null ? -1 : indices[i]);
      v.addElement(item);
    }

  } // fillMenuItems

  public static int sign(int x)
  {
    if (x > 0)
    {
      return 1;
    }
    if (x < 0)
    {
      return -1;
    }
    return 0;

  } // sign

  public static int parseAfterUnderscore(String text)
  {
    // Example: "lvl_12" gives 12, and text without '_' gives -1.
    int delim = text.indexOf('_', 0);
    if (delim < 0)
    {
      return -1;
    }
    return parseIntRange(text, delim + 1, text.length());

  } // parseAfterUnderscore

  public static int clamp(int value, int limit)
  {
    // Keeps value within 0 to limit inclusive.
    if (value < 0)
    {
      return 0;
    }
    if (value > limit)
    {
      return limit;
    }
    return value;

  } // clamp

  public static void drawPanel(Graphics g, int x, int y, int width, int height)
  {
    // The left edge is fixed at column 6 and the right edge at width + 6. Each outline line stops
    // one pixel short, which leaves the four corner pixels empty before the interior is filled.
    int right = width + 6;
    int bottom = y + height;
    g.drawLine(7, y, right - 1, y);
    g.drawLine(7, bottom, right - 1, bottom);
    g.drawLine(6, y + 1, 6, bottom - 1);
    g.drawLine(right, y + 1, right, bottom - 1);
    g.fillRect(7, y + 1, width - 1, height - 1);

  } // drawPanel

  private static boolean deleteStore(String storeName)
  {
    try
    {
      RecordStore.deleteRecordStore(storeName);
      return true;
    }
    catch (Exception e)
    {
    }
    return false;

  } // deleteStore

  public static boolean saveRecord(String storeName, byte data[], int length)
  {
    // The old store is deleted first, and a failed delete, such as when no store exists, is
    // ignored. The store is therefore normally empty, so the data becomes record 1.
    deleteStore(storeName);
    try
    {
      RecordStore rs = RecordStore.openRecordStore(storeName, true);
      if (rs.getNumRecords() == 0)
      {
        rs.addRecord(data, 0, length);
      }
      else
      {
        rs.setRecord(1, data, 0, length);
      }
      rs.closeRecordStore();
      return true;
    }
    catch (Exception e)
    {
      return false;
    }

  } // saveRecord

  public static byte[] loadRecord(String storeName)
  {
    try
    {
      // Reads record 1 as written by saveRecord. A missing store or record returns null.
      RecordStore rs = RecordStore.openRecordStore(storeName, false);
      byte[] data = rs.getRecord(1);
      rs.closeRecordStore();
      return data;
    }
    catch (Exception e)
    {
      return null;
    }

  } // loadRecord

  /**
   * Example: after a base of 60000, a call 5000 ms later to getElapsedTime returns 65000.
   */
  public static void setElapsedBase(long value)
  {
    baseTime = value;
    startTime = System.currentTimeMillis();

  } // setElapsedBase

  public static long getElapsedTime()
  {
    return System.currentTimeMillis() - startTime + baseTime;

  } // getElapsedTime

  /**
   * Writes the length, or -1 for null, as an int followed by the elements, the layout that
   * readRawShortArray reads back.
   */
  public static void writeShortArray(DataOutputStream ds, short data[]) throws IOException
  {
    if (data == null)
    {
      ds.writeInt(-1);
      return;
    }
    ds.writeInt(data.length);
    for (int i = 0; i < data.length; i++ )
    {
      ds.writeShort(data[i]);
    }

  } // writeShortArray

  public static short[] readRawShortArray(DataInputStream ds) throws IOException
  {
    // A negative length means null was written; any other value must match the number of shorts
    // that follow.
    int length = ds.readInt();
    if (length < 0)
    {
      return null;
    }
    short data[] = new short[length];
    for (int i = 0; i < data.length; i++ )
    {
      data[i] = ds.readShort();
    }
    return data;

  } // readRawShortArray

  /**
   * Uses the same layout as writeShortArray, with int elements, and is read back by
   * readRawIntArray.
   */
  public static void writeIntArray(DataOutputStream ds, int data[]) throws IOException
  {
    if (data == null)
    {
      ds.writeInt(-1);
      return;
    }
    ds.writeInt(data.length);
    for (int i = 0; i < data.length; i++ )
    {
      ds.writeInt(data[i]);
    }

  } // writeIntArray

  public static int[] readRawIntArray(DataInputStream ds) throws IOException
  {
    int length = ds.readInt();
    if (length < 0)
    {
      return null;
    }
    int data[] = new int[length];
    for (int i = 0; i < data.length; i++ )
    {
      data[i] = ds.readInt();
    }
    return data;

  } // readRawIntArray

  private static boolean saveUtf(String storeName, String value)
  {
    ByteArrayOutputStream bs = new ByteArrayOutputStream(64); // initial
    // capacity of
    // 64 bytes
    DataOutputStream ds = new DataOutputStream(bs);
    try
    {
      // writeUTF writes a 2-byte length prefix before the encoded text, which readUTF in loadUtf
      // expects.
      ds.writeUTF(value);
    }
    catch (Exception e)
    {
    }
    byte data[] = bs.toByteArray();
    return saveRecord(storeName, data, data.length);

  } // saveUtf

  public static String loadUtf(String storeName)
  {
    // A missing store makes data null. Constructing the stream then throws, and the catch leads to
    // the empty-string result.
    byte data[] = loadRecord(storeName);
    try
    {
      DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data));
      return ds.readUTF();
    }
    catch (Exception e)
    {
    }
    return "";

  } // loadUtf

  public static boolean saveInt(String storeName, int value)
  {
    // The int is stored as decimal text through saveUtf.
    return saveUtf(storeName, "" + value);

  } // saveInt

  public static int loadInt(String storeName)
  {
    String strval = loadUtf(storeName);
    // Returns 0 when nothing was saved. Stored text that is not a number throws
    // NumberFormatException.
    return !strval.equals("") ? Integer.parseInt(strval) : 0;

  } // loadInt

  public static boolean isWalkable(Actor actor, int x, int y)
  {
    // Coordinates outside the map are never walkable.
    if (x < 0 || x > actor.mapWidth - 1 || y < 0 || y > actor.mapHeight - 1)
    {
      return false;
    }
    // Cells are stored row by row. A cell code below 7 counts as walkable.
    int index = y * actor.mapWidth + x;
    if (index >= 0 || index < actor.mapCells.length)
    {
      if (actor.mapCells[index] < 7)
      {
        return true;
      }
    }
    return false;

  } // isWalkable

  public static void drawStatBar(Fighter f, boolean hp, Graphics g, int originX, int originY, int width,
      int height)
  {
    int value, max, color1, color2, color3;
    // HP reads stats 3 and 2, and the other bar reads 5 and 4, as current value and maximum.
    if (hp)
    {
      value = f.getStat(3, 0);
      max = f.getStat(2, 3);
      color1 = 0xDA0500;
      color2 = 0xFF4800;
      color3 = 0xDA0500;
    }
    else
    {
      value = f.getStat(5, 0);
      max = f.getStat(4, 3);
      color1 = 0x3E558D;
      color2 = 0x3C8DF4;
      color3 = 0x29385D;
    }
    g.setClip(0, 0, Screen.viewW, Screen.viewH);
    int w = 0;
    // The fill width is value*width/max. Example: value 3, max 100 and width 30 give 0, which is
    // raised to 1 so that a nonzero stat stays visible.
    if (f != null && (w = (value * width / max)) < 1)
    {
      if (value != 0)
      {
        w = 1; // force positive
      }
    }
    // Draws two one-pixel lines in color1 and color2, and fills the rows below them in color3 only
    // when height is above 1.
    g.setColor(color1);
    g.drawLine(originX, originY, originX + w - 1, originY);
    g.setColor(color2);
    g.drawLine(originX, originY + 1, originX + w - 1, originY + 1);
    if(height > 1)
    {
      g.setColor(color3);
      g.fillRect(originX, originY + 2, w, height - 1);
    }
  } // drawStatBar

  public static void drawFlashingBar(Fighter f, Graphics g, int originX, int originY, int width, int height)
  {
    int value = f.getStat(3, 0);
    int max = f.getStat(2, 3);
    int color1 = 0xF6BE0E;
    int color2 = 0xF6BE0E;
    g.setClip(0, 0, Screen.viewW, Screen.viewH);
    int w = 0;
    // Same scaling as drawStatBar, but over a fixed 37 pixels.
    if (f != null && (w = (value * 37 / max)) < 1)
    {
      if (value != 0)
      {
        w = 1; // force positive
      }
    }
    g.setColor(color1);
    // The top row is w pixels wide, and the two rows below it are one pixel wider.
    g.fillRect(originX, originY, w, 1);
    g.setColor(color2);
    g.fillRect(originX, originY + 1, w + 1, 2);
  } // drawFlashingBar

  public static void drawStatNumbers(Fighter f, boolean hp, boolean small, Graphics g, Sprite font, int originX, int originY)
  {
    int value, max;
    if (hp)
    {
      value = f.getStat(3, 0);
      max = f.getStat(2, 3);
    }
    else
    {
      value = f.getStat(5, 0);
      max = f.getStat(4, 3);
    }

    // Draws value at originX, then separator frame 10 at four advances along, then max at five
    // advances. All three are left-aligned.
    drawNumberWithFont(value, 0, font, g, originX, originY);
    int width = font.getWidth() - 1;
    font.drawFrame(g, 10, originX + (width << 2) - 1, originY);
    drawNumberWithFont(max, 0, font, g, originX + width * 5, originY);
  } // drawStatNumbers

  public static void drawCheckerboard(Graphics g, int x, int y)
  {
    g.setClip(0, 0, Screen.viewW, Screen.viewH);
    // Fills a 15 by 15 grid of 26-pixel squares, 390 pixels on each side, alternating the two
    // colors by the parity of row plus column.
    for (int i = 0; i < 15; i++ )
    {
      for (int j = 0; j < 15; j++ )
      {
        g.setColor(((j + i) % 2) == 0 ? 0x773100 : 0xB3611F);
        g.fillRect(j * 26 + x, i * 26 + y, 26, 26);
      }
    }

  } // drawCheckerboard

  public static String formatTime(long millis)
  {
    // Example: 3725000 ms gives 3725 seconds, minutes 62 % 60 = 2 and hours 1, so the result is
    // "1:2", without zero padding.
    int secs = (int) (millis / 1000), minutes = secs / 60 % 60, hours = secs / 3600;
    if (minutes == 0 && hours == 0)
    {
      // Any time under one minute is shown as 0:1.
      minutes = 1;
    }
    hours = clamp(hours, 99);
    StringBuffer sb = new StringBuffer();
    sb.append(hours).append(':').append(minutes);
    return sb.toString();

  } // formatTime

  public static void drawHighlightBox(Graphics g, int originX, int originY, int width, int height, int margin)
  {
    g.setColor(0x223400);
    // The dark fill is drawn first so that the three border lines on each side sit on top of it,
    // stepping inward with each index.
    g.fillRect(originX - margin - 1, originY - margin + 1, width + margin + margin + 2, height + margin + margin);

    for (int i = 0; i < 3; i++ )
    {
      g.setColor(borderColors[i]);
      g.drawLine(originX, originY - margin - 2 + i, originX + width, originY - margin - 2 + i);
      g.drawLine(originX, originY + height + margin + 2 - i, originX + width, originY + height + margin + 2 - i);
      g.drawLine(originX - 4 - margin + i, originY, originX - 4 - margin + i, originY + height);
      g.drawLine(originX + width + 4 - 1 + margin - i, originY, originX + width + 4 - 1 + margin - i, originY + height);
    }
  } // drawHighlightBox

  public static void drawButtonFrame(Graphics g, int originX, int originY, int width, int height, int margin, int mode)
  {
    int topLeft, topRight, bottomLeft, bottomRight;
    final Sprite border = GameDataStore.getNode("border");
    int bw = border.getWidth();
    int bh = border.getHeight();
    // Mode 0 draws only corners 4 to 7, and mode 1 draws corners 0 to 3 plus the top and bottom
    // color bands. Mode 3 draws corners 4 to 7 plus frames 2 and 3 centred 8 pixels above the box.
    // Other modes draw corners 0, 1, 6 and 7 with four white top lines.
    switch (mode)
    {
    case 0:
      topLeft = 4;
      topRight = 5;
      bottomLeft = 6;
      bottomRight = 7;
      break;
    case 1:
      topLeft = 0;
      topRight = 1;
      bottomLeft = 2;
      bottomRight = 3;
      g.setClip(0, 0, Screen.viewW, Screen.viewH);
      for (int i = 0; i < highlightColors.length; i++ )
      {
        if (highlightColors[i] < 0)
        {
          continue;
        }
        g.setColor(highlightColors[i]);
        g.drawLine(originX - margin, originY - margin - 2 + i, originX + width + margin, originY - margin - 2 + i);
        g.drawLine(originX - margin, originY + height + margin + 2 - i, originX + width + margin, originY + height
            + margin + 2 - i);
      }
      break;
    case 3:
      topLeft = 4;
      topRight = 5;
      bottomLeft = 6;
      bottomRight = 7;
      g.setClip(0, 0, Screen.viewW, Screen.viewH);
      Sprite btnImage = GameDataStore.getNode("border");
      if (btnImage != null)
      {
        btnImage.drawFrame(g, 2, originX + width / 2 - btnImage.getWidth(), originY - 8);
        btnImage.drawFrame(g, 3, originX + width / 2, originY - 8);
      }
      break;
    default:
      topLeft = 0;
      topRight = 1;
      bottomLeft = 6;
      bottomRight = 7;
      g.setClip(0, 0, Screen.viewW, Screen.viewH);
      for (int i = 0; i < 4; i++ )
      {
        g.setColor(highlightColors[i]);
        g.drawLine(originX - margin, originY - margin - 2 + i, originX + width + margin, originY - margin - 2 + i);
      }
      break;
    }

    // The corners sit 4 pixels outside the margin horizontally, with each right corner pulled back
    // by the sprite width and each bottom corner pulled up by the sprite height.
    border.drawFrame(g, topLeft, originX - margin - 4, originY - margin - 2);
    border.drawFrame(g, topRight, originX + width + margin + 4 - bw, originY - margin - 2);
    border.drawFrame(g, bottomLeft, originX - margin - 4, originY + height + 3 + margin - bh);
    border.drawFrame(g, bottomRight, originX + width + margin + 4 - bw, originY + height + 3 + margin - bh);
    g.setClip(0, 0, Screen.viewW, Screen.viewH);

  } // drawButtonFrame

  public static void drawMenuBar(Graphics g, int originX, int originY, int width)
  {
    final Sprite menuBar1 = GameDataStore.getNode("menub1");
    final Sprite menuBar2 = GameDataStore.getNode("menub2");
    // The clip is 22 pixels tall and spans the bar plus its end caps. The menub1 image is drawn
    // twice side by side, and the caps from menub2 go at originX-1 and originX+width.
    g.setClip(originX - 1, originY, width + 3, 22);
    g.drawImage(menuBar1.image, originX, originY, 0);
    g.drawImage(menuBar1.image, originX + menuBar1.getWidth(), originY, 0);
    menuBar2.drawFrame(g, 0, originX - 1, originY);
    menuBar2.drawFrame(g, 1, originX + width, originY);
    g.setClip(0, 0, Screen.viewW, Screen.viewH);

  } // drawMenuBar

  // true as soon as one of the listed classes exists on the device
  public static boolean hasPlatformClass()
  {
    try
    {
      for (int i = 0; i < Config.classNames.length; i++ )
      {
        Class cls;
        try
        {
          // A class that does not exist is skipped and the next name is tried.
          cls = Class.forName(Config.classNames[i]);
        }
        catch (ClassNotFoundException e)
        {
          continue;
        }
        cls.newInstance();
        return true;
      }
      return false;
    }
    catch (InstantiationException e)
    {
      return true;
    }
    catch (IllegalAccessException e)
    {
      return true;
    }

  } // hasPlatformClass

  public static void drawHookIcons(Graphics g, int y)
  {
    Sprite icon = GameDataStore.getNode("hookicon");
    if (icon == null)
    {
      return;
    }
    // Both icons sit with their bottom edge at y, one in each corner. Their frames are swapped
    // depending on Screen.softKeysSwapped.
    g.setClip(0, 0, Screen.viewW, Screen.viewH);

    // draw landscape left/right icons
    if (Screen.softKeysSwapped)
    {
      icon.drawFrame(g, 0, 0, y - icon.getHeight());
      icon.drawFrame(g, 1, Screen.viewW - icon.getWidth(), y - icon.getHeight());
    }
    else
    // draw portrait left/right icons
    {
      icon.drawFrame(g, 1, 0, y - icon.getHeight());
      icon.drawFrame(g, 0, Screen.viewW - icon.getWidth(), y - icon.getHeight());
    }

  } // drawHookIcons

  public static boolean inRect(int x, int y, short originX, short originY, short destX, short destY)
  {
    // The comparisons are strict, so a point lying on any edge, such as x equal to originX, counts
    // as outside.
    return x > originX && x < destX && y > originY && y < destY;

  } // inRect

} // class GameUtils
