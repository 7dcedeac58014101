/*
 * Holds the one shared logger of device support; nothing can construct this class.
 */
package com.jetbrains.cidr.execution.deviceSupport;

import com.intellij.openapi.diagnostic.Logger;

public final class OCDeviceLog {
  public static final Logger LOG = Logger.getInstance("#com.jetbrains.cidr.execution.deviceSupport");

  private OCDeviceLog() {
  }
}
