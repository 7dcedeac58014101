// Stand-in for the host platform's LineSeparator: the line break kinds.
package com.intellij.util;

import java.nio.charset.StandardCharsets;

public enum LineSeparator {
  LF("\n"), CRLF("\r\n"), CR("\r");

  private final String mySeparator;

  LineSeparator(String separator) {
    mySeparator = separator;
  }

  public String getSeparatorString() {
    return mySeparator;
  }

  public byte[] getSeparatorBytes() {
    return mySeparator.getBytes(StandardCharsets.UTF_8);
  }

  /** The line break of the system this runs on. */
  public static LineSeparator getSystemLineSeparator() {
    return System.lineSeparator().equals("\r\n") ? CRLF : LF;
  }
}
