// Stand-in for the host platform's NativeFileType: files of this type open in the system's associated application.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

public final class NativeFileType {
  private NativeFileType() {
  }

  /** Asks the desktop to open the file; false where there is no desktop or the file cannot be opened. */
  public static boolean openAssociatedApplication(@NotNull VirtualFile file) {
    if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) return false;
    try {
      Desktop.getDesktop().open(new File(file.getPath()));
      return true;
    }
    catch (IOException | IllegalArgumentException e) {
      return false;
    }
  }
}
