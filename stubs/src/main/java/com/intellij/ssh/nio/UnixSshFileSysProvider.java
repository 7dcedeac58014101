// Stand-in for the host platform's UnixSshFileSysProvider: the file system of remote hosts (no remote paths here).
package com.intellij.ssh.nio;

import org.jetbrains.annotations.NotNull;

import java.nio.file.Path;

public final class UnixSshFileSysProvider {
  private UnixSshFileSysProvider() {
  }

  public static boolean isRemotePath(@NotNull Path path) {
    return false;
  }
}
