// Stand-in for the host platform's ProjectModelBuildTask: a build of the given project-model elements.
package com.intellij.task;

import com.intellij.openapi.roots.ProjectModelBuildableElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * A class holding a list of elements here, whereas the platform's ProjectModelBuildTask is an
 * interface giving one buildable element.
 */
public class ProjectModelBuildTask<T extends ProjectModelBuildableElement> implements ProjectTask {
  private final List<ProjectModelBuildableElement> elements;
  private final boolean incremental;

  public ProjectModelBuildTask(@NotNull List<ProjectModelBuildableElement> elements, boolean incremental) {
    this.elements = java.util.Collections.unmodifiableList(new java.util.ArrayList<>(elements));
    this.incremental = incremental;
  }

  public @NotNull List<ProjectModelBuildableElement> getBuildableElements() {
    return elements;
  }

  public boolean isIncrementalBuild() {
    return incremental;
  }

  @Override
  public @NotNull String getPresentableName() {
    return (incremental ? "Build " : "Rebuild ") + elements;
  }

  /** The (first) element this task builds. */
  @SuppressWarnings("unchecked")
  public @NotNull T getBuildableElement() {
    return (T)elements.get(0);
  }
}
