// Stand-in for the host platform's FileSaverDialog: asks the user where to save; with no user here nothing is chosen.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFileWrapper;
import org.jetbrains.annotations.Nullable;

public class FileSaverDialog {
  public @Nullable VirtualFileWrapper save(@Nullable String filename) {
    return null;
  }
}
