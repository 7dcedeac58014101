/*
 * Wraps a command-line installer for a remote host so that the host's dependencies are installed
 * first, then the inherited install runs and its command line is returned.
 */
package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.jetbrains.cidr.execution.TrivialInstaller;

import org.jetbrains.annotations.NotNull;

public class RemoteInstaller extends TrivialInstaller {
  private final RemoteHost myHost;

  public RemoteInstaller(@NotNull HostMachine host, GeneralCommandLine cl) {
    super(cl);

    // The cast below needs a RemoteHost; the assert only runs when assertions are enabled.
    assert host.isRemote();
    myHost = (RemoteHost)host;
  }

  @Override
  @NotNull
  public GeneralCommandLine install() throws ExecutionException {
    // Runs before super.install(), so its ExecutionException skips the inherited install.
    myHost.installDependencies();
    return super.install();
  }
}
