// Stand-in for the host platform's UnixSshFileSysProvider: the file system of remote hosts (no remote paths here).
package com.intellij.ssh.nio;

import com.intellij.remote.RemoteCredentials;
import org.jetbrains.annotations.NotNull;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Map;

public final class UnixSshFileSysProvider {
  private final RemoteCredentials myCredentials;

  public UnixSshFileSysProvider(@NotNull RemoteCredentials credentials) {
    myCredentials = credentials;
  }

  /** No SSH connection is made here: the paths of this file system are those of this machine. */
  public @NotNull FileSystem newFileSystem(@NotNull URI uri, @NotNull Map<String, ?> env) throws java.io.IOException {
    return FileSystems.getDefault();
  }

  public static boolean isRemotePath(@NotNull Path path) {
    return false;
  }
}
