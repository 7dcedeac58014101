// Stand-in for the host platform's ProjectModelBuildTaskImpl: the task of building one project-model element.
package com.intellij.task.impl;

import com.intellij.openapi.roots.ProjectModelBuildableElement;
import com.intellij.task.ProjectModelBuildTask;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public class ProjectModelBuildTaskImpl<T extends ProjectModelBuildableElement> extends ProjectModelBuildTask<T> {
  public ProjectModelBuildTaskImpl(@NotNull T buildableElement, boolean isIncrementalBuild) {
    super(List.of(buildableElement), isIncrementalBuild);
  }
}
