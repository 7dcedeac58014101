// Stand-in for the host platform's CharsetToolkit: the charset constants the callers name.
package com.intellij.openapi.vfs;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharsetToolkit {
  public static final Charset US_ASCII_CHARSET = StandardCharsets.US_ASCII;
  public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

  private CharsetToolkit() {
  }

  public static Charset getDefaultSystemCharset() {
    return Charset.defaultCharset();
  }

  /** The charset of the file's first bytes: UTF-8 when they carry its byte order mark or decode as UTF-8, else the default. */
  public static Charset guessEncoding(java.io.File file, int size, Charset defaultCharset) throws java.io.IOException {
    byte[] bytes;
    try (java.io.InputStream in = new java.io.FileInputStream(file)) {
      bytes = in.readNBytes(size);
    }
    if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) return StandardCharsets.UTF_8;
    try {
      StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes));
      return StandardCharsets.UTF_8;
    }
    catch (java.nio.charset.CharacterCodingException e) {
      return defaultCharset;
    }
  }

  private byte[] myBytes;

  public CharsetToolkit(byte @org.jetbrains.annotations.NotNull [] bytes) {
    myBytes = bytes;
  }

  /** The charset named by the byte order mark at the start of the bytes, else null. */
  public @org.jetbrains.annotations.Nullable Charset guessFromBOM() {
    byte[] b = myBytes;
    if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) return StandardCharsets.UTF_8;
    if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) return StandardCharsets.UTF_16BE;
    if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) return StandardCharsets.UTF_16LE;
    return null;
  }
}
