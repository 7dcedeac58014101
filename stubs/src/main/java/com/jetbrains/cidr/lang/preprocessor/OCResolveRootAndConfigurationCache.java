// Stand-in for the C/C++ language engine's OCResolveRootAndConfigurationCache: no cache, it asks OCInclusionContextUtil each time.
package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class OCResolveRootAndConfigurationCache {
  private final Project myProject;

  private OCResolveRootAndConfigurationCache(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull OCResolveRootAndConfigurationCache getInstance(@NotNull Project project) {
    return new OCResolveRootAndConfigurationCache(project);
  }

  public @NotNull OCResolveRootAndConfiguration getResolveRootAndActiveConfiguration(@NotNull VirtualFile file) {
    return OCInclusionContextUtil.getResolveRootAndActiveConfiguration(file, myProject);
  }
}
