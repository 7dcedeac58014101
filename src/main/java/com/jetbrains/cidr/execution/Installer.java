package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import org.jetbrains.annotations.NotNull;

import java.io.File;

/**
 * Prepares what a command line needs on its target (files to copy, environment to set) and gives
 * the command line to run there.
 */
public interface Installer {
  @NotNull GeneralCommandLine install() throws ExecutionException;

  default void cleanup() {
  }

  /**
   * The program the installed command line runs.
   */
  @NotNull File getExecutableFile();

  /** The binaries whose symbols the run's stack traces name: the program itself. */
  default @NotNull java.util.Set<File> getBinaryFiles() {
    return java.util.Set.of(getExecutableFile());
  }
}
