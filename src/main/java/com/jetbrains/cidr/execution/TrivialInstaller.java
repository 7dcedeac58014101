package com.jetbrains.cidr.execution;

import com.intellij.execution.configurations.GeneralCommandLine;
import org.jetbrains.annotations.NotNull;

import java.io.File;

/**
 * The installer for a local target: the command line runs as it is.
 */
public class TrivialInstaller implements Installer {
  private final @NotNull GeneralCommandLine myCommandLine;

  public TrivialInstaller(@NotNull GeneralCommandLine commandLine) {
    myCommandLine = commandLine;
  }

  @Override
  public @NotNull GeneralCommandLine install() throws com.intellij.execution.ExecutionException {
    return myCommandLine;
  }

  @Override
  public @NotNull File getExecutableFile() {
    return new File(myCommandLine.getExePath());
  }
}
