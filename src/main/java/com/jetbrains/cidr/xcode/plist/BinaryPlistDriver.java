/*
 * Reads the whole stream, requires the bplist prefix and room for the 8-byte header and the
 * 32-byte trailer, and hands the bytes to Reader. Reader takes the sizes and positions from the
 * trailer and decodes objects recursively from the top object. A root dictionary is returned as
 * is, a root array is wrapped under Item0, Item1, and so on, and any other root fails.
 * Out-of-range offsets and bad markers surface as runtime errors that are rethrown as
 * SpecParsingException. Writing goes through the XML driver.
 */
package com.jetbrains.cidr.xcode.plist;

import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.SpecParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reads binary property lists ("bplist00"). Writing is done in XML.
 */
public final class BinaryPlistDriver extends PlistDriverBase {
  private static final byte[] MAGIC = "bplist".getBytes(StandardCharsets.US_ASCII);
  /** Seconds between 1970-01-01 and 2001-01-01, the epoch of binary plist dates. */
  private static final long APPLE_EPOCH_SECONDS = 978307200L;

  public static boolean isBinaryPlist(byte @NotNull [] bytes) {
    // Only the six prefix bytes are compared, so the two version characters after them are not
    // checked.
    return bytes.length >= MAGIC.length && Arrays.equals(Arrays.copyOf(bytes, MAGIC.length), MAGIC);
  }

  @Override
  @NotNull
  public Plist read(@NotNull InputStream stream) throws IOException, InvalidSpecException {
    byte[] bytes = stream.readAllBytes();
    if (!isBinaryPlist(bytes) || bytes.length < 8 + 32) throw new SpecParsingException("Not a binary plist");
    try {
      Object root = new Reader(bytes).readRoot();
      if (root instanceof Plist) return (Plist)root;
      if (root instanceof List) {
        // as in XML plists, a root array becomes a dictionary with keys Item0, Item1, ...
        Plist result = new Plist();
        List<?> list = (List<?>)root;
        for (int i = 0; i < list.size(); i++) {
          result.put("Item" + i, list.get(i));
        }
        return result;
      }
      throw new SpecParsingException("Unexpected root object: " + root);
    }
    catch (IndexOutOfBoundsException | IllegalStateException e) {
      throw new SpecParsingException(e);
    }
  }

  @Override
  public void write(@NotNull Plist plist, @NotNull OutputStream stream) throws IOException {
    new XMLPlistDriver().write(plist, stream);
  }

  private static final class Reader {
    private final byte[] myBytes;
    private final int myOffsetSize;
    private final int myRefSize;
    private final int myObjectCount;
    private final long myTopObject;
    private final long myOffsetTable;

    Reader(byte[] bytes) {
      myBytes = bytes;
      // The trailer is the last 32 bytes. Byte 6 gives the width of offset-table entries and byte
      // 7 the width of object references. Then come three big-endian 8-byte values: the object
      // count, the index of the top object, and the position of the offset table.
      int trailer = bytes.length - 32;
      myOffsetSize = bytes[trailer + 6] & 0xFF;
      myRefSize = bytes[trailer + 7] & 0xFF;
      myObjectCount = (int)readUInt(trailer + 8, 8);
      myTopObject = readUInt(trailer + 16, 8);
      myOffsetTable = readUInt(trailer + 24, 8);
    }

    Object readRoot() {
      return readObject((int)myTopObject, 0);
    }

    /**
     * Reads size bytes as a big-endian unsigned number; for example 0x01 0x02 with size 2 gives
     * 258.
     */
    private long readUInt(int offset, int size) {
      long result = 0;
      for (int i = 0; i < size; i++) {
        result = (result << 8) | (myBytes[offset + i] & 0xFF);
      }
      return result;
    }

    private int objectOffset(int ref) {
      // Every dereference goes through this range check, so a reference can only select an
      // existing table entry.
      if (ref < 0 || ref >= myObjectCount) throw new IllegalStateException("Object reference out of range: " + ref);
      // Entry ref sits ref times the entry width past the table start; with 2-byte entries, ref 3
      // is read at table + 6.
      return (int)readUInt((int)myOffsetTable + ref * myOffsetSize, myOffsetSize);
    }

