// Stand-in for the C/C++ language engine's OCHeaderConfigurationsProvider: the resolve configurations a header is included
// under, found through the include graph; without the engine none are found.
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;

public class OCHeaderConfigurationsProvider {
  private static final OCHeaderConfigurationsProvider INSTANCE = new OCHeaderConfigurationsProvider();

  public static @NotNull OCHeaderConfigurationsProvider getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public @NotNull Collection<OCResolveConfiguration> getConfigurations(@NotNull VirtualFile header) {
    return List.of();
  }
}
