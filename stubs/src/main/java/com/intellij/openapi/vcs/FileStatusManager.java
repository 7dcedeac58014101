// Stand-in for the host platform's FileStatusManager: the version-control state of files; with no version control attached, every file is unchanged.
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class FileStatusManager {
  private static final FileStatusManager INSTANCE = new FileStatusManager();

  public static @NotNull FileStatusManager getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public @NotNull FileStatus getStatus(@NotNull VirtualFile file) {
    return FileStatus.NOT_CHANGED;
  }
}