    private Object readObject(int ref, int depth) {
      // The depth limit stops endless recursion when containers refer back to themselves.
      if (depth > 512) throw new IllegalStateException("Objects nested too deep");
      int offset = objectOffset(ref);
      int marker = myBytes[offset] & 0xFF;
      // The high nibble selects the type and the low nibble carries a size or count; for example
      // 0x5A is an ASCII string of 10 characters.
      int type = marker >> 4;
      int info = marker & 0x0F;
      switch (type) {
        case 0x0:
          if (info == 0x8) return Boolean.FALSE;
          if (info == 0x9) return Boolean.TRUE;
          // Markers 0x08 and 0x09 are the booleans; every other marker of this type decodes to
          // null, and the containers below drop null entries.
          return null;
        case 0x1: {
          // An integer takes 2 to the power info bytes: info 1 means 2 bytes. For 16-byte integers
          // only the low 8 bytes, at offset + 9, are kept.
          int size = 1 << info;
          long value = readUInt(offset + 1, Math.min(size, 8));
          if (size == 16) value = readUInt(offset + 9, 8);
          return value;
        }
        case 0x2: {
          int size = 1 << info;
          long bits = readUInt(offset + 1, size);
          // With info 2 the value is a 4-byte float widened to double; otherwise it is read as an
          // 8-byte double.
          return size == 4 ? (double)Float.intBitsToFloat((int)bits) : Double.longBitsToDouble(bits);
        }
        case 0x3: {
          double seconds = Double.longBitsToDouble(readUInt(offset + 1, 8));
          // The stored value is seconds since 2001 as a double. Adding the epoch shift turns it
          // into Unix seconds, and times 1000 gives the milliseconds Date expects.
          return new Date((long)((seconds + APPLE_EPOCH_SECONDS) * 1000));
        }
        case 0x4: {
          int[] countAndStart = countAndStart(offset, info);
          return Arrays.copyOfRange(myBytes, countAndStart[1], countAndStart[1] + countAndStart[0]);
        }
        case 0x5: {
          int[] countAndStart = countAndStart(offset, info);
          return new String(myBytes, countAndStart[1], countAndStart[0], StandardCharsets.US_ASCII);
        }
        case 0x6: {
          int[] countAndStart = countAndStart(offset, info);
          // For UTF-16 the count is in characters, so the byte length is twice the count.
          return new String(myBytes, countAndStart[1], countAndStart[0] * 2, StandardCharsets.UTF_16BE);
        }
        case 0x8:
          // This type is read as an unsigned number of info + 1 bytes and returned as a Long.
          return readUInt(offset + 1, info + 1);
        case 0xA:
        // Arrays and sets both become a List of their decoded elements, each element being a
        // reference of myRefSize bytes.
        case 0xC: {
          int[] countAndStart = countAndStart(offset, info);
          List<Object> result = new ArrayList<>(countAndStart[0]);
          for (int i = 0; i < countAndStart[0]; i++) {
            Object each = readObject((int)readUInt(countAndStart[1] + i * myRefSize, myRefSize), depth + 1);
            if (each != null) result.add(each);
          }
          return result;
        }
        case 0xD: {
          // All count key references come first and are followed by count value references, so
          // value i sits count + i references after the start.
          int[] countAndStart = countAndStart(offset, info);
          int count = countAndStart[0];
          Plist result = new Plist();
          for (int i = 0; i < count; i++) {
            Object key = readObject((int)readUInt(countAndStart[1] + i * myRefSize, myRefSize), depth + 1);
            Object value = readObject((int)readUInt(countAndStart[1] + (count + i) * myRefSize, myRefSize), depth + 1);
            // Keys are turned into strings, and pairs where either side decoded to null are
            // skipped.
            if (key != null && value != null) result.setAttribute(key.toString(), value);
          }
          return result;
        }
        default:
          throw new IllegalStateException("Unknown object type 0x" + Integer.toHexString(marker) + " at " + offset);
      }
    }

    /** The element count of a data/string/array/dict object and the offset of its first element. */
    private int[] countAndStart(int offset, int info) {
      // A low nibble below 0xF is the count itself, with the data right after the marker. 0xF
      // means an integer object follows with the count: 0x5F 0x10 0x14 gives count 20, with the
      // data starting at offset + 3.
      if (info != 0x0F) return new int[]{info, offset + 1};
      int intMarker = myBytes[offset + 1] & 0xFF;
      if ((intMarker >> 4) != 0x1) throw new IllegalStateException("Bad length at " + offset);
      int size = 1 << (intMarker & 0x0F);
      return new int[]{(int)readUInt(offset + 2, size), offset + 2 + size};
    }
  }
}
