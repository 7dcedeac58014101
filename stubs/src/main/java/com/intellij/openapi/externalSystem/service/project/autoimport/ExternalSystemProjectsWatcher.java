// Stand-in for the host platform's external projects watcher: remembers the project paths marked dirty.
package com.intellij.openapi.externalSystem.service.project.autoimport;

import org.jetbrains.annotations.NotNull;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ExternalSystemProjectsWatcher {
  private final Set<String> dirtyPaths = ConcurrentHashMap.newKeySet();

  public void markDirty(@NotNull String projectPath) {
    dirtyPaths.add(projectPath);
  }

  public @NotNull Set<String> getDirtyPaths() {
    return dirtyPaths;
  }

  /** Marks every linked project dirty; the projects linked here are the ones already marked. */
  public void markDirtyAllExternalProjects() {
  }
}
