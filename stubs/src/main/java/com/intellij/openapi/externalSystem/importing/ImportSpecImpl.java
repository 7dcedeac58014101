// Stand-in for the host platform's ImportSpecImpl: keeps the settings of one external project refresh and its rerun action.
package com.intellij.openapi.externalSystem.importing;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImportSpecImpl implements ImportSpec {
  private final Project myProject;
  private final ProjectSystemId myExternalSystemId;
  private ProjectResolverPolicy myProjectResolverPolicy;
  private Runnable myRerunAction;

  public ImportSpecImpl(@NotNull Project project, @NotNull ProjectSystemId externalSystemId) {
    myProject = project;
    myExternalSystemId = externalSystemId;
  }

  @Override
  public @NotNull Project getProject() {
    return myProject;
  }

  @Override
  public @NotNull ProjectSystemId getExternalSystemId() {
    return myExternalSystemId;
  }

  @Override
  public @Nullable ProjectResolverPolicy getProjectResolverPolicy() {
    return myProjectResolverPolicy;
  }

  public void setProjectResolverPolicy(@Nullable ProjectResolverPolicy projectResolverPolicy) {
    myProjectResolverPolicy = projectResolverPolicy;
  }

  public @Nullable Runnable getRerunAction() {
    return myRerunAction;
  }

  public void setRerunAction(@Nullable Runnable rerunAction) {
    myRerunAction = rerunAction;
  }
}
