package com.jetbrains.cidr.lang.toolchains;

import com.jetbrains.cidr.system.HostMachine;
import com.jetbrains.cidr.system.LocalHost;
import org.jetbrains.annotations.NotNull;

/**
 * The machine the tools run on, and the mapping between its paths and the local ones. The plain
 * environment is the local machine, where both paths are the same.
 */
public class CidrToolEnvironment {
  private final HostMachine myHostMachine;

  public CidrToolEnvironment() {
    this(LocalHost.INSTANCE);
  }

  public CidrToolEnvironment(@NotNull HostMachine hostMachine) {
    myHostMachine = hostMachine;
  }

  public @NotNull HostMachine getHostMachine() {
    return myHostMachine;
  }

  /** The path the tools see for a local path. */
  public @NotNull String toEnvPath(@NotNull String localPath) {
    return localPath;
  }

  /** The local path of a path the tools report. */
  public @NotNull String toLocalPath(@NotNull String envPath) {
    return envPath;
  }
}
