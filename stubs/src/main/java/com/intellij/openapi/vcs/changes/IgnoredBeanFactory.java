// Stand-in for the host platform's IgnoredBeanFactory: makes the descriptors of ignored files.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IgnoredBeanFactory {
  private IgnoredBeanFactory() {
  }

  /** Everything under the directory (a system-independent path), the directory itself included. */
  public static @NotNull IgnoredFileDescriptor ignoreUnderDirectory(@NotNull String path, @Nullable Project project) {
    String dir = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    return new IgnoredFileDescriptor() {
      @Override
      public @NotNull String getPath() {
        return dir;
      }

      @Override
      public boolean matchesFile(@Nullable String file) {
        return file != null && (file.equals(dir) || file.startsWith(dir + "/"));
      }
    };
  }
}
