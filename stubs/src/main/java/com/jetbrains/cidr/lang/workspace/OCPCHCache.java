// Stand-in for the C/C++ language engine's OCPCHCache: the resolve configurations that build a precompiled header; without
// the engine no precompiled header is known.
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;

public final class OCPCHCache {
  private OCPCHCache() {
  }

  public static @NotNull Collection<OCResolveConfiguration> getBuildConfigurationByPchFile(@NotNull VirtualFile file, @NotNull Project project) {
    return List.of();
  }

  public static boolean isPrecompiledHeader(@NotNull VirtualFile file, @NotNull Project project) {
    return !getBuildConfigurationByPchFile(file, project).isEmpty();
  }
}
