package com.jetbrains.cidr;

import com.intellij.openapi.diagnostic.Logger;

/**
 * The common log of the C/C++ support.
 */
public final class CidrLog {
  public static final Logger LOG = Logger.getInstance("#com.jetbrains.cidr");

  private CidrLog() {
  }
}
