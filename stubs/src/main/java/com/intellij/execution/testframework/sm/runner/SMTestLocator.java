// Stand-in for the host platform's SMTestLocator: finds the code a test tree location URL points at.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.Location;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface SMTestLocator {
  @NotNull List<Location> getLocation(@NotNull String protocol, @NotNull String path, @NotNull Project project, @NotNull GlobalSearchScope scope);

  default @NotNull List<Location> getLocation(@NotNull String protocol, @NotNull String path, @Nullable String metainfo,
                                              @NotNull Project project, @NotNull GlobalSearchScope scope) {
    return getLocation(protocol, path, project, scope);
  }

  default @NotNull ModificationTracker getLocationCacheModificationTracker(@NotNull Project project) {
    return ModificationTracker.NEVER_CHANGED;
  }
}
