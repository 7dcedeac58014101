package com.jetbrains.cidr.lang.inspections;

import com.intellij.openapi.util.Key;

/**
 * Per-project switches of the C/C++ checks, kept as project user data.
 */
public final class OCChecksSettings {
  /**
   * Boolean.TRUE makes the data-flow analysis inspect functions defined in header files.
   */
  public static final Key<Boolean> DFA_INSPECT_HEADER_FUNCTIONS_MODE = Key.create("DFA_INSPECT_HEADER_FUNCTIONS_MODE");

  private OCChecksSettings() {
  }
}
