/*
 * Holds one shared logger for the clang-format code; the class cannot be instantiated.
 */
package com.jetbrains.cidr.lang.daemon.clang.format;

import com.intellij.openapi.diagnostic.Logger;

public final class ClangFormatLog {
  public static final Logger LOG = Logger.getInstance(ClangFormatLog.class);

  private ClangFormatLog() {
  }
}
