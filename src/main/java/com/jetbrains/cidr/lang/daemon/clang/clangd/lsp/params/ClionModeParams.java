/*
 * Wraps one enabled flag that the constructor sets and the setter can change later.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

public class ClionModeParams {
  private boolean enabled;

  public ClionModeParams(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
