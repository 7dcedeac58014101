/*
 * Gives the debugger code one shared Logger through LOG; the private constructor forbids
 * instances.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.diagnostic.Logger;

/**
 * The debugger's shared log category.
 */
public final class CidrDebuggerLog {
  public static final Logger LOG = Logger.getInstance("#com.jetbrains.cidr.execution.debugger");

  private CidrDebuggerLog() {
  }
}
