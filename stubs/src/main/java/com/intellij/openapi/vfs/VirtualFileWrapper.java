// Stand-in for the host platform's VirtualFileWrapper: the file a save dialog chose.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

import java.io.File;

public class VirtualFileWrapper {
  private final File myFile;

  public VirtualFileWrapper(@NotNull File file) {
    myFile = file;
  }

  public @NotNull File getFile() {
    return myFile;
  }
}
