// Stand-in for the host platform's ProjectModelBuildTaskImpl: the task of building one project-model element.
package com.intellij.task.impl;

import com.intellij.openapi.roots.ProjectModelBuildableElement;
import com.intellij.task.ProjectModelBuildTask;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public class ProjectModelBuildTaskImpl<T extends ProjectModelBuildableElement> extends ProjectModelBuildTask<T> {
  public ProjectModelBuildTaskImpl(T buildableElement, boolean isIncrementalBuild) {
    super(java.util.Collections.singletonList(buildableElement), isIncrementalBuild);
  }
}
