// Stand-in for the host platform's ProcessInfo: a running process of the system.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

public class ProcessInfo {
  private final int pid;
  private final String commandLine;
  private final String executableName;

  public ProcessInfo(int pid, @NotNull String commandLine, @NotNull String executableName) {
    this.pid = pid;
    this.commandLine = commandLine;
    this.executableName = executableName;
  }

  public int getPid() {
    return pid;
  }

  public @NotNull String getCommandLine() {
    return commandLine;
  }

  public @NotNull String getExecutableName() {
    return executableName;
  }

  public ProcessInfo(int pid, @NotNull String commandLine) {
    this(pid, commandLine, commandLine.split(" ")[0]);
  }

  public @NotNull String getExecutableDisplayName() {
    return executableName;
  }

  private com.intellij.util.ThreeState ownedByCurrentUser = com.intellij.util.ThreeState.UNSURE;

  public ProcessInfo(int pid, @NotNull String commandLine, @NotNull String executableName, @NotNull com.intellij.util.ThreeState ownedByCurrentUser) {
    this(pid, commandLine, executableName);
    this.ownedByCurrentUser = ownedByCurrentUser;
  }

  /** Whether the current user owns the process; UNSURE when that is not known. */
  public @NotNull com.intellij.util.ThreeState isOwnedByCurrentUser() {
    return ownedByCurrentUser;
  }

  private String args = "";
  private String executableCanonicalPath;

  /** A process with its arguments and the canonical path of its executable, where known. */
  public ProcessInfo(int pid, @NotNull String commandLine, @NotNull String executableName, @NotNull String args,
                     @org.jetbrains.annotations.Nullable String executableCanonicalPath) {
    this(pid, commandLine, executableName);
    this.args = args;
    this.executableCanonicalPath = executableCanonicalPath;
  }
}
