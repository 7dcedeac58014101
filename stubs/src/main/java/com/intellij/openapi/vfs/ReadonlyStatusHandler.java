// Stand-in for the host platform's ReadonlyStatusHandler: whether files may be written (no version control asks to check them out here).
package com.intellij.openapi.vfs;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class ReadonlyStatusHandler {
  private ReadonlyStatusHandler() {
  }

  /** Whether all the files are writable. */
  public static boolean ensureFilesWritable(@NotNull Project project, VirtualFile @NotNull ... files) {
    for (VirtualFile each : files) {
      if (!each.isWritable()) return false;
    }
    return true;
  }
}
