// Stand-in for the host platform's WslAttachHost: a WSL distribution as an attach host.
package com.intellij.xdebugger.attach;

import com.intellij.execution.wsl.WSLDistribution;
import org.jetbrains.annotations.NotNull;

public class WslAttachHost implements XAttachHost {
  private final WSLDistribution myWsl;

  public WslAttachHost(@NotNull WSLDistribution wsl) {
    myWsl = wsl;
  }

  public @NotNull WSLDistribution getWsl() {
    return myWsl;
  }
}
