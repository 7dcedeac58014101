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
}
