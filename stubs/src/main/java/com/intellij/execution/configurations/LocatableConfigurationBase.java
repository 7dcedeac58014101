// Stand-in for the host platform's LocatableConfigurationBase: a run configuration that can be made from a context; keeps its factory, name and settings.
package com.intellij.execution.configurations;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LocatableConfigurationBase<T> extends RunConfigurationBase<T> {
  private final ConfigurationFactory myFactory;

  protected LocatableConfigurationBase(@NotNull Project project, @NotNull ConfigurationFactory factory, @Nullable String name) {
    super(project, name);
    myFactory = factory;
  }

  public @NotNull ConfigurationFactory getFactory() {
    return myFactory;
  }

  public abstract @NotNull SettingsEditor<? extends RunConfiguration> getConfigurationEditor();

  /** Reports what keeps the configuration from running; nothing unless the configuration checks something. */
  public void checkConfiguration() throws RuntimeConfigurationException {
  }

  public void readExternal(@NotNull Element element) {
  }

  public void writeExternal(@NotNull Element element) {
  }

  /** The name the configuration suggests for itself; none unless it suggests one. */
  public @Nullable String suggestedName() {
    return null;
  }
}
