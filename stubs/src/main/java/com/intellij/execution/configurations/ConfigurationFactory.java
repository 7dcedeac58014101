// Stand-in for the host platform's ConfigurationFactory: creates the run configurations of one type.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class ConfigurationFactory {
  private final ConfigurationType type;

  protected ConfigurationFactory(@NotNull ConfigurationType type) {
    this.type = type;
  }

  protected ConfigurationFactory() {
    this.type = null;
  }

  public abstract @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project);

  public ConfigurationType getType() {
    return type;
  }

  public @NotNull String getId() {
    return getType().getId();
  }

  public boolean isEditableInDumbMode() {
    return false;
  }
}
