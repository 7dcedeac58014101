// Stand-in for the host platform's TestSourcesFilter: no test source roots are known.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public abstract class TestSourcesFilter {
  public static boolean isTestSources(@NotNull VirtualFile file, @NotNull Project project) {
    return false;
  }
}
