// Stand-in for the host platform's StandardFileSystems: access to the standard virtual file systems.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

public final class StandardFileSystems {
  private StandardFileSystems() {
  }

  public static @NotNull VirtualFileSystem local() {
    return LocalFileSystem.getInstance();
  }
}
