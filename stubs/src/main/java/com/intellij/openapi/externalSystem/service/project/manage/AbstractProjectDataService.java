// Stand-in for the host platform's AbstractProjectDataService: imports the data nodes of one key into the project.
package com.intellij.openapi.externalSystem.service.project.manage;

import com.intellij.openapi.externalSystem.model.Key;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractProjectDataService<E, I> {
  public abstract @NotNull Key<E> getTargetDataKey();

  /** Imports the nodes of the target key; nothing by default. */
  public void importData(@NotNull java.util.Collection<? extends com.intellij.openapi.externalSystem.model.DataNode<E>> toImport,
                         @org.jetbrains.annotations.Nullable com.intellij.openapi.externalSystem.model.project.ProjectData projectData,
                         @NotNull com.intellij.openapi.project.Project project,
                         @NotNull com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider modelsProvider) {
  }

  /** Runs after every service has imported its nodes; nothing by default. */
  public void postProcess(@NotNull java.util.Collection<? extends com.intellij.openapi.externalSystem.model.DataNode<E>> toImport,
                          @org.jetbrains.annotations.Nullable com.intellij.openapi.externalSystem.model.project.ProjectData projectData,
                          @NotNull com.intellij.openapi.project.Project project,
                          @NotNull com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider modelsProvider) {
  }
}
