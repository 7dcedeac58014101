// Stand-in for the host platform's ExternalSystemConfigurableAware: an external system that offers its own settings page.
package com.intellij.openapi.externalSystem;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface ExternalSystemConfigurableAware {
  @NotNull Configurable getConfigurable(@NotNull Project project);
}
