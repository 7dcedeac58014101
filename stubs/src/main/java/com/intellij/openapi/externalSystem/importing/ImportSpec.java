// Stand-in for the host platform's ImportSpec: the settings of one external project refresh.
package com.intellij.openapi.externalSystem.importing;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ImportSpec {
  @NotNull Project getProject();

  @NotNull ProjectSystemId getExternalSystemId();

  @Nullable ProjectResolverPolicy getProjectResolverPolicy();
}
