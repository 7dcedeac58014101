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

  /** The name of the configurations this factory makes; the type's name. */
  public @NotNull String getName() {
    ConfigurationType type = getType();
    return type == null ? "" : type.getDisplayName();
  }

  /** A new configuration named {@code name} made like {@code template}. */
  public @NotNull RunConfiguration createConfiguration(@org.jetbrains.annotations.Nullable String name, @NotNull RunConfiguration template) {
    RunConfiguration configuration = createTemplateConfiguration(template.getProject());
    configuration.setName(name);
    return configuration;
  }

  /** Whether several runs of one configuration may go at once; one at a time, asking first, unless the factory says otherwise. */
  public @NotNull RunConfigurationSingletonPolicy getSingletonPolicy() {
    return RunConfigurationSingletonPolicy.SINGLE_INSTANCE;
  }
}
