// Stand-in for the host platform's IgnoredBeanFactory: makes ignore-list entries.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IgnoredBeanFactory {
  private IgnoredBeanFactory() {
  }

  public static @NotNull IgnoredFileBean ignoreFile(@NotNull String path, @Nullable Project project) {
    return new IgnoredFileBean(path, project);
  }

  /** An entry for everything under the directory (its path ends with "/"). */
  public static @NotNull IgnoredFileBean ignoreUnderDirectory(@NotNull String path, @Nullable Project project) {
    return new IgnoredFileBean(path.endsWith("/") ? path : path + "/", project);
  }
}
