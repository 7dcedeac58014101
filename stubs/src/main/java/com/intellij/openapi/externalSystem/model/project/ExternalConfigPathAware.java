// Stand-in for the host platform's ExternalConfigPathAware: data that knows the path of its linked external project.
package com.intellij.openapi.externalSystem.model.project;

import org.jetbrains.annotations.NotNull;

public interface ExternalConfigPathAware {
  @NotNull String getLinkedExternalProjectPath();
}
