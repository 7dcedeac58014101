package com.jetbrains.cidr.lang;

import com.intellij.openapi.diagnostic.Logger;

/**
 * The logger of the Objective-C/C/C++ language support.
 */
public final class OCLog {
  public static final Logger LOG = Logger.getInstance("#com.jetbrains.cidr.lang");

  private OCLog() {
  }
}
