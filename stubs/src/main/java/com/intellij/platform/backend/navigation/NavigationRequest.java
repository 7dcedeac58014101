// Stand-in for the host platform's NavigationRequest: where to navigate (a file and an offset in it).
package com.intellij.platform.backend.navigation;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NavigationRequest {
  static @Nullable NavigationRequest sourceNavigationRequest(@NotNull Project project, @NotNull VirtualFile file, int offset) {
    // Ignores the project and never returns null, though the platform's result may be null.
    return new SourceNavigationRequest(file, offset);
  }

  final class SourceNavigationRequest implements NavigationRequest {
    private final VirtualFile file;
    private final int offset;

    SourceNavigationRequest(@NotNull VirtualFile file, int offset) {
      this.file = file;
      this.offset = offset;
    }

    public @NotNull VirtualFile getFile() {
      return file;
    }

    public int getOffset() {
      return offset;
    }
  }
}
