// Stand-in for the web deployment plug-in's ProjectDeploymentRevisionTracker: a project's deployed revisions.
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.WeakHashMap;

public final class ProjectDeploymentRevisionTracker implements DeploymentRevisionTracker {
  private static final Map<Project, ProjectDeploymentRevisionTracker> ourInstances = new WeakHashMap<>();

  public static synchronized @NotNull ProjectDeploymentRevisionTracker getInstance(@NotNull Project project) {
    return ourInstances.computeIfAbsent(project, p -> new ProjectDeploymentRevisionTracker());
  }
}
