// Stand-in for the host platform's ImportSpecBuilder: what an external project refresh is asked to do.
package com.intellij.openapi.externalSystem.importing;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class ImportSpecBuilder {
  private final Project project;
  private final ProjectSystemId externalSystemId;

  public ImportSpecBuilder(@NotNull Project project, @NotNull ProjectSystemId externalSystemId) {
    this.project = project;
    this.externalSystemId = externalSystemId;
  }

  public @NotNull Project getProject() {
    return project;
  }

  public @NotNull ProjectSystemId getExternalSystemId() {
    return externalSystemId;
  }

  private ProjectResolverPolicy myProjectResolverPolicy;

  public @NotNull ImportSpecBuilder projectResolverPolicy(@NotNull ProjectResolverPolicy projectResolverPolicy) {
    myProjectResolverPolicy = projectResolverPolicy;
    return this;
  }

  /**
   * Only the resolver policy reaches the spec: the execution mode and callback set on this builder
   * are not passed on, unlike the platform's build.
   */
  public @NotNull ImportSpec build() {
    ImportSpecImpl spec = new ImportSpecImpl(project, externalSystemId);
    spec.setProjectResolverPolicy(myProjectResolverPolicy);
    return spec;
  }

  private com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode myProgressExecutionMode;
  private com.intellij.openapi.externalSystem.service.project.ExternalProjectRefreshCallback myCallback;

  public @NotNull ImportSpecBuilder use(@NotNull com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode executionMode) {
    myProgressExecutionMode = executionMode;
    return this;
  }

  public @NotNull ImportSpecBuilder callback(@org.jetbrains.annotations.Nullable com.intellij.openapi.externalSystem.service.project.ExternalProjectRefreshCallback callback) {
    myCallback = callback;
    return this;
  }

  public @org.jetbrains.annotations.Nullable com.intellij.openapi.externalSystem.service.project.ExternalProjectRefreshCallback getCallback() {
    return myCallback;
  }
}
