// Stand-in for the host platform's URLUtil: URL constants.
package com.intellij.util.io;

public final class URLUtil {
  public static final String SCHEME_SEPARATOR = "://";

  private URLUtil() {
  }
}
