// Stand-in for the host Docker plugin's PortsBuilder: the ports a container publishes (none are asked for here).
package com.intellij.docker.remote.run.common;

import org.jetbrains.annotations.NotNull;

public final class PortsBuilder {
  public static @NotNull PortsBuilder builder() {
    return new PortsBuilder();
  }
}
