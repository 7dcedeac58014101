/*
 * Holds the one shared logger of simulator support; nothing can construct this class.
 */
package com.jetbrains.cidr.execution.simulatorSupport;

import com.intellij.openapi.diagnostic.Logger;

public final class OCSimulatorLog {
  public static final Logger LOG = Logger.getInstance("#com.jetbrains.cidr.execution.simulatorSupport");

  private OCSimulatorLog() {
  }
}
