// Stand-in for the host platform's ProjectRootModificationTracker: counts changes of a project's roots (none happen here
// unless a caller counts one).
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SimpleModificationTracker;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.WeakHashMap;

public class ProjectRootModificationTracker extends SimpleModificationTracker {
  private static final Map<Project, ProjectRootModificationTracker> ourTrackers = new WeakHashMap<>();

  public static synchronized @NotNull ProjectRootModificationTracker getInstance(@NotNull Project project) {
    return ourTrackers.computeIfAbsent(project, p -> new ProjectRootModificationTracker());
  }
}
