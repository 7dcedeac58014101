// Stand-in for the host platform's SimpleConfigurationType: a run configuration type that is its own single factory.
package com.intellij.execution.configurations;

import com.intellij.openapi.util.NotNullLazyValue;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

/**
 * A type that is also its own factory: getType returns this object and getConfigurationFactories a
 * one-element array holding it.
 */
public abstract class SimpleConfigurationType extends ConfigurationFactory implements ConfigurationType {
  private final String id;
  private final String name;
  private final String description;
  private final NotNullLazyValue<Icon> icon;

  protected SimpleConfigurationType(@NotNull String id, @NotNull String name, String description, @NotNull NotNullLazyValue<Icon> icon) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.icon = icon;
  }

  @Override
  public @NotNull String getId() {
    return id;
  }

  @Override
  public @NotNull String getDisplayName() {
    return name;
  }

  @Override
  public String getConfigurationTypeDescription() {
    return description;
  }

  @Override
  public Icon getIcon() {
    return icon.getValue();
  }

  @Override
  public ConfigurationType getType() {
    return this;
  }

  @Override
  public ConfigurationFactory[] getConfigurationFactories() {
    return new ConfigurationFactory[]{this};
  }
}
