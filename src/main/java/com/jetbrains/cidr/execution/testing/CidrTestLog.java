package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.diagnostic.Logger;

/**
 * The log of the test support.
 */
public final class CidrTestLog {
  public static final Logger LOG = Logger.getInstance("#com.jetbrains.cidr.execution.testing");

  private CidrTestLog() {
  }
}
