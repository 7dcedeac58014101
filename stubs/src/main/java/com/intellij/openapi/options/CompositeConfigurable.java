// Stand-in for the host platform's CompositeConfigurable: a settings page made of child pages it creates once.
package com.intellij.openapi.options;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public abstract class CompositeConfigurable<T extends Configurable> implements Configurable {
  /**
   * Never cleared here; the platform class disposes the children and drops this list in
   * disposeUIResources.
   */
  private List<T> configurables;

  protected abstract @NotNull List<T> createConfigurables();

  public @NotNull List<T> getConfigurables() {
    if (configurables == null) configurables = createConfigurables();
    return configurables;
  }

  @Override
  public boolean isModified() {
    return getConfigurables().stream().anyMatch(Configurable::isModified);
  }

  @Override
  public void apply() throws ConfigurationException {
    for (T configurable : getConfigurables()) configurable.apply();
  }

  @Override
  public void reset() {
    getConfigurables().forEach(Configurable::reset);
  }
}
